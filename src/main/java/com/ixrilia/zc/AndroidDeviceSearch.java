/*
 * Builds connectors for paired Bluetooth devices whose display name starts with "Ixrilia". It
 * reads the adapter's bonded set, so no radio discovery is run. findDevices fills
 * streamConnectorList, which getStreamConnectorList returns; the list is null before the first
 * call and replaced on each call.
 */
package com.ixrilia.zc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

class AndroidDeviceSearch implements IDeviceSearch {
	private static final String TAG = "AndroidDeviceSearch";
	public static final String DEVICE_PREFIX = "Ixrilia";

	public static final String URI_PREFIX = "btspp://";
	public static final String URI_SUFFIX = ":1;authenticate=false;encrypt=false;master=false";

	private Set deviceList = null;
	private Vector streamConnectorList = null;

	private BluetoothAdapter adapter = null;

	private boolean isSearching = false;

	public AndroidDeviceSearch() {
		adapter = BluetoothAdapter.getDefaultAdapter();
	}

	@Override
	public void findDevices(IProgressMonitor progressMonitor) {
		Log.d(TAG, "Attempting to discover devices");
		streamConnectorList = new Vector();
		deviceList = adapter.getBondedDevices();
		Iterator iterator = deviceList.iterator();

		while (iterator.hasNext()) {
			isSearching = true;
			BluetoothDevice device = (BluetoothDevice) iterator.next();
			String displayName = device.getAddress();
			String friendlyName = device.getName();
			Log.d(TAG, "friendlyName=" + friendlyName);
			// The display name is the trimmed friendly name, or the hardware address when the name
			// is missing or blank.
			if (friendlyName != null) {
				friendlyName = friendlyName.trim();
				if (friendlyName.length() <= 0) {
					friendlyName = null;
				}
			}
			if (friendlyName != null) {
				displayName = friendlyName;
			}
			if (displayName.startsWith(DEVICE_PREFIX)) {
				String address = device.getAddress().toLowerCase();
				String deviceName = displayName + "(" + addressToUri(address)
						.substring(URI_PREFIX.length() + 6, URI_PREFIX.length() + 12).toUpperCase() + ")";
				AndroidStreamConnector connector = new AndroidStreamConnector(deviceName, addressToUri(address));
				streamConnectorList.addElement(connector);
			}
		}
		isSearching = false;
	}

	private String addressToUri(String address) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 6; i++) {
			sb.append(address.subSequence(i * 3 + 0, i * 3 + 2));
		}
		return URI_PREFIX + sb.toString() + URI_SUFFIX;
	}

	@Override
	public Vector getStreamConnectorList() {
		return streamConnectorList;
	}

	@Override
	public void cancel() {
		Log.d(TAG, "cancel()");
	}

	@Override
	public boolean isSearching() {
		Log.d(TAG, "isSearching()");
		return isSearching;
	}

}
