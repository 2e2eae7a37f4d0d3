package com.lanmerix.music.nazaabenef;

import android.os.Binder;

/**
 * Hands a bound client of this process the service itself.
 */
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(final T service) {
		this.service = service;
	}

	/**
	 * Returns the instance given at construction; only a client in this process can cast and use
	 * it.
	 */
	public T getService() {
		return service;
	}
}
