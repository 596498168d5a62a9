/*
 * Robolectric tests of how GameActivity shows ads, in a landscape 800 by 480 dp configuration.
 * Each test starts a local AdServer, and afterwards stops it together with the activity, with
 * clearAds() run on both sides. The tests drive the activity through HostWindow and wait on
 * conditions with runUntil. They advance the main looper's clock to reach the time-based cases.
 */
package com.fenrelio.speedx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.fenrelio.speedx.gamedata.Upgrades;

import host.AdServer;

/**
 * The ads as the activity joins them: the banner from the two ad services, the game's own sponsor
 * screen from the ad server stand-in, and the featured offer overlay.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AdsTest
{
	private static final String HREF = "http://sponsor.example/landing";
	/**
	 * The looper is idled by this much before the return to the menu on which the sponsor screen
	 * shows.
	 */
	private static final int AFTER_MS = 60000;
	private static final int DURATION_MS = 2000;

	private AdServer server;
	private ActivityController<GameActivity> controller;
	private GameActivity activity;

	@Before
	public void startGame() throws Exception
	{
		clearAds();
		server = new AdServer("sponsor-1", HREF, AFTER_MS, DURATION_MS, 8);
		server.start();
	}

	private void launch()
	{
		// Not run by startGame, so the offer test can set its preferences and upgrades before the
		// activity exists.
		controller = HostWindow.startGame();
		activity = controller.get();
		HostWindow.runUntil(() -> activity.renderer.mainMenu.frameTime > 0, 10000);
	}

	@After
	public void stopGame()
	{
		if (controller != null)
			controller.pause().stop().destroy();
		server.stop();
		clearAds();
	}

	/** The ad singletons outlive an activity: no test leaves an ad for the next. */
	private static void clearAds()
	{
		SharedInstances.fullscreenAds.cancelLoad();
		SharedInstances.fullscreenAds.releaseBitmap();
		SharedAdHolder.instance.takeAdView();
	}

	@Test
	public void bannerRequestPicksAServiceAndShowsItsView()
	{
		launch();
		View mainLayout = activity.findViewById(R.id.main_layout);

		// A fixed draw of 0.1 leads to the type asserted next. With startTime at -1 this first
		// call sends a request, so a view is added to main_layout and adView stays gone.
		activity.random = fixedRandom(0.1f);
		activity.startTime = -1;
		activity.showTitleScreen();
		HostWindow.step();
		assertSame(GameActivity.AdType.TAPJOY, activity.adType);
		View tapjoyView = activity.splashView;
		assertEquals("Ad", ((TextView) tapjoyView).getText().toString());
		assertSame(mainLayout, tapjoyView.getParent());
		assertEquals(View.GONE, activity.adView.getVisibility());

		// Within 30 s no new request goes out.
		activity.random = fixedRandom(0.9f);
		activity.showTitleScreen();
		HostWindow.step();
		assertSame(tapjoyView, activity.splashView);

		// Moving startTime 31 s back passes the 30 s gap, so the 0.9 draw now takes effect: the
		// earlier view leaves its parent and adView shows.
		activity.startTime = System.currentTimeMillis() - 31000;
		activity.showTitleScreen();
		HostWindow.step();
		assertSame(GameActivity.AdType.ADMOB, activity.adType);
		assertNull(activity.splashView);
		assertNull(tapjoyView.getParent());
		assertEquals(View.VISIBLE, activity.adView.getVisibility());
	}

	@Test
	public void aFailedBannerTriesTheOtherServiceOnce()
	{
		launch();
		activity.adType = GameActivity.AdType.ADMOB;
		activity.adView.setVisibility(View.GONE);
		activity.handler.sendEmptyMessage(3);
		HostWindow.step();
		// After this message the other service is tried: adType becomes FALLBACK and a splash view
		// is added.
		assertSame(GameActivity.AdType.FALLBACK, activity.adType);
		View tapjoyView = activity.splashView;
		assertNotNull(tapjoyView);

		// The fallback failing too asks no one again until the next round.
		activity.handler.sendEmptyMessage(1);
		HostWindow.step();
		assertSame(tapjoyView, activity.splashView);
		assertEquals(View.GONE, activity.adView.getVisibility());

		// With adType set back, the same message that changed nothing under FALLBACK now removes
		// the splash view and shows adView.
		activity.adType = GameActivity.AdType.TAPJOY;
		activity.handler.sendEmptyMessage(1);
		HostWindow.step();
		assertNull(activity.splashView);
		assertEquals(View.VISIBLE, activity.adView.getVisibility());
	}

	@Test
	public void sponsorScreenComesAfterItsDelayAndItsTouchOpensTheLink()
	{
		launch();
		HostWindow.runUntil(() -> SharedInstances.fullscreenAds.image != null, 10000);
		// The descriptor is fetched before the image, and nothing else is requested.
		assertEquals(Arrays.asList(AdServer.DESCRIPTOR_PATH, AdServer.IMAGE_PATH), server.requests());
		assertEquals(AdServer.IMAGE_WIDTH, SharedInstances.fullscreenAds.width);

		// Back to the menu before the delay: no sponsor screen.
		raceAndReturnToMenu();
		assertFalse(activity.renderer.fadingIn);

		// Advances only the main looper's clock, so the delay passes without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AFTER_MS));
		raceAndReturnToMenu();
		HostWindow.runUntil(() -> activity.renderer.fadingIn, 5000);
		View.OnTouchListener touch = shadowOf(activity.glView).getOnTouchListener();
		assertSame(activity.renderer.touchListener, touch);
		// Once its screen shows, the sponsor id given to the server is stored as true in the
		// fullscreen-ads preferences.
		assertTrue(activity.getSharedPreferences("fullscreen-ads", Context.MODE_PRIVATE).getBoolean("sponsor-1", false));

		long now = SystemClock.uptimeMillis();
		// A touch down at 400, 240, the middle of the 800 by 480 configuration, where at mdpi one
		// dp is one pixel.
		touch.onTouch(activity.glView, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 400, 240, 0));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(HREF, opened.getDataString());

		// After its duration it fades out to the menu.
		HostWindow.runUntil(() -> !activity.renderer.fadingIn, 10000);
		// The screen is over once the main menu holds glView's touch listener again.
		HostWindow.runUntil(() -> activity.renderer.mainMenu == shadowOf(activity.glView).getOnTouchListener(), 5000);
	}

	@Test
	public void offerOverlayShowsOverTheGameAndTheMenuButtonHidesIt()
	{
		// As on a new install an upgrade waits to be bought, and the eighth launch since then asks
		// for a featured offer.
		Upgrades.getUpgrade(0).level = 0;
		Upgrades.getUpgrade(0).unlockedLevel = 1;
		// The run counter is written straight into the default preferences before launch reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("__run_id__", 8).commit();
		launch();
		assertNotNull(SharedAdHolder.instance.adView);
		assertFalse(SharedAdHolder.instance.isAdReady());

		// Shown on the way back to the menu, three minutes after the launch, when no sponsor
		// screen is due.
		HostWindow.runUntil(() -> SharedInstances.fullscreenAds.image != null, 10000);
		// Waits for the sponsor image and then releases it, so none is held when the menu is
		// reached three minutes later.
		SharedInstances.fullscreenAds.releaseBitmap();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		raceAndReturnToMenu();
		View root = activity.findViewById(R.id.gameRoot);
		// The overlay is looked up under gameRoot by its view id; the wait ends once it has been
		// added.
		HostWindow.runUntil(() -> root.findViewById(2) != null, 5000);
		View overlay = root.findViewById(2);
		assertEquals("Featured app", ((TextView) overlay.findViewById(R.id.featured_text)).getText().toString());

		overlay.performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals("http://offers.example/featured", opened.getDataString());

		GameActivity.getMenuButton(activity).performClick();
		HostWindow.runUntil(() -> root.findViewById(2) == null, 5000);
		assertNull(SharedAdHolder.instance.adView);
	}

	/** Starts stage 1 through its dialog, then backs out of the countdown to the menu. */
	private void raceAndReturnToMenu()
	{
		activity.showStageDialog(0);
		HostWindow.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 2000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.messagePositive).performClick();
		HostWindow.runUntil(() -> RendererState.STARTING_NEW_GAME == activity.renderer.state, 5000);
		// A back key while a new game is starting returns to the main menu, which the next wait
		// checks.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		HostWindow.runUntil(() -> RendererState.MAIN_MENU == activity.renderer.state, 10000);
		HostWindow.step();
	}

	private static Random fixedRandom(final float value)
	{
		// Only nextFloat() is fixed; the other Random methods still draw normally.
		return new Random()
		{
			@Override
			public float nextFloat()
			{
				return value;
			}
		};
	}
}
