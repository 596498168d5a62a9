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
import com.fenrelio.speedx.gamedata.ZoneEvent;

import java.time.Duration;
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
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Races played through the renderer as the game drives it: the activity builds the view and the
 * renderer, the view's GL thread draws frames on the GL stand-in, and the game clock is moved on
 * by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedxRendererTest
{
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
		activity.glView.surfaceCreated(holder);
		activity.glView.surfaceChanged(holder, 0, 800, 480);
		tilt(0.0F);
		// The main menu is up before a race is chosen.
		runUntil(() -> renderer.mainMenu.labelLevel0 != 0 && renderer.mainMenu.frameTime > 0, 5000);
	}

	@After
	public void stopGame()
	{
		controller.pause().stop().destroy();
	}

	@Test
	public void aRaceRunsFromCountdownToGameOverAndKeepsTheBestScore()
	{
		MainMenu menu = renderer.mainMenu;
		// The tutorial row of the difficulty page, as the menu calls its handler.
		activity.glView.queueEvent(() -> new MainMenuModeHandler(menu).onInterval(menu.frameTime, menu.labelLevel0));
		runUntil(() -> SpeedxRenderer$State.STARTING_NEW_GAME == renderer.state, 5000);
		assertSame(CustomRaceConfig.presetDefault, renderer.raceConfig);
		runUntil(() -> SpeedxRenderer$State.IN_PROGRESS == renderer.state, 10000);

		// Straight ahead, without shields, the first obstacle in the ship's lane ends the run.
		runUntil(() -> SpeedxRenderer$State.GAME_OVER == renderer.state, 600000);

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
		runUntil(() -> SpeedxRenderer$State.IN_PROGRESS == renderer.state, 10000);

		runUntil(() -> renderer.baseSegment > 32 || SpeedxRenderer$State.GAME_OVER == renderer.state, 60000);
		assertEquals("the first block is passed with the shield", SpeedxRenderer$State.IN_PROGRESS, renderer.state);
		runUntil(() -> SpeedxRenderer$State.GAME_OVER == renderer.state, 60000);
		assertTrue("the second block ends the run", renderer.baseSegment < 42);
	}

	@Test
	public void pauseShiftsTheTimersByThePausedSpan()
	{
		start(new ScriptedRace(-1, -1, -1));
		runUntil(() -> SpeedxRenderer$State.IN_PROGRESS == renderer.state && renderer.baseSegment > 5, 20000);

		renderer.queuePause();
		runUntil(() -> SpeedxRenderer$State.PAUSE == renderer.state, 5000);
		int before = renderer.baseSegment;
		advance(20000);
		// Back in the pause menu resumes the run.
		renderer.onBackKey(false);
		runUntil(() -> SpeedxRenderer$State.IN_PROGRESS == renderer.state, 5000);
		advance(FRAME_MS);
		advance(FRAME_MS);

		int moved = renderer.baseSegment - before;
		assertTrue("moved " + moved + " segments", moved >= 0 && moved < 5);
	}

	@Test
	public void theEndOfAStageRaceRecordsProgress()
	{
		MainMenu menu = renderer.mainMenu;
		if (null == StageStorage.getCurrentRace(0))
		{
			StageStorage.resetStage(activity, 0);
		}
		int done = StageStorage.getStageProgress(0);
		// The first stage's row, as the menu calls its handler.
		activity.glView.queueEvent(() -> new StageSelectHandler(menu).onInterval(menu.frameTime, -1));
		runUntil(() -> SpeedxRenderer$State.IN_PROGRESS == renderer.state, 10000);
		RaceConfig race = renderer.raceConfig;

		// One long frame carries the ship past the finish.
		ShadowSystemClock.advanceBy(Duration.ofMillis((long) (race.spacing * 1.2 * (race.limit + 10))));
		runUntil(() -> SpeedxRenderer$State.GAME_OVER == renderer.state, 10000);

		assertEquals(done + 1, StageStorage.getStageProgress(0));
		assertEquals(renderer.getScore(), StageStorage.getScore(0));
		assertSame(StageStorage.getCurrentRace(0), renderer.nextRaceConfig);
	}

	//
	// Helpers
	//

	/** Starts a race the way the menu's handlers do, on the GL thread. */
	private void start(RaceConfig race)
	{
		MainMenu menu = renderer.mainMenu;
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
		SensorEvent event = SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] {x, 0.0F, 9.8F})
				.build();
		shadow.sendSensorEventToListeners(event);
	}

	/** Moves the game clock on and lets the GL thread draw at that time. */
	private void advance(long ms)
	{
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

	private void runUntil(Condition condition, long gameMillis)
	{
		for (long t = 0; t < gameMillis; t += FRAME_MS)
		{
			if (condition.holds())
			{
				return;
			}
			advance(FRAME_MS);
		}
		if (!condition.holds())
		{
			fail("not reached within " + gameMillis + " ms of game time, state " + renderer.state);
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
		private final int[] at;
		private int placed;

		ScriptedRace(int shieldAt, int firstBlockAt, int secondBlockAt)
		{
			super(100, -1);
			this.at = new int[] {shieldAt, firstBlockAt, secondBlockAt};
		}

		@Override
		public EventGenerator createGenerator(Random rand)
		{
			return this;
		}

		@Override
		public void generateObstacles(PatternGenerator generator, long seed, TunnelMesh mesh, int begin, int end)
		{
			// Each item is placed once, on the first call whose window holds it.
			for (int i = 0; i < 3; i++)
			{
				if (placed <= i && at[i] >= 0 && at[i] < begin + 40 - 3)
				{
					if (0 == i)
					{
						generator.markRow(at[i], 5);
					}
					else
					{
						generator.paintCell(1, at[i], 5, PatternGenerator.PALETTE[0]);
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
			ev.duration = 100000;
		}

		@Override
		public void nextEvent(TunnelMesh mesh, ZoneEvent ev)
		{
			nextFirstEvent(ev);
		}
	}
}
