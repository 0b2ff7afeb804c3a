/*
 * Drives the background music service through start commands the way the app sends them: play,
 * pause, an intent with no action, play again, then destroy. It checks that one looping player is
 * created for the music resource, that pausing keeps its position, and that destroying the service
 * ends the player. The 600 ms length from giveMediaInfo lets 400 ms of play fit inside the sound.
 */
package com.obdavik.tech.mathschool.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;

import com.obdavik.tech.utils.CApplicationController;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class CMathSchoolBackgroundMusicServiceTest
{
	@Test
	public void musicLoopsPausesWhereItWasResumesAndStops()
	{
		AppHost.giveMediaInfo();
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ServiceController<CMathSchoolBackgroundMusicService> service = Robolectric.buildService(CMathSchoolBackgroundMusicService.class).create();

		// The start ids go up with each command, as the system would number them.
		service.withIntent(new Intent(CApplicationController.MUSIC_ACTION_PLAY)).startCommand(0, 1);
		MediaPlayer music = players.get(0);
		ShadowMediaPlayer shadow = shadowOf(music);
		assertEquals(R.raw.background_music, shadow.getSourceResId());
		assertTrue(music.isPlaying() && music.isLooping());

		AppHost.run(400);
		service.withIntent(new Intent(CApplicationController.MUSIC_ACTION_PAUSE)).startCommand(0, 2);
		AppHost.run(1000);
		assertFalse(music.isPlaying());
		// The position stays at the 400 ms played before the pause, even though 1000 ms of looper
		// time passed after it.
		assertEquals(400, music.getCurrentPosition());

		// An intent with no action must not start the music again.
		service.withIntent(new Intent()).startCommand(0, 3);
		assertFalse(music.isPlaying());
		service.withIntent(new Intent(CApplicationController.MUSIC_ACTION_PLAY)).startCommand(0, 4);
		assertTrue(music.isPlaying());
		// Resuming reuses the first player instead of creating a new one.
		assertEquals(1, players.size());
		assertEquals(400, music.getCurrentPosition());

		service.destroy();
		// END is the state the shadow reports once the player has been released.
		assertEquals(ShadowMediaPlayer.State.END, shadow.getState());
	}
}
