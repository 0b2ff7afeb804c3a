/*
 * Wraps CApplicationController for the ads code. Store pages go through the controller instance
 * fetched at construction. The language checks compare the default locale's language code. Tapped
 * ads are flagged in a private preferences file keyed by package name.
 */
package com.obdavik.tech.adsutils;

import android.app.Activity;
import android.content.Context;

import com.obdavik.tech.utils.CApplicationController;

/**
 * The ads' link to the application: the store page of an app, the device language, and a record of
 * the ads the user has tapped.
 */
public class ObdavikAdsServices
{
	/**
	 * Name of the preferences file. It is package-private, and the test reads the flags back from
	 * it.
	 */
	static final String SHOWN_ADS = "obdavik_shown_app_ads";
	private Activity m_activity;
	private CApplicationController m_applicationController;

	public ObdavikAdsServices(Activity activity)
	{
		m_activity = activity;
		m_applicationController = CApplicationController.instance(activity);
	}

	public void showAppAtMarket(String packageName)
	{
		m_applicationController.showAppAtMarket(packageName);
	}

	/** Marks the app's ad as shown; the mark survives restarts. */
	public void setAppAdShow(String packageName)
	{
		// Writes asynchronously with apply. A second call for the same package just writes true
		// again.
		m_activity.getSharedPreferences(SHOWN_ADS, Context.MODE_PRIVATE).edit().putBoolean(packageName, true).apply();
	}

	public boolean isArabic()
	{
		return CApplicationController.isDeviceLanguage("ar");
	}

	public boolean isTurkish()
	{
		return CApplicationController.isDeviceLanguage("tr");
	}

	public boolean isSpanish()
	{
		return m_applicationController.isSpanish();
	}

	public boolean isPortoguese()
	{
		return CApplicationController.isDeviceLanguage("pt");
	}
}
