/*
 * Checks the banner ad's visibility against the network state, the request schedule for
 * interstitials across repeated setup calls, that every screen opens offline with the banner
 * hidden, and the messages the news task sends. Because these tests build on AppTestCase, tasks
 * run inline, idle() delivers their messages, and outside connections only reach the local proxy
 * that answers 502. The news tests change the default locale, and it is restored after each test.
 */
package com.cyvirel.taiwandenguefever;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.view.View;

import com.cyvirel.taiwandenguefever.list.Main_List_byDate;
import com.cyvirel.taiwandenguefever.list.Main_List_byLocation;
import com.cyvirel.taiwandenguefever.map.MapMain_Hospital;
import com.cyvirel.taiwandenguefever.map.MapMain_Hospital_NS1;
import com.cyvirel.taiwandenguefever.map_list.MainActivity_Map_Dengue;
import com.cyvirel.taiwandenguefever.rss.RssLoadTask;
import com.cyvirel.taiwandenguefever.util.AdManager;
import com.cyvirel.taiwandenguefever.welcome.WelcomeActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The banner and interstitial ads (through the ad stand-in) and the news feed task. */
public class AdsAndNewsTest extends AppTestCase {
    /**
     * Captured when the test instance is created, before any test changes the locale.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private Activity screen() {
        // A mobile network plus freshly saved cases, so the list screen opens with data on a
        // connection that is not Wi-Fi.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        storeCases();
        Activity activity = Robolectric.buildActivity(Main_List_byDate.class).setup().get();
        idle();
        return activity;
    }

    @Test
    public void bannerShowsOnlyWithANetworkAndOnWifiWhenWifiOnly() {
        Activity activity = screen();
        View banner = activity.findViewById(R.id.adView);
        // The list screen starts with the banner hidden on a mobile network, and the rest of the
        // test builds on that.
        assertEquals(View.GONE, banner.getVisibility());

        setNetwork(ConnectivityManager.TYPE_WIFI);
        AdManager.setupBannerAd(activity, false, true);
        assertEquals(View.VISIBLE, banner.getVisibility());

        setNetwork(ConnectivityManager.TYPE_MOBILE);
        // Hiding the banner again on mobile lets the next call show that dropping the Wi-Fi-only
        // flag makes it visible.
        AdManager.showAdView(activity, (com.google.android.gms.ads.AdView) banner, true);
        assertEquals(View.GONE, banner.getVisibility());
        AdManager.setupBannerAd(activity, false, false);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // With no network the banner is hidden even without the Wi-Fi-only flag.
        setNetwork(null);
        AdManager.setupBannerAd(activity, false, false);
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void interstitialIsRequestedOnTheFirstAndFourthCallsAndShownOnceLoaded() {
        Activity activity = screen();
        List<String> calls = new ArrayList<>();
        // There are four calls with the interstitial flag. The logs tagged Ads are collected and
        // cleared after each call, so every message is tied to the call that logged it.
        for (int call = 1; call <= 4; call++) {
            AdManager.setupBannerAd(activity, true, false);
            idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) {
                // Keeps only the text before the first colon, so "interstitial shown: …" becomes
                // "interstitial shown". Every Ads message must therefore contain a colon.
                calls.add(call + " " + item.msg.substring(0, item.msg.indexOf(':')));
            }
            ShadowLog.clear();
        }
        // Calls 2 and 3 log nothing. The counting starts at call 1 because AppTestCase resets the
        // interstitial counter to 0 before every test.
        assertEquals(Arrays.asList("1 interstitial requested", "1 interstitial shown",
                "4 interstitial requested", "4 interstitial shown"), calls);
    }

    @Test
    public void everyScreenOpensWithoutANetwork() {
        // Set before any screen is built, so each screen's first network check already sees no
        // connection.
        setNetwork(null);
        Class<?>[] screens = {WelcomeActivity.class, MainActivity_Map_Dengue.class, Main_List_byDate.class,
                Main_List_byLocation.class, MapMain_Hospital.class, MapMain_Hospital_NS1.class};
        for (Class<?> screen : screens) {
            Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
            idle();
            // The class name serves as the failure message, naming the screen that left the banner
            // showing.
            assertEquals(screen.getSimpleName(), View.GONE, activity.findViewById(R.id.adView).getVisibility());
        }
    }

    @Test
    public void newsInModeZeroIsLoadedOnlyInChinese() {
        // A non-Chinese locale, for which mode 0 sends only the single code asserted below, with
        // arg1 0.
        Locale.setDefault(Locale.US);
        Recorder handler = new Recorder();
        new RssLoadTask(handler, "dengue fever", 0).execute();
        idle();
        assertEquals(Arrays.asList(7340801), handler.whats);
        assertEquals(Arrays.asList(0), handler.arg1s);
    }

    @Test
    public void aFailedNewsLoadReportsItsQuery() {
        Locale.setDefault(Locale.TAIWAN);
        Recorder handler = new Recorder();
        new RssLoadTask(handler, "登革熱", 0).execute();
        idle();
        assertEquals(Arrays.asList(152043537), handler.whats);
        // The failure text starts with the query in parentheses, and the text itself is the
        // assertion message so a mismatch shows it.
        assertTrue(handler.objs.get(0).toString(), handler.objs.get(0).toString().startsWith("(登革熱)"));
    }
}
