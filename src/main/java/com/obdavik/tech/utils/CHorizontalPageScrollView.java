/*
 * Horizontal scroll view that moves one page at a time. It watches its own touches, compares the
 * raw x of the first move with the x on release, steps activeItem by one within 0 to maxItem minus
 * one, and hands off to scrollToPage. scrollToPage notifies the listener and smooth-scrolls to
 * activeItem times itemWidth. Fling paging is skipped while flingDisable is true. onLayout
 * re-applies the stored offset after each layout pass, and only the four-argument constructor
 * wires up the gesture detector and the touch listener.
 */
package com.obdavik.tech.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

public class CHorizontalPageScrollView extends HorizontalScrollView implements OnGestureListener, OnTouchListener {
	    /**
	     * Target horizontal offset in pixels; it is kept so that onLayout can scroll back to it.
	     */
	    private int scrollTo = 0;
	    private int maxItem = 0;
	    /**
	     * Zero-based page index; the page numbers passed to scrollToPage and to the listener are
	     * one-based.
	     */
	    private int activeItem = 0;
	    /**
	     * Raw screen x where the current gesture is measured from.
	     */
	    private float prevScrollX = 0;
	    private float currentScrollX;
	    /**
	     * True until the first move of a gesture has recorded its start position.
	     */
	    private boolean start = true;
	    private GestureDetector gestureDetector;
	    private int itemWidth = 0;
	    private IPageScrollListener m_pageScrollListener;
	    
	    /**
	     * Used only by onFling, as the minimum distance in pixels and the minimum speed in pixels
	     * per second.
	     */
	    private static final int SWIPE_MIN_DISTANCE = 300;
	    private static final int SWIPE_THRESHOLD_VELOCITY = 300;
	    
	    private boolean flingDisable = true;

	    /**
	     * Sets full-size layout params only; the four-argument constructor calls this first and
	     * then adds the detector and listener.
	     */
	    public CHorizontalPageScrollView(Context context) {
	        super(context);
	        this.setLayoutParams(new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT,
	        		                                           FrameLayout.LayoutParams.MATCH_PARENT));
	    }

        public boolean onTouch(View v, MotionEvent event)
	    {
	    	Boolean returnValue = false;
	    	
	    	// The gesture callbacks return false unless fling paging is enabled, so control
	    	// normally falls through to the page logic below.
	    	if (gestureDetector.onTouchEvent(event))
	    	{
	    		returnValue = true;
	    	}
	    	else
	    	{
	    		returnValue = gestureDetector.onTouchEvent(event);
	    		
	    		int action = event.getAction();
	    		
	    		// Uses screen coordinates for both ends of the gesture.
	    		int scrollX = (int)event.getRawX();
	    		
	    		switch(action)
	    		{
	    			// A new gesture, or one cut short, starts from here until its first move.
	    			case MotionEvent.ACTION_DOWN:
	    			case MotionEvent.ACTION_CANCEL:
	    				prevScrollX = scrollX;
	    				start = true;
	    				break;
	    				
	    			case MotionEvent.ACTION_MOVE:
	    				
	    				// The first move overwrites the down position, so distance is measured
	    				// from where movement began.
	    				if(start)
	    				{	    					
	    					prevScrollX = scrollX;
	    					start = false;
	    				}
	    				
	    				break;
	    				
	    			case MotionEvent.ACTION_UP:
	    				
	    				start = true;
	    				currentScrollX = scrollX; 

	    				
                        // Example: start x 600, release x 200 gives 400, a swipe left that moves
                        // from item 1 to 2 unless already on the last item; at either edge it
                        // returns false without scrolling, and equal x values just snap back to
                        // the current page.
                        if ((prevScrollX - currentScrollX) > 0)
                        {
                        	if ( activeItem >= maxItem - 1) 
                        	{
                        		return false;
                        	}
                        	activeItem++;
                        }
                        else if ((prevScrollX - currentScrollX) < 0)
                        {
                        	if ( activeItem <= 0) 
                        	{
                        		return false;
		                    }
		                    activeItem--;
                        }
                        // scrollToPage expects a one-based page number and sets activeItem again
                        // from it.
                        scrollToPage(activeItem + 1);
                        returnValue = true;
                        break;
	    		}
	    	}
	    	
	    	return returnValue;
	    }
	    
	    /**
	     * Returns false while flingDisable is true. Otherwise a fling longer than 300 pixels and
	     * faster than 300 pixels per second moves activeItem one step, clamped to both ends.
	     */
	    @Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
	    	if (flingDisable == true)
	    		return false;
	    	
	    	
			boolean returnValue = false;
			if (e1 != null && e2 != null)
			{
				float ptx1 = e1.getX();
				float ptx2 = e2.getX();
				if ((ptx1 - ptx2) > SWIPE_MIN_DISTANCE &&
						Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
				{
					if ( activeItem < maxItem - 1) 
                	{
                		activeItem++;
                	} 
					returnValue = true;
				}
				else if ((ptx2 - ptx1) > SWIPE_MIN_DISTANCE &&
						Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
				{		
					if ( activeItem > 0) 
                	{
						activeItem--;
                	}
					returnValue = true;
				}
				scrollTo = activeItem * itemWidth;
				smoothScrollTo(0, scrollTo);
				
			}	
			return returnValue;
		}	    

		/**
		 * These callbacks do nothing and return false, so the detector itself consumes no downs,
		 * taps or scrolls.
		 */
		@Override
	    public boolean onDown(MotionEvent e) {
	        return false;
	    }

	    @Override
	    public void onLongPress(MotionEvent e) {
	    	
	    }

	    @Override
	    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
	    	return false;
	    }

	    @Override
	    public void onShowPress(MotionEvent e) {
	    	
	    }

	    @Override
	    public boolean onSingleTapUp(MotionEvent e) {
	    	return false;
	    }	    

	    public CHorizontalPageScrollView(Context context, IPageScrollListener pageScrollListener,int maxItem, int itemWidth) {
	    	this(context);
	        this.maxItem = maxItem;
	        this.itemWidth = itemWidth;
	        this.gestureDetector = new GestureDetector(context, this);
	        this.m_pageScrollListener = pageScrollListener;
	        this.setOnTouchListener(this);
	    }
	    
	    /**
	     * Page numbers above maxItem are ignored, and the listener is told before scrolling
	     * starts; example: page 3 with itemWidth 480 sets activeItem to 2 and scrolls to 960.
	     */
	    public void scrollToPage( int pageNumber) {
	    	
	    	if ( pageNumber <= maxItem) {
	    	
		    	m_pageScrollListener.startScrollToPage( pageNumber);
		    	
		    	activeItem = pageNumber - 1;
		    	
				scrollTo = activeItem * itemWidth;
				
				smoothScrollTo( scrollTo, 0);					
	    	}
	    }

	    @Override
	    protected void onLayout(boolean changed, int l, int t, int r, int b) {
	        super.onLayout(changed, l, t, r, b);

	        // Re-applies the stored offset after every layout, so relayouts land back on the
	        // current page.
	        smoothScrollTo( scrollTo, 0);
	    }
}
