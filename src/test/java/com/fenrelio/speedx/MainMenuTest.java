/*
 * Drives the main menu through its pages as a player would and checks what each choice causes.
 * Setup clears the stage progress, builds the activity, gives it focus and a surface, and waits
 * for the main page. Keys go through dispatchKeyEvent and taps go through the GL view. Each
 * advance moves the looper's clock on by one frame's time, then waits in real time until the GL
 * thread has drawn a newer menu frame. As a result, run and runUntil count in game time, while the
 * GL thread keeps its own pace.
 */
package com.fenrelio.speedx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.fenrelio.speedx.gamedata.CustomRaceConfig;
import com.fenrelio.speedx.gamedata.RaceConfig;
import com.fenrelio.speedx.gamedata.StageStorage;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The GL main menu as the game drives it: the activity builds the view and the renderer, the
 * view's GL thread draws the menu's frames on the GL stand-in, keys come through the activity and
 * touches through the view. The game clock is moved on by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest
{
	/** Clock time between the frames the test waits for (the renderer drops steps of 200 ms). */
	private static final long FRAME_MS = 100;
	/**
	 * Size of the surface given in setup; tap takes its row positions from it.
	 */
	private static final int WIDTH = 800;
	private static final int HEIGHT = 480;

	private ActivityController<GameActivity> controller;
	private GameActivity activity;
	private SpeedxRenderer renderer;
	private MainMenu menu;

	@Before
	public void startGame() throws Exception
	{
		// Each test starts as a new process, without the stage progress that an earlier one left.
		Field status = StageStorage.class.getDeclaredField("status");
		status.setAccessible(true);
		// A static field set to null, so the first access reloads the progress as for a new
		// process.
		status.set(null, null);
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		activity = controller.get();
		renderer = activity.renderer;
		// The window manager's part: the window has the focus, the surface exists and has a size.
		controller.windowFocusChanged(true);
		SurfaceHolder holder = activity.glView.getHolder();
		// The test calls the surface callbacks itself, so the GL thread gets a surface of WIDTH by
		// HEIGHT.
		activity.glView.surfaceCreated(holder);
		activity.glView.surfaceChanged(holder, 0, WIDTH, HEIGHT);
		menu = renderer.mainMenu;
		// The intro is over and the main page takes input.
		runUntil(() -> RendererState.MAIN_MENU == renderer.state && menu.frameTime > 0, 10000);
		// Four more seconds, so the main page is well past its input delay before the first key.
		run(4000);
	}

	@After
	public void stopGame()
	{
		controller.pause().stop().destroy();
	}

	@Test
	public void aLevelRowStartsThatPresetRace()
	{
		// Main "play" -> mode page; its third row (the second is the locked "?") -> difficulty page.
		choose(KeyEvent.KEYCODE_DPAD_DOWN);
		choose(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
		// Fails here if a row count or the lock on a row changes, before the level row is chosen.
		assertEquals(MainMenu.Page.PAGE_DIFFICULTY_CHOOSER_GAME, menu.currentPage);

		// The second level row, beginner.
		keys(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);

		// The menu fades to black, then the renderer starts the race.
		runUntil(() -> RendererState.MAIN_MENU != renderer.state, 3000);
		// The same preset object, not only an equal one, is handed to the renderer.
		assertSame(CustomRaceConfig.presetEasy, renderer.raceConfig);
	}

	@Test
	public void aStageRowStartsTheStagesCurrentRace()
	{
		// Read before any input, so the comparison holds the exact object that the stage row will
		// use.
		RaceConfig current = StageStorage.getCurrentRace(0);
		// Main "play" -> mode page "play" -> stage page.
		choose(KeyEvent.KEYCODE_DPAD_DOWN);
		choose(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(MainMenu.Page.PAGE_STAGE_SELECT, menu.currentPage);

		// The first stage's row, chosen with the keys.
		keys(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);

		runUntil(() -> RendererState.MAIN_MENU != renderer.state, 3000);
		assertSame(current, renderer.raceConfig);
	}

	@Test
	public void aToggleAndAnOptionRowWriteTheirPreference()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Main row 3 is "options" (row 2 is greyed out while the online features are off).
		choose(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(MainMenu.Page.PAGE_OPTIONS_P1, menu.currentPage);

		// Row 1, the sound effects toggle, starts on and is switched off.
		keys(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
		// The default passed in is true, so only a stored false passes this check.
		assertFalse(prefs.getBoolean(activity.getString(R.string.preferenceKeySoundFX), true));

		// Row 4 has three options (off, mode 0, mode 1); two steps right choose mode 1.
		keys(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
		keys(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(prefs.getBoolean(activity.getString(R.string.autopilot_enabled_key), false));
		// The -1 default makes a missing key fail, and 1 is the second non-off option.
		assertEquals(1, prefs.getInt(activity.getString(R.string.autopilot_mode_key), -1));
	}

	@Test
	public void invertingTheTiltShowsLoadingUntilTheRendererHasTakenItUp() throws Exception
	{
		Field invertTilt = SpeedxRenderer.class.getDeclaredField("invertTilt");
		invertTilt.setAccessible(true);
		// Read by reflection before the change, so the later true is the renderer taking up the
		// new setting.
		assertFalse(invertTilt.getBoolean(renderer));
		choose(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);

		// Row 5, "invert tilt", changed with a key: the loading dialog shows, then closes by itself.
		keys(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
				KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
		keys(KeyEvent.KEYCODE_DPAD_RIGHT);
		// Waits for the loading dialog to show, then for it to close, within one second of game
		// time each.
		runUntil(() -> ShadowDialog.getShownDialogs().contains(activity.loadingDialog), 1000);
		runUntil(() -> !activity.loadingDialog.isShowing(), 1000);
		assertTrue(invertTilt.getBoolean(renderer));
	}

	@Test
	public void backReturnsAPageAndQuitsFromTheMainPage()
	{
		// Main "options" -> options page 1, its first row -> options page 2.
		choose(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
		choose(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(MainMenu.Page.PAGE_OPTIONS_P2, menu.currentPage);

		// Upwards from no selection is the last row, Back.
		choose(KeyEvent.KEYCODE_DPAD_UP);
		// Pressing Up with no row selected wraps to the last row, which is Back.
		assertEquals(MainMenu.Page.PAGE_OPTIONS_P1, menu.currentPage);

		// The back key leaves options page 1 for the main page, and quits from there.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		run(800);
		assertEquals(MainMenu.Page.PAGE_MAIN, menu.currentPage);
		// The first back key only changes the page, so the activity must not be finishing yet.
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aLockedStageRowCannotBeChosen()
	{
		assertFalse(StageStorage.isStageUnlocked(1));
		choose(KeyEvent.KEYCODE_DPAD_DOWN);
		choose(KeyEvent.KEYCODE_DPAD_DOWN);
		RaceConfig before = renderer.raceConfig;
		// The count of shown dialogs before the tap, so a restart dialog opened by the tap would
		// show up as a change.
		int dialogs = ShadowDialog.getShownDialogs().size();

		// A tap on the second stage's row, which is locked: no race, and no dialog to restart it.
		tap(1);
		run(2000);
		assertEquals(RendererState.MAIN_MENU, renderer.state);
		assertSame(before, renderer.raceConfig);
		// The state, the race config and the dialog count are all unchanged, so the locked row did
		// nothing.
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

		// The same tap on the first stage's row starts it.
		tap(0);
		runUntil(() -> RendererState.MAIN_MENU != renderer.state, 3000);
		assertNotSame(before, renderer.raceConfig);
	}

	@Test
	public void aRowChosenDuringAPageChangeIsIgnored()
	{
		// Main "play" -> mode page, and at once its "play" row.
		keys(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
		// Polls in real time, for at most about ten seconds, for the mode page to be up with its
		// change time set, so the next keys arrive during the page change.
		for (int i = 0; i < 5000 && !(MainMenu.Page.PAGE_MODE_SELECT == menu.currentPage && menu.pageChangeTime > 0); i++)
		{
			sleep(2);
		}
		assertEquals(MainMenu.Page.PAGE_MODE_SELECT, menu.currentPage);
		keys(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
		run(800);
		// The keys pressed during the change left the page as it was.
		assertEquals(MainMenu.Page.PAGE_MODE_SELECT, menu.currentPage);

		// Once the page has settled, the same keys work.
		choose(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(MainMenu.Page.PAGE_STAGE_SELECT, menu.currentPage);
	}

	//
	// Helpers
	//

	/** Moves with the given keys, activates the row and waits out the page change. */
	private void choose(int... moves)
	{
		keys(moves);
		keys(KeyEvent.KEYCODE_DPAD_CENTER);
		// 800 ms of game time waits out the page change and the delay before the new page takes
		// keys.
		run(800);
	}

	/** Keys pressed and released as the window delivers them to the activity, one frame apart. */
	private void keys(int... codes)
	{
		for (int code : codes)
		{
			// Only the down event has to be handled by the activity; the up event's result is not
			// checked.
			assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			// Each key is followed by one frame, so the menu reads the keys one at a time.
			advance(FRAME_MS);
		}
	}

	/**
	 * A finger down and up on a row of a stacked page, at its left end. Rows lie 0.95 of a label's
	 * height apart from the top, at the layout's scale (height / 320).
	 */
	private void tap(int row)
	{
		// For a label height of 32: scale 1.5, top 480 - 26 × 1.5 = 441, and row 1 lies (int)45.6
		// = 45 lower at 396. left = (800 - (720 - 30)) / 2 = 55, because the menu is at most 1.5
		// times the height wide.
		float scale = HEIGHT / 320f;
		float labelHeight = menu.labelMaker.getHeight(menu.labelBack);
		int top = (int) (HEIGHT - (10 + labelHeight / 2.0f) * scale);
		int rowY = top - row * (int) (0.95f * scale * labelHeight);
		int left = (WIDTH - (int) (Math.min(WIDTH, (HEIGHT * 3) / 2) - 20 * scale)) / 2;
		// The layout counts y upwards from the bottom while touches count down from the top, hence
		// HEIGHT - rowY.
		touch(MotionEvent.ACTION_DOWN, left + 1, HEIGHT - rowY);
		// Waits for the menu to register the press before lifting, so that the release lands on a
		// pressed row.
		runUntil(() -> menu.pressing, 1000);
		touch(MotionEvent.ACTION_UP, left + 1, HEIGHT - rowY);
		runUntil(() -> !menu.pressing, 1000);
	}

	private void touch(int action, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		activity.glView.dispatchTouchEvent(event);
		// The event is only needed for this dispatch, so it is recycled right after.
		event.recycle();
	}

	/** Moves the clock on and waits (in real time) for the GL thread to draw the menu then. */
	private void advance(long ms)
	{
		long before = menu.frameTime;
		// Moves the main looper's clock on by the given time and runs everything that became due
		// in it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		// Stops early once the state leaves the main menu, because menu frames may no longer come
		// then.
		for (int i = 0; i < 5000 && RendererState.MAIN_MENU == renderer.state && menu.frameTime <= before; i++)
		{
			sleep(2);
		}
	}

	private static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			// An interrupt becomes an unchecked exception, so that the helpers need no throws
			// clause.
			throw new RuntimeException(e);
		}
	}

	private void run(long gameMillis)
	{
		// Game time passes in whole frames, so 800 ms is eight advances.
		for (long t = 0; t < gameMillis; t += FRAME_MS)
		{
			advance(FRAME_MS);
		}
	}

	private void runUntil(Condition condition, long gameMillis)
	{
		// Stops at the first frame where the condition holds, or once the game time runs out.
		for (long t = 0; t < gameMillis && !condition.holds(); t += FRAME_MS)
		{
			advance(FRAME_MS);
		}
		if (!condition.holds())
		{
			// The failure message gives the state and the page, to show where the menu stopped.
			fail("not reached within " + gameMillis + " ms of game time, state " + renderer.state + ", page " + menu.currentPage);
		}
	}

	private interface Condition
	{
		boolean holds();
	}
}
