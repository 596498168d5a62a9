/*
 * Search contract: findDevices runs a blocking search, and getStreamConnectorList then returns its
 * result as a raw Vector of IStreamConnector, which callers must cast.
 */
package com.ixrilia.zc;

import java.util.Vector;

/**
 * Finds the controllers that can be connected to.
 */
public interface IDeviceSearch {
	/**
	 * Searches for controllers and blocks until the search has ended.
	 * 
	 * @param progressMonitor told about the progress of the search
	 */
	public void findDevices(IProgressMonitor progressMonitor);

	/**
	 * Returns the IStreamConnector of each controller found by the last search, or null before
	 * the first search.
	 */
	public Vector getStreamConnectorList();

	public void cancel();

	public boolean isSearching();
}
