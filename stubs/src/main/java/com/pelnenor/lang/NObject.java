/*
 * Stand-in for the pelnenor SDK's NObject: an object of the host, with a handle of its own and
 * properties.
 */
package com.pelnenor.lang;

import com.sun.jna.Pointer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class NObject {

	private static final AtomicLong lastHandle = new AtomicLong();

	private final Pointer handle = new Pointer(lastHandle.incrementAndGet());
	private final Map<String, Object> properties = new ConcurrentHashMap<String, Object>();

	public Pointer getHandle() {
		return handle;
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	/**
	 * The host counts the references to its native objects; here the JVM keeps an object while it
	 * is referenced, so there is nothing to count.
	 */
	public static void ref(Pointer handle) {
	}
}
