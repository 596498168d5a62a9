/*
 * Tests BgPlayer's fades against Robolectric's ShadowMediaPlayer. Every data source gets a
 * one-hour duration (3600000 ms), so players can be prepared. Each created player's shadow is
 * recorded in creation order, and music is enabled with R.raw.music before each test.
 */
package com.fenrelio.utils;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import com.fenrelio.speedx.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class BgPlayerTest
{
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private BgPlayer music;

	@Before
	public void enableMusic()
	{
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		music = new BgPlayer(RuntimeEnvironment.getApplication());
		music.setEnabled(true);
		music.changeTrack(R.raw.music);
	}

	@Test
	public void aTrackChangeEndsWithFramesThatSumToTheFade()
	{
		music.changeTrack(R.raw.beep);
		// Two fades of 0.5 add up to the whole fade, so the old player has ended and the new
		// track's player is playing.
		music.fade(0.5f);
		music.fade(0.5f);

		assertEquals(2, players.size());
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
	}

	@Test
	public void disablingMusicReleasesThePlayerOnceFadedOut()
	{
		music.setEnabled(false);
		// 0.75 twice passes 1, so the only player is released and no new one is created.
		music.fade(0.75f);
		music.fade(0.75f);

		assertEquals(1, players.size());
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
	}
}
