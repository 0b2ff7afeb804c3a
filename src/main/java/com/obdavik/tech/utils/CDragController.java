/*
 * An ACTION_DOWN passed to onInterceptTouchEvent records the raw touch point. startDrag then
 * measures the finger's offset inside the picked view and floats a CDragView of it on the root
 * view. Each later move repositions that view and hit-tests the targets, sending exit, enter or
 * over calls. A release or a cancel runs endDrag, which removes the floating view. m_targetXY is
 * shared scratch space, and the drop-info maps are separate lookups that callers fill and query.
 */
package com.obdavik.tech.utils;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Drag-and-drop engine. startDrag begins a drag, the root layout forwards its touch events here,
 * and a release over an accepting IDropTarget calls the source's onDropCompleted before the
 * listener's onDragEnd. It keeps the per-image values handed to setDropInfo.
 */
public class CDragController
{
	public static final int DRAG_ACTION_MOVE = 0;

	public interface DragListener
	{
		void onDragStart(IDragSource source, Object info, int dragAction);
		/**
		 * dropedWithinDropArea is true whenever the release hit a target, even one that refused
		 * the drop. showNextImageImmediatily is true only for a cancel.
		 */
		void onDragEnd(boolean dropedWithinDropArea, boolean showNextImageImmediatily);
	}

	private DragListener m_listener;
	private CExamAudioPlayer m_examAudioPlayer;
	private IExamAudioPlayerCaller m_audioCaller;
	private FrameLayout m_dragLayout;
	private ArrayList<IDropTarget> m_dropTargets = new ArrayList<IDropTarget>();

	// view id -> id of its drop target; thumb id -> result thumb, drop audio, pause between clips
	private HashMap<Integer, Integer> m_dropIds = new HashMap<Integer, Integer>();
	private HashMap<Integer, Integer> m_dropResultThumbIds = new HashMap<Integer, Integer>();
	private HashMap<Integer, Integer[]> m_dropAudioFiles = new HashMap<Integer, Integer[]>();
	private HashMap<Integer, Long> m_dropAudioDelays = new HashMap<Integer, Long>();
	private int m_dropBackgroundImageId = -1;

	private boolean m_dragging = false;
	private IDragSource m_dragSource;
	private Object m_dragInfo;
	private CDragView m_dragView;
	private IDropTarget m_lastDropTarget;
	private int[] m_targetXY = new int[2];
	/**
	 * Raw screen position of the last ACTION_DOWN passed to onInterceptTouchEvent. startDrag needs
	 * it, so the down event must go through that method before startDrag is called.
	 */
	private float m_motionDownX;
	private float m_motionDownY;
	/**
	 * The finger's position inside the dragged view, which keeps the grab point under the finger.
	 * Example: a view at (100, 200) touched at (130, 250) gives (30, 50). A finger at (400, 300)
	 * then places the drag view at (370, 250).
	 */
	private int m_touchOffsetX;
	private int m_touchOffsetY;

	public CDragController(Activity context, IExamAudioPlayerCaller audioCaller)
	{
		m_examAudioPlayer = new CExamAudioPlayer(context);
		// m_listener and m_dragLayout stay null until their setters run. startDrag and endDrag
		// call the listener without a null check, so setDragListener must come before any drag.
		m_audioCaller = audioCaller;
	}

	public void setDragListener(DragListener listener)
	{
		m_listener = listener;
	}

	public void setDragLayout(FrameLayout imagesFrame)
	{
		m_dragLayout = imagesFrame;
	}

	/**
	 * viewId is the id given by CDragableImageView.setDropId; resultThumbId is -1 to show the
	 * image's own thumb; audioFiles may be empty.
	 */
	public void setDropInfo(int viewId, int dropId, int thumbId, int resultThumbId, Integer[] audioFiles, long inbetweenDelay)
	{
		// dropId is keyed by the view id, but the other three values are keyed by the thumb id. A
		// second call with the same thumb id replaces all three.
		m_dropIds.put(viewId, dropId);
		m_dropResultThumbIds.put(thumbId, resultThumbId);
		m_dropAudioFiles.put(thumbId, audioFiles);
		m_dropAudioDelays.put(thumbId, inbetweenDelay);
	}

