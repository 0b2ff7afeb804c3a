/*
 * Stores one ad tile's data and orders ads by priority. The name, icon and package are read
 * directly from the public fields.
 */
package com.obdavik.tech.adsutils;

import android.content.Context;

/**
 * One of the maker's other apps as an ad: its name, thumbnail drawable and package. Ads sort with
 * the highest priority first.
 */
public class AppAd implements Comparable<AppAd>
{
	public String m_appName;
	public int m_appAdIcon;
	public String m_appPackageName;
	public Context m_context;
	private int m_priority;

	public AppAd(String appName, int appAdIcon, String appPackageName, int priority, Context context)
	{
		m_appName = appName;
		m_appAdIcon = appAdIcon;
		m_appPackageName = appPackageName;
		m_priority = priority;
		m_context = context;
	}

	public AppAd(String appName, int appAdIcon, String appPackageName, Context context)
	{
		// An ad built without a priority gets 0, so it sorts after every ad with a positive
		// priority.
		this(appName, appAdIcon, appPackageName, 0, context);
	}

	@Override
	public int compareTo(AppAd other)
	{
		// The arguments are swapped to give descending order. For 62 against 12 this is
		// compare(12, 62) = -1, so 62 sorts first. Equal priorities compare as 0.
		return Integer.compare(other.m_priority, m_priority);
	}
}
