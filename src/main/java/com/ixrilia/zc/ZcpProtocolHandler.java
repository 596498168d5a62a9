/*
 * start launches the reader thread, which connects, asks for the configuration and then loops over
 * incoming frames. Meanwhile the caller blocks in waitForValidation until the first CONFIGURATION
 * message or a failure ends validation. endValidation takes effect at most once under
 * validationLock and sets validConnection and connected together. When the reader ends, a
 * validated connection fires the disconnection event. stop and the reader's finally block both
 * close the connector, and the volatile flags let other threads read the state without the lock.
 */
package com.ixrilia.zc;

import java.io.IOException;

/**
 * Reads the messages of a controller from its stream connector on a thread of its own and fires
 * the events of the Controller.
 * 
 * Each message, both ways, is one frame: a length byte N, then N bytes, the message type first and
 * its body after it (the framing of IStreamConnector.read). The host asks for the configuration
 * with an empty CONFIGURATION message once the stream is open; the controller answers with a
 * CONFIGURATION message, which validates the connection, and sends its events after that. Bodies,
 * all numbers unsigned bytes unless told otherwise, strings as a length byte and ASCII:
 * <ul>
 * <li>CONFIGURATION: firmware version major, minor, revision; protocol version major, minor,
 * revision; platform id; model id; model name; button count, then game action and label of each
 * button; joystick count; joystick bits per sample; minimum, warning and maximum battery level.</li>
 * <li>BUTTON: button index, 1 pressed or 0 released.</li>
 * <li>JOYSTICK: joystick id, x, y; x and y signed, one byte each up to 8 bits per sample, else
 * two bytes, high byte first.</li>
 * <li>BATTERY: battery level.</li>
 * <li>SET_NAME (host to controller, from protocol version 1.1): the new name as ASCII.</li>
 * </ul>
 */
final class ZcpProtocolHandler implements Runnable {
	/**
	 * The message types are ASCII letters, sent as the second byte of each frame.
	 */
	static final byte MSG_CONFIGURATION = 'C';
	static final byte MSG_BUTTON = 'B';
	static final byte MSG_JOYSTICK = 'J';
	static final byte MSG_BATTERY = 'V';
	static final byte MSG_SET_NAME = 'N';

	/* Max number of milliseconds to wait for the controller's configuration. */
	private static final long VALIDATION_TIMEOUT_MS = 10000;

	private final Controller controller;

	private final IStreamConnector connector;

	private final Thread thread;

	/**
	 * Guards validationDone and connectionException, and is the monitor that waitForValidation
	 * sleeps on.
	 */
	private final Object validationLock = new Object();

	/**
	 * Set by the first endValidation only; later calls change nothing.
	 */
	private boolean validationDone = false;

	/**
	 * True only after a valid configuration. It decides whether the reader's end fires a
	 * disconnection event or ends validation as failed.
	 */
	private volatile boolean validConnection = false;

	/**
	 * Button, joystick and battery events are fired only while this is true. It is set together
	 * with validConnection and cleared by stop or by the reader's end.
	 */
	private volatile boolean connected = false;

	/**
	 * Checked before each read. It is set by stop or by an invalid configuration.
	 */
	private volatile boolean stopped = false;

	/**
	 * Only a failure that happens while validation is still open is kept; later failures are
	 * dropped.
	 */
	private Throwable connectionException = null;

	/**
	 * The first configuration received; later CONFIGURATION messages are ignored. Other threads
	 * read it through supportsSetDeviceLocalNameMessageRequest.
	 */
	private volatile Configuration configuration = null;

	/**
	 * Read offset into the current frame, used only on the reader thread. handleMessage resets it
	 * to 2, just past the length and type bytes.
	 */
	private int position;

	ZcpProtocolHandler(Controller controller, IStreamConnector connector) {
		this.controller = controller;
		this.connector = connector;
		// The thread is created here but runs only after start().
		thread = new Thread(this, "ZcpProtocolHandler");
	}

	void start() {
		thread.start();
	}

