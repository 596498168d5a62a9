package com.ixrilia.zc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixrilia.zc.event.BatteryEvent;
import com.ixrilia.zc.event.ButtonEvent;
import com.ixrilia.zc.event.ControllerEvent;
import com.ixrilia.zc.event.DisconnectEvent;
import com.ixrilia.zc.event.IButtonListener;
import com.ixrilia.zc.event.IJoystickListener;
import com.ixrilia.zc.event.IStatusListener;
import com.ixrilia.zc.event.JoystickEvent;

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
		Object event = events.poll(5, TimeUnit.SECONDS);
		assertNotNull("no event from the controller", event);
		return event;
	}

	private IStreamConnector findAndConnect() throws Exception
	{
		IDeviceSearch search = DeviceFactory.getDeviceSearch();
		search.findDevices(null);
		Vector found = search.getStreamConnectorList();
		assertEquals(1, found.size());
		IStreamConnector connector = (IStreamConnector) found.elementAt(0);
		assertEquals("IxriliaJS(DDEEFF)", connector.getName());
		controller.connect(connector);
		return connector;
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
		controller.addButtonListener(new IButtonListener()
		{
			public void buttonPressed(ButtonEvent event)
			{
				events.add(event);
			}

			public void buttonReleased(ButtonEvent event)
			{
				events.add("released " + event.getButtonGameAction());
			}
		});
		controller.addJoystickListener(new IJoystickListener()
		{
			public void joystickMoved(JoystickEvent event)
			{
				events.add(event);
			}
		});
	}

	@Test
	public void pairedControllerConnectsSendsItsInputAndDisconnects() throws Exception
	{
		ControllerDevice device = ControllerDevice.pair();
		listen();

		findAndConnect();

		assertTrue(controller.isConnected());
		assertTrue(device.isConnected());
		assertEquals("connected", nextEvent());
		assertEquals(7, controller.getConfiguration().getButtonCount());

		device.pressButton(ControllerDevice.BUTTON_C);
		device.releaseButton(ControllerDevice.BUTTON_C);
		assertEquals(Controller.GAME_C, ((ButtonEvent) nextEvent()).getButtonGameAction());
		assertEquals("released " + Controller.GAME_C, nextEvent());

		device.moveStick(127, -128);
		JoystickEvent stick = (JoystickEvent) nextEvent();
		assertEquals(100, stick.getScaledX(-100, 100));
		assertEquals(-100, stick.getScaledY(-100, 100));

		device.sendBattery(0);
		BatteryEvent battery = (BatteryEvent) nextEvent();
		assertEquals(0, battery.getCurrentLevel());
		assertEquals(1, battery.getWarningLevel());

		controller.disconnect();

		assertFalse(controller.isConnected());
		assertTrue(nextEvent() instanceof DisconnectEvent);
		assertFalse(device.isConnected());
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
