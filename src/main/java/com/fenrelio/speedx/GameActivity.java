/*
 * Builds and wires the game. onCreate loads saved progress and settings and starts the resource
 * loader. It then builds the GL view, whose setRenderer starts the draw thread, followed by the
 * tilt thread, controller, ads, store and online services. Methods that touch views or dialogs
 * pass their work to the UI thread through runOnUiThread or the handler, so they can be called
 * from other threads. The three progress counters are capped and are committed to the default
 * shared preferences on every change.
 */
package com.fenrelio.speedx;

import java.util.Random;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.fenrelio.glu.view.GLSurfaceView;
import com.fenrelio.speedx.codec.HideOnAnimationEnd;
import com.fenrelio.speedx.dialog.HelpDialog;
import com.fenrelio.speedx.dialog.LoadingDialog;
import com.fenrelio.speedx.dialog.MessageDialog;
import com.fenrelio.speedx.dialog.UpgradeDialog;
import com.fenrelio.speedx.gamedata.CreditStore;
import com.fenrelio.speedx.gamedata.StageStorage;
import com.fenrelio.speedx.gamedata.Upgrades;
import com.fenrelio.speedxads.store.BillingService;
import com.fenrelio.speedxads.store.PurchaseNotifier;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ixrilia.zc.Controller;
import com.ixrilia.zc.event.IButtonListener;
import com.openfeint.api.OpenFeint;
import com.openfeint.api.Notification;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;

/**
 * The game's activity: builds the GL view and renderer, the input (tilt, controller), music, ads,
 * store and online parts, and shows the dialogs the game asks for.
 */
public class GameActivity extends Activity
{
	enum AdType
	{
		TAPJOY, ADMOB, FALLBACK
	}

	/**
	 * Ids passed to showDialog. onCreateDialog maps each id to its dialog, and Activity keeps a
	 * created dialog for reuse under that id.
	 */
	static final int DIALOG_ENABLE_ONLINE = 6;
	static final int DIALOG_SUGGEST_UPGRADES = 7;
	static final int DIALOG_STAGE = 15;
	static final int DIALOG_HELP = 17;
	static final int DIALOG_DISABLE_ONLINE = 18;

	// Settings that the tree gives no value for: the stand-ins accept any.
	private static final String AD_UNIT_ID = "speedx-banner";
	private static final String ANALYTICS_ACCOUNT = "speedx-analytics";
	/**
	 * Key of the online switch, read in onCreate and written by setOnlineEnabled.
	 */
	private static final String ONLINE_KEY = "online_enabled";

	//
	// Game
	//
	GLSurfaceView glView;
	SpeedxRenderer renderer;
	AsyncTask<Object, Void, Object> initTask;
	/**
	 * Written by onResume and onPause, and volatile so that reads from other threads see the
	 * latest value.
	 */
	volatile boolean paused;

	//
	// Input
	//
	TiltController sensorThread;
	private SensorManager sensorManager;
	private Sensor accelerometer;
	Controller controller;
	private ControllerListener controllerListener;
	private StateController stateController;
	/**
	 * isJoystickMode needs both controllerEnabled and controllerReady.
	 */
	volatile boolean controllerEnabled;
	volatile boolean controllerReady;
	volatile boolean batteryLow;
	Runnable connectedTask;
	Runnable disconnectedTask;
	boolean hintEnabled;

	//
	// Online
	//
	private volatile boolean onlineEnabled;
	/**
	 * Capped at 100, 200 and 1000 by the record methods, which also store them.
	 */
	int gamesPlayed;
	int powerupsUsed;
	int obstaclesDestroyed;

	//
	// Ads
	//
	Handler handler;
	AdType adType;
	AdView adView;
	com.tapjoy.i tapjoyListener;
	View splashView;
	long startTime = -1;
	Random random;
	boolean overlayReady;
	Animation fadeInAnimation;
	Animation fadeOutAnimation;
	Animation slideInAnimation;
	Animation slideOutAnimation;
	private volatile boolean adsEnabled;
	private View menuButton;
	private boolean overlayShowing;
	/**
	 * Starts true and turns false for good in onPromotionShown or showPendingAd.
	 */
	private volatile boolean promotionDue = true;
	private volatile boolean adShowPosted;
	private Runnable adLoader;
	private Runnable showAdTask;
	private Runnable hideAdTask;
	Runnable removeOverlayTask;
	Runnable bindMenuButtonTask;
	Runnable showUpgradesTask;

