// Stand-in for the ad service's banner view, which no registry reached here serves: a plain solid
// banner in place of an ad. Ads are not rebuilt.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
    }

    /**
     * Loads nothing, unlike the real view.
     */
    public void loadAd(AdRequest request) {
    }
}
