/*
 * Bluetooth RFCOMM connection to a controller identified by a btspp URI. connect resolves the URI
 * into a BluetoothDevice once, opens a socket to the serial port service and keeps it in socket.
 * read and write use that socket's streams, so they must follow a successful connect; disconnect
 * closes the socket so that a later connect can open a new one. Reads expect each packet to be one
 * unsigned length byte followed by that many payload bytes, and writes send the given bytes
 * unchanged.
 */
package com.ixrilia.zc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

class AndroidStreamConnector implements IStreamConnector {

	public static final String DEVICE_PREFIX = "Ixrilia";
	private static final String TAG = "AndroidStreamConnector";

	private static final String BTSPP_PREFIX = "btspp:";

	static final String LINKMATIK_NAMEPREFIX = DEVICE_PREFIX + "Link";

	private static final int MAX_CONNECTION_ATTEMPTS = 1;
	private static final int RETRY_CONNECTION_LOOP_SLEEP_MULTIPLE_MS = 1000;

	private static final boolean CHECK_FOR_AVAILABLE_DATA = false;
	private static final int CHECK_FOR_AVAILABLE_DATA_SLEEP_TIME_MS = 10;

	private String name = null;

	private BluetoothDevice mDevice = null;
	private BluetoothSocket socket = null;

	private ParcelUuid mParcelUuid = null;

	private String uri = null;

	private static final UUID SERIAL_PORT_SERVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public AndroidStreamConnector(String name, String uri) {
		this.name = name;
		this.uri = uri;
		mDevice = null;
	}

	private BluetoothDevice initBluetoothDevice() throws IOException {
		BluetoothDevice btDevice = null;
		if (uri != null) {
			String address = null;
			if (isBtSppUrl(uri)) {
				address = uri.substring(BTSPP_PREFIX.length() + 2, BTSPP_PREFIX.length() + 2 + 12);
			}

			StringBuffer btAddr = new StringBuffer();

			for (int i = 0; i < 6; i++) {
				btAddr.append(address.substring(i * 2, i * 2 + 2));
				if (i < 5) {
					btAddr.append(":");
				}
			}

			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

			if (!btAdapter.isEnabled()) {
				throw new IOException();
			}

			btDevice = btAdapter.getRemoteDevice(btAddr.toString().toUpperCase());
		}

		if (btDevice == null) {
			throw new IOException();
		}

		return btDevice;
	}

	/**
	 * Return the URI this connector is connected to: "btspp://aabbccddeeff:1" for
	 * example.
	 * 
	 * @return URI connected to
	 */
	@Override
	public String getUri() {
		return uri;
	}

	/**
	 * Checks if the specified URL is a Bluetooth SPP URL (is prefixed with
	 * "btspp:").
	 * 
	 * @param url The URL to check
	 * @return true if the url is a valid Bluetooth SPP URL, false otherwise
	 */
	static boolean isBtSppUrl(String url) {
		if (url == null || url.length() < BTSPP_PREFIX.length()) {
			return false;
		} else {
			return (url.substring(0, BTSPP_PREFIX.length()).equalsIgnoreCase(BTSPP_PREFIX));
		}
	}

