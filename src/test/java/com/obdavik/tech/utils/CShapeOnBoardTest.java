/*
 * Loads real drawables by name through CImageService and checks overlap and scaling helpers
 * against their actual bitmaps.
 */
package com.obdavik.tech.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CShapeOnBoardTest
{
	private final Context m_context = RuntimeEnvironment.getApplication();

	private CShapeOnBoard shape(String name, int x, int y)
	{
		// Every shape is 200 by 200 at the given x and y, with its drawable found by name as a
		// thumb id.
		return new CShapeOnBoard(m_context, CImageService.getImageThumbId(m_context, name), 200, 200, x, y);
	}

	@Test
	public void overlapOfRealBitmapsFollowsTheirPositions()
	{
		CShapeOnBoard square = shape("sh_in_motion_sq_22", 0, 0);
		// Same origin gives 100% overlap; a shift of 200 on both axes, the full size of a shape,
		// leaves them corner to corner with 0%.
		assertEquals(100f, square.getIntersectPercentage(shape("sh_in_motion_sq_55", 0, 0)), 0.01f);
		assertEquals(0f, square.getIntersectPercentage(shape("sh_in_motion_sq_55", 200, 200)), 0.01f);
	}

	@Test
	public void imagesScaleByTheirIntrinsicProportions()
	{
		int background = CImageService.getImageThumbId(m_context, "math_school_bg");
		// 768 / 1280 = 0.6, the ratio of height to width the test expects of the background.
		assertEquals(768, CImageService.getScalledHeight(m_context, background, 1280));
		assertEquals(1280, CImageService.getImageWidthOnBackground(m_context, background, background, 1280));
	}
}