	public void setDropBackgroundImageId(int backgroundId)
	{
		m_dropBackgroundImageId = backgroundId;
	}

	public int getDropId(int viewId)
	{
		return m_dropIds.getOrDefault(viewId, View.NO_ID);
	}

	public int getDropResultTumbId(Integer thumbId)
	{
		return m_dropResultThumbIds.getOrDefault(thumbId, -1);
	}

	public int getDropBackgroundImageId()
	{
		return m_dropBackgroundImageId;
	}

	public Integer[] getDropCompleteRawAudioFile(int thumbId)
	{
		return m_dropAudioFiles.getOrDefault(thumbId, new Integer[0]);
	}

	public long getDropRawResourcesInbetweenDelay(int thumbId)
	{
		return m_dropAudioDelays.getOrDefault(thumbId, 0L);
	}

	public void playDropCompletedAudio(int thumbId)
	{
		// An unregistered thumb gives an empty array and a delay of 0, so no clips are passed
		// rather than null.
		m_examAudioPlayer.playRawAudioFiles(getDropCompleteRawAudioFile(thumbId),
				getDropRawResourcesInbetweenDelay(thumbId), m_audioCaller);
	}

	public void addDropTarget(IDropTarget target)
	{
		// Order matters: findDropTarget returns the first hit in the order the targets were added,
		// so with overlapping targets the earlier one wins. Adding the same target twice is not
		// prevented.
		m_dropTargets.add(target);
	}

	public void removeAllDropTargets()
	{
		m_dropTargets.clear();
	}

	public void removeDragView(View v)
	{
		// Meant for views in the images frame. The floating CDragView sits on the root view, and
		// endDrag removes it there.
		m_dragLayout.removeView(v);
	}

	/**
	 * Shows a CDragView of v under the finger of the last ACTION_DOWN and tells the listener.
	 */
	public void startDrag(View v, IDragSource source, Object dragInfo, int dragAction)
	{
		// A refused start, or a start during a drag, is ignored with no listener call.
		if (m_dragging || !source.allowDrag())
			return;
		v.getLocationOnScreen(m_targetXY);
		m_touchOffsetX = (int) m_motionDownX - m_targetXY[0];
		m_touchOffsetY = (int) m_motionDownY - m_targetXY[1];
		m_dragSource = source;
		m_dragInfo = dragInfo;
		m_dragView = new CDragView(v.getContext(), v);
		((ViewGroup) v.getRootView()).addView(m_dragView, new ViewGroup.LayoutParams(v.getWidth(), v.getHeight()));
		moveDragView(m_motionDownX, m_motionDownY);
		m_dragging = true;
		m_listener.onDragStart(source, dragInfo, dragAction);
	}

	public void cancelDrag()
	{
		// A cancel calls neither onDrop nor onDropCompleted.
		if (m_dragging)
			endDrag(false, true);
	}

	public boolean dispatchKeyEvent(KeyEvent event)
	{
		return m_dragging;
	}

