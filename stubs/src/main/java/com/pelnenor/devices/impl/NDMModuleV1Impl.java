/*
 * Stand-in for the pelnenor SDK's NDMModuleV1Impl: the base of a device module. It makes the
 * module's NModule, keeps its device list, plugs and unplugs it.
 */
package com.pelnenor.devices.impl;

import com.pelnenor.lang.NModule;

import java.util.ArrayList;
import java.util.List;

public abstract class NDMModuleV1Impl implements NDMInterfaceV1 {

	private NModule module;
	private volatile List<NDMDevice> devices = new ArrayList<NDMDevice>();

	public synchronized NModule getModule() {
		if (module == null) {
			String version = String.format("%d.%d.%d.%d", getComponentVersionMajor(), getComponentVersionMinor(),
					getModuleVersionBuild(), getModuleVersionRevision());
			module = new NModule(getModuleName(), version, getModuleCopyrightYears(), getPluginName(),
					getPluginComponentCategory(), this);
		}
		return module;
	}

	protected void updateDeviceList() {
		devices = updateDeviceListInternal();
	}

	@Override
	public List<NDMDevice> getDevices() {
		return devices;
	}

	@Override
	public void plug(String directory) {
		plugInternal(directory);
	}

	/**
	 * Frees each device and forgets it, then lets the module finish.
	 */
	@Override
	public void unplug() {
		for (NDMDevice device : devices) {
			free(device);
			NDMDevice.forget(device);
		}
		devices = new ArrayList<NDMDevice>();
		unplugInternal();
	}

	protected abstract List<NDMDevice> updateDeviceListInternal();

	protected abstract void free(NDMDevice value);

	protected abstract void plugInternal(String directory);

	protected abstract void unplugInternal();

	protected abstract String getModuleName();

	protected abstract String getModuleCopyrightYears();

	protected abstract int getComponentVersionMajor();

	protected abstract int getComponentVersionMinor();

	protected abstract int getModuleVersionBuild();

	protected abstract int getModuleVersionRevision();

	protected abstract String getPluginComponentCategory();

	protected abstract String getPluginName();
}
