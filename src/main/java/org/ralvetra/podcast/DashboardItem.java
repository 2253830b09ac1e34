/*
 * Immutable dashboard entry exposed to data binding as an Observable: getters supply the text and
 * icon id, getHasSubtitle says whether subtitle text exists, loadImageSrc applies an icon id to an
 * ImageView, and onClick starts the stored intent. Listeners live in a CallbackRegistry that is
 * created on first add, and NOTIFIER turns each notification into onPropertyChanged(sender,
 * fieldId).
 */
package org.ralvetra.podcast;

import android.content.Intent;
import android.databinding.CallbackRegistry;
import android.databinding.Observable;
import android.view.View;
import android.widget.ImageView;

/** One dashboard entry: a title, an optional subtitle, an optional icon and the screen it opens. */
public class DashboardItem implements Observable {
    /**
     * One instance serves every item's registry; the third, Void argument is always null and is
     * ignored.
     */
    private static final CallbackRegistry.NotifierCallback<OnPropertyChangedCallback, Observable,
            Void> NOTIFIER =
            new CallbackRegistry.NotifierCallback<OnPropertyChangedCallback, Observable, Void>() {
                @Override
                public void onNotifyCallback(OnPropertyChangedCallback callback, Observable sender,
                        int fieldId, Void unused) {
                    callback.onPropertyChanged(sender, fieldId);
                }
            };

    private final String mTitle;
    private final String mSubtitle;
    private final int mIcon;
    private final Intent mIntent;
    /**
     * Null until the first add and never cleared afterwards; remove and notify treat null as
     * having no listeners.
     */
    private CallbackRegistry<OnPropertyChangedCallback, Observable, Void> mCallbacks;

    public DashboardItem(String title, String subtitle, int icon, Intent intent) {
        mTitle = title;
        mSubtitle = subtitle;
        mIcon = icon;
        mIntent = intent;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public boolean getHasSubtitle() {
        String subtitle = getSubtitle();
        // Null and "" both give false; whitespace-only text counts as a subtitle.
        return subtitle != null && !subtitle.isEmpty();
    }

    /** Drawable resource id of the icon, 0 for none. */
    public int getIcon() {
        return mIcon;
    }

    /** Shows the drawable resId in view, or clears the image when resId is 0. */
    public static void loadImageSrc(ImageView view, int resId) {
        if (resId == 0) {
            view.setImageDrawable(null);
        } else {
            view.setImageResource(resId);
        }
    }

    /** Opens the item's screen, if it has one. */
    public void onClick(View view, ItemViewHolder holder) {
        // With a null intent the item ignores clicks instead of starting an activity.
        if (mIntent != null) {
            view.getContext().startActivity(mIntent);
        }
    }

    /** Long clicks are not consumed. */
    public boolean onLongClick(View view, ItemViewHolder holder) {
        return false;
    }

    @Override
    public void addOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
        CallbackRegistry<OnPropertyChangedCallback, Observable, Void> callbacks;
        // Creating the registry under the lock means two threads adding at once share one registry
        // rather than one replacing the other.
        synchronized (this) {
            if (mCallbacks == null) {
                mCallbacks = new CallbackRegistry<>(NOTIFIER);
            }
            callbacks = mCallbacks;
        }
        callbacks.add(callback);
    }

    @Override
    public void removeOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
        CallbackRegistry<OnPropertyChangedCallback, Observable, Void> callbacks;
        // Only the reference is read under the lock; before any add there is nothing to remove.
        synchronized (this) {
            callbacks = mCallbacks;
        }
        if (callbacks != null) {
            callbacks.remove(callback);
        }
    }

    /** Tells the registered callbacks that the property fieldId changed (0: all of them). */
    public void notifyPropertyChanged(int fieldId) {
        CallbackRegistry<OnPropertyChangedCallback, Observable, Void> callbacks;
        // Callbacks are notified outside this lock, so a callback may add or remove listeners
        // without holding this item's monitor.
        synchronized (this) {
            callbacks = mCallbacks;
        }
        if (callbacks != null) {
            callbacks.notifyCallbacks(this, fieldId, null);
        }
    }
}
