/*
 * Runs on the UI thread and shows the loaded interstitial through AdManager.showInterstitial, but
 * only while the activity is not finishing.
 */
package com.cyvirel.taiwandenguefever.util;

class ShowInterstitialRunnable implements Runnable {
    final InterstitialListener listener;

    ShowInterstitialRunnable(InterstitialListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.activity != null && !listener.activity.isFinishing()) {
            listener.adManager.showInterstitial(listener.ad);
        }
    }
}
