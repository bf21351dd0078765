package com.evretec.baby.sounds;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and leaves the ad layout
 * empty, so that the screens that call it run as they do beside a real one.
 */
public final class AdLoader {

    private AdLoader() {
    }

    /** Would load a content ad into adLayout; the stand-in shows none. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would refresh the ads shown; the stand-in has none. */
    public static void refresh() {
    }
}
