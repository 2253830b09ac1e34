/*
 * Hides the banner slot and sends interstitial requests through FacebookInterstitialHelper;
 * areInterstitialAdsEnabled always reports false.
 */
package org.ralvetra.podcast;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Ad stand-in: no banner and no interstitial is ever shown.
 */
public final class AdManager {
    public static void insertBannerAd(Activity activity, LinearLayout adLayout, boolean top) {
        if (adLayout != null) {
            // GONE rather than INVISIBLE, so the empty slot takes no space in the layout.
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The interstitial helper never shows an ad, so the runnable runs at once.
     */
    public static void showInterstitialAndRun(Activity activity, Runnable runnable) {
        new FacebookInterstitialHelper("").showInterstitialAndRun(activity, runnable);
    }

    public static boolean areInterstitialAdsEnabled() {
        return false;
    }
}
