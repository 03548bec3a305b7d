/*
 * Stand-in for the pelnenor SDK's NModule: what the host holds of a loaded module.
 */
package com.pelnenor.lang;

import com.pelnenor.devices.impl.NDMInterfaceV1;

public final class NModule {

	private final String name;
	private final String version;
	private final String copyrightYears;
	private final String pluginName;
	private final String componentCategory;
	private final NDMInterfaceV1 moduleInterface;

	public NModule(String name, String version, String copyrightYears, String pluginName,
			String componentCategory, NDMInterfaceV1 moduleInterface) {
		this.name = name;
		this.version = version;
		this.copyrightYears = copyrightYears;
		this.pluginName = pluginName;
		this.componentCategory = componentCategory;
		this.moduleInterface = moduleInterface;
	}

	public String getName() {
		return name;
	}

	/**
	 * "major.minor.build.revision"
	 */
	public String getVersion() {
		return version;
	}

	public String getCopyrightYears() {
		return copyrightYears;
	}

	public String getPluginName() {
		return pluginName;
	}

	public String getComponentCategory() {
		return componentCategory;
	}

	/**
	 * The calls that the host makes on the module.
	 */
	public NDMInterfaceV1 getInterface() {
		return moduleInterface;
	}
}
