package com.drasaria.chandra.nandini;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the reference is weak so the binder does not keep it.
 */
public class ServiceBinder<T> extends Binder
	{
	public final WeakReference<T> serviceReference;

	public ServiceBinder(final T service)
		{
		serviceReference = new WeakReference<T>(service);
		}
	}
