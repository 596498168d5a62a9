/*
 * Stand-in for the game's own ad server (the host in AdLoaderThread's URL, which no one serves):
 * a small HTTP server on this machine, used by the tests and the start (stubs/host). It serves the
 * full-screen ad descriptor at the loader's path and a placeholder image (one solid colour) that
 * the descriptor names. start() points the JVM's standard http proxy settings (http.proxyHost,
 * http.proxyPort) at it, so the game keeps its own URL and every plain HTTP request of the game
 * is answered here; stop() puts the settings back. No request leaves this machine: any other path
 * gets 404.
 */
package host;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class AdServer
{
	/** Path of the descriptor in the game's URL. */
	public static final String DESCRIPTOR_PATH = "/ads/speedx/fullscreen.json";
	/** Path of the placeholder image that the descriptor names. */
	public static final String IMAGE_PATH = "/ads/speedx/sponsor.png";
	public static final int IMAGE_WIDTH = 240;
	public static final int IMAGE_HEIGHT = 160;

	private final String descriptor;
	private final List<String> requests = new ArrayList<String>();
	private HttpServer server;
	private String oldHost;
	private String oldPort;

	/**
	 * An ad with the given id and link, shown afterMs after the load for durationMs; featured
	 * offers every offerFrequency launches.
	 */
	public AdServer(String id, String href, int afterMs, int durationMs, int offerFrequency)
	{
		descriptor = "{\"id\":\"" + id + "\",\"href\":\"" + href + "\",\"after\":" + afterMs
				+ ",\"duration\":" + durationMs + ",\"tapjoyBannerFill\":33,\"tapjoyFullscreenOfferFreq\":"
				+ offerFrequency + ",\"src\":\"http://ads.example" + IMAGE_PATH + "\"}";
	}

	public synchronized void start() throws IOException
	{
		final byte[] image = placeholderImage();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			synchronized (requests)
			{
				requests.add(path);
			}
			if (DESCRIPTOR_PATH.equals(path))
				reply(exchange, 200, "application/json", descriptor.getBytes("US-ASCII"));
			else if (IMAGE_PATH.equals(path))
				reply(exchange, 200, "image/png", image);
			else
				reply(exchange, 404, "text/plain", "not found".getBytes("US-ASCII"));
		});
		server.start();
		oldHost = System.getProperty("http.proxyHost");
		oldPort = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyHost", server.getAddress().getAddress().getHostAddress());
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public synchronized void stop()
	{
		restore("http.proxyHost", oldHost);
		restore("http.proxyPort", oldPort);
		if (server != null)
		{
			server.stop(0);
			server = null;
		}
	}

	/** The paths asked for so far, in order. */
	public List<String> requests()
	{
		synchronized (requests)
		{
			return new ArrayList<String>(requests);
		}
	}

	private static void restore(String key, String value)
	{
		if (value == null)
			System.clearProperty(key);
		else
			System.setProperty(key, value);
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** A solid orange rectangle, as PNG. */
	private static byte[] placeholderImage() throws IOException
	{
		BufferedImage picture = new BufferedImage(IMAGE_WIDTH, IMAGE_HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = picture.createGraphics();
		g.setColor(new Color(240, 140, 20));
		g.fillRect(0, 0, IMAGE_WIDTH, IMAGE_HEIGHT);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(picture, "png", bytes);
		return bytes.toByteArray();
	}
}