	public void run() {
		try {
			connector.connect();
			// A frame of length 1 holding only the type byte: the empty CONFIGURATION request.
			connector.write(new byte[] { 1, MSG_CONFIGURATION });
			// A length byte allows at most 255 bytes after it, so 256 bytes hold any frame.
			byte[] buffer = new byte[256];
			while (!stopped) {
				// The returned frame starts with its length byte, followed by the type and the
				// body.
				byte[] frame = connector.read(buffer);
				int length = frame[0] & 0xFF;
				if (length == 0) {
					// No message has an empty frame; an empty one ends the connection.
					break;
				}
				handleMessage(frame);
			}
		}
		catch (Throwable t) {
			// Done under the lock, so a failure is recorded only while validation is open, and a
			// waiter sees it together with validationDone.
			synchronized (validationLock) {
				if (!validationDone) {
					connectionException = t;
				}
			}
		}
		finally {
			// The reader's end always means no connection, whatever stopped the loop.
			connected = false;
			try {
				connector.disconnect();
			}
			catch (Throwable t) {
				// already closed
			}
			// If validation already ended, for example after an invalid configuration,
			// endValidation(false) below changes nothing. Otherwise it records the failure and
			// wakes waitForValidation.
			if (validConnection) {
				// Clears an interrupt from stop(), which is meant for the read alone.
				Thread.interrupted();
				controller.fire_disconnectionEvent();
			}
			else {
				endValidation(false);
			}
		}
	}

	private void handleMessage(byte[] frame) {
		position = 2;
		// The type byte is at index 1, and the body starts at index 2.
		switch (frame[1]) {
		case MSG_CONFIGURATION:
			// Only the first configuration is taken, so the sample size used to read later
			// messages stays fixed.
			if (configuration == null) {
				Configuration c = readConfiguration(frame);
				configuration = c;
				// Handed to the controller before validation ends, so a waiter woken by
				// endValidation finds it set.
				controller.setConfiguration(c);
				// Validation ends here with the configuration's own validity. connected becomes
				// true only for a valid one, which lets the event messages below through.
				endValidation(c.isValid());
				if (c.isValid()) {
					controller.fire_connectionEvent(c);
				}
				else {
					// An invalid configuration ends the read loop after this frame.
					stopped = true;
				}
			}
			break;
		case MSG_BUTTON:
			// Events that arrive before a valid configuration or after stop are dropped.
			if (connected) {
				int button = readByte(frame);
				// Any nonzero state byte counts as pressed.
				if (readByte(frame) != 0) {
					controller.fire_buttonPressed(button);
				}
				else {
					controller.fire_buttonReleased(button);
				}
			}
			break;
		case MSG_JOYSTICK:
			if (connected) {
				int joystick = readByte(frame);
				int x = readSample(frame);
				int y = readSample(frame);
				// Both axes get the same range from the configuration.
				int min = configuration.getMinJoystickValue();
				int max = configuration.getMaxJoystickValue();
				controller.fire_joystickMoved(joystick, x, y, min, max, min, max);
			}
			break;
		case MSG_BATTERY:
			if (connected) {
				controller.fire_batteryUpdate(readByte(frame), configuration.getMinimumBatteryLevel(),
						configuration.getWarningBatteryLevel(), configuration.getMaximumBatteryLevel());
			}
			break;
		default:
			// unknown messages are skipped
			break;
		}
	}

	/**
	 * Fields are read in wire order. A new field must be read at its wire position, or every field
	 * after it shifts.
	 */
	private Configuration readConfiguration(byte[] frame) {
		Configuration c = new Configuration();
		c.setFirmwareVersionMajor(readByte(frame));
		c.setFirmwareVersionMinor(readByte(frame));
		c.setFirmwareVersionRevision(readByte(frame));
		c.setProtocolVersionMajor(readByte(frame));
		c.setProtocolVersionMinor(readByte(frame));
		c.setProtocolVersionRevision(readByte(frame));
		c.setPlatformId(readByte(frame));
		c.setModelId(readByte(frame));
		c.setModelName(readString(frame));
		c.setButtonCount(readByte(frame));
		// Example: a button count of 2 reads two pairs, each an action byte and a label string.
		for (int i = 0; i < c.getButtonCount(); i++) {
			c.setButtonGameAction(i, readByte(frame));
			c.setButtonLabel(i, readString(frame));
		}
		c.setJoystickCount(readByte(frame));
		c.setJoystickBitsPerSample(readByte(frame));
		c.setMinimumBatteryLevel(readByte(frame));
		c.setWarningBatteryLevel(readByte(frame));
		c.setMaximumBatteryLevel(readByte(frame));
		return c;
	}

