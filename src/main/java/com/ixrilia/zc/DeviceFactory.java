/*
 * Static entry point over the platform factory. Each call builds a new AndroidDeviceFactory and
 * forwards to its search or connector method.
 */
package com.ixrilia.zc;

/**
 * Gives the device search and the stream connectors of the platform, which is Android.
 */
public final class DeviceFactory {
	private DeviceFactory() {
	}

	private static IDeviceFactory getDeviceFactory() {
		// A new factory each time, so each search uses the Bluetooth adapter of its time.
		return new AndroidDeviceFactory();
	}

	public static IDeviceSearch getDeviceSearch() {
		return getDeviceFactory().getDeviceSearch();
	}

	/**
	 * name and uri are passed to the factory unchanged.
	 */
	public static IStreamConnector getStreamConnector(String name, String uri) {
		return getDeviceFactory().getStreamConnector(name, uri);
	}
}
