/*
 * Adds nothing to CDisplayService; it gives the ads package its own type with the same screen
 * measurements.
 */
package com.obdavik.tech.adsutils;

import android.content.Context;

import com.obdavik.tech.utils.CDisplayService;

/** The display size for the ad screens, measured as the rest of the app measures it. */
public class DisplayService extends CDisplayService
{
	public DisplayService(Context context)
	{
		super(context);
	}
}
