/*
 * Supplies an interstitial helper in which both static SDK initializers and every overridden query
 * return false, while hide and destroy do nothing, so no instance ever reports itself ready or
 * shown.
 */
package org.ralvetra.podcast;

import android.app.Activity;
import android.content.Context;

public class FacebookInterstitialHelper extends InterstitialHelperBase {
    protected static final boolean AUDIO_INCLUDED = true;

    private final static String TAG = "InterstitialHelperBaseBlank";

    public static boolean initializeSDK(final Context context) {
        return false;
    }

    public static boolean initializeSDK(final Context context, final String placementID) {
        return false;
    }

    /**
     * The placement ID is accepted but not stored, so helpers built with different IDs behave the
     * same.
     */
    public FacebookInterstitialHelper(final String placementID) {
    }

    @Override
    protected RunnableTiming getRunnableTiming() {
        return RunnableTiming.HANDLED_BY_SUBCLASS;
    }

    @Override
    protected boolean shouldShowAds() {
        return false;
    }

    @Override
    protected boolean initializeInterstitial(final Activity activity) {
        return false;
    }

    @Override
    protected boolean isReadyToShowInterstitial(final Context context) {
        return false;
    }

    @Override
    protected boolean showInterstitial(final Activity activity) {
        return false;
    }

    @Override
    protected void hideInterstitial() {
    }

    @Override
    protected void destroyInterstitial() {
    }
}
