/*
 * Keeps its counts in the private "apprate" preferences; either Rate it or No, thanks sets a done
 * flag that stops later prompts, and with setShowIfAppHasCrashed(false) init installs a default
 * uncaught-exception handler that records a crash, passes it on to the earlier handler and from
 * then on keeps the prompt from showing.
 */
package com.tjeannin.apprate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Stand-in for com.tjeannin.apprate.AppRate, written from its callers: it counts launches and
 * days since the first one and, past both minimums, asks the user to rate the app.
 */
public class AppRate
{
	private static final String PREFS = "apprate";
	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	private final Activity m_activity;
	private final SharedPreferences m_preferences;
	private long m_minDays;
	private long m_minLaunches;
	private boolean m_showIfCrashed = true;

	public AppRate(Activity activity)
	{
		m_activity = activity;
		m_preferences = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
	}

	public AppRate setMinDaysUntilPrompt(long days)
	{
		m_minDays = days;
		return this;
	}

	public AppRate setMinLaunchesUntilPrompt(long launches)
	{
		m_minLaunches = launches;
		return this;
	}

	public AppRate setShowIfAppHasCrashed(boolean show)
	{
		m_showIfCrashed = show;
		return this;
	}

	// Counts this launch and asks for a rating once the minimums are past.
	public AppRate init()
	{
		long now = System.currentTimeMillis();
		long launches = m_preferences.getLong("launches", 0) + 1;
		long firstLaunch = m_preferences.getLong("first_launch", now);
		m_preferences.edit().putLong("launches", launches).putLong("first_launch", firstLaunch).apply();
		if (!m_showIfCrashed)
		{
			final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
			{
				public void uncaughtException(Thread thread, Throwable error)
				{
					m_preferences.edit().putBoolean("crashed", true).commit();
					if (previous != null)
					{
						previous.uncaughtException(thread, error);
					}
				}
			});
		}
		boolean asked = m_preferences.getBoolean("done", false)
				|| (!m_showIfCrashed && m_preferences.getBoolean("crashed", false));
		if (!asked && launches >= m_minLaunches && now - firstLaunch >= m_minDays * DAY_MS)
		{
			showRateDialog();
		}
		return this;
	}

	private void showRateDialog()
	{
		new AlertDialog.Builder(m_activity)
			.setMessage("Do you enjoy this app? Please rate it.")
			.setPositiveButton("Rate it", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					m_preferences.edit().putBoolean("done", true).apply();
					String appId = m_activity.getPackageName();
					try
					{
						m_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
					}
					catch (ActivityNotFoundException e)
					{
						m_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appId)));
					}
				}
			})
			.setNeutralButton("Later", null)
			.setNegativeButton("No, thanks", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					m_preferences.edit().putBoolean("done", true).apply();
				}
			})
			.show();
	}
}
