/*
 * showInterstitialAndRun tries to show an ad through the subclass hooks, stopping at the first
 * that returns false, then either runs the runnable itself or leaves it in mPendingRunnable for
 * the subclass.
 */
package org.ralvetra.podcast;

import android.app.Activity;
import android.content.Context;

/**
 * Shows an interstitial ad, if a subclass can, and runs the caller's runnable.
 */
public abstract class InterstitialHelperBase {
    /**
     * When the runnable runs once an ad is shown.
     */
    protected enum RunnableTiming {
        HANDLED_BY_SUBCLASS
    }

    /**
     * The runnable waiting for a shown ad to close; the subclass runs it.
     */
    protected Runnable mPendingRunnable;

    protected abstract RunnableTiming getRunnableTiming();

    protected abstract boolean shouldShowAds();

    protected abstract boolean initializeInterstitial(Activity activity);

    protected abstract boolean isReadyToShowInterstitial(Context context);

    protected abstract boolean showInterstitial(Activity activity);

    protected abstract void hideInterstitial();

    protected abstract void destroyInterstitial();

    /**
     * With no ad shown the runnable runs at once.
     */
    public void showInterstitialAndRun(Activity activity, Runnable runnable) {
        mPendingRunnable = runnable;
        // Short-circuit order matters: nothing is initialized when ads are off, and nothing is
        // shown unless initialization succeeded and the ad is ready.
        boolean shown = shouldShowAds() && initializeInterstitial(activity)
                && isReadyToShowInterstitial(activity) && showInterstitial(activity);
        // With HANDLED_BY_SUBCLASS the only timing, the runnable is deferred exactly when an ad
        // was shown; clearing the field first keeps it from running twice.
        if (!shown || getRunnableTiming() != RunnableTiming.HANDLED_BY_SUBCLASS) {
            mPendingRunnable = null;
            runnable.run();
        }
    }
}
