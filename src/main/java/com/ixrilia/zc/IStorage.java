/*
 * One stored connector per controller id, removed by passing null. There is also a quick-connect
 * list, returned as a raw Vector, and an auto-connect flag with a getter and setter.
 */
package com.ixrilia.zc;

import java.util.Vector;

/**
 * Keeps the user settings and the last connection of each controller between sessions.
 */
public interface IStorage {
	public IStreamConnector getLastStreamConnector(int controllerId);

	/**
	 * A null connector removes the stored one.
	 */
	public void setLastStreamConnector(int controllerId, IStreamConnector connector);

	public Vector getQuickStreamConnectorList();

	public boolean isAutoConnectEnabled();

	public void setAutoConnectEnabled(boolean enabled);
}
