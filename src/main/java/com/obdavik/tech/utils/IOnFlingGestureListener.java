/*
 * A touch listener that feeds events to a GestureDetector and turns each fling into one of four
 * direction callbacks. The direction comes from the start and end points, not from the velocity.
 */
package com.obdavik.tech.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class IOnFlingGestureListener implements View.OnTouchListener
{
	private final GestureDetector m_detector;

	public IOnFlingGestureListener(Context context)
	{
		m_detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				// Claiming the down event keeps the rest of the gesture coming, so onFling can
				// fire.
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				float dx = e2.getX() - e1.getX();
				float dy = e2.getY() - e1.getY();
				// The larger displacement picks the axis, so dx -120 and dy 30 call onRightToLeft.
				// A tie, including no movement at all, goes vertical, and dy 0 then calls
				// onTopToBottom.
				if (Math.abs(dx) > Math.abs(dy))
				{
					if (dx < 0) onRightToLeft(); else onLeftToRight();
				}
				else
				{
					if (dy < 0) onBottomToTop(); else onTopToBottom();
				}
				return true;
			}
		});
	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		return m_detector.onTouchEvent(event);
	}

	public abstract void onRightToLeft();

	public abstract void onLeftToRight();

	public abstract void onBottomToTop();

	public abstract void onTopToBottom();
}
