package com.google.android.gms.ads;

/** Stand-in for the old AdMob AdListener of play-services-ads (onAdFailedToLoad(int)). */
public abstract class AdListener
{
	public void onAdClosed()
	{
	}

	public void onAdLoaded()
	{
	}

	public void onAdFailedToLoad(int errorCode)
	{
	}

	public void onAdOpened()
	{
	}
}
