/*
 * The callbacks a drop target receives from CDragController during one drag.
 */
package com.obdavik.tech.utils;

/**
 * A view that CDragController hit-tests during a drag. x and y are relative to the target;
 * xOffset and yOffset are the touch point inside the dragged view.
 */
public interface IDropTarget
{
	/**
	 * Asked only when a release happens over this target, and onDrop follows only a true answer.
	 */
	boolean acceptDrop(IDragSource source, int x, int y, int xOffset, int yOffset, CDragView dragView, Object dragInfo);
	void onDrop(IDragSource source, int x, int y, int xOffset, int yOffset, CDragView dragView, Object dragInfo);
	void onDragEnter(IDragSource source, int x, int y, int xOffset, int yOffset, CDragView dragView, Object dragInfo);
	void onDragOver(IDragSource source, int x, int y, int xOffset, int yOffset, CDragView dragView, Object dragInfo);
	/**
	 * Also sent when a drag ends or is cancelled while this was the last target entered.
	 */
	void onDragExit(IDragSource source, int x, int y, int xOffset, int yOffset, CDragView dragView, Object dragInfo);
}
