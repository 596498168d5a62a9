/*
 * Represents one of two controllers, identified as 1 or 2, and connects to it through a stream
 * connector and a protocol handler running on its own thread. Applications register status, button
 * and joystick listeners, each kept in a lazily created Vector guarded by eventListenerLock. The
 * protected fire methods build one event and call every registered listener synchronously under
 * that lock, and do nothing while the controller is disabled. Connection work is serialized on
 * connectionLock: connect starts the handler and blocks until it validates the link, and
 * disconnect stops it and waits a bounded time for its thread.
 */
package com.ixrilia.zc;

import com.ixrilia.zc.event.BatteryEvent;
import com.ixrilia.zc.event.ButtonEvent;
import com.ixrilia.zc.event.ControllerEvent;
import com.ixrilia.zc.event.DisconnectEvent;
import com.ixrilia.zc.event.IButtonListener;
import com.ixrilia.zc.event.IJoystickListener;
import com.ixrilia.zc.event.IStatusListener;
import com.ixrilia.zc.event.JoystickEvent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * High-level API for connecting to a controller and receiving events.
 */
public final class Controller {
	public static final boolean DEBUG = false;

	public static final int CONTROLLER_1 = 1;

	public static final int CONTROLLER_2 = 2;

	public static final int GAME_UP = 1;

	public static final int GAME_DOWN = 2;

	public static final int GAME_LEFT = 3;

	public static final int GAME_RIGHT = 4;

	public static final int GAME_FIRE = 5;

	public static final int GAME_A = 6;

	public static final int GAME_B = 7;

	public static final int GAME_C = 8;

	public static final int GAME_D = 9;

	private final Object eventListenerLock = new Object();

	private final Object connectionLock = new Object();

	private Vector statusListenerList = null;

	private Vector buttonListenerList = null;

	private Vector joystickListenerList = null;

	/**
	 * Volatile so a change made on any thread is seen by the fire methods, which check it before
	 * delivering events.
	 */
	private volatile boolean isEnabled = true;

	private int id;

	private ZcpProtocolHandler reader = null;

	private Configuration configuration;

	/**
	 * Passed into the next disconnection event; disconnect clears it so a requested disconnect is
	 * reported as expected, and fire_disconnectionEvent sets it back to true afterwards.
	 */
	private boolean isUnexpectedDisconnect = true;

	public Controller(int id) {
		if ((id != CONTROLLER_1) && (id != CONTROLLER_2)) {
			throw new IllegalArgumentException();
		}
		else {
			this.id = id;
		}
	}

	public final Configuration getConfiguration() {
		return configuration;
	}

