/*
 * Shows banner and interstitial ads through the Google Mobile Ads SDK. showAdView and
 * setupBannerAd hide the banner when Wi-Fi is required but absent, when there is no network, when
 * the request cannot be queued, or on any exception. Otherwise they initialize MobileAds with the
 * app id resource when it is not blank, mute ad sound, and queue a banner load on the UI thread
 * through requestBannerAd. setupBannerAd can also load an interstitial, which InterstitialListener
 * shows once it has loaded. The static interstitialCount limits how often that load happens.
 */
package com.cyvirel.taiwandenguefever.util;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.cyvirel.taiwandenguefever.AppUtil;
import com.cyvirel.taiwandenguefever.R;

public class AdManager {
    /**
     * Same steps as setupBannerAd, but the banner is passed in, and no interstitial is loaded and
     * interstitialCount is not touched.
     */
    public static void showAdView(Activity activity, AdView ad, boolean wifiOnly) {
        if (activity == null || activity.isFinishing() || ad == null) {
            return;
        }

        if (wifiOnly && !AppUtil.isWifiConnected(activity)) {
            if (ad != null) {
                ad.setVisibility(View.GONE);
            }
            return;
        }

        //沒有網路就不顯示廣告
        if (!AppUtil.isNetworkAvailable(activity)) {
            if (ad != null) {
                ad.setVisibility(View.GONE);
            }
            return;
        }

        try {
            if (activity.getString(R.string.appid) != null && !activity.getString(R.string.appid).trim().isEmpty()) {
                MobileAds.initialize(activity, activity.getString(R.string.appid));

                MobileAds.setAppMuted(true);
            }

            AdManager ads = new AdManager();

            //一定要思考admob計費的問題
            if (ad != null && !ads.loadAdInto(activity, ad)) {
                ad.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();

            if (ad != null) {
                ad.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Incremented only by setupBannerAd calls that get past the Wi-Fi and network checks;
     * loadInterstitial reads it before the increment.
     */
    private static int interstitialCount = 0;

    public static void setupBannerAd(Activity activity, boolean interstitial, boolean wifiOnly) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        AdView ad = activity.findViewById(R.id.adView);
        if (wifiOnly && !AppUtil.isWifiConnected(activity)) {
            if (ad != null) {
                ad.setVisibility(View.GONE);
            }
            return;
        }

        //沒有網路就不顯示廣告
        if (!AppUtil.isNetworkAvailable(activity)) {
            if (ad != null) {
                ad.setVisibility(View.GONE);
            }
            return;
        }

        try {
            if (activity.getString(R.string.appid) != null && !activity.getString(R.string.appid).trim().isEmpty()) {
                MobileAds.initialize(activity, activity.getString(R.string.appid));

                MobileAds.setAppMuted(true);
            }

            AdManager ads = new AdManager();

            //一定要思考admob計費的問題
            if (ad != null && !ads.loadAdInto(activity, ad)) {
                ad.setVisibility(View.GONE);
            }

            if (interstitial) {
                ads.loadInterstitial(activity);
            }
        } catch (Exception e) {
            e.printStackTrace();

            if (ad != null) {
                ad.setVisibility(View.GONE);
            }
        }
        interstitialCount++;
    }

    /**
     * Passes no container, so only the AdView's own visibility changes.
     */
    private boolean loadAdInto(Activity activity, AdView adView) {
        return requestBannerAd(activity, adView, null);
    }

    //一定要思考admob計費的問題
    private boolean requestBannerAd(final Activity activity, final AdView adView, final LinearLayout ll_adView) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }

        //沒有網路就不顯示廣告
        if (!AppUtil.isNetworkAvailable(activity)) {
            return false;
        }

        if (adView == null) {
            Log.e("TaiwanDengueFever", "adView is null.");
            return false;
        }

        try {
            AdRequest bannerRequest = new AdRequest.Builder()
                    .addTestDevice(activity.getResources().getString(R.string.test_device_id_mi_max3))
                    .addTestDevice(activity.getString(R.string.test_device_id_asus_pad8))
                    .build();

            if (bannerRequest == null) {
                if (ll_adView != null) {
                    ll_adView.setVisibility(View.GONE);
                }
                adView.setVisibility(View.GONE);
                return false;
            }

            // Views must be changed on the UI thread; runOnUiThread runs the block at once if
            // already there, otherwise posts it.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    adView.setVisibility(View.VISIBLE);

                    if (ll_adView != null) {
                        ll_adView.setVisibility(View.VISIBLE);
                        ll_adView.requestLayout();
                    }

                    adView.loadAd(bannerRequest);
                }
            });

        } catch (Exception e) {
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }

            e.printStackTrace();
            // Shows the SDK's error message to the user as well as logging the stack trace.
            AppUtil.showToast(activity, "admob error: " + e.getLocalizedMessage());
            return false;
        }
        return true;
    }

    /**
     * Shows the ad only if it has finished loading; otherwise returns false and shows nothing.
     */
    boolean showInterstitial(InterstitialAd interstitialAd) {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            return true;
        }
        return false;
    }


    public boolean loadInterstitial(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            //沒有網路就不顯示廣告
            if (!AppUtil.isNetworkAvailable(activity)) {
                return false;
            }
            //一定要思考admob計費的問題
            if (activity.getString(R.string.admob_unit_id_InterstitialAd).isEmpty()) {
                return false;
            }
            // Only counts 1 and 2 are skipped. Traced through setupBannerAd, the first call (count
            // 0) loads, the second and third (1, 2) do not, and from the fourth (3) onward every
            // call loads.
            if (interstitialCount < 3 && interstitialCount % 3 != 0) {
                return false;
            }
            InterstitialAd interstitialAd = new InterstitialAd(activity);
            interstitialAd.setAdUnitId(activity.getString(R.string.admob_unit_id_InterstitialAd));

            AdRequest interstitialRequest = new AdRequest.Builder()
                    .addTestDevice(activity.getString(R.string.test_device_id_mi_max3))
                    .addTestDevice(activity.getString(R.string.test_device_id_asus_pad8))
                    .build();

            interstitialAd.loadAd(interstitialRequest);
            interstitialAd.setAdListener(new InterstitialListener(this, activity, interstitialAd));
        } else {
            return false;
        }

        return true;
    }
}
