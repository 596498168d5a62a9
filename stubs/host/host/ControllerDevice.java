/*
 * Stand-in for the Ixrilia Bluetooth game controller, a device that is not here. It plays a
 * controller paired with the phone through Robolectric's Bluetooth shadows: pair() switches the
 * adapter on and bonds a device named "IxriliaJS", and the RFCOMM socket the game opens to it is
 * the socket this device talks on. It speaks the protocol of com.ixrilia.zc.ZcpProtocolHandler:
 * it answers the host's configuration request and sends the button presses, stick moves and
 * battery levels it is asked for. After the host has closed a connection it waits for the next one
 * on a new socket, until it is switched off. Layout: buttons 0 fire, 1 A,
 * 2 C (back), 3 up, 4 down, 5 left, 6 right; one 8-bit stick (-128..127); battery 0 (empty) to 3,
 * low below 1.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowBluetoothDevice;

public final class ControllerDevice implements Runnable {
	public static final String NAME = "IxriliaJS";
	public static final String ADDRESS = "00:11:22:DD:EE:FF";

	public static final int BUTTON_FIRE = 0;
	public static final int BUTTON_C = 2;
	public static final int BUTTON_DOWN = 4;

	private static final UUID SERIAL_PORT_SERVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final String[] LABELS = { "Fire", "A", "C", "Up", "Down", "Left", "Right" };
	private static final int[] GAME_ACTIONS = { 5, 6, 8, 1, 2, 3, 4 };

	private final BluetoothDevice device;
	private volatile BluetoothSocket socket;
	private OutputStream toHost;
	private InputStream fromHost;
	private boolean hostConnected = false;
	private final LinkedBlockingQueue<byte[]> outbox = new LinkedBlockingQueue<byte[]>();
	private final Thread thread;
	private volatile boolean on = true;

	/**
	 * Switches Bluetooth on with no device paired: a search finds nothing.
	 */
	public static BluetoothAdapter bluetoothOn() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(Collections.<BluetoothDevice> emptySet());
		return adapter;
	}

	/**
	 * Switches Bluetooth on, pairs the controller and switches it on.
	 */
	public static ControllerDevice pair() throws IOException {
		BluetoothAdapter adapter = bluetoothOn();
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName(NAME);
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
		bonded.add(device);
		// The bond is made at once. A real Android device first needs a pairing request and the
		// user's confirmation.
		shadowOf(adapter).setBondedDevices(bonded);
		return new ControllerDevice(device);
	}

	private ControllerDevice(BluetoothDevice device) throws IOException {
		this.device = device;
		listen();
		thread = new Thread(this, "ControllerDevice");
		thread.setDaemon(true);
		thread.start();
	}

	public void pressButton(int button) {
		send(new byte[] { 3, 'B', (byte) button, 1 });
	}

	public void releaseButton(int button) {
		send(new byte[] { 3, 'B', (byte) button, 0 });
	}

	/**
	 * x and y from -128 to 127; negative y is up.
	 */
	public void moveStick(int x, int y) {
		send(new byte[] { 4, 'J', 0, (byte) x, (byte) y });
	}

	/**
	 * As moveStick, but the radio link delivers the message in two pieces, 100 ms apart.
	 */
	public void moveStickInTwoPieces(int x, int y) throws InterruptedException {
		send(new byte[] { 4, 'J', 0 });
		Thread.sleep(100);
		send(new byte[] { (byte) x, (byte) y });
	}

	public void sendBattery(int level) {
		send(new byte[] { 2, 'V', (byte) level });
	}

	/**
	 * Whether the host has the connection open.
	 */
	public boolean isConnected() {
		return socket.isConnected();
	}

	/**
	 * Switches the controller off: the host's stream ends.
	 */
	public void switchOff() throws InterruptedException {
		on = false;
		thread.join(5000);
	}

	private void send(byte[] frame) {
		outbox.add(frame);
	}

	/**
	 * Takes a new socket: the one the host's next connect opens to this device.
	 */
	private void listen() throws IOException {
		ShadowBluetoothDevice.reset();
		socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_SERVICE_UUID);
		toHost = shadowOf(socket).getInputStreamFeeder();
		fromHost = shadowOf(socket).getOutputStreamSink();
		hostConnected = false;
	}

	/**
	 * Every write comes from this thread, which lives as long as the device is on: a pipe
	 * breaks when its writer thread dies.
	 */
	public void run() {
		try {
			while (on) {
				try {
					serve();
				}
				catch (IOException e) {
					// the host has gone; what was being sent is lost, as on a radio link
				}
			}
		}
		catch (InterruptedException e) {
			// switched off
		}
		finally {
			try {
				toHost.close();
			}
			catch (IOException e) {
				// already closed
			}
		}
	}

	private void serve() throws IOException, InterruptedException {
		if (hostConnected && !socket.isConnected()) {
			// the host has closed the connection: its reader sees the end of the stream
			toHost.close();
			listen();
		}
		hostConnected = socket.isConnected();
		byte[] frame = outbox.poll(10, TimeUnit.MILLISECONDS);
		if (frame != null) {
			toHost.write(frame);
			toHost.flush();
		}
		while (fromHost.available() > 0) {
			answer(readFrame());
		}
	}

	private byte[] readFrame() throws IOException {
		int length = fromHost.read();
		byte[] frame = new byte[length];
		int read = 0;
		while (read < length) {
			read += fromHost.read(frame, read, length - read);
		}
		return frame;
	}

	private void answer(byte[] frame) throws IOException {
		if (frame[0] == 'C') {
			toHost.write(configuration());
			toHost.flush();
		}
	}

	private byte[] configuration() {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write('C');
		// firmware 1.0.0, protocol 1.1.0, platform 1, model 1
		byte[] versions = { 1, 0, 0, 1, 1, 0, 1, 1 };
		body.write(versions, 0, versions.length);
		writeString(body, NAME);
		body.write(LABELS.length);
		for (int i = 0; i < LABELS.length; i++) {
			body.write(GAME_ACTIONS[i]);
			writeString(body, LABELS[i]);
		}
		// one 8-bit stick; battery minimum 0, warning 1, maximum 3
		byte[] rest = { 1, 8, 0, 1, 3 };
		body.write(rest, 0, rest.length);
		byte[] frame = new byte[body.size() + 1];
		frame[0] = (byte) body.size();
		System.arraycopy(body.toByteArray(), 0, frame, 1, body.size());
		return frame;
	}

	private static void writeString(ByteArrayOutputStream out, String s) {
		out.write(s.length());
		out.write(s.getBytes(), 0, s.length());
	}
}
