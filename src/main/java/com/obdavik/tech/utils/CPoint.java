/*
 * A mutable float pair; toString gives "(1.0, 2.5)" for x 1 and y 2.5.
 */
package com.obdavik.tech.utils;

public class CPoint
{
	public float x;
	public float y;

	@Override
	public String toString()
	{
		return "(" + x + ", " + y + ")";
	}
}
