/*
 * A started service that owns one looping MediaPlayer. PLAY creates the player on first use and
 * then starts or resumes it. PAUSE pauses it only while it is playing, and any other action leaves
 * it alone. onDestroy stops and releases the player.
 */
package com.obdavik.tech.mathschool.lib;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.obdavik.tech.utils.CApplicationController;

/**
 * Loops the app's background music as CApplicationController asks: play, pause (keeping the
 * position) and, when the service is stopped, stop.
 */
public class CMathSchoolBackgroundMusicService extends Service
{
	private MediaPlayer m_player;

	@Override
	public IBinder onBind(Intent intent)
	{
		// Not bindable; the service is driven only by startService and stopService.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent == null ? null : intent.getAction();
		if (CApplicationController.MUSIC_ACTION_PLAY.equals(action))
		{
			if (m_player == null)
			{
				m_player = MediaPlayer.create(this, R.raw.background_music);
				m_player.setLooping(true);
			}
			m_player.start();
		}
		else if (CApplicationController.MUSIC_ACTION_PAUSE.equals(action) && m_player != null && m_player.isPlaying())
		{
			m_player.pause();
		}
		// Not sticky: if the process is killed, the service is not recreated until the next
		// command arrives.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		if (m_player != null)
		{
			m_player.stop();
			m_player.release();
			m_player = null;
		}
		super.onDestroy();
	}
}
