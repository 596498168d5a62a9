/*
 * Checks the game activity over its lifecycle with the renderer running. Before each test,
 * HostWindow starts the game and the test waits for the first main-menu frame. After each test,
 * the activity is paused, stopped and destroyed. The tests check the start state, the two dialogs
 * whose positive button starts something, music and tilt across pause and resume, and a pause that
 * comes before the first frame. The analytics log and the sound pool read by reflection show what
 * reached the renderer and the sound code.
 */
package com.fenrelio.speedx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import android.app.Dialog;
import android.content.Context;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;

import com.fenrelio.util.SoundManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The activity as the host starts it: created, resumed and given its surface, with the renderer
 * drawing on the GL stand-in while the test runs the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class GameActivityTest
{
	private ActivityController<GameActivity> controller;
	private GameActivity activity;
	private SensorManager sensors;

	@Before
	public void startGame()
	{
		controller = HostWindow.startGame();
		activity = controller.get();
		// Kept so that the tests can ask whether the activity's sensor thread is still registered
		// as a listener.
		sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		HostWindow.runUntil(() -> activity.renderer.mainMenu.frameTime > 0, 10000);
	}

	@After
	public void stopGame()
	{
		controller.pause().stop().destroy();
	}

	@Test
	public void startsToTheMainMenuWithTheRendererDrawing() throws Exception
	{
		// The start-up task has already finished by the first frame.
		assertEquals(AsyncTask.Status.FINISHED, activity.initTask.getStatus());
		long frameTime = activity.renderer.mainMenu.frameTime;
		// A later frame time proves that the renderer keeps drawing, not just that it drew once.
		HostWindow.runUntil(() -> activity.renderer.mainMenu.frameTime > frameTime, 5000);
		assertSame(RendererState.MAIN_MENU, activity.renderer.state);
		// The main menu takes the view's touches directly as its touch listener.
		assertSame(activity.renderer.mainMenu, shadowOf(activity.glView).getOnTouchListener());
		// The first resume reached the renderer: the menu was entered once and its sounds are on.
		assertEquals(1, mainMenuPageViews());
		Field poolField = SoundManager.class.getDeclaredField("soundPool");
		poolField.setAccessible(true);
		// The private pool is read from the shared SoundManager, so that the shadow can report
		// which sounds were played.
		SoundPool pool = (SoundPool) poolField.get(SoundManager.getInstance());
		// The menu takes keys 750 ms after its page came up.
		HostWindow.runUntil(() -> activity.renderer.mainMenu.frameTime > frameTime + 1000, 3000);
		activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		// The blip sound shows that the down key reached the menu.
		HostWindow.runUntil(() -> shadowOf(pool).wasResourcePlayed(R.raw.blip), 2000);
	}

	@Test
	public void suggestUpgradesDialogOpensTheShop()
	{
		activity.suggestUpgrades();
		pressPositive(GameActivity.DIALOG_SUGGEST_UPGRADES);
		assertTrue(activity.upgradeDialog.isShowing());
	}

	@Test
	public void stageDialogStartsTheStageAgain()
	{
		activity.showStageDialog(0);
		pressPositive(GameActivity.DIALOG_STAGE);
		// Waits for any change of state, then checks that the change was to starting a new game.
		HostWindow.runUntil(() -> RendererState.MAIN_MENU != activity.renderer.state, 5000);
		assertSame(RendererState.STARTING_NEW_GAME, activity.renderer.state);
	}

	@Test
	public void pauseAndResumeStopAndRestartMusicAndTilt()
	{
		assertTrue(activity.mediaPlayer.isPlaying());
		assertTrue(shadowOf(sensors).hasListener(activity.sensorThread));

		controller.pause();
		// One step is enough for pause to stop the music and remove the sensor listener.
		HostWindow.step();
		assertFalse(activity.mediaPlayer.isPlaying());
		assertFalse(shadowOf(sensors).hasListener(activity.sensorThread));

		controller.resume();
		HostWindow.step();
		assertTrue(activity.mediaPlayer.isPlaying());
		assertTrue(shadowOf(sensors).hasListener(activity.sensorThread));
		// The renderer hears of each resume once.
		HostWindow.runUntil(() -> mainMenuPageViews() == 2, 2000);
		HostWindow.step();
		assertEquals(2, mainMenuPageViews());
	}

	@Test
	public void aPauseBeforeTheFirstFrameStillLetsTheMenuComeUp()
	{
		// The game goes to the background before the window manager has given it a surface.
		controller.pause().stop().destroy();
		// Built without HostWindow, so no surface is attached yet when pause and resume run.
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		controller.pause();
		HostWindow.step();
		controller.resume();
		// The surface arrives only after the resume, and the menu must still draw its first frame.
		HostWindow.attachSurface(controller.get().glView, HostWindow.WIDTH, HostWindow.HEIGHT);
		HostWindow.runUntil(() -> controller.get().renderer.mainMenu.frameTime > 0, 10000);
	}

	private static long mainMenuPageViews()
	{
		// Each entry into the main menu logs one analytics page view, so the count shows how many
		// times the renderer was resumed.
		return ShadowLog.getLogsForTag("Analytics").stream().filter(log -> log.msg.equals("page view /mainmenu")).count();
	}

	/** Runs the looper until the dialog shows, then presses its positive button. */
	private void pressPositive(int id)
	{
		HostWindow.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 2000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		View positive = dialog.findViewById(R.id.messagePositive);
		// The id only labels the failure message; the button is always looked up by
		// R.id.messagePositive.
		assertTrue("dialog " + id + " has a positive button", positive.isShown());
		positive.performClick();
		HostWindow.step();
	}
}
