/*
 * Holds the service that returned it, so a bound client in the same process can call that service
 * directly.
 */
package com.welreren.devman.app;

import android.app.Service;
import android.os.Binder;

/**
 * The binder the app's services return from onBind; a connection takes the service from it.
 */
public class ServiceBinder extends Binder {
	private final Service service;

	public ServiceBinder(Service service) {
		this.service = service;
	}

	public Service getService() {
		return service;
	}
}
