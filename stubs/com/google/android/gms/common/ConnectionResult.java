package com.google.android.gms.common;

/** Stand-in for ConnectionResult of play-services-base. */
public class ConnectionResult
{
	public static final int SUCCESS = 0;
}
