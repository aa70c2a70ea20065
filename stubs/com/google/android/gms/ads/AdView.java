// Stand-in for AdMob's banner AdView (an ad service, not rebuilt): see README. It loads nothing
// from anywhere; it keeps a plain grey banner area of a banner's height.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinimumHeight((int) (50 * context.getResources().getDisplayMetrics().density));
        setBackgroundColor(Color.LTGRAY);
    }

    public void loadAd(AdRequest request) {
        // nothing to fetch: the grey area is the banner
    }
}
