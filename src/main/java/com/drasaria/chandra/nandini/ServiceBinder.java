/*
 * Clients cast the IBinder from onServiceConnected to this class; get() may yield null once the
 * service has been garbage-collected.
 */
package com.drasaria.chandra.nandini;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service. It holds the service weakly, so a client
 * that outlives the service does not keep it in memory; serviceReference.get() is the service.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<T>(service);
    }
}
