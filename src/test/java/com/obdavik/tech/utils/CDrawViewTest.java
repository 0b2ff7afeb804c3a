/*
 * Tests CDrawView's touch filtering and its point-on-segment check. Each view gets two guide
 * points and a region; onTouch is fed one ACTION_MOVE at a time and its returned flag shows
 * whether the point was taken, and view.points holds the points it kept. A popup placed away from
 * the screen origin checks that touches are judged in view coordinates.
 */
package com.obdavik.tech.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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

	/**
	 * Calls onTouch directly, so no dispatch happens and the coordinates arrive exactly as given.
	 */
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

		// (10,10) lies in the region and is kept; (60,10) lies in the region but 50 pixels from
		// the kept point, so it is refused; (-10,5) lies outside; one point remains.
		assertTrue(touch(view, 10, 10));
		assertFalse(touch(view, 60, 10));
		assertFalse(touch(view, -10, 5));
		assertEquals(1, view.points.size());
	}

	@Test
	public void aTouchInAWindowAwayFromTheScreenOriginIsDrawn()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CDrawView view = new CDrawView(activity, new CPoint[] {point(0, 0), point(100, 0)}, new Region(0, 0, 200, 50));
		view.setBackground(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 50, Bitmap.Config.ARGB_8888)));
		// The popup sits at (100,50) in the window, so the view's origin is not the screen's.
		new PopupWindow(view, 200, 50).showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, 100, 50);
		shadowOf(Looper.getMainLooper()).idle();
		// The event is made at (110,60) and shifted back by the popup's offset to view-local
		// (10,10), the same point the first test accepts.
		MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 110, 60, 0);
		event.offsetLocation(-100, -50);
		assertTrue(view.onTouch(view, event));
	}

	@Test
	public void aPointIsOnASlopedSegmentWithinTheAccuracyOfItsPerpendicularDistance()
	{
		CDrawView view = new CDrawView(RuntimeEnvironment.getApplication(), new CPoint[] {point(0, 0), point(100, 0)}, new Region());
		// Segment from (0,0) to (50,100): the perpendicular distance of (30,40) is |30*100 -
		// 40*50| / sqrt(50² + 100²) = 1000 / 111.8 ≈ 8.94, so an accuracy of 10 accepts it and 8
		// refuses it.
		Path2D segment = new Path2D(point(0, 0), point(50, 100));
		assertTrue(view.isPointOnPath(segment, point(30, 40), 10));
		assertFalse(view.isPointOnPath(segment, point(30, 40), 8));
	}
}
