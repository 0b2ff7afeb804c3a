/*
 * Reads the screen size in pixels once, at construction. An existing instance does not see later
 * size changes, such as a rotation.
 */
package com.obdavik.tech.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class CDisplayService
{
	private int m_width;
	private int m_height;

	public CDisplayService(Context context)
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		m_width = metrics.widthPixels;
		m_height = metrics.heightPixels;
	}

	public int getWidth()
	{
		return m_width;
	}

	public int getHeight()
	{
		return m_height;
	}

	// 20 px on the 768 px high layout the screens were designed for.
	public int getRegularSideMargin()
	{
		// Multiplies before dividing so integer rounding loses little. A height of 1080 gives
		// 21600 / 768 = 28.
		return m_height * 20 / 768;
	}
}
