package com.evretec.baby.sounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A binder handed to local clients. It holds its service weakly, so a client that keeps the binder
 * does not keep a destroyed service alive; clients read the service through serviceReference.get().
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
