package com.obdavik.tech.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CDrawViewTest
{
	private static CPoint point(float x, float y)
	{
		CPoint point = new CPoint();
		point.x = x;
		point.y = y;
		return point;
	}

	private static boolean touch(CDrawView view, float x, float y)
	{
		return view.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
	}

	@Test
	public void onlyTouchesInsideTheRegionAndNearTheLastPointAreDrawn()
	{
		Context context = RuntimeEnvironment.getApplication();
		CDrawView view = new CDrawView(context, new CPoint[] {point(0, 0), point(100, 0)}, new Region(0, 0, 200, 50));
		view.setBackground(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(200, 50, Bitmap.Config.ARGB_8888)));

		assertTrue(touch(view, 10, 10));
		assertFalse(touch(view, 60, 10));
		assertFalse(touch(view, -10, 5));
		assertEquals(1, view.points.size());
	}
}
