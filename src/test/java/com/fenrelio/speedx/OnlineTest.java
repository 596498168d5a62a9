/*
 * Checks the online features as the activity turns them on and off and reports to them. Each test
 * launches the game itself, after the @Before method has signed the user out. The @After method
 * signs out again once the activity is destroyed, so that no test inherits a signed-in user.
 * Dialogs, toasts, the service's log lines and the achievements it has stored show what the
 * activity did. The progress test stores service values before launch, so the activity finds them
 * when online is enabled.
 */
package com.fenrelio.speedx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import android.app.Dialog;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import com.openfeint.api.OpenFeint;
import com.openfeint.api.resource.Achievement;

/**
 * The online features as the activity joins them, with the sign-in service stand-in: turning them
 * on and off, achievements, scores and the merged progress counters.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class OnlineTest
{
	private ActivityController<GameActivity> controller;
	private GameActivity activity;

	@Before
	public void signedOut()
	{
		OpenFeint.logoutUser();
	}

	private void launch()
	{
		// Launched in each test rather than in @Before, so that one test can store service data
		// before the activity starts.
		controller = HostWindow.startGame();
		activity = controller.get();
		HostWindow.runUntil(() -> activity.renderer.mainMenu.frameTime > 0, 10000);
	}

	@After
	public void stopGame()
	{
		controller.pause().stop().destroy();
		OpenFeint.logoutUser();
	}

	@Test
	public void onlineGoesOnAndOffWithItsToasts()
	{
		launch();
		activity.openDashboard();
		pressPositive();
		// Waits for the toast as the sign that the enabling has finished, then checks the login
		// and the stored flag.
		HostWindow.runUntil(() -> activity.getString(R.string.text_sync_enable).equals(toastText()), 5000);
		assertTrue(OpenFeint.isUserLoggedIn());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("online_enabled", false));

		// On: the dashboard row opens the service's dashboard.
		activity.openDashboard();
		HostWindow.step();
		// Checked through the service's INFO log lines, which logged() reads.
		assertTrue(logged("dashboard opened"));

		activity.confirmDisableOnline();
		pressPositive();
		HostWindow.runUntil(() -> activity.getString(R.string.text_sync_disable).equals(toastText()), 5000);
		assertFalse(OpenFeint.isUserLoggedIn());
		// The default passed in is true, so only a stored false passes this check.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("online_enabled", true));

		// Off: the leaderboards show the offline notice instead.
		activity.showLeaderboards();
		HostWindow.step();
		assertTrue(logged("offline notice"));
		assertFalse(logged("leaderboards opened"));
	}

	@Test
	public void achievementsAndScoresReachTheServiceOnlyWhenOnline()
	{
		launch();
		activity.unlockAchievement("633072");
		// Unlocking while offline leaves the service's achievement locked.
		assertFalse(load("633072").isUnlocked);

		// Turns online on straight away, without the confirm dialog that openDashboard shows.
		activity.setOnlineEnabled(true, true);
		assertTrue(activity.isLeaderboardEnabled());
		activity.unlockAchievement("609932");
		assertTrue(load("609932").isUnlocked);
		assertTrue(logged("Achievement unlocked"));

		activity.submitLeaderboard("stage1");
		assertTrue(logged("submitted to stage1"));
	}

	@Test
	public void progressCountersMergeTheHigherValue()
	{
		// The service knows more games than this device, and fewer power-ups.
		new Achievement("668912").updateProgression(40f, null);
		new Achievement("703862").updateProgression(20f, null);
		launch();
		// Set after launch and before going online, so the merge compares these values with the
		// stored service values.
		activity.gamesPlayed = 10;
		activity.powerupsUsed = 150;

		activity.setOnlineEnabled(true, true);
		// The service's 40 games is higher than the local 10, so it is written to the local
		// preference and field.
		HostWindow.runUntil(() -> 40 == PreferenceManager.getDefaultSharedPreferences(activity).getInt(activity.getString(R.string.preferenceKeyDistance), 0), 5000);
		assertEquals(40, activity.gamesPlayed);
		// The local 150 is higher than the service's, so the service's progress moves from 20 up
		// to 75.
		HostWindow.runUntil(() -> 75f == load("703862").percentComplete, 5000);
		assertEquals(150, activity.powerupsUsed);
	}

	private static Achievement load(String id)
	{
		Achievement achievement = new Achievement(id);
		// The callback does nothing and the fields are read as soon as load returns, so the load
		// has to complete before returning.
		achievement.load(new Achievement.LoadCB()
		{
			@Override
			public void onSuccess()
			{
			}
		});
		return achievement;
	}

	private static boolean logged(String text)
	{
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OpenFeint"))
		{
			// Only INFO entries under the OpenFeint tag count, and a part of the message is enough
			// for a match.
			if (Log.INFO == item.type && item.msg.contains(text))
				return true;
		}
		return false;
	}

	private static String toastText()
	{
		Toast toast = ShadowToast.getLatestToast();
		// Null when no toast has shown yet, so that the waits above keep polling instead of
		// failing.
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toastText)).getText().toString();
	}

	private void pressPositive()
	{
		HostWindow.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 2000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.messagePositive).performClick();
		HostWindow.step();
	}
}
