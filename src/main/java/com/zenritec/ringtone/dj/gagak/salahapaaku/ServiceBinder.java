/*
 * Wraps a service so an in-process client can reach it; clients must check service.get() for null
 * once the service has been collected.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service returns from onBind; clients take the service from it. */
public class ServiceBinder<T> extends Binder {
	/** Weak, so a client holding the binder does not keep a destroyed service alive. */
	public final WeakReference<T> service;

	public ServiceBinder(T service) {
		this.service = new WeakReference<T>(service);
	}
}
