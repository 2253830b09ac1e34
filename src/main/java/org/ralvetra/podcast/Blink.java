/*
 * Repeats a runnable on the main looper: start() posts mTick once after one period, and each tick
 * runs the runnable and then reposts itself, until stop() clears the flag and removes the pending
 * post.
 */
package org.ralvetra.podcast;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every period on the main thread between start() and stop().
 */
public class Blink {
    private final int mPeriodMs;
    private final Runnable mRunnable;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mRunning;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // If stop() was called inside the runnable, the repost below still happens, and this
            // check turns that leftover tick into a no-op.
            if (mRunning) {
                mRunnable.run();
                mHandler.postDelayed(this, mPeriodMs);
            }
        }
    };

    public Blink(int periodMs, Runnable runnable) {
        mPeriodMs = periodMs;
        mRunnable = runnable;
    }

    /**
     * A second start while running does not double the rate.
     */
    public void start() {
        if (!mRunning) {
            mRunning = true;
            mHandler.postDelayed(mTick, mPeriodMs);
        }
    }

    public void stop() {
        mRunning = false;
        mHandler.removeCallbacks(mTick);
    }
}
