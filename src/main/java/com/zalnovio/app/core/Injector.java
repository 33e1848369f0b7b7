package com.zalnovio.app.core;

import java.util.HashMap;

/**
 * Holds the app's service implementations, one per interface type.
 */
public class Injector {
	private static final Injector sInstance = new Injector();

	private final HashMap<Class<?>, Object> mImplementations = new HashMap<Class<?>, Object>();

	private Injector() {
	}

	public static Injector getInstance() {
		return sInstance;
	}

	/**
	 * Registering a type again replaces the earlier implementation. Lookup is by the exact class,
	 * so inject must use the same interface type it was registered under.
	 */
	public synchronized <T> void register(Class<T> type, T impl) {
		mImplementations.put(type, impl);
	}

	/**
	 * Returns the implementation registered for the type, or null when none is.
	 */
	public synchronized <T> T inject(Class<T> type) {
		return type.cast(mImplementations.get(type));
	}
}
