/*
 * Supplies Android implementations of the device interfaces. It creates one AndroidDeviceSearch on
 * first request and reuses it, and builds AndroidStreamConnector instances, returning null if
 * constructing one throws.
 */
package com.ixrilia.zc;

import android.util.Log;

class AndroidDeviceFactory implements IDeviceFactory {

	private IDeviceSearch deviceSearch;

	@Override
	public IDeviceSearch getDeviceSearch() {
		if (deviceSearch == null) {
			deviceSearch = new AndroidDeviceSearch();
		}
		return deviceSearch;
	}

	@Override
	public IStreamConnector getStreamConnector(String name, String uri) {
		IStreamConnector streamConnector = null;
		try {
			streamConnector = new AndroidStreamConnector(name, uri);
			Log.d("AndroidDeviceFactory", "name=" + name + "uri=" + uri);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return streamConnector;
	}
}