	public boolean dispatchUnhandledMove(View focused, int direction)
	{
		return false;
	}

	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			m_motionDownX = ev.getRawX();
			m_motionDownY = ev.getRawY();
		}
		// Once intercepted, later events go to onTouchEvent; this one (even a release) does not.
		else if (m_dragging)
			onTouchEvent(ev);
		// Returning true hands the rest of the gesture to onTouchEvent. A down event outside a
		// drag returns false.
		return m_dragging;
	}

	public boolean onTouchEvent(MotionEvent ev)
	{
		if (!m_dragging)
			return false;
		// Hit-tests before the switch, so m_targetXY holds the point relative to the target for
		// every callback below.
		IDropTarget target = findDropTarget((int) ev.getRawX(), (int) ev.getRawY());
		switch (ev.getAction())
		{
		case MotionEvent.ACTION_MOVE:
			moveDragView(ev.getRawX(), ev.getRawY());
			// Example: moving from A into B sends onDragExit to A and onDragEnter to B. The next
			// move inside B sends onDragOver to B.
			if (m_lastDropTarget != null && target != m_lastDropTarget)
				m_lastDropTarget.onDragExit(m_dragSource, m_targetXY[0], m_targetXY[1], m_touchOffsetX, m_touchOffsetY, m_dragView, m_dragInfo);
			if (target != null && target == m_lastDropTarget)
				target.onDragOver(m_dragSource, m_targetXY[0], m_targetXY[1], m_touchOffsetX, m_touchOffsetY, m_dragView, m_dragInfo);
			else if (target != null)
				target.onDragEnter(m_dragSource, m_targetXY[0], m_targetXY[1], m_touchOffsetX, m_touchOffsetY, m_dragView, m_dragInfo);
			m_lastDropTarget = target;
			break;
		case MotionEvent.ACTION_UP:
			// onDrop runs only when acceptDrop returns true. onDropCompleted always runs, with a
			// null target after a release outside every target.
			boolean success = target != null &&
				target.acceptDrop(m_dragSource, m_targetXY[0], m_targetXY[1], m_touchOffsetX, m_touchOffsetY, m_dragView, m_dragInfo);
			if (success)
				target.onDrop(m_dragSource, m_targetXY[0], m_targetXY[1], m_touchOffsetX, m_touchOffsetY, m_dragView, m_dragInfo);
			// The source leaves the frame here, before the listener counts the frame's images.
			m_dragSource.onDropCompleted((View) target, success);
			endDrag(target != null, false);
			break;
		case MotionEvent.ACTION_CANCEL:
			cancelDrag();
			break;
		}
		return true;
	}

	/**
	 * Returns the shown target under the screen point, leaving the point relative to it in
	 * m_targetXY.
	 */
	private IDropTarget findDropTarget(int x, int y)
	{
		for (IDropTarget target : m_dropTargets)
		{
			View view = (View) target;
			view.getLocationOnScreen(m_targetXY);
			m_targetXY[0] = x - m_targetXY[0];
			m_targetXY[1] = y - m_targetXY[1];
			// Hidden targets are skipped, though m_targetXY is still overwritten for them. The
			// bounds are half-open: a 100 x 100 target at (50, 80) contains raw (149, 90) as (99,
			// 10), but not (150, 90).
			if (view.isShown() && m_targetXY[0] >= 0 && m_targetXY[1] >= 0 &&
					m_targetXY[0] < view.getWidth() && m_targetXY[1] < view.getHeight())
				return target;
		}
		return null;
	}

	private void moveDragView(float rawX, float rawY)
	{
		// Raw screen coordinates are used as positions inside the root view, so the root is taken
		// to start at the screen's top-left corner.
		m_dragView.setX(rawX - m_touchOffsetX);
		m_dragView.setY(rawY - m_touchOffsetY);
	}

	private void endDrag(boolean dropedWithinDropArea, boolean showNextImageImmediatily)
	{
		// m_dragging is cleared first. Then the last target gets onDragExit, the floating view
		// leaves its parent, and the listener is told last, when the drag is already over.
		m_dragging = false;
		if (m_lastDropTarget != null)
			m_lastDropTarget.onDragExit(m_dragSource, m_targetXY[0], m_targetXY[1], m_touchOffsetX, m_touchOffsetY, m_dragView, m_dragInfo);
		m_lastDropTarget = null;
		((ViewGroup) m_dragView.getParent()).removeView(m_dragView);
		m_listener.onDragEnd(dropedWithinDropArea, showNextImageImmediatily);
	}
}
