package com.google.android.gms.ads;

/** Stand-in for the AdMob AdRequest of play-services-ads. */
public class AdRequest
{
	public static class Builder
	{
		public AdRequest build()
		{
			return new AdRequest();
		}
	}
}
