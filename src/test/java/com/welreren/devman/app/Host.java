/*
 * Lets the screen tests and the service code share one instance of each service class, held in a
 * static map, so a screen's binding and a test's direct calls reach the same object.
 */
package com.welreren.devman.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the system's part for services, which Robolectric records but does not run: each service
 * class gets one instance, bound services hand out their binder, and started intents are delivered
 * until none is left. IntentService work runs on the calling thread, so its broadcasts are there
 * when deliver returns; FileDownloader's CANCEL goes to onStartCommand, as on a device.
 */
final class Host {
	/** The actions of the intents that the app binds its services with. */
	private static final String[] BIND_ACTIONS = { AudioCacheService.ACTION_START,
		"com.example.devman.app.audio.action.START", "com.example.devman.app.audio.action.PLAY" };
	/**
	 * Static, so it outlives a test; start clears it so each test gets new service instances.
	 */
	private static final Map<Class<?>, Service> services = new HashMap<>();

	private Host() {
	}

	/**
	 * Creates the services that the screens bind, before a screen asks for them, and forgets the
	 * playlist that an earlier run left in the manager's static slot.
	 */
	static void start() {
		services.clear();
		Podcast16569_PlaylistManager.setCurrentPlaylist(null);
		service(AudioCacheService.class);
		service(AudioService.class);
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	@SuppressWarnings("unchecked")
	static <T extends Service> T service(Class<T> serviceClass) {
		Service service = services.get(serviceClass);
		if (service == null) {
			service = Robolectric.buildService(serviceClass).create().get();
			services.put(serviceClass, service);
			ComponentName name = new ComponentName(app(), serviceClass);
			IBinder binder = service.onBind(new Intent());
			for (String action : BIND_ACTIONS) {
				shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
					new Intent(action, null, app(), serviceClass), name, binder);
			}
		}
		// The map is keyed by class, so the stored service always has the requested type.
		return (T)service;
	}

	/** Runs the main looper and every started service intent until both are quiet. */
	static void pump() {
		// Idles first so work the caller posted runs before started services are drained; the loop
		// alternates because delivering an intent may post looper work that starts further
		// services.
		idle();
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			deliver(intent);
			idle();
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void deliver(Intent intent) {
		try {
			// The intent must name its component; an implicit intent has none and throws here.
			Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
			if (service instanceof IntentService && !FileDownloader.ACTION_CANCEL.equals(intent.getAction())) {
				// getDeclaredMethod looks only at the concrete class, so each IntentService
				// delivered must declare onHandleIntent itself.
				Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			} else {
				// Every delivery passes start id 1.
				service.onStartCommand(intent, 0, 1);
			}
		} catch (ReflectiveOperationException e) {
			// A missing class or method becomes a test failure instead of a checked exception.
			throw new AssertionError(e);
		}
	}
}