	//
	// Store
	//
	boolean billingSupported;
	private GameStoreListener storeListener;
	private BillingService billingService;

	//
	// Dialogs
	//
	Dialog loadingDialog;
	/**
	 * Set by addButtonListener. While true, onKeyDown passes the DPAD keys on.
	 */
	private volatile boolean dialogShowing;
	UpgradeDialog upgradeDialog;
	int pendingStage;

	//
	// Music
	//
	MediaPlayer mediaPlayer;
	boolean musicEnabled;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Fullscreen and keep-screen-on are set before setContentView.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Persistent game data and settings.
		Upgrades.loadUpgrades(this);
		StageStorage.loadStages(this);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The controller switch is read from the preference named by invert_y_axis_key, default
		// off, and the hint starts in the same state.
		controllerEnabled = prefs.getBoolean(getString(R.string.invert_y_axis_key), false);
		hintEnabled = controllerEnabled;
		onlineEnabled = prefs.getBoolean(ONLINE_KEY, false);
		// Counters are stored under the keys preferenceKeyDistance, preferenceKeyBestTime and
		// preferenceKeySpeed, and saveProgress writes each back under the same key.
		gamesPlayed = prefs.getInt(getString(R.string.preferenceKeyDistance), 0);
		powerupsUsed = prefs.getInt(getString(R.string.preferenceKeyBestTime), 0);
		obstaclesDestroyed = prefs.getInt(getString(R.string.preferenceKeySpeed), 0);
		adsEnabled = CreditStore.isBannerEnabled(prefs, this);

		// The renderer waits for the sounds before its first frame.
		initTask = new ResourceLoadTask(this).execute();

