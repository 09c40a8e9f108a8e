package com.mivorio.dev887273.app1064086;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad. The ad layout stays
 * empty and hidden.
 */
public final class AdLoader {

    private AdLoader() {
    }

    public static void loadContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
