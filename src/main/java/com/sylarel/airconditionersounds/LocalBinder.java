package com.sylarel.airconditionersounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A binder for clients in this process: it hands them the service itself.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
