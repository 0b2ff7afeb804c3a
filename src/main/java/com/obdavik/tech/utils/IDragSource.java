/*
 * CDragController calls allowDrag before a drag starts and onDropCompleted on every release, with
 * a null target after a miss.
 */
package com.obdavik.tech.utils;

import android.view.View;

/**
 * A view that can be dragged by CDragController.
 */
public interface IDragSource
{
	boolean allowDrag();
	void onDropCompleted(View target, boolean success);
	int getDropId();
	int getThumbIdResource();
}
