package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/** Stand-in for GoogleCloudMessaging of play-services-gcm: register hands back an id made on the spot. */
public class GoogleCloudMessaging
{
	public static GoogleCloudMessaging getInstance(Context context)
	{
		return new GoogleCloudMessaging();
	}

	public String register(String... senderIds) throws IOException
	{
		// Random id, unlike GCM, which registers online.
		return UUID.randomUUID().toString();
	}
}
