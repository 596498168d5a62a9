/*
 * Exercises StageStorage, Upgrades and CreditStore against the real preferences of a Robolectric
 * application. Before each test the static loaded stage state is cleared and every upgrade is
 * reset, so loadStages and loadUpgrades read storage as a fresh process would. Tests drive stages
 * through advanceStage, clearScore and resetStage as the renderer does after races, then check
 * progress, scores, the completed-race count and unlocked upgrades. Others check that an older
 * sealed save is read and rewritten, that the script parser reports bad lines, and that fixed
 * zones come in every run.
 */
package com.fenrelio.speedx.gamedata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenrelio.glu.Color2;
import com.fenrelio.speedx.PatternGenerator;
import com.fenrelio.speedx.TunnelMesh;
import com.fenrelio.speedx.codec.DesObjectCodec;
import com.fenrelio.speedx.legacy.SaveData;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Stage progress and upgrades as the game drives them: loaded once at start from the shipped
 * stage scripts, advanced by the renderer after each race, kept in preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class StageStorageTest
{
	private Application app;

	@Before
	public void startAsANewProcess() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		forgetLoadedState();
		for (int i = 0; i < Upgrades.getCount(); i++)
		{
			// Upgrades are static too, so both levels and unlocked levels are reset.
			Upgrades.getUpgrade(i).level = 0;
			Upgrades.getUpgrade(i).unlockedLevel = 0;
		}
	}

	// The statics that a new process starts without.
	private static void forgetLoadedState() throws Exception
	{
		// Clearing the private static status makes the next loadStages read storage again;
		// preferences are left alone, so calling startAsANewProcess mid-test stands for a restart.
		Field status = StageStorage.class.getDeclaredField("status");
		status.setAccessible(true);
		status.set(null, null);
	}

	@Test
	public void shippedScriptsGiveFourStagesWithOnlyTheFirstOpen()
	{
		StageStorage.loadStages(app);

		assertTrue(StageStorage.isStageUnlocked(0));
		assertNotNull(StageStorage.getCurrentRace(0));
		for (int stage = 1; stage < 4; stage++)
		{
			assertFalse(StageStorage.isStageUnlocked(stage));
			assertNull(StageStorage.getCurrentRace(stage));
		}
		// No race has been finished yet, so the completed-race count is 0.
		assertEquals(0, StageStorage.getTotalUnlocked());
	}

	@Test
	public void crashKeepsProgressAndDropsTheCarriedScore()
	{
		StageStorage.loadStages(app);
		StagesModeRaceConfig next = StageStorage.advanceStage(app, StageStorage.getCurrentRace(0), 500);

		// Drops the score carried in stage 0, while the progress of one race and the current race
		// stay.
		StageStorage.clearScore(app, 0);

		assertEquals(0, StageStorage.getScore(0));
		assertEquals(1, StageStorage.getStageProgress(0));
		assertSame(next, StageStorage.getCurrentRace(0));
	}

	@Test
	public void finishedStageUnlocksTheNextAndRestartsFromItsFirstRace()
	{
		// Loading twice (the activity created again in one process) must not add stages.
		StageStorage.loadStages(app);
		StageStorage.loadStages(app);
		StagesModeRaceConfig first = StageStorage.getCurrentRace(0);

		int races = 0;
		for (int stage = 0; stage < 4; stage++)
		{
			StagesModeRaceConfig race = StageStorage.getCurrentRace(stage);
			assertNotNull("stage " + stage + " opens", race);
			while (race != null)
			{
				// advanceStage returns the stage's next race, or null once its last race is done.
				race = StageStorage.advanceStage(app, race, 100);
				races++;
			}
			assertNull(StageStorage.getCurrentRace(stage));
			if (stage == 0)
			{
				assertTrue(StageStorage.isStageUnlocked(1));
				assertFalse(StageStorage.isStageUnlocked(2));
				// Races completed unlock upgrades, as the renderer asks after each race.
				assertFalse(Upgrades.unlockRace(StageStorage.getTotalUnlocked()));
			}
		}
		assertEquals(races, StageStorage.getTotalUnlocked());
		assertFalse(StageStorage.isStageUnlocked(4));
		// The completed-race count unlocks an upgrade only after all four stages: here
		// shields_recharger's first level.
		assertTrue(Upgrades.unlockRace(StageStorage.getTotalUnlocked()));
		assertEquals(1, Upgrades.findUpgrade("shields_recharger").unlockedLevel);

		// resetStage hands back the same race object the stage started with and clears progress
		// and score, while the completed-race count keeps every race.
		assertSame(first, StageStorage.resetStage(app, 0));
		assertEquals(0, StageStorage.getStageProgress(0));
		assertEquals(0, StageStorage.getScore(0));
		assertEquals(races, StageStorage.getTotalUnlocked());
	}

	@Test
	public void progressUpgradesAndCreditsSurviveARestart() throws Exception
	{
		StageStorage.loadStages(app);
		StagesModeRaceConfig race = StageStorage.advanceStage(app, StageStorage.getCurrentRace(0), 700);
		// Scores of 700 then 900: the stage keeps 900, the last race's score, not the sum of 1600.
		StageStorage.advanceStage(app, race, 900);
		Upgrades.findUpgrade("strong_shields").level = 2;
		Upgrades.saveUpgrades(app);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
		CreditStore.setCredits(preferences, app, 35);

		// Statics are forgotten and upgrades reset, but preferences stay, so everything asserted
		// below must come from storage.
		startAsANewProcess();
		StageStorage.loadStages(app);
		Upgrades.loadUpgrades(app);

		assertEquals(2, StageStorage.getStageProgress(0));
		assertEquals(900, StageStorage.getScore(0));
		assertEquals(2, StageStorage.getTotalUnlocked());
		assertEquals(2, Upgrades.findUpgrade("strong_shields").level);
		assertEquals(35, CreditStore.getCredits(preferences, app));
	}

	@Test
	public void olderSaveIsReadOnceAndRewrittenInTheCurrentForm() throws Exception
	{
		SaveData old = new SaveData();
		old.getProgressPerStage().add(3);
		old.getProgressPerStage().add(1);
		old.getScorePerStage().add(0);
		old.getScorePerStage().add(450);
		Field count = SaveData.class.getDeclaredField("c");
		count.setAccessible(true);
		count.setInt(old, 4);
		byte[] fingerprint = DeviceKey.deviceFingerprintBytes(app);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
		// Written under the older keys and sealed with the device fingerprint, as an older save
		// would be.
		preferences.edit()
			.putString("__stages_status__", DesObjectCodec.encryptObject(old, fingerprint))
			.putString("__upgrades_status__", DesObjectCodec.encryptObject(new int[] { 1, 0, 0, 1 }, fingerprint))
			.commit();

		StageStorage.loadStages(app);
		Upgrades.loadUpgrades(app);

		assertEquals(1, StageStorage.getStageProgress(1));
		assertEquals(450, StageStorage.getScore(1));
		assertEquals(4, StageStorage.getTotalUnlocked());
		assertEquals(1, Upgrades.findUpgrade("shields_recharger").level);
		byte[] install = DeviceKey.installIdBytes(app);
		// Rewritten under a new key and sealed with the install id: stage count 2, progress 3 and
		// 1, count 2, scores 0 and 450, then the completed-race count 4.
		assertArrayEquals(new int[] { 2, 3, 1, 2, 0, 450, 4 },
			(int[])DesObjectCodec.decryptObject(preferences.getString("__stages_status_array__", null), install));
		// The upgrade levels keep their key but are padded with zeros to seven entries and
		// resealed with the install id.
		assertArrayEquals(new int[] { 1, 0, 0, 1, 0, 0, 0 },
			(int[])DesObjectCodec.decryptObject(preferences.getString("__upgrades_status__", null), install));
	}

	@Test
	public void parserNamesTheBadLineOfAScript() throws Exception
	{
		assertParseFails("speed: 100\ntrack random 300\nobstacles: cubes, 8-10, 1\n", "line 2");
		assertParseFails("speed: 100\ntrack: random:300\nobstacles: cubes, 8-10, many\n", "line 3");
		assertParseFails("speed: 100\nobstacles: cubes, 8-10, 1\ntrack: random:300\n", "line 2");
	}

	@Test
	public void fixedZonesComeInEveryRunOfARace() throws Exception
	{
		String script = "speed: 100\ntrack: random:300\nzones: blackout@10\nobstacles: cubes, 100-100, 1\n";
		StagesModeRaceConfig race = StagesModeRaceConfig.parse(new ByteArrayInputStream(script.getBytes("UTF-8")));
		TunnelMesh tunnel = new TunnelMesh(new Random(), false);
		// As the renderer plays a race and its retry: a new generator, then a call per segment.
		for (int run = 1; run <= 2; run++)
		{
			ArrayList<Integer> zones = new ArrayList<>();
			PatternGenerator renderer = new PatternGenerator()
			{
				// Only zones are recorded; every other item is ignored.
				public void addZone(int type, int segment) { zones.add(segment); }
				public void addShieldSpot(int row, int lane) { }
				public void addBonus(int bonus, int row, int lane) { }
				protected void addObstacle(int size, int row, int lane, Color2 color) { }
				protected void addFloater(int row, int lane, long time, Color2 color) { }
				protected void addSwinger(int row, int lane, long time, Color2 color, boolean lock) { }
			};
			race.createGenerator(new Random());
			// Thirty calls with begin 0 to 29 all cover segment 10, yet the zone must come exactly
			// once per run, and again after a new generator.
			for (int segment = 0; segment < 30; segment++)
			{
				race.generateObstacles(renderer, 0, tunnel, segment, 300);
			}
			assertEquals("run " + run, Arrays.asList(10), zones);
		}
	}

	private static void assertParseFails(String script, String where) throws Exception
	{
		try
		{
			StagesModeRaceConfig.parse(new ByteArrayInputStream(script.getBytes("UTF-8")));
			// fail throws an AssertionError, which the catch below does not take, so a script that
			// parses fails the test.
			fail("parsed: " + script);
		}
		catch (StagesModeRaceConfig.ParseException e)
		{
			assertTrue(e.getMessage(), e.getMessage().endsWith(where));
		}
	}
}
