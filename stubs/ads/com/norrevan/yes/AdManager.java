/*
 * Stand-in for the app's ad service, which is not rebuilt here: it shows no ads and keeps the ad
 * space empty, so that the screens that call it run.
 */
package com.norrevan.yes;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
