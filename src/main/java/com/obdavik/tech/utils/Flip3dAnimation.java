/*
 * Each frame sets the transformation matrix from a Camera rotation, with the angle interpolated
 * between the two given degree values.
 */
package com.obdavik.tech.utils;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

// Turns the view about the Y axis through its centre.
public class Flip3dAnimation extends Animation
{
	private final float m_fromDegrees;
	private final float m_toDegrees;
	private final float m_centerX;
	private final float m_centerY;
	private final Camera m_camera = new Camera();

	public Flip3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY)
	{
		m_fromDegrees = fromDegrees;
		m_toDegrees = toDegrees;
		m_centerX = centerX;
		m_centerY = centerY;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		Matrix matrix = t.getMatrix();
		// save and restore keep each frame's rotation from adding to the one before it.
		m_camera.save();
		// Linear in interpolatedTime: going from 0 to 90 degrees, time 0.5 gives 45.
		m_camera.rotateY(m_fromDegrees + (m_toDegrees - m_fromDegrees) * interpolatedTime);
		m_camera.getMatrix(matrix);
		m_camera.restore();
		// Moving the centre to the origin before the rotation and back after it makes the view
		// turn about (centerX, centerY) instead of its top-left corner.
		matrix.preTranslate(-m_centerX, -m_centerY);
		matrix.postTranslate(m_centerX, m_centerY);
	}
}
