/*
 * A generic binder that holds only a weak reference to its service; clients must call get() and
 * handle null, which is returned once the service has been collected.
 */
package com.talnovo.birdsonggoldfinchnew;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service returns from onBind. The client takes the service from
 * {@link #serviceReference}; the reference is weak, so a connection kept by a client does not keep
 * a destroyed service alive.
 *
 * @param <T> the service class
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
