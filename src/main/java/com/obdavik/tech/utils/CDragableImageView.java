/*
 * An ImageView that serves as both the image being dragged and the cell it is dropped on, tied
 * together through a shared CDragController. As a source it can be dragged only while m_enableDrag
 * is set, and it is known by the background resource id that the Integer overload of
 * setBackgroundResource records. getDropId maps its view id, through the controller, to the id of
 * the cell it belongs in. A cell accepts a drop only while m_acceptDrop is set and that mapped id
 * equals its own view id. On success the source is disabled and removed through the controller,
 * and the cell shows the source's result image.
 */
package com.obdavik.tech.utils;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

public class CDragableImageView extends ImageView  implements IDragSource, IDropTarget {
	/**
	 * Set to true in CDragLayer when this becomes the top image of the frame, and false again
	 * after a successful drop.
	 */
	public boolean m_enableDrag = false;
	/**
	 * Cleared in onDrop, so each cell takes at most one drop until it is set again.
	 */
	public boolean m_acceptDrop = false;
	public CDragController m_dragController;
	private Integer m_backGroundResource;
	
	public CDragableImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public CDragableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CDragableImageView(Context context) {
		super(context);
	}

	@Override
	public boolean allowDrag() {
		return m_enableDrag;
	}

	@Override
	public void onDropCompleted(View target, boolean success) {		
		if ( success ) {  
		   // after succesful dropping set image initial resource
			m_enableDrag = false;
		   	m_dragController.removeDragView(this);		   	
		   	((CDragableImageView)target).setImageDrawable(null);
		   	// -1 from the controller means no drop background is set, so the cell keeps its own
		   	// background.
		   	if ( m_dragController.getDropBackgroundImageId() != -1 )
		   	  ((CDragableImageView)target).setBackgroundResource(m_dragController.getDropBackgroundImageId());
			((CDragableImageView)target).setImageDrawable(getResources().getDrawable(getResultThumbIdResource()));				
		}
	}

	@Override
	public boolean acceptDrop(IDragSource source, int x, int y, int xOffset,
			int yOffset, CDragView dragView, Object dragInio) {
		
		// For example, a source whose view id the controller maps to 12 is accepted only by a cell
		// with id 12 that still has m_acceptDrop set.
		boolean result = m_acceptDrop && source.getDropId() == getId();
		return result;
	}

	@Override
	public void onDrop(IDragSource source, int x, int y,
			int xOffset, int yOffset, CDragView dragView, Object dragInfo) {
		m_acceptDrop = false; 
		dragView.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_bright));
	}

	@Override
	public void onDragEnter(IDragSource source, int x, int y, int xOffset,
			int yOffset, CDragView dragView, Object dragInfo) {
		// Only cells still open for a drop dim to 0.9 on enter; onDragExit restores 1.0.
		if ( m_acceptDrop )
			setAlpha(0.9f);
	}

	@Override
	public void onDragOver(IDragSource source, int x, int y, int xOffset,
			int yOffset, CDragView dragView, Object dragInfo) {
	}
	
	// Starting from API Level 11 (HONEYCOMB) it is possible to use the new Animator framework to animate widgets. 
	// The setAlpha method can be used to set the opacity of the widget.
	public void setAlpha(float alpha) {		
		boolean test = true;
		if ( test ) {
			// This has the same signature as View.setAlpha(float), so every setAlpha call here
			// applies opacity through a zero-length animation held by fillAfter. Any later
			// animation started on the view replaces it.
			AlphaAnimation animation = new AlphaAnimation(alpha, alpha);		
			animation.setDuration(0);            
			animation.setFillAfter( true );  // tells the animation to stay in effect when it's done.			
			this.startAnimation(animation); 
		}
	}

	
	/**
	 * With REVERSE and a repeat count of n, the view runs n+1 passes of the given duration each,
	 * switching direction on each pass; for example, 1 gives in to out and then back.
	 */
	public void fade( float in , float out, int duration,  int repeatCount) {
        Animation fade = new AlphaAnimation(in, out);
        fade.setDuration(duration);
        fade.setInterpolator(new LinearInterpolator());        
        fade.setRepeatCount(repeatCount);
        fade.setRepeatMode(Animation.REVERSE);
        this.startAnimation(fade);
	}
	
	@Override
	public void onDragExit(IDragSource source, int x, int y,
			int xOffset, int yOffset, CDragView dragView, Object dragInfo) {
		if ( m_acceptDrop )
			setAlpha(1.0f);
	}

	public Rect estimateDropLocation(IDragSource source, int x, int y,
			int xOffset, int yOffset, CDragView dragView, Object dragInfo,
			Rect recycle) {
		return null;
	}

	@Override
	public boolean performClick() {
		// Returning false while dragging is disabled reports the click as not handled.
		return m_enableDrag ? super.performClick() : false;
	}

	@Override
	public boolean performLongClick() {
		return m_enableDrag ? super.performLongClick() : false;
	}

	public void setDragController(CDragController dragger) {
		m_dragController = dragger;
	}
	
	public void setDropId ( int viewId) {
		// The drop id is the view id itself; acceptDrop compares a source's mapped id against
		// getId().
		super.setId(viewId);
	}
	
	@Override
	public int getDropId() {
		return m_dragController.getDropId(getId());
	}
	
	public int getResultThumbIdResource() {
		// -1 means the controller has no separate result image, so the dropped image itself is
		// shown. m_backGroundResource must have been set through the Integer overload, or unboxing
		// throws.
		int resultImageId = m_dragController.getDropResultTumbId(m_backGroundResource);
		if ( resultImageId == -1 )
			resultImageId = m_backGroundResource;
		return resultImageId; 
	}

	@Override
	public int getThumbIdResource() {
		return m_backGroundResource;
	}

	/**
	 * Taking an Integer makes this an overload of View.setBackgroundResource(int), not an
	 * override. A call with a primitive int resolves to the View method and does not record the
	 * id.
	 */
	public void setBackgroundResource(Integer thumbId ) {
		super.setBackgroundResource(thumbId);
		m_backGroundResource = thumbId;
	}

}
