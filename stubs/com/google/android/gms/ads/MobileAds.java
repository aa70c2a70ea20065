// Stand-in for AdMob's MobileAds (an ad service, not rebuilt): see README. There is nothing to
// set up.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }

    public static void setAppMuted(boolean muted) {
    }
}
