/*
 * Stand-in for the ad service, which is not rebuilt here: there is no ad network, so the content
 * ad area stays empty and shows no ad.
 */
package com.sylarel.airconditionersounds;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    /** No ad service here: the area shows no ad. */
    public static void setupContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Nothing is loaded, so there is nothing to reset. */
    public static void reset() {
    }
}
