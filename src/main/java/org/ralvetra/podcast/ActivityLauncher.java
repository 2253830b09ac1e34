/*
 * Wraps an activity and an intent in a Runnable, so the launch waits until whoever holds it runs
 * it, such as AdManager.showInterstitialAndRun.
 */
package org.ralvetra.podcast;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run, e.g. after an interstitial ad closes.
 */
public class ActivityLauncher implements Runnable {
    private final Activity mActivity;
    private final Intent mIntent;

    public ActivityLauncher(Activity activity, Intent intent) {
        mActivity = activity;
        mIntent = intent;
    }

    @Override
    public void run() {
        mActivity.startActivity(mIntent);
    }
}
