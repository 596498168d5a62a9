package com.ixrilia.zc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixrilia.zc.event.BatteryEvent;
import com.ixrilia.zc.event.ControllerEvent;
import com.ixrilia.zc.event.DisconnectEvent;
import com.ixrilia.zc.event.IStatusListener;

import host.ControllerDevice;

import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The controller found among the paired devices, connected through its RFCOMM socket and read by
 * the protocol handler, with the stand-in controller device on the other end.
 */
@RunWith(RobolectricTestRunner.class)
public class ZcpProtocolHandlerTest
{
	private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

	private final Controller controller = new Controller(Controller.CONTROLLER_1);

	private Object nextEvent() throws InterruptedException
	{
		Object event = events.poll(20, TimeUnit.SECONDS);
		assertNotNull("no event from the controller", event);
		return event;
	}

	private void findAndConnect() throws Exception
	{
		IDeviceSearch search = DeviceFactory.getDeviceSearch();
		search.findDevices(null);
		Vector found = search.getStreamConnectorList();
		assertEquals(1, found.size());
		IStreamConnector connector = (IStreamConnector) found.elementAt(0);
		assertEquals("IxriliaJS(DDEEFF)", connector.getName());
		controller.connect(connector);
	}

	private void listen()
	{
		controller.addStatusListener(new IStatusListener()
		{
			public void batteryUpdate(BatteryEvent event)
			{
				events.add(event);
			}

			public void connected(ControllerEvent event)
			{
				events.add("connected");
			}

			public void disconnected(DisconnectEvent event)
			{
				events.add(event);
			}
		});
	}

	@Test
	public void controllerSwitchedOffEndsTheConnectionOnce() throws Exception
	{
		ControllerDevice device = ControllerDevice.pair();
		listen();
		findAndConnect();
		assertEquals("connected", nextEvent());

		device.switchOff();

		assertTrue(nextEvent() instanceof DisconnectEvent);
		assertFalse(controller.isConnected());
		assertEquals(null, events.poll(300, TimeUnit.MILLISECONDS));
	}
}
