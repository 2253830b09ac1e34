/*
 * getService returns the instance passed to the constructor, typed as T, so clients need no cast.
 */
package org.ralvetra.podcast;

import android.os.Binder;

/**
 * Binder for services bound from this process: it hands out the service instance itself.
 */
public class LocalBinder<T> extends Binder {
    private final T mService;

    public LocalBinder(T service) {
        mService = service;
    }

    public T getService() {
        return mService;
    }
}
