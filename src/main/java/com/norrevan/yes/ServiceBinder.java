package com.norrevan.yes;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients: it only carries a weak reference to the service itself.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
