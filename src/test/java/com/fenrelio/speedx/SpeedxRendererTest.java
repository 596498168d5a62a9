/*
 * Plays races through the real GameActivity, its GL view and SpeedxRenderer under Robolectric.
 * Setup calls the surface callbacks by hand, sends a level accelerometer reading, and runs the
 * test clock until the main menu has a frame time. Race starts and menu actions are queued onto
 * the GL thread. runUntil steps the main looper's clock 40 ms at a time, letting the GL thread
 * draw, until the renderer reaches the wanted state or the clock limit fails the test.
 * ScriptedRace places a shield spot and up to two blocks at fixed segments, so collisions come at
 * known points.
 */
package com.fenrelio.speedx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;

import com.fenrelio.speedx.gamedata.CustomRaceConfig;
import com.fenrelio.speedx.gamedata.EventGenerator;
import com.fenrelio.speedx.gamedata.RaceConfig;
import com.fenrelio.speedx.gamedata.StageStorage;
import com.fenrelio.speedx.gamedata.StagesModeRaceConfig;
import com.fenrelio.speedx.gamedata.ZoneEvent;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Races played through the renderer as the game drives it: the activity builds the view and the
 * renderer, the view's GL thread draws frames on the GL stand-in, and the game clock is moved on
 * by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedxRendererTest
{
	/**
	 * One step of the test clock, 25 frames a second: 625 steps make the pause test's 25 s, and a
	 * runUntil limit of 60000 ms allows 1500 steps.
	 */
	private static final long FRAME_MS = 40;

	private ActivityController<GameActivity> controller;
	private GameActivity activity;
	private SpeedxRenderer renderer;

	@Before
	public void startGame()
	{
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		activity = controller.get();
		renderer = activity.renderer;
		// The window manager's part: the surface exists and has a size.
		SurfaceHolder holder = activity.glView.getHolder();
		// Robolectric creates no real surface, so the callbacks are called here; 800 by 480 is the
		// size the renderer is given.
		activity.glView.surfaceCreated(holder);
		activity.glView.surfaceChanged(holder, 0, 800, 480);
		// A level reading, so the ship starts without steering.
		tilt(0.0F);
		// The main menu is up before a race is chosen.
		runUntil(() -> renderer.mainMenu.labelLevel0 != 0 && renderer.mainMenu.frameTime > 0, 120000);
	}

	@After
	public void stopGame()
	{
		controller.pause().stop().destroy();
	}

	@Test
	public void aRaceRunsFromCountdownToGameOverAndKeepsTheBestScore()
	{
		start(CustomRaceConfig.presetCasual);
		runUntil(() -> RendererState.STARTING_NEW_GAME == renderer.state, 60000);
		runUntil(() -> RendererState.IN_PROGRESS == renderer.state, 60000);

		// Straight ahead, without shields, the first obstacle in the ship's lane ends the run.
		runUntil(() -> RendererState.GAME_OVER == renderer.state && null != renderer.activeMenu, 600000);

		// The best score is read back from the default preferences under the key the activity
		// formats with the preset name; the default of -1 makes a missing entry fail.
		int score = renderer.getScore();
		assertTrue("score " + score, score > 0);
		String key = activity.getString(0x7f06002c, "casual");
		assertEquals(score, PreferenceManager.getDefaultSharedPreferences(activity).getInt(key, -1));
	}

	@Test
	public void aCollisionCostsAShieldBeforeItEndsTheRun()
	{
		// A shield spot, then two blocks, all in the ship's lane 5.
		ScriptedRace race = new ScriptedRace(20, 30, 40);
		start(race);
		runUntil(() -> RendererState.IN_PROGRESS == renderer.state, 60000);

		// Segment 32 lies past the first block at 30, so a run still going there means the shield
		// took that hit.
		runUntil(() -> renderer.baseSegment > 32 || RendererState.GAME_OVER == renderer.state, 300000);
		assertEquals("the first block is passed with the shield", RendererState.IN_PROGRESS, renderer.state);
		runUntil(() -> RendererState.GAME_OVER == renderer.state, 300000);
		// The run must end before segment 42, within two segments of the second block at 40.
		assertTrue("the second block ends the run", renderer.baseSegment < 42);
	}

	@Test
	public void pauseShiftsTheTimersByThePausedSpan()
	{
		// A shield spot in the ship's lane, taken before the pause.
		start(new ScriptedRace(8, -1, -1));
		runUntil(() -> RendererState.IN_PROGRESS == renderer.state && 1 == shields(), 120000);

		renderer.queuePause();
		runUntil(() -> RendererState.PAUSE == renderer.state, 60000);
		int before = renderer.baseSegment;
		// Twenty-five seconds of frames in the pause menu, longer than a shield lasts.
		for (int i = 0; i < 625; i++)
		{
			advance(FRAME_MS);
		}
		// Back in the pause menu resumes the run.
		renderer.onBackKey(false);
		runUntil(() -> RendererState.IN_PROGRESS == renderer.state, 60000);
		advance(FRAME_MS);
		advance(FRAME_MS);

		// Two 40 ms frames at 200 ms a segment move less than one segment. Had the 25 s pause
		// counted as race time, 25000 / 200 = 125 segments would have passed. The limit of 5
		// leaves room for frames drawn between the resume and this check.
		int moved = renderer.baseSegment - before;
		assertTrue("moved " + moved + " segments", moved >= 0 && moved < 5);
		assertEquals("the shield drain waited through the pause", 1, shields());
	}

	@Test
	public void theEndOfAStageRaceRecordsProgress() throws Exception
	{
		// A first stage of two short races with no obstacle before their end.
		ArrayList<StagesModeRaceConfig> races = new ArrayList<>();
		races.add(shortStageRace());
		races.add(shortStageRace());
		// stageRaces is a private static list of per-stage race lists; its first entry is swapped
		// for the two short races, and resetStage puts stage 0 back at its first race.
		Field stages = StageStorage.class.getDeclaredField("stageRaces");
		stages.setAccessible(true);
		((ArrayList) stages.get(null)).set(0, races);
		StageStorage.resetStage(activity, 0);

		MainMenu menu = renderer.mainMenu;
		// The first stage's row, as the menu calls its handler.
		activity.glView.queueEvent(() -> new StageSelectHandler(menu).onMenuAction(menu.frameTime, -1));
		runUntil(() -> RendererState.IN_PROGRESS == renderer.state, 60000);
		assertSame(races.get(0), renderer.raceConfig);
		// The game-over menu is chosen once the stage is saved.
		runUntil(() -> RendererState.GAME_OVER == renderer.state && null != renderer.activeMenu, 120000);

		assertEquals("stage progress at segment " + renderer.baseSegment, 1, StageStorage.getStageProgress(0));
		assertEquals(renderer.getScore(), StageStorage.getScore(0));
		// By game over the renderer has already picked the stage's second race as the next one.
		assertSame(races.get(1), renderer.nextRaceConfig);
	}

	//
	// Helpers
	//

	private static StagesModeRaceConfig shortStageRace() throws Exception
	{
		String script = "speed: 100\ntrack: random:20\nobstacles: cubes, 100-100, 1\n";
		return StagesModeRaceConfig.parse(new ByteArrayInputStream(script.getBytes("UTF-8")));
	}

	private int shields()
	{
		try
		{
			// Reads the renderer's private shield count; reflection failures become unchecked, so
			// callers need no throws clause.
			Field shields = SpeedxRenderer.class.getDeclaredField("shields");
			shields.setAccessible(true);
			return shields.getInt(renderer);
		}
		catch (ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Starts a race the way the menu's handlers do, on the GL thread. */
	private void start(RaceConfig race)
	{
		MainMenu menu = renderer.mainMenu;
		// Queued on the GL thread, where the renderer runs, instead of changing its menu and race
		// from the test thread.
		activity.glView.queueEvent(() ->
		{
			menu.resetSelection();
			menu.lastAnimTime = menu.frameTime;
			menu.fadeEnabled = false;
			renderer.startRace(race);
		});
	}

	/** Tilt values as the accelerometer hands them to the game. */
	private void tilt(float x)
	{
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadow = shadowOf(sensors);
		// Values are x, y and z; with x at 0 only the 9.8 on z remains, a level reading. Only
		// listeners registered at that moment get the event, so this runs after setup.
		SensorEvent event = SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] {x, 0.0F, 9.8F})
				.build();
		shadow.sendSensorEventToListeners(event);
	}

	/** Moves the game clock on and lets the GL thread draw at that time. */
	private void advance(long ms)
	{
		// Idling the main looper moves Robolectric's clock on by ms; the 4 ms real sleep gives the
		// GL thread time to draw at that time before the clock moves again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		try
		{
			Thread.sleep(4);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	private void runUntil(Condition condition, long clockMillis)
	{
		// Checks before each step, so a condition that already holds costs no time; 60000 ms
		// allows 1500 steps of 40 ms.
		for (long t = 0; t < clockMillis; t += FRAME_MS)
		{
			if (condition.holds())
			{
				return;
			}
			advance(FRAME_MS);
		}
		// One last check covers a condition that the final step brought about.
		if (!condition.holds())
		{
			fail("not reached within " + clockMillis + " ms of the test clock, state " + renderer.state);
		}
	}

	private interface Condition
	{
		boolean holds();
	}

	/**
	 * A race in one tube shape whose only items are a shield spot and two blocks in lane 5, at the
	 * given absolute segments (-1 for none).
	 */
	private static final class ScriptedRace extends RaceConfig implements EventGenerator
	{
		/**
		 * Absolute segments of the shield spot and the two blocks, in that order.
		 */
		private final int[] at;
		/**
		 * Set to i + 1 when item i is placed, so items go in order and each only once; an unplaced
		 * item ahead of a placed one is skipped for good.
		 */
		private int placed;

		ScriptedRace(int shieldAt, int firstBlockAt, int secondBlockAt)
		{
			// At 200 ms a segment no frame can step over an item: the renderer drops frame
			// times of 200 ms and more.
			super(200, -1);
			this.at = new int[] {shieldAt, firstBlockAt, secondBlockAt};
		}

		@Override
		public EventGenerator createGenerator(Random rand)
		{
			// The race itself holds the placement state, so each test needs a new ScriptedRace.
			return this;
		}

		@Override
		public void generateObstacles(PatternGenerator generator, long seed, TunnelMesh mesh, int begin, int end)
		{
			// Each item is placed once, on the first call whose window holds it.
			for (int i = 0; i < 3; i++)
			{
				// Example: on a call with begin 0, items at 20 and 30 are placed (below 37), while
				// one at 40 waits for a call with begin of at least 4.
				if (placed <= i && at[i] >= 0 && at[i] < begin + 40 - 3)
				{
					if (0 == i)
					{
						generator.addShieldSpot(at[i], 5);
					}
					else
					{
						generator.addObstacle(1, at[i], 5, PatternGenerator.PALETTE[0]);
					}
					placed = i + 1;
				}
			}
		}

		@Override
		public int getLastZone()
		{
			return 0;
		}

		@Override
		public void nextFirstEvent(ZoneEvent ev)
		{
			ev.zone = 0;
			// Every zone is zone 0 and lasts 100000, so the tunnel keeps a single shape.
			ev.duration = 100000;
		}

		@Override
		public void nextEvent(TunnelMesh mesh, ZoneEvent ev)
		{
			nextFirstEvent(ev);
		}
	}
}
