/*
 * The start's Android host (stubs/host): it plays Android for the game under Robolectric. It creates
 * GameActivity through its lifecycle in an 800x480 landscape window, hands the GL view its surface,
 * runs the main looper while the GL thread draws (the GL stand-in of stubs/gles draws nothing),
 * runs the services the game starts and the game's ad server (host.AdServer), reads the user's
 * input lines and prints what a user notices outside the GL picture: dialogs and toasts with their
 * texts and buttons, views shown or hidden, sounds, music, vibrations, preferences written, the
 * activities the game starts and what the stand-ins of stubs/sdk were handed (their log lines).
 * GameStart runs it; README, section Start, lists the input lines.
 */
package com.fenrelio.speedx;

import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.MarketBillingHost;
import com.fenrelio.speedx.gamedata.StageStorage;
import com.fenrelio.util.SoundManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

/**
 * Each input line is split on blanks and dispatched by its first word. Every action then runs the
 * game in steps, and after each step report() compares Android's state with what it printed last
 * and prints only the changes; that state is kept as counts seen and as maps of dialogs, views and
 * sounds. The ended flag stops the input loop. A restart clears the dialog records and launches a
 * new activity in the same application.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w800dp-h480dp-land-mdpi")
public class GameStartRun
{
	/** Log tags of the stand-ins in stubs/sdk (and the game's own), printed as they come. */
	private static final String[] STAND_IN_TAGS = { "OpenFeint", "Analytics", "Tapjoy", "BillingService" };

	private ActivityController<GameActivity> controller;
	private GameActivity activity;
	private host.ControllerDevice pad;
	private host.AdServer adServer;
	private long startTime;
	private boolean ended;

	private final Map<Dialog, String> dialogsShown = new IdentityHashMap<Dialog, String>();
	/** How many shows of ShadowDialog's list were reported. */
	private int dialogShowsSeen;
	private int toastsSeen;
	private Map<String, Boolean> viewStates = new LinkedHashMap<String, Boolean>();
	private final Map<Integer, Integer> soundsPlayed = new HashMap<Integer, Integer>();
	private boolean musicOn;
	private boolean vibrating;
	private int logsSeen;
	private String screen;
	private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

	@Test
	public void run() throws Exception
	{
		Thread.setDefaultUncaughtExceptionHandler((thread, e) ->
		{
			print("host: thread " + thread.getName() + " stopped: " + e);
			e.printStackTrace(System.out);
		});
		// The device: an accelerometer, a vibrator and music files that play.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
		HostWindow.setUpMedia();
		// The market app with its billing service (answers unpaid).
		new MarketBillingHost(RuntimeEnvironment.getApplication()).bindInPlaceOfMarket();
		ComponentName market = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
		IntentFilter marketLinks = new IntentFilter(Intent.ACTION_VIEW);
		marketLinks.addCategory(Intent.CATEGORY_DEFAULT);
		marketLinks.addDataScheme("market");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(market);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(market, marketLinks);
		// The game's ad server, on this machine: a sponsor screen 20 s after the launch, shown for
		// 4 s, and a featured offer every second launch.
		adServer = new host.AdServer("start-sponsor", "http://sponsor.example/landing", 20000, 4000, 2);
		adServer.start();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefsListener = (p, key) -> print("preference written: " + key + " = " + p.getAll().get(key));
		prefs.registerOnSharedPreferenceChangeListener(prefsListener);

		startTime = SystemClock.uptimeMillis();
		launch();

		String input = System.getProperty("start.input", "-");
		if ("-".equals(input) || input.isEmpty())
		{
			// Standard input, opened afresh where the system names it.
			input = new java.io.File("/dev/stdin").exists() ? "/dev/stdin" : null;
		}
		BufferedReader in = new BufferedReader(input == null ? new InputStreamReader(System.in) : new FileReader(input));
		String line;
		while (!ended && (line = in.readLine()) != null)
		{
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
			{
				continue;
			}
			print("> " + line);
			handle(line.split("\\s+"));
		}
		if (!ended)
		{
			print("host: end of input");
			quit();
		}
		adServer.stop();
	}

	private void launch()
	{
		print("host: starting GameActivity in an " + HostWindow.WIDTH + "x" + HostWindow.HEIGHT + " landscape window");
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		activity = controller.get();
		HostWindow.attachSurface(activity.glView, HostWindow.WIDTH, HostWindow.HEIGHT);
		print("host: the GL view has its surface; the renderer draws");
		report();
	}

	private void handle(String[] cmd) throws Exception
	{
		switch (cmd[0].toLowerCase(Locale.ROOT))
		{
			case "wait":
				run(Long.parseLong(cmd[1]));
				break;
			case "touch":
				touch(Float.parseFloat(cmd[1]), Float.parseFloat(cmd[2]), cmd.length > 3 ? Long.parseLong(cmd[3]) : 50);
				break;
			case "key":
				key(cmd[1]);
				break;
			case "tilt":
				tilt(Float.parseFloat(cmd[1]), Float.parseFloat(cmd[2]), cmd.length > 3 ? Float.parseFloat(cmd[3]) : 9.81f);
				break;
			case "button":
				button(cmd[1]);
				break;
			case "click":
				click(cmd[1]);
				break;
			case "pause":
				controller.pause().stop();
				print("host: the game went to the background");
				run(HostWindow.STEP_MS);
				break;
			case "resume":
				controller.restart().start().resume();
				HostWindow.attachSurface(activity.glView, HostWindow.WIDTH, HostWindow.HEIGHT);
				print("host: the game came back to the foreground");
				run(HostWindow.STEP_MS);
				break;
			case "screenshot":
				screenshot(cmd.length > 1 ? cmd[1] : "screenshot.png");
				break;
			case "quit":
				quit();
				break;
			case "restart":
				// The user closes the game and opens it again: same device, same data. The closed
				// game's windows went with it.
				quit();
				ShadowDialog.reset();
				dialogsShown.clear();
				dialogShowsSeen = 0;
				ended = false;
				launch();
				break;
			case "pad":
				pad(cmd);
				break;
			default:
				print("host: unknown input line; use wait, touch, key, tilt, button, click, pad, pause, resume, screenshot, quit, restart");
		}
	}

	/** Runs the game for the given time, reporting after every step. */
	private void run(long millis)
	{
		long end = SystemClock.uptimeMillis() + millis;
		do
		{
			HostWindow.step();
			report();
		}
		while (!ended && SystemClock.uptimeMillis() < end);
	}

	private void touch(float x, float y, long holdMillis)
	{
		View target = topWindow();
		float dx = 0;
		float dy = 0;
		// A touch meant for the top dialog's window is shifted by dialogOrigin, which assumes the
		// window is centred, while on Android a dialog's place follows its window gravity and
		// layout attributes.
		if (target != activity.getWindow().getDecorView())
		{
			int[] origin = dialogOrigin(target);
			dx = origin[0];
			dy = origin[1];
		}
		long down = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x - dx, y - dy, 0);
		target.dispatchTouchEvent(event);
		event.recycle();
		run(holdMillis);
		event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x - dx, y - dy, 0);
		target.dispatchTouchEvent(event);
		event.recycle();
		// A list turns the touch into an item click once the row's pressed state has shown.
		run(ViewConfiguration.getPressedStateDuration());
	}

	private void key(String name)
	{
		int code = KeyEvent.keyCodeFromString("KEYCODE_" + name.toUpperCase(Locale.ROOT));
		if (KeyEvent.KEYCODE_UNKNOWN == code)
		{
			print("host: unknown key " + name + " (use Android names: BACK, MENU, DPAD_UP, DPAD_CENTER, ...)");
			return;
		}
		Dialog dialog = topDialog();
		long now = SystemClock.uptimeMillis();
		KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0);
		// Both events are dispatched at once, with no time run between them; only the up event's
		// time stamp is 50 ms later.
		KeyEvent up = new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, code, 0);
		if (dialog != null)
		{
			// Through the dialog window's view root, as Android delivers keys: the window manager
			// gives the top window focus, a DPAD key leaves touch mode and moves the focus.
			android.view.ViewRootImpl root = dialog.getWindow().getDecorView().getViewRootImpl();
			if (!dialog.getWindow().getDecorView().hasWindowFocus())
				root.windowFocusChanged(true);
			root.dispatchInputEvent(down);
			root.dispatchInputEvent(up);
		}
		else
		{
			// Without a dialog, the keys go straight to the activity and skip the view root and
			// decor view that Android passes them through first.
			activity.dispatchKeyEvent(down);
			activity.dispatchKeyEvent(up);
		}
		run(HostWindow.STEP_MS);
	}

	private void tilt(float x, float y, float z)
	{
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		ShadowSensorManager shadow = shadowOf(sensors);
		// One event is sent per tilt line and its values hold until the next one, whereas a real
		// accelerometer keeps reporting at the rate its listeners asked for.
		shadow.sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { x, y, z }).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
		run(HostWindow.STEP_MS);
	}

	private void button(String which)
	{
		Dialog dialog = topDialog();
		if (dialog == null)
		{
			print("host: no dialog shows");
			return;
		}
		View button = null;
		if (dialog instanceof AlertDialog)
		{
			int id = "positive".equals(which) ? AlertDialog.BUTTON_POSITIVE : "negative".equals(which) ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
			button = ((AlertDialog) dialog).getButton(id);
		}
		else
		{
			String name = "positive".equals(which) ? "messagePositive" : "negative".equals(which) ? "messageNegative" : "dialogCloseButton";
			button = dialog.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
			if (button == null && !"positive".equals(which) && !"negative".equals(which))
			{
				button = dialog.findViewById(activity.getResources().getIdentifier("dialogCloseButton", "id", activity.getPackageName()));
			}
		}
		if (button == null || !button.isShown())
		{
			print("host: the dialog has no " + which + " button (use positive, negative or close)");
			return;
		}
		print("host: pressing " + describe(button));
		button.performClick();
		run(HostWindow.STEP_MS);
	}

	private void click(String idName)
	{
		int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
		View view = id == 0 ? null : topWindow().findViewById(id);
		if (view == null || !view.isShown())
		{
			print("host: no view " + idName + " shows");
			return;
		}
		view.performClick();
		run(HostWindow.STEP_MS);
	}

	/**
	 * The Bluetooth controller stand-in: pad pair | press fire|a|c|up|down|left|right | stick X Y
	 * (-128..127, negative Y is up) | battery LEVEL (0..3, low below 1) | off.
	 */
	private void pad(String[] cmd) throws Exception
	{
		if ("pair".equals(cmd[1]))
		{
			pad = host.ControllerDevice.pair();
			print("host: the Bluetooth controller " + host.ControllerDevice.NAME + " is paired and switched on");
		}
		else if (pad == null)
		{
			print("host: no controller is paired; use pad pair");
		}
		else if ("press".equals(cmd[1]))
		{
			int button = java.util.Arrays.asList("fire", "a", "c", "up", "down", "left", "right").indexOf(cmd[2]);
			pad.pressButton(button);
			run(100);
			pad.releaseButton(button);
		}
		else if ("stick".equals(cmd[1]))
		{
			pad.moveStick(Integer.parseInt(cmd[2]), Integer.parseInt(cmd[3]));
		}
		else if ("battery".equals(cmd[1]))
		{
			pad.sendBattery(Integer.parseInt(cmd[2]));
		}
		else if ("off".equals(cmd[1]))
		{
			pad.switchOff();
			pad = null;
		}
		run(HostWindow.STEP_MS);
	}

	private void quit()
	{
		if (!ended)
		{
			controller.pause().stop().destroy();
			ended = true;
			report();
			print("host: the game ended");
		}
	}

	//
	// What the user notices
	//

	private void report()
	{
		runServices();
		reportActivities();
		reportDialogs();
		reportToasts();
		reportViews();
		reportSounds();
		reportMusic();
		reportVibration();
		reportLogs();
		reportScreen();
		if (!ended && activity.isFinishing())
		{
			print("host: the game closed itself");
			controller.pause().stop().destroy();
			ended = true;
		}
	}

	/** Android runs the services the game starts (the billing commands of its receiver). */
	private void runServices()
	{
		// Each started command builds a new service instance, runs onCreate and then
		// onStartCommand with flags 0 and start id 1, and never destroys that instance. Android
		// instead keeps one running instance, calls onCreate once and counts start ids up.
		Intent command;
		while ((command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
		{
			if (command.getComponent() == null)
				continue; // a bind of the market's billing service, answered by the host
			try
			{
				Robolectric.buildService(Class.forName(command.getComponent().getClassName()).asSubclass(Service.class), command).create().startCommand(0, 1);
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	/** The activities the game starts: links opened, the market, the checkout. */
	private void reportActivities()
	{
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
		{
			print("activity started: " + intent.getAction() + (intent.getData() != null ? " " + intent.getDataString() : ""));
		}
	}

	private void reportDialogs()
	{
		List<Dialog> shows = new ArrayList<Dialog>(ShadowDialog.getShownDialogs());
		// A dialog shown and closed again within one step.
		for (Dialog dialog : shows.subList(dialogShowsSeen, shows.size()))
		{
			if (!dialog.isShowing() && !dialogsShown.containsKey(dialog))
			{
				String text = describeTree(dialog.getWindow().getDecorView());
				print("dialog shown: " + text);
				print("dialog closed: " + text);
			}
		}
		dialogShowsSeen = shows.size();
		for (Dialog dialog : shows)
		{
			boolean known = dialogsShown.containsKey(dialog);
			if (dialog.isShowing() && !known)
			{
				String text = describeTree(dialog.getWindow().getDecorView());
				dialogsShown.put(dialog, text);
				print("dialog shown: " + text);
			}
			else if (!dialog.isShowing() && known)
			{
				print("dialog closed: " + dialogsShown.remove(dialog));
			}
		}
	}

	private void reportToasts()
	{
		// When several toasts come within one step, only the latest is printed, while Android
		// shows each of them in turn.
		int count = ShadowToast.shownToastCount();
		if (count > toastsSeen)
		{
			toastsSeen = count;
			Toast toast = ShadowToast.getLatestToast();
			String text = toast.getView() != null ? describeTree(toast.getView()) : ShadowToast.getTextOfLatestToast();
			print("toast: " + text);
		}
	}

	private void reportViews()
	{
		Map<String, Boolean> states = new LinkedHashMap<String, Boolean>();
		collectViews(activity.getWindow().getDecorView(), states);
		for (Map.Entry<String, Boolean> entry : states.entrySet())
		{
			Boolean old = viewStates.get(entry.getKey());
			if (old == null)
				print("view " + entry.getKey() + " added, " + (entry.getValue() ? "shown" : "hidden"));
			else if (!old.equals(entry.getValue()))
				print("view " + entry.getKey() + (entry.getValue() ? " shown" : " hidden"));
		}
		for (String name : viewStates.keySet())
		{
			if (!states.containsKey(name))
				print("view " + name + " removed");
		}
		viewStates = states;
	}

	private void collectViews(View view, Map<String, Boolean> states)
	{
		String name = viewName(view);
		if (name != null)
		{
			states.put(name, view.isShown());
		}
		if (view instanceof ViewGroup && !(view instanceof WebView))
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				collectViews(group.getChildAt(i), states);
		}
	}

	/** The game's views: by id name, or by class for views without an id that the game adds. */
	private String viewName(View view)
	{
		if (view.getId() != View.NO_ID)
		{
			try
			{
				if (activity.getPackageName().equals(activity.getResources().getResourcePackageName(view.getId())))
					return activity.getResources().getResourceEntryName(view.getId());
				return null;
			}
			catch (android.content.res.Resources.NotFoundException e)
			{
				return "#" + view.getId() + " (" + view.getClass().getSimpleName() + ")";
			}
		}
		return view.getClass().getName().startsWith("android.") || view.getClass().getName().startsWith("com.android.") ? null : view.getClass().getSimpleName();
	}

	private void reportSounds()
	{
		try
		{
			Field poolField = SoundManager.class.getDeclaredField("soundPool");
			poolField.setAccessible(true);
			SoundPool pool = (SoundPool) poolField.get(SoundManager.getInstance());
			for (Field field : R.raw.class.getFields())
			{
				int id = field.getInt(null);
				int played;
				// The GL thread plays sounds under the SoundManager's lock.
				synchronized (SoundManager.getInstance())
				{
					played = shadowOf(pool).getResourcePlaybacks(id).size();
				}
				Integer seen = soundsPlayed.get(id);
				if (played > (seen == null ? 0 : seen))
				{
					print("sound: " + field.getName());
				}
				soundsPlayed.put(id, played);
			}
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private void reportMusic()
	{
		boolean on = activity.mediaPlayer != null && isPlaying();
		if (on != musicOn)
		{
			musicOn = on;
			print("music " + (on ? "on" : "off"));
		}
	}

	private boolean isPlaying()
	{
		try
		{
			return activity.mediaPlayer.isPlaying();
		}
		catch (IllegalStateException e)
		{
			return false;
		}
	}

	private void reportVibration()
	{
		ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
		// The GL thread may be inside vibrate(): the duration is read once it is set.
		boolean now = vibrator.isVibrating() && vibrator.getMilliseconds() > 0;
		if (now && !vibrating)
		{
			print("vibration: " + vibrator.getMilliseconds() + " ms");
		}
		vibrating = now;
	}

	/**
	 * The GL picture isn't drawn: the host names the screen the renderer is on, with the stages'
	 * progress on the stage page and the score lines on the game over.
	 */
	private void reportScreen()
	{
		SpeedxRenderer renderer = activity.renderer;
		String screen = renderer.fadingIn ? "SPONSOR_SCREEN" : renderer.state + (RendererState.MAIN_MENU == renderer.state ? " " + renderer.mainMenu.currentPage : "");
		if (RendererState.MAIN_MENU == renderer.state && MainMenu.Page.PAGE_STAGE_SELECT == renderer.mainMenu.currentPage)
		{
			for (int i = 0; i < 4; i++)
				screen += (i == 0 ? ": " : ", ") + "stage " + (i + 1) + (StageStorage.isStageUnlocked(i) ? " " + Math.round(100 * StageStorage.getStageFraction(i)) + " %" : " locked");
		}
		// The game over's menu takes the touches once it shows this race's score.
		if (RendererState.GAME_OVER == renderer.state && renderer.activeMenu == shadowOf(activity.glView).getOnTouchListener())
		{
			int score = field(renderer.activeMenu, "line1LabelId");
			int best = field(renderer.activeMenu, "line2LabelId");
			screen += ": score " + score + (best > 0 ? ", best " + best : "");
		}
		// Leaving the game over, its menu gives up the touches a frame before the screen changes.
		if (!screen.equals(this.screen) && !(this.screen != null && this.screen.startsWith(screen + ": ")))
		{
			this.screen = screen;
			print("screen (GL): " + screen);
		}
	}

	private static int field(Object object, String name)
	{
		try
		{
			Field field = object.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.getInt(object);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private void reportLogs()
	{
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		for (int i = logsSeen; i < logs.size(); i++)
		{
			ShadowLog.LogItem item = logs.get(i);
			for (String tag : STAND_IN_TAGS)
			{
				if (tag.equals(item.tag))
				{
					print("stand-in " + item.tag + ": " + item.msg);
				}
			}
		}
		logsSeen = logs.size();
	}

	//
	// Windows
	//

	private Dialog topDialog()
	{
		Dialog top = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
		{
			if (dialog.isShowing())
				top = dialog;
		}
		return top;
	}

	private View topWindow()
	{
		Dialog dialog = topDialog();
		return dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
	}

	/** A dialog window sits in the middle of the screen, or fills it. */
	private int[] dialogOrigin(View decor)
	{
		// A 400x200 dialog window in the 800x480 screen gets its origin at (200, 140). A window
		// wider or taller than the screen gets 0 on that axis.
		return new int[] { Math.max(0, (HostWindow.WIDTH - decor.getWidth()) / 2), Math.max(0, (HostWindow.HEIGHT - decor.getHeight()) / 2) };
	}

	private void screenshot(String file) throws Exception
	{
		Bitmap bitmap = Bitmap.createBitmap(HostWindow.WIDTH, HostWindow.HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLACK);
		activity.getWindow().getDecorView().draw(canvas);
		for (Dialog dialog : ShadowDialog.getShownDialogs())
		{
			if (dialog.isShowing())
			{
				View decor = dialog.getWindow().getDecorView();
				int[] origin = dialogOrigin(decor);
				// Every showing dialog darkens the picture with a fixed half-black layer, while
				// Android dims behind a dialog by its window's dim amount, and only when the
				// dim-behind flag is set.
				canvas.drawColor(Color.argb(128, 0, 0, 0));
				canvas.save();
				canvas.translate(origin[0], origin[1]);
				decor.draw(canvas);
				canvas.restore();
			}
		}
		OutputStream out = new FileOutputStream(file);
		try
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		finally
		{
			out.close();
		}
		print("host: screenshot of the Android windows written to " + file + " (the GL picture is not drawn)");
	}

	//
	// Text
	//

	private String describeTree(View root)
	{
		List<String> texts = new ArrayList<String>();
		List<String> buttons = new ArrayList<String>();
		describeTree(root, texts, buttons);
		StringBuilder out = new StringBuilder(String.join(" | ", texts));
		for (String button : buttons)
			out.append(" [").append(button).append("]");
		return out.toString();
	}

	private void describeTree(View view, List<String> texts, List<String> buttons)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof Button)
		{
			buttons.add(describe(view));
		}
		else if (view instanceof TextView)
		{
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0)
				texts.add(text.toString().replace('\n', ' '));
		}
		else if (view instanceof WebView)
		{
			texts.add("web page " + ((WebView) view).getUrl());
		}
		else if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				describeTree(group.getChildAt(i), texts, buttons);
		}
		if (view.getId() != View.NO_ID && view.isClickable() && !(view instanceof TextView) && view.hasOnClickListeners())
		{
			String name = viewName(view);
			if (name != null)
				buttons.add(name);
		}
	}

	private String describe(View button)
	{
		CharSequence text = button instanceof TextView ? ((TextView) button).getText() : null;
		String name = viewName(button);
		return (text != null && text.length() > 0 ? text.toString() : "") + (name != null ? (text != null && text.length() > 0 ? " (" + name + ")" : name) : "");
	}

	private void print(String message)
	{
		long time = SystemClock.uptimeMillis() - startTime;
		System.out.println(String.format(Locale.ROOT, "[%6d ms] %s", startTime == 0 ? 0 : time, message));
	}
}
