/*
 * Helpers for tearing views down. One walks a tree, dropping background callbacks and children;
 * the other detaches a single view from its parent.
 */
package com.obdavik.tech.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

public class CMemoryManagement
{
	// Releases the drawables of the tree and empties its groups, so the root can be rebuilt.
	public static void unbindDrawables(View view)
	{
		if (view.getBackground() != null)
		{
			view.getBackground().setCallback(null);
		}
		// AdapterView is skipped, because its removeAllViews throws UnsupportedOperationException.
		if (view instanceof ViewGroup && !(view instanceof AdapterView))
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				unbindDrawables(group.getChildAt(i));
			}
			group.removeAllViews();
		}
	}

	public static void removeView(View view)
	{
		// A null parent, or a parent that is not a ViewGroup, fails instanceof, so the call then
		// does nothing.
		if (view.getParent() instanceof ViewGroup)
		{
			((ViewGroup) view.getParent()).removeView(view);
		}
	}
}
