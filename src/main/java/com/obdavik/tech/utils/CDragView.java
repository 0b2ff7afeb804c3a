/*
 * Draws the live source view each time this view redraws, not a copy taken at drag start, so it
 * always shows the source as it is now.
 */
package com.obdavik.tech.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * The image that follows the finger during a drag: it draws the dragged view.
 */
public class CDragView extends View
{
	private View m_source;

	public CDragView(Context context, View source)
	{
		super(context);
		m_source = source;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		m_source.draw(canvas);
	}
}
