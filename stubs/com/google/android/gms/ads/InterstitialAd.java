package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in for the old AdMob InterstitialAd of play-services-ads: it never loads or shows an ad. */
public class InterstitialAd
{
	public InterstitialAd(Context context)
	{
	}

	public void setAdUnitId(String adUnitId)
	{
	}

	public void setAdListener(AdListener listener)
	{
	}

	/**
	 * Loads nothing, unlike AdMob, which requests an ad.
	 */
	public void loadAd(AdRequest request)
	{
	}

	public void show()
	{
	}
}