	private int readByte(byte[] frame) {
		// Masks the value to 0..255, since Java bytes are signed: the byte 0xC8 reads as 200, not
		// -56.
		return frame[position++] & 0xFF;
	}

	private int readSample(byte[] frame) {
		// Up to 8 bits, the byte stays signed, so 0xFF reads as -1. Wider samples take a signed
		// high byte and an unsigned low byte, so 0xFF 0x38 gives -256 | 56 = -200.
		if (configuration.getJoystickBitsPerSample() <= 8) {
			return frame[position++];
		}
		int high = frame[position++];
		return (high << 8) | readByte(frame);
	}

	private String readString(byte[] frame) {
		int length = readByte(frame);
		// Without a charset argument, new String uses the platform default charset; the protocol
		// sends ASCII.
		String s = new String(frame, position, length);
		position += length;
		return s;
	}

	private void endValidation(boolean valid) {
		synchronized (validationLock) {
			// Only the first call counts, whether it comes from a CONFIGURATION message, from the
			// reader's end or from a timeout.
			if (!validationDone) {
				validConnection = valid;
				connected = valid;
				validationDone = true;
				// Wakes every thread blocked in waitForValidation.
				validationLock.notifyAll();
			}
		}
	}

	/**
	 * Blocks until the controller has sent its configuration or the connection has failed. A
	 * controller that does not answer in time is disconnected.
	 */
	void waitForValidation() throws InterruptedException {
		synchronized (validationLock) {
			// The deadline is fixed once and the remaining time is recomputed after each wake, so
			// early or spurious wakeups never stretch the wait past 10 seconds.
			long end = System.currentTimeMillis() + VALIDATION_TIMEOUT_MS;
			long left = VALIDATION_TIMEOUT_MS;
			while (!validationDone && left > 0) {
				validationLock.wait(left);
				left = end - System.currentTimeMillis();
			}
			// Validation is done, successful or not; isValidConnection tells which.
			if (validationDone) {
				return;
			}
		}
		// Runs outside the lock. stop makes the reader end, and endValidation(false) closes
		// validation in case the reader has not done so yet.
		stop();
		endValidation(false);
	}

	Throwable getConnectionException() {
		synchronized (validationLock) {
			return connectionException;
		}
	}

	boolean isValidConnection() {
		return validConnection;
	}

	boolean isConnected() {
		return connected;
	}

	/**
	 * Closes the stream, which ends the reader thread.
	 */
	void stop() {
		// The flags are set first, so the reader, once its read fails, neither loops again nor
		// fires events.
		stopped = true;
		connected = false;
		try {
			connector.disconnect();
		}
		catch (Throwable t) {
			// already closed
		}
		// Wakes a read that closing the stream does not end.
		thread.interrupt();
	}

	/**
	 * Waits at most ms milliseconds for the reader thread to end; 0 waits without a limit.
	 */
	void join(long ms) throws InterruptedException {
		thread.join(ms);
	}

	boolean supportsSetDeviceLocalNameMessageRequest() {
		Configuration c = configuration;
		// Needs protocol 1.1 or later: 1.0 gives false, while 1.1 and 2.0 give true. The result is
		// false before any configuration.
		return c != null && (c.getProtocolVersionMajor() > 1
				|| (c.getProtocolVersionMajor() == 1 && c.getProtocolVersionMinor() >= 1));
	}

	boolean setDeviceLocalName(String name) {
		// getBytes uses the platform default charset; the protocol expects ASCII.
		byte[] bytes = name.getBytes();
		// 254 keeps the length byte, which counts the name plus the type byte, within 255: a
		// 254-byte name gives length 255.
		if (!supportsSetDeviceLocalNameMessageRequest() || bytes.length > 254) {
			return false;
		}
		byte[] frame = new byte[bytes.length + 2];
		frame[0] = (byte) (bytes.length + 1);
		frame[1] = MSG_SET_NAME;
		System.arraycopy(bytes, 0, frame, 2, bytes.length);
		try {
			connector.write(frame);
			return true;
		}
		catch (IOException e) {
			// A failed write is reported as false; the reader thread keeps running.
			return false;
		}
	}
}