		setContentView(R.layout.main);
		menuButton = findViewById(R.id.menuButton);
		handler = new AdHandler(this);
		random = new Random();

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		glView = new GLSurfaceView(this);
		((FrameLayout) findViewById(R.id.gameRoot)).addView(glView, 0,
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// Passes true as the last argument when the longer screen side is at least 800 pixels:
		// 480x800 gives true, 320x480 gives false.
		renderer = new SpeedxRenderer(glView, this, Math.max(metrics.widthPixels, metrics.heightPixels) >= 800);
		// Starts the GL thread now. It must run before the view's surface callbacks, because those
		// callbacks lock on that thread.
		glView.setRenderer(renderer);
		glView.requestFocus();

		// Animations of the ad overlay and the controller hint.
		fadeInAnimation = new AlphaAnimation(0f, 1f);
		fadeInAnimation.setDuration(500L);
		View hint = findViewById(R.id.hint);
		fadeOutAnimation = new AlphaAnimation(1f, 0f);
		fadeOutAnimation.setDuration(500L);
		fadeOutAnimation.setAnimationListener(new HideOnAnimationEnd(hint));
		// Slides in from one own height below (Y from 1 to 0, relative to self). slideOutAnimation
		// is the reverse. Both out-animations hand the hint view to HideOnAnimationEnd.
		slideInAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
		slideInAnimation.setDuration(500L);
		slideOutAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
		slideOutAnimation.setDuration(500L);
		slideOutAnimation.setAnimationListener(new HideOnAnimationEnd(hint));

		adLoader = new AdLoader(this);
		showAdTask = new ShowViewTask(this);
		hideAdTask = new HideViewTask(this);
		removeOverlayTask = new RemoveOverlayTask(this);
		bindMenuButtonTask = new ButtonBindTask(this);
		showUpgradesTask = new ShowUpgradesTask(this);
		connectedTask = new HintSlideOutTask(this);
		disconnectedTask = new HintShowTask(this);
		// Runs directly, because onCreate is already on the UI thread.
		bindMenuButtonTask.run();

		// Tilt and the controller.
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// The same object is started as a thread, registered for the accelerometer in onResume,
		// and added as a joystick listener below. onDestroy interrupts it.
		sensorThread = new TiltController(this, renderer);
		sensorThread.start();
		controller = new Controller(Controller.CONTROLLER_1);
		controllerListener = new ControllerListener(this);
		controller.addButtonListener(controllerListener);
		controller.addStatusListener(controllerListener);
		controller.addJoystickListener(sensorThread);
		controller.addJoystickListener(new JoystickButtonMapper(controllerListener));
		stateController = new StateController(this, controller, new GameCallback(this));

		// Ads.
		tapjoyListener = new TapjoyAdListener(this);
		adView = new AdView(this, AdSize.BANNER, AD_UNIT_ID);
		adView.setAdListener(new AdStatusListener(this));
		adView.setVisibility(View.GONE);
		((FrameLayout) findViewById(R.id.main_layout)).addView(adView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		if (!adsEnabled)
		{
			FrameLayout wrapper = (FrameLayout) findViewById(R.id.wrapper);
			// Without banner ads, the pad that holds the full-screen ad is removed from the
			// layout.
			wrapper.removeView(findViewById(R.id.fullscreenadpad));
		}
		else
		{
			// The sponsor screen's descriptor and image, and the featured offer every so many launches.
			SharedInstances.fullscreenAds.load(this);
			SharedAdHolder.instance.trackLaunch(this);
		}

		// Store.
		storeListener = new GameStoreListener(this, this, handler);
		PurchaseNotifier.register(storeListener);
		billingService = new BillingService();
		billingService.setContext(this);
		// purchase() only calls the billing service once billingSupported is true; the field
		// starts false.
		billingService.checkBillingSupported();

		// Online.
		GoogleAnalyticsTracker.getInstance().start(ANALYTICS_ACCOUNT, 20, this);
		if (onlineEnabled)
		{
			initOnline();
		}

		loadingDialog = new LoadingDialog(this, getString(R.string.loading));
		upgradeDialog = new UpgradeDialog(this);

		mediaPlayer = MediaPlayer.create(this, R.raw.music);
		// MediaPlayer.create returns null on failure, so every later use checks for null.
		if (mediaPlayer != null)
		{
			mediaPlayer.setLooping(true);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		paused = false;
		// Lets the GL thread draw again; it makes a new context at the next frame.
		glView.onResume();
		sensorManager.registerListener(sensorThread, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		if (controllerEnabled)
		{
			stateController.connectIfAutoEnabled();
		}
		// The music option (MusicPreference) keeps its choice under this key.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.preferenceKeyVibrate), true))
		{
			// Posted through the handler, so playback starts after onResume returns.
			handler.post(new MusicPlaybackTask(this, true));
		}
		// Each resume posts the ad loader again.
		handler.post(adLoader);
	}

	@Override
	protected void onPause()
	{
		paused = true;
		// Posted, so it runs after onPause has returned.
		handler.post(new PauseGameRunnable(this));
		// Blocks until the GL thread has taken the pause.
		glView.onPause();
		sensorManager.unregisterListener(sensorThread);
		handler.post(new MusicPlaybackTask(this, false));
		// An open loading dialog is dismissed when the activity pauses.
		loadingDialog.dismiss();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// Runs the stop synchronously, before the threads and services below are shut down.
		new StopGameRunnable(this).run();
		sensorThread.interrupt();
		// The controller disconnect runs on a new thread and is not awaited.
		new Thread(new DisconnectTask(this)).start();
		if (mediaPlayer != null)
		{
			mediaPlayer.release();
			mediaPlayer = null;
		}
		PurchaseNotifier.unregister(storeListener);
		billingService.unbind();
		GoogleAnalyticsTracker.getInstance().stop();
		super.onDestroy();
	}

	//
	// Keys
	//

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				// The renderer decides whether back is consumed.
				return renderer.onBackKey(false);
			case KeyEvent.KEYCODE_MENU:
				// Menu always pauses the game and is always consumed.
				renderer.queuePause();
				return true;
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				// A dialog that shows gets the DPAD keys (GameDialog asks the activity first).
				if (dialogShowing)
				{
					return false;
				}
				if (KeyEvent.KEYCODE_DPAD_UP == keyCode)
					renderer.selectPrevious();
				else if (KeyEvent.KEYCODE_DPAD_DOWN == keyCode)
					renderer.selectNext();
				else if (KeyEvent.KEYCODE_DPAD_LEFT == keyCode)
					renderer.onLeft();
				else if (KeyEvent.KEYCODE_DPAD_RIGHT == keyCode)
					renderer.onRight();
				else
					renderer.onActivate();
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	//
	// Dialogs
	//

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_ENABLE_ONLINE:
				// Every yes/no question is a MessageDialog whose listener receives the button
				// index.
				return question(R.string.dialog_online_title, getString(R.string.dialog_online_enable), new EnableOnlineListener(this));
			case DIALOG_SUGGEST_UPGRADES:
				return question(R.string.dialog_upgrades_title, getString(R.string.dialog_upgrades_text), new OpenUpgradesListener(this));
			case DIALOG_STAGE:
				return question(R.string.dialog_stage_title, getString(R.string.dialog_stage_text), new RestartStageListener(this));
			case DIALOG_HELP:
				return new HelpDialog(this);
			case DIALOG_DISABLE_ONLINE:
				return question(R.string.dialog_online_title, getString(R.string.dialog_online_disable), new DisableOnlineListener(this));
			default:
				return super.onCreateDialog(id);
		}
	}

	private Dialog question(int titleId, String message, DialogInterface.OnClickListener listener)
	{
		return new MessageDialog(this, getString(titleId), message, getString(R.string.yes), getString(R.string.no), listener);
	}

	/** A full-screen dialog now covers the game: the GL view stops drawing. */
	public void pauseDrawing()
	{
		// Because setRenderMode requests a frame, one more frame is drawn before drawing stops
		// until a size change or a resume.
		glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	/** A full-screen dialog closed: the GL view draws again and the menu takes input. */
	public void resumeDrawing()
	{
		glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		focusGameView();
	}

	/** A dialog closed: the GL view takes the keys again. */
	public void focusGameView()
	{
		glView.requestFocus();
	}

	public void addButtonListener(IButtonListener listener)
	{
		// A game dialog registers itself while it shows and clears the listener when it closes.
		dialogShowing = listener != null;
		controllerListener.setDelegate(listener);
	}

	void showLoadingDialog()
	{
		// The show and the later dismiss go through the same handler queue, so the dismiss cannot
		// run before the show.
		handler.post(new ShowLoadingTask(this));
		// The renderer takes up the changed preferences on its thread; then the dialog closes.
		glView.queueEvent(new Runnable()
		{
			@Override
			public void run()
			{
				renderer.loadPreferences();
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						loadingDialog.dismiss();
					}
				});
			}
		});
	}

	void showHelp()
	{
		runOnUiThread(new ShowHelpTask(this));
	}

	void showUpgrades()
	{
		runOnUiThread(showUpgradesTask);
	}

	void suggestUpgrades()
	{
		runOnUiThread(new SuggestUpgradesTask(this));
	}

	void onUpgradesUnlocked()
	{
		runOnUiThread(new ToastRunnable(this));
	}

	void showStageDialog(int stage)
	{
		runOnUiThread(new ShowStageDialogTask(this, stage));
	}

	//
	// Market and store
	//

	public void openSpeedxMarket()
	{
		// Both market URIs use the market scheme. startActivity throws ActivityNotFoundException
		// when nothing handles it.
		openMarket("market://details?id=" + getPackageName());
	}

	void openHyperbeesMarket()
	{
		openMarket("market://search?q=pub:" + getString(R.string.app_name));
	}

	private void openMarket(String uri)
	{
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	}

	boolean isMarketAvailable()
	{
		// True when some activity resolves the same details URI that openSpeedxMarket opens.
		return !getPackageManager().queryIntentActivities(
				new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())), 0).isEmpty();
	}

	public void purchase(String productId)
	{
		if (billingSupported)
		{
			billingService.requestPurchase(productId);
		}
		else
		{
			// Without billing support, the player only gets a toast.
			runOnUiThread(new ToastRunnable(this, R.string.billing_not_supported));
		}
	}

	boolean adsEnabled()
	{
		return adsEnabled;
	}

	//
	// Controller
	//

	void connectController()
	{
		// The flags are set at once on the calling thread, while connect runs on the UI thread.
		controllerEnabled = true;
		hintEnabled = true;
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				stateController.connect();
			}
		});
	}

	void disconnectController()
	{
		controllerEnabled = false;
		hintEnabled = false;
		// The disconnect runs on its own thread; the flags are already cleared before it starts.
		new Thread(new DisconnectTask(this)).start();
	}

	void showControllerHint()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				stateController.openMenu();
			}
		});
	}

	boolean isJoystickMode()
	{
		return controllerEnabled && controllerReady;
	}

	boolean isJoystickIconVisible()
	{
		return batteryLow;
	}

	//
	// Music
	//

	void setMusicEnabled(boolean enabled)
	{
		handler.post(new MusicPlaybackTask(this, enabled));
	}

	//
	// Online features
	//

	boolean isOnlineEnabled()
	{
		return onlineEnabled;
	}

	void setOnlineEnabled(boolean enabled, boolean silent)
	{
		// The field and the stored preference change first; online init or logout follows, then
		// the menu labels are refreshed so they read the new state.
		onlineEnabled = enabled;
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(ONLINE_KEY, enabled).commit();
		if (enabled)
		{
			initOnline();
			if (!silent)
			{
				// silent suppresses only this refresh-and-notify thread; initOnline runs in either
				// case.
				new Thread(new RefreshAndNotifyTask(this)).start();
			}
		}
		else
		{
			// Logout runs on its own thread.
			new Thread(new OpenFeintLogoutTask(this)).start();
		}
		renderer.mainMenu.updateLabelStates();
	}

	private void initOnline()
	{
		// OpenFeint is initialised, the notification delegate is set, and an achievements refresh
		// starts on its own thread.
		OpenFeint.initialize(this, new OpenFeintApprovalDelegate(this));
		Notification.setDelegate(new AchievementNotificationDelegate(this));
		new Thread(new RefreshAchievementsTask(this)).start();
	}

	void confirmDisableOnline()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				showDialog(DIALOG_DISABLE_ONLINE);
			}
		});
	}

	void showLeaderboards()
	{
		runOnUiThread(new LeaderboardLauncher(this));
	}

	void openDashboard()
	{
		runOnUiThread(new DashboardOpener(this));
	}

	boolean isLeaderboardEnabled()
	{
		return onlineEnabled && OpenFeint.isUserLoggedIn();
	}

	void submitLeaderboard(String key)
	{
		// Submits the renderer's current score to the leaderboard named by key, with no callback.
		new Score(renderer.getScore()).submitTo(new Leaderboard(key), null);
	}

	void unlockAchievement(String achievementId)
	{
		// Unlocks nothing while online play is off.
		if (onlineEnabled)
		{
			new Achievement(achievementId).unlock(null);
		}
	}

	/** Games played: 1 unit a percent. */
	boolean recordGamePlayed()
	{
		// 99 becomes 100 and returns true. Further calls stay at 100 and keep returning true.
		gamesPlayed = Math.min(100, gamesPlayed + 1);
		saveProgress(R.string.preferenceKeyDistance, gamesPlayed);
		return 100 <= gamesPlayed;
	}

	/** Obstacles destroyed: 10 units a percent. */
	boolean recordDestroyed(int count)
	{
		// 995 plus 12 is capped at 1000 and returns true.
		obstaclesDestroyed = Math.min(1000, obstaclesDestroyed + count);
		saveProgress(R.string.preferenceKeySpeed, obstaclesDestroyed);
		return 1000 <= obstaclesDestroyed;
	}

	/** Power-ups used: 2 units a percent. */
	boolean recordPowerups(int count)
	{
		// 199 plus 3 is capped at 200 and returns true.
		powerupsUsed = Math.min(200, powerupsUsed + count);
		saveProgress(R.string.preferenceKeyBestTime, powerupsUsed);
		return 200 <= powerupsUsed;
	}

	private void saveProgress(int keyId, int value)
	{
		PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(getString(keyId), value).commit();
	}

	/** How many times the preset race was played, counted here. */
	int getPresetProgress(String preset)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Each call counts a play and stores it, so the first call for a preset returns 1. Calling
		// this only to read still adds one.
		int played = prefs.getInt("preset_" + preset, 0) + 1;
		prefs.edit().putInt("preset_" + preset, played).commit();
		return played;
	}

	void onProfileSynchronized()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				upgradeDialog.refreshCoins();
			}
		});
	}

	static void refreshAchievements(GameActivity activity)
	{
		Achievement games = new Achievement("668912");
		// Each callback gets its counter as a percent, matching the record methods: 150 power-ups
		// give 75f, and 430 destroyed give 43f.
		games.load(new DistanceAchievementCallback(activity, games, activity.gamesPlayed));
		Achievement powerups = new Achievement("703862");
		powerups.load(new BestTimeAchievementCallback(activity, powerups, activity.powerupsUsed / 2f));
		Achievement destroyed = new Achievement("703842");
		destroyed.load(new SpeedAchievementCallback(activity, destroyed, activity.obstaclesDestroyed / 10f));
	}

	static void showMessage(GameActivity activity, int messageId)
	{
		activity.runOnUiThread(new ToastRunnable(activity, messageId));
	}

	//
	// Ads and overlays
	//

	static View getMenuButton(GameActivity activity)
	{
		// These static forwarders let classes outside this one reach the private overlay and ad
		// state.
		return activity.menuButton;
	}

	static void setOverlayShowing(GameActivity activity, boolean showing)
	{
		activity.setOverlayShowing(showing);
	}

	static void removeAds(GameActivity activity)
	{
		activity.removeAds();
	}

	private void setOverlayShowing(boolean showing)
	{
		overlayShowing = showing;
	}

	/** Banner ads are bought off: the ad views go away for good. */
	private void removeAds()
	{
		adsEnabled = false;
		overlayReady = false;
		// Touches views and runs hideAdTask directly, so it must be called on the UI thread.
		adView.setVisibility(View.GONE);
		if (splashView != null)
		{
			((FrameLayout) findViewById(R.id.main_layout)).removeView(splashView);
			splashView = null;
		}
		hideAdTask.run();
	}

	/** A race starts: the Android overlays give way to the game. */
	void onRaceStart()
	{
		runOnUiThread(hideAdTask);
		// The hint fades out at the same time as the ad overlay hides.
		runOnUiThread(new HintFadeOutTask(this));
	}

	void dismissOverlays()
	{
		runOnUiThread(hideAdTask);
	}

	void onGameStopped()
	{
		runOnUiThread(showAdTask);
		handler.post(adLoader);
	}

	void showTitleScreen()
	{
		handler.post(adLoader);
		runOnUiThread(showAdTask);
	}

	/** Called on every menu frame: posts the overlay once (entering the menus shows it again). */
	void showMenuAdOnce()
	{
		if (!adShowPosted)
		{
			// The flag is set before posting, and nothing shown here clears it, so later calls
			// post nothing.
			adShowPosted = true;
			runOnUiThread(showAdTask);
		}
	}

	void showDisplayAd()
	{
		overlayReady = true;
		// Shows at once unless an overlay is already showing. showAdTask runs directly, so callers
		// must be on the UI thread.
		if (!overlayShowing)
		{
			showAdTask.run();
		}
	}

	void removeOverlayViews()
	{
		FrameLayout root = (FrameLayout) findViewById(R.id.gameRoot);
		// Looks up the view with id 2 under gameRoot; nothing happens if none is attached.
		View overlay = root.findViewById(2);
		if (overlay != null)
		{
			root.removeView(overlay);
		}
	}

	boolean isPromotionDue()
	{
		// True only until a promotion or pending ad is shown, and only while ads are enabled.
		return promotionDue && adsEnabled;
	}

	void onPromotionStart()
	{
		runOnUiThread(hideAdTask);
	}

	void onPromotionShown()
	{
		promotionDue = false;
		// The sponsor screen stays for the descriptor's duration, then fades out to the menu.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				renderer.endSplash();
			}
		}, SharedInstances.fullscreenAds.displayMs);
	}

	void showPendingAd()
	{
		promotionDue = false;
		// Marked as showing before the UI task runs, so a showDisplayAd in between does not run
		// showAdTask as well.
		overlayShowing = true;
		runOnUiThread(new OverlayRunnable(this));
	}
}