	/**
	 * Open a connection to the device at the address returned by getUri().
	 * 
	 * @throws IOException if there is an exception when trying to establish
	 *                     connection
	 */
	@Override
	public void connect() throws IOException {
		if (getUri() == null) {
			System.err.println("Could not find URI");
			throw new IOException();
		}
		// The device is resolved on the first connect and kept for later ones.
		if (mDevice == null) {
			mDevice = initBluetoothDevice();
			if (mDevice == null) {
				System.err.println("Init Bluetooth device failed!");
				throw new IOException();
			}
		}
		try {
			int curAttempt = 0;
			// With MAX_CONNECTION_ATTEMPTS at 1 the loop runs at most once. An existing socket
			// skips the loop entirely, so calling connect again reports success without
			// reconnecting.
			while ((socket == null) && (curAttempt < MAX_CONNECTION_ATTEMPTS)) {
				try {
					mParcelUuid = null;
					// RFCOMM socket to the controller's serial port service
					socket = mDevice.createRfcommSocketToServiceRecord(SERIAL_PORT_SERVICE_UUID);

					socket.connect();
					curAttempt++;

				} catch (IOException e) {
					System.err.println(
							"*** IOException raised in connection attempt #" + MAX_CONNECTION_ATTEMPTS);
					System.err.println("exception=" + e.getClass().getName() + ": " + e.getMessage());
					System.err.println("stack trace:");
					e.printStackTrace();
					disconnect();
					throw new IOException();
				}
			}
			if (socket == null) {
				System.err.println("*** Unable to connect in connection retry loop");
				throw new IOException();
			} else {
				System.err.println("Connection established");
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			disconnect();
			throw new IOException();
		} catch (SecurityException e) {
			e.printStackTrace();
			disconnect();
			throw e;
		} catch (RuntimeException e) {
			e.printStackTrace();
			disconnect();
			throw new IOException();
		}
	}

	/**
	 * Disconnect this connection (e.g., close sockets).
	 * 
	 * @throws IOException if there is an exception when trying to disconnect
	 */
	@Override
	public void disconnect() throws IOException {
		// Nulling socket lets the next connect create a fresh socket, and a second call does
		// nothing.
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}

	/**
	 * Check whether we are connected.
	 * 
	 * @return true if we are connected.
	 */
	@Override
	public boolean isConnected() {
		if (socket != null && socket.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * Return the user-friendly name of this connector. This will be the same name
	 * returned by IDeviceSearch for the corresponding connector.
	 * 
	 * @return name of this connector
	 * @see IStreamConnector
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * Check whether this connector supports asynchronous reading
	 * 
	 * @return true if this connector supports asynchronous reading
	 * @see IAsyncReadListener
	 */
	@Override
	public boolean supportsAsyncReading() {
		return false;
	}

	/**
	 * Asynchronous reading is not supported by this connector; always throws a
	 * RuntimeException.
	 * 
	 * @param listener ignored
	 * @see IAsyncReadListener
	 */
	@Override
	public void setAsyncReadListener(IAsyncReadListener listener) {
		throw new RuntimeException();
	}

	/**
	 * Read a packet from the device through this connection.
	 * 
	 * @param buffer The buffer to read the packet into. If it is too small for the
	 *               packet, a new buffer is allocated.
	 * @return The actual buffer that the packet was read into, which may be a
	 *         different buffer than the one passed in.
	 * @throws IOException if there is a problem reading the packet.
	 * @see IStreamConnector
	 */
	@Override
	public byte[] read(byte[] buffer) throws IOException {

		return streamRead(buffer);
	}

	/**
	 * Write a packet to the device through this connection.
	 * 
	 * @param p The packet to write.
	 * @throws IOException if there is a problem writing the packet.
	 */
	@Override
	public void write(byte[] p) throws IOException {
		streamWrite(p);
	}

	public byte[] streamRead(byte[] buffer) throws IOException {

		byte[] p = buffer;

		InputStream in = socket.getInputStream();

		int size;

		// Each packet starts with a single unsigned length byte from 0 to 255; end of stream at
		// this point raises EOFException.
		byte[] sizeByte = new byte[1];
		size = (in.read(sizeByte) < 0) ? -1 : sizeByte[0] & 0xFF;

		if (size < 0) {
			throw new EOFException();
		}

		// The caller's buffer is reused when it holds at least size + 1 bytes and replaced
		// otherwise, so callers must use the returned array.
		if ((p == null) || (p.length < size + 1)) {
			p = new byte[size + 1];
		}
		if (socket != null) {
			// A read may return fewer bytes than asked, so the loop continues until size bytes
			// fill p[1..size]; for example, size 5 fills indices 1 to 5.
			for (int n = 0; n < size;) {
				int read = in.read(p, 1 + n, size - n);
				if (read < 0) {
					throw new EOFException();
				}
				n += read;
			}
		}
		// p[0] stores the length as a signed byte, so lengths above 127 read back negative unless
		// masked with 0xFF; for example, 200 becomes -56.
		p[0] = (byte) size;
		return p;
	}

	private void streamWrite(byte[] p) throws IOException {

		// The array is written as given, so any framing is left to the caller.
		OutputStream out = socket.getOutputStream();

		out.write(p);
	}
}
