/*
 * Ad listener that, once an interstitial finishes loading, posts a ShowInterstitialRunnable to the
 * activity's UI thread and hands it the manager, activity and ad it needs.
 */
package com.cyvirel.taiwandenguefever.util;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

class InterstitialListener extends AdListener {
    final AdManager adManager;
    final Activity activity;
    final InterstitialAd ad;

    InterstitialListener(AdManager adManager, Activity activity, InterstitialAd ad) {
        this.adManager = adManager;
        this.activity = activity;
        this.ad = ad;
    }

    @Override
    public void onAdLoaded() {
        activity.runOnUiThread(new ShowInterstitialRunnable(this));
    }
}
