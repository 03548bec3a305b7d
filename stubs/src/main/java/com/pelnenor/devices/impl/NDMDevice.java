/*
 * Stand-in for the pelnenor SDK's NDMDevice: a device that a module lists, found again by its
 * handle until the module is unplugged.
 */
package com.pelnenor.devices.impl;

import com.pelnenor.lang.NObject;
import com.sun.jna.Pointer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NDMDevice extends NObject {

	private static final Map<Pointer, NDMDevice> devices = new ConcurrentHashMap<Pointer, NDMDevice>();

	protected NDMDevice() {
		devices.put(getHandle(), this);
	}

	public static <T extends NDMDevice> T fromHandle(Pointer handle, Class<T> type) {
		return type.cast(devices.get(handle));
	}

	static void forget(NDMDevice device) {
		devices.remove(device.getHandle());
	}
}