	protected final void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}

	public final void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public final boolean isEnabled() {
		return isEnabled;
	}

	public final int getId() {
		return id;
	}

	public final void addStatusListener(IStatusListener statusListener) {
		if (statusListener == null) {
			throw new NullPointerException();
		}
		// Adds status listener to list.
		synchronized (eventListenerLock) {
			if (statusListenerList == null) {
				statusListenerList = new Vector(1);
			}
			statusListenerList.addElement(statusListener);
		}
	}

	/**
	 * Requires an earlier addStatusListener call, because that is where the list is created;
	 * removing a listener that is not registered leaves the list unchanged.
	 */
	public final void removeStatusListener(IStatusListener statusListener) {
		synchronized (eventListenerLock) {
			statusListenerList.removeElement(statusListener);
		}
	}

	public final void addButtonListener(IButtonListener buttonListener) {
		if (buttonListener == null) {
			throw new NullPointerException();
		}
		// Adds button listener to list.
		synchronized (eventListenerLock) {
			if (buttonListenerList == null) {
				buttonListenerList = new Vector(1);
			}
			buttonListenerList.addElement(buttonListener);
		}
	}

	public final void removeButtonListener(IButtonListener buttonListener) {
		synchronized (eventListenerLock) {
			buttonListenerList.removeElement(buttonListener);
		}
	}

	public final void addJoystickListener(IJoystickListener joystickListener) {
		if (joystickListener == null) {
			throw new NullPointerException();
		}
		// Adds joystick listener to list.
		synchronized (eventListenerLock) {
			if (joystickListenerList == null) {
				joystickListenerList = new Vector(1);
			}
			joystickListenerList.addElement(joystickListener);
		}
	}

	public final void removeJoystickListener(IJoystickListener joystickListener) {
		synchronized (eventListenerLock) {
			joystickListenerList.removeElement(joystickListener);
		}
	}

	protected final void fire_buttonPressed(int buttonID) {
		synchronized (eventListenerLock) {
			if (isEnabled && buttonListenerList != null) {
				ButtonEvent be = new ButtonEvent(this, buttonID);
				// Listeners run on the calling thread while eventListenerLock is held, so a
				// listener that blocks also delays listener registration and every other event of
				// this controller.
				for (int i = 0; i < buttonListenerList.size(); i++) {
					((IButtonListener) buttonListenerList.elementAt(i)).buttonPressed(be);
				}
			}
		}
	}

	protected final void fire_buttonReleased(int buttonID) {
		synchronized (eventListenerLock) {
			if (isEnabled && buttonListenerList != null) {
				ButtonEvent be = new ButtonEvent(this, buttonID);
				for (int i = 0; i < buttonListenerList.size(); i++) {
					((IButtonListener) buttonListenerList.elementAt(i)).buttonReleased(be);
				}
			}
		}
	}

	protected final void fire_joystickMoved(int joystickID, int rawx, int rawy, int minX, int maxX,
			int minY, int maxY) {
		synchronized (eventListenerLock) {
			if (isEnabled && joystickListenerList != null) {
				JoystickEvent je = new JoystickEvent(this, joystickID, rawx, rawy, minX, maxX, minY,
						maxY);
				for (int i = 0; i < joystickListenerList.size(); i++) {
					((IJoystickListener) joystickListenerList.elementAt(i)).joystickMoved(je);
				}
			}
		}
	}

	protected final void fire_batteryUpdate(int batteryLevel, int minBatteryLevel, int warningBatteryLevel,
			int maxBatteryLevel) {
		synchronized (eventListenerLock) {
			if (isEnabled && statusListenerList != null) {
				BatteryEvent be = new BatteryEvent(this, batteryLevel, minBatteryLevel, warningBatteryLevel,
						maxBatteryLevel);
				for (int i = 0; i < statusListenerList.size(); i++) {
					((IStatusListener) statusListenerList.elementAt(i)).batteryUpdate(be);
				}
			}
		}
	}

	protected final void fire_connectionEvent(Configuration configuration) {
		synchronized (eventListenerLock) {
			if (isEnabled && statusListenerList != null) {
				ControllerEvent ce = new ControllerEvent(this);
				for (int i = 0; i < statusListenerList.size(); i++) {
					((IStatusListener) statusListenerList.elementAt(i)).connected(ce);
				}
			}
		}
	}

	protected final void fire_disconnectionEvent() {
		synchronized (eventListenerLock) {
			if (isEnabled && statusListenerList != null) {
				DisconnectEvent de = new DisconnectEvent(this, isUnexpectedDisconnect);
				for (int i = 0; i < statusListenerList.size(); i++) {
					((IStatusListener) statusListenerList.elementAt(i)).disconnected(de);
				}
			}
		}

		// Runs even when disabled or without listeners, so every disconnection starts the next one
		// from the unexpected state.
		isUnexpectedDisconnect = true;
	}

	public final boolean isConnected() {
		return reader != null && reader.isConnected();
	}

	public final void connect(IStreamConnector streamConnector) {
		synchronized (connectionLock) {
			// The connected check comes first, so a null connector on an already connected
			// controller raises IllegalStateException rather than NullPointerException.
			if (isConnected()) {
				throw new IllegalStateException();
			}
			else if (streamConnector == null) {
				throw new NullPointerException();
			}
			else {
				// Connects to Zcontroller.
				reader = new ZcpProtocolHandler(this, streamConnector);
				reader.start();

				// Waits until connection has been completely established and the status has been
				// validated.
				try {
					// An interrupt stops the reader and stays set for the caller. The outcome is then
					// judged from the reader's recorded exception and validity.
					reader.waitForValidation();
				}
				catch (InterruptedException e) {
					reader.stop();
					Thread.currentThread().interrupt();
				}

				// Checks exceptions.
				Throwable ex = reader.getConnectionException();
				if (ex != null) {
					// A SecurityException is rethrown as is, and an IOException is thrown through
					// sneakyThrow although connect declares no checked exception; any other
					// recorded exception falls through to the validity check.
					if (ex instanceof SecurityException) {
						throw (SecurityException) ex;
					}
					else if (ex instanceof IOException) {
						throw sneakyThrow(ex);
					}
				}

				// Checks connectionstatus.
				if (reader.isValidConnection()) {
					// Connection successful.
				}
				else {
					// Connection failed.
					throw sneakyThrow(new IOException());
				}
			}
		}
	}

	/* Max number of milliseconds to wait for reader thread to die. */
	private static final long JOIN_TIMEOUT_MS = 5000;

	public final void disconnect() throws IOException {
		synchronized (connectionLock) {
			if (isConnected()) {
				// Cleared before the handler is stopped, so a disconnection event raised while it
				// shuts down reports the disconnect as requested.
				isUnexpectedDisconnect = false;
				reader.stop();
				/*
				 * Wait for reader thread to die, but no longer than JOIN_TIMEOUT_MS.
				 */
				try {
					// Waits at most JOIN_TIMEOUT_MS, 5000 ms, so the method can return while the
					// handler thread is still running.
					reader.join(JOIN_TIMEOUT_MS);
				}
				catch (InterruptedException e) {
					// Restores the interrupt status that join cleared when it threw, so the caller
					// can still see it.
					Thread.currentThread().interrupt();
				}
			}
			else {
				// do nothing
			}
		}
	}

	final boolean supportsSetDeviceLocalNameRequest() {
		synchronized (connectionLock) {
			// Holding connectionLock keeps connect and disconnect from replacing or stopping the
			// handler during the query; without a connection the answer is false.
			if (isConnected()) {
				return reader.supportsSetDeviceLocalNameMessageRequest();
			}
			else {
				return false;
			}
		}
	}

	final boolean setDeviceName(String deviceName) {
		synchronized (connectionLock) {
			if (isConnected()) {
				return reader.setDeviceLocalName(deviceName);
			}
			else {
				return false;
			}
		}
	}

	/**
	 * The version string is filled in when getLibraryVersion() is called.
	 */
	private static String libraryVersion = null;

	public static String getLibraryVersion() {
		// The result is cached after the first call; a missing resource or a read error leaves the
		// default "0.0.0".
		if (libraryVersion == null) {
			String version = "0.0.0";

			try (InputStream in = Controller.class.getResourceAsStream("/zcv")) {

				if (in != null) {
					byte[] data = new byte[16];
					int index = 0;

					// Loops until 16 bytes are filled or the stream ends, since one read may
					// return fewer bytes than asked for.
					while (index < data.length) {
						int read = in.read(data, index, data.length - index);

						if (read < 0) {
							break;
						}

						index += read;
					}

					// Unfilled bytes stay zero; cutting at the first newline and trimming removes
					// them, so a resource holding "1.2.3\n" gives "1.2.3". Bytes are decoded with
					// the platform default charset.
					version = new String(data);

					index = version.indexOf('\n');

					if (index >= 0) {
						version = version.substring(0, index);
					}

					version = version.trim();
				}
			}
			catch (IOException ioe) {
				// Keeps the default version.
			}

			libraryVersion = version;
		}

		return libraryVersion;
	}

	/**
	 * Throws the given throwable, even a checked one, without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast is erased at runtime, letting a checked exception escape without a
		// throws clause; the RuntimeException return type only lets callers write throw
		// sneakyThrow(...), as the method never returns.
		throw (T) thrown;
	}
}
