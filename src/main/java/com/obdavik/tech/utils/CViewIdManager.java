/*
 * Keeps a counter that starts at 1; reset sets it back to 1.
 */
package com.obdavik.tech.utils;

public class CViewIdManager
{
	private int m_nextId = 1;

	public void reset()
	{
		m_nextId = 1;
	}
}
