/*
 * Implemented by the platform factory that DeviceFactory creates for each call and forwards to.
 */
package com.ixrilia.zc;

/**
 * Creates the platform's device search and stream connectors.
 */
interface IDeviceFactory {
	public IDeviceSearch getDeviceSearch();

	public IStreamConnector getStreamConnector(String name, String uri);
}
