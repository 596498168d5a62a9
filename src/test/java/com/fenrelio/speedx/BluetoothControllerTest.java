/*
 * Runs the whole game with a paired controller device and checks what the player sees. Each test
 * pairs a device, or only switches Bluetooth on, through ControllerDevice and starts the game
 * through HostWindow. It then acts through the activity, the device's buttons, stick and battery,
 * or the sensor manager. Between actions it steps the looper with runUntil, because connection,
 * input and dialogs all arrive a few steps later. The activity controller, the activity and the
 * device live in fields so that the @After method can take the activity down and only then switch
 * the device off, ready for the next test to pair a new one.
 */
package com.fenrelio.speedx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrelio.speedx.dialog.MessageDialog;
import com.ixrilia.zc.AndroidApplicationStorage;
import com.ixrilia.zc.Controller;
import com.ixrilia.zc.DeviceFactory;
import com.ixrilia.zc.IDeviceSearch;
import com.ixrilia.zc.IStreamConnector;

import host.ControllerDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/**
 * The Bluetooth controller in the running game: the activity joins the Controller, its listeners
 * and the StateController, the stand-in controller device is paired through Robolectric's
 * Bluetooth, and the test runs the main looper while the GL thread draws.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class BluetoothControllerTest
{
	/**
	 * Name that every expected progress, result and menu text below is built from, so it has to
	 * match the name the paired device reports.
	 */
	private static final String CONTROLLER = "IxriliaJS(DDEEFF)";

	/**
	 * Set by startGame and read by stopGame; it stays null in a test that fails before launching,
	 * which the null check in stopGame allows.
	 */
	private ActivityController<GameActivity> controller;
	private GameActivity activity;
	/**
	 * Overwritten by each pair() call, so after a test that pairs several times only the last
	 * device is switched off in stopGame.
	 */
	private ControllerDevice device;

	@After
	public void stopGame() throws Exception
	{
		if (controller != null)
		{
			// Goes through the lifecycle in order, so the activity's own teardown runs before the
			// wait below checks its connection.
			controller.pause().stop().destroy();
			// The activity disconnects on a thread of its own. Until the device has seen that and
			// is off, it could take the socket that the next test's device waits on.
			for (int i = 0; i < 1000 && activity.controller.isConnected(); i++)
				Thread.sleep(10);
		}
		// Runs even when no game was started, so a test that failed early still releases the
		// device it paired.
		if (device != null)
			device.switchOff();
	}

	@Test
	public void choosingTheControllerConnectsToThePairedOneWithProgress() throws Exception
	{
		// Paired before the game starts, so the search behind connectController finds it.
		device = ControllerDevice.pair();
		startGame();

		activity.connectController();
		// Taken at once, before any step, so that this is the progress dialog and not a later
		// message dialog.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProcessingDialog);
		// Both conditions are needed because the ready flag and the dialog's dismissal are set
		// apart, and either can come first.
		runUntil(() -> activity.controllerReady && !progress.isShowing());

		// The dismissed dialog's views still hold the text it showed.
		assertEquals("Connecting to " + CONTROLLER + "...", text(progress, R.id.loadingText));
		assertTrue(activity.controller.isConnected());
		assertTrue(device.isConnected());
	}

	@Test
	public void disconnectingFromTheControllerMenuShowsProgressThenTheResult() throws Exception
	{
		connectPairedController();

		activity.showControllerHint();
		ListView menu = choiceList();
		assertEquals("Disconnect", menu.getAdapter().getItem(0));
		// Clicks row 0 of the list without a row view, which the list accepts.
		menu.performItemClick(null, 0, 0);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals("Disconnecting from " + CONTROLLER + "...", text(progress, R.id.loadingText));
		// The progress dialog is replaced by a MessageDialog only once the disconnect has
		// finished, so this waits for the whole disconnect.
		runUntil(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);

		assertFalse(progress.isShowing());
		assertEquals("Disconnected from " + CONTROLLER + ".", text(ShadowDialog.getLatestDialog(), R.id.messageText));
		assertFalse(activity.controllerReady);
		assertFalse(activity.controller.isConnected());
		// Closing the message goes back to the menu of the disconnected controller.
		ShadowDialog.getLatestDialog().dismiss();
		// With the controller gone, row 0 of the same menu now offers to connect instead.
		assertEquals("Connect to " + CONTROLLER, choiceList().getAdapter().getItem(0));
	}

	@Test
	public void controllerButtonsChooseAMenuRowAndReachAShowingDialog() throws Exception
	{
		connectPairedController();
		MainMenu menu = activity.renderer.mainMenu;
		// The main menu ignores input until 750 ms after its page came up, so button presses made
		// earlier would be lost.
		runUntil(() -> menu.frameTime - menu.pageChangeTime > 750);

		// Down selects the first row, fire chooses it.
		click(device, ControllerDevice.BUTTON_DOWN);
		click(device, ControllerDevice.BUTTON_FIRE);
		runUntil(() -> MainMenu.Page.PAGE_MODE_SELECT == menu.currentPage);

		// While a dialog shows, it takes the buttons: C cancels it instead of going back a page.
		activity.showControllerHint();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		click(device, ControllerDevice.BUTTON_C);
		runUntil(() -> !dialog.isShowing());
		// Extra steps give the menu time to act on C had the dialog let it through; the page being
		// unchanged shows the dialog took the button.
		for (int i = 0; i < 10; i++)
			HostWindow.step();
		assertEquals(MainMenu.Page.PAGE_MODE_SELECT, menu.currentPage);
	}

	@Test
	public void inARaceCPausesAndDownAndFireChooseResume() throws Exception
	{
		connectPairedController();
		SpeedxRenderer renderer = activity.renderer;
		MainMenu menu = renderer.mainMenu;
		// The stage-select action is queued onto the GL view's thread, which is where the menu
		// handles its actions, and the race can take long to load, hence the 60 second limit.
		activity.glView.queueEvent(() -> new StageSelectHandler(menu).onMenuAction(menu.frameTime, -1));
		HostWindow.runUntil(() -> RendererState.IN_PROGRESS == renderer.state, 60000);

		click(device, ControllerDevice.BUTTON_C);
		// Waits for the pause menu too, since Down and Fire only choose a row once that menu
		// exists.
		runUntil(() -> RendererState.PAUSE == renderer.state && null != renderer.activeMenu);
		click(device, ControllerDevice.BUTTON_DOWN);
		click(device, ControllerDevice.BUTTON_FIRE);
		runUntil(() -> RendererState.IN_PROGRESS == renderer.state);
	}

	@Test
	public void theStickSteersInPlaceOfTilt() throws Exception
	{
		connectPairedController();

		// A full right deflection of 127 reaches the renderer as a raw tilt of exactly 2.0, and
		// -128 as exactly -2.0, so exact comparisons are used.
		device.moveStick(127, 0);
		runUntil(() -> 2.0F == rawTilt());
		// A sideways tilt of 3 would give a raw tilt of -3 without a controller; five steps later
		// the value is still the stick's 2.0.
		tilt(3.0F);
		for (int i = 0; i < 5; i++)
			HostWindow.step();

		assertEquals(2.0F, rawTilt(), 0.0F);
		// A move that the radio link delivers in two pieces steers as well.
		device.moveStickInTwoPieces(-128, 0);
		runUntil(() -> -2.0F == rawTilt());
	}

	@Test
	public void lowBatteryShowsOnTheJoystickIcon() throws Exception
	{
		connectPairedController();
		assertFalse(activity.isJoystickIconVisible());

		// Level 0 shows the icon on the joystick and level 3 hides it again.
		device.sendBattery(0);
		runUntil(() -> activity.isJoystickIconVisible());

		device.sendBattery(3);
		runUntil(() -> !activity.isJoystickIconVisible());
	}

	@Test
	public void aSearchThatFindsNoControllerSaysSo() throws Exception
	{
		// Bluetooth is on but nothing is paired, so the search comes back empty.
		ControllerDevice.bluetoothOn();
		startGame();

		activity.connectController();
		runUntil(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);

		assertEquals("No controller found. Pair your Ixrilia controller in the Bluetooth settings first.",
				text(ShadowDialog.getLatestDialog(), R.id.messageText));
		assertFalse(activity.controller.isConnected());
	}

	@Test
	public void aControllerUsedBeforeReconnectsSilentlyAtStart() throws Exception
	{
		device = ControllerDevice.pair();
		// Must run before startGame, because the activity reads the stored connector and the
		// preference when it starts.
		controllerUsedBefore();

		startGame();
		runUntil(() -> activity.controllerReady);

		assertTrue(device.isConnected());
		// Checks every dialog shown since the start, not only the latest, so a brief progress
		// dialog would also fail the test.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(dialog instanceof ProcessingDialog || dialog instanceof MessageDialog || dialog instanceof ChoiceListDialog);
	}

	@Test
	public void losingTheControllerBringsBackTheHintAndTilt() throws Exception
	{
		device = ControllerDevice.pair();
		controllerUsedBefore();
		startGame();
		runUntil(() -> activity.controllerReady);
		// Waits for the hint to go, so the later check that it shows again really sees a change.
		View hint = activity.findViewById(0x7f090012);
		runUntil(() -> View.VISIBLE != hint.getVisibility());

		device.switchOff();
		runUntil(() -> !activity.controllerReady);
		runUntil(() -> View.VISIBLE == hint.getVisibility());
		// With no controller, a sideways tilt of 3 reaches the renderer as -3, which proves that
		// tilt steers again.
		tilt(3.0F);
		runUntil(() -> -3.0F == rawTilt());

		// Options: the controller chosen again, then Tilt: the disconnect that follows shows no hint.
		device = ControllerDevice.pair();
		activity.connectController();
		runUntil(() -> activity.controllerReady && View.VISIBLE != hint.getVisibility());
		activity.disconnectController();
		runUntil(() -> !activity.controller.isConnected());
		// Twenty steps give a late hint time to appear before the check.
		for (int i = 0; i < 20; i++)
			HostWindow.step();
		assertFalse(View.VISIBLE == hint.getVisibility());

		// The controller chosen in this launch: losing it shows the hint.
		device = ControllerDevice.pair();
		activity.connectController();
		runUntil(() -> activity.controllerReady && View.VISIBLE != hint.getVisibility());
		device.switchOff();
		runUntil(() -> View.VISIBLE == hint.getVisibility());
	}

	//
	// Helpers
	//

	private void startGame()
	{
		controller = HostWindow.startGame();
		activity = controller.get();
		// Waits for the first menu frame, so the renderer and its main menu exist before any test
		// reads them.
		runUntil(() -> activity.renderer.mainMenu.frameTime > 0);
	}

	/** Controls set to the controller, and the controller found and stored as the last one. */
	private static void controllerUsedBefore()
	{
		Context app = RuntimeEnvironment.getApplication();
		// commit writes at once, so the activity started right after sees the value.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.invert_y_axis_key), true).commit();
		IDeviceSearch search = DeviceFactory.getDeviceSearch();
		// Fills the connector list; element 0 is taken as the paired device and stored as the last
		// connector of CONTROLLER_1.
		search.findDevices(null);
		AndroidApplicationStorage.getStorage(app).setLastStreamConnector(Controller.CONTROLLER_1,
				(IStreamConnector) search.getStreamConnectorList().elementAt(0));
	}

	private void connectPairedController() throws Exception
	{
		device = ControllerDevice.pair();
		startGame();
		activity.connectController();
		Dialog progress = ShadowDialog.getLatestDialog();
		runUntil(() -> activity.controllerReady && !progress.isShowing());
	}

	/** The list of the controller menu dialog that shows. */
	private ListView choiceList()
	{
		// Checks both type and visibility, because an older choice list dialog may still be the
		// latest dialog while it closes.
		runUntil(() -> ShadowDialog.getLatestDialog() instanceof ChoiceListDialog && ShadowDialog.getLatestDialog().isShowing());
		ViewGroup content = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.dialogContent);
		// The list is expected as the first child of the dialog's content view; the cast fails if
		// the layout changes.
		return (ListView) content.getChildAt(0);
	}

	private static void click(ControllerDevice device, int button)
	{
		// Press and release are sent one after the other, and the five steps after them give the
		// game time to act on the click.
		device.pressButton(button);
		device.releaseButton(button);
		for (int i = 0; i < 5; i++)
			HostWindow.step();
	}

	private static String text(Dialog dialog, int id)
	{
		// A missing id fails with a NullPointerException, which ends the test.
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Accelerometer values that tilt to the same side at any display rotation. */
	private void tilt(float x)
	{
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// Each call sends one accelerometer event to every registered listener, with gravity on
		// the third axis.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { x, -x, 9.8F })
				.build());
	}

	/** The tilt the renderer last received. */
	private float rawTilt()
	{
		try
		{
			// The field is private, so it is read by reflection; any lookup failure becomes an
			// AssertionError, so it fails the test.
			Field field = SpeedxRenderer.class.getDeclaredField("rawTilt");
			field.setAccessible(true);
			return field.getFloat(activity.renderer);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Runs steps until the condition holds, for at most ten seconds of game time. */
	private static void runUntil(BooleanSupplier condition)
	{
		// Ten seconds of game time is the shared limit for every wait in these tests.
		HostWindow.runUntil(condition, 10000);
	}
}
