/*
 * Supplies the draggable cells of a question grid. Each position becomes an ImageView showing the
 * thumb resource at that position, and the same resource ID is stored as the view's id and tag.
 * Touching a cell starts a platform drag whose local state is the cell view itself, so a drop
 * listener can read the dragged thumb from its tag. The drag flag is true after construction and
 * is checked at each touch, so enableDrag and disableDrag take effect on the next touch without
 * rebuilding views.
 */
package com.obdavik.tech.mathschool.lib;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obdavik.tech.utils.CDisplayService;

public class CQuestionDragGrid
extends BaseAdapter
{
	private static int s_numberOfShapes = 9;
	private Context m_context;
	/**
	 * Cloned from the caller's array and indexed by grid position; its length is the item count.
	 */
	private Integer[] m_gridThumbIds;
	private CDisplayService m_displayService;
	private int m_imageWidth;
	private int m_imageHeight;
	/**
	 * Background resource for every cell; -1 means cells get no background.
	 */
	private int m_cellBg;
	
	private boolean m_drageEnable;
		
	public CQuestionDragGrid( Context context, Integer[] thumbIds, Integer cellBg, int imageWidth, int imageHeight )
	{
	      m_context = context;
	      m_displayService = new CDisplayService( m_context );	      
	      m_imageWidth = imageWidth;
	      m_imageHeight = imageHeight;
	      m_cellBg = cellBg;
	      m_drageEnable = true;
	      	      
	      // Create an array that will hold the original ID's of the grid images (thumbs)
	      m_gridThumbIds = thumbIds.clone();
	}

	@Override
	public int getCount() 
	{
		return m_gridThumbIds.length;
	}

	@Override
	public Object getItem(int position) 
	{
		return null;
	}

	@Override
	public long getItemId(int position) 
	{
		return 0;
	}

	private class MyDragShadowBuilder extends View.DragShadowBuilder 
	{
		ImageView m_image = new ImageView( m_context );
		MyDragShadowBuilder (Integer imageThmbId, Integer width, Integer height )
		{
			m_image.setLayoutParams( new RelativeLayout.LayoutParams( width, height ) );
		}	

		@Override
	    public void onDrawShadow(Canvas canvas) 
        {
			m_image.draw(canvas);
	    }
		
	}

	private void startDrag( ImageView item )
	{		
		// When dragging is disabled, the touch is still consumed by the listener but no drag
		// starts.
		if( m_drageEnable )
		{
			//Create a new ClipData holding data of the type MIMETYPE_TEXT_PLAIN
			ClipData data = ClipData.newPlainText("", "");
			View.DragShadowBuilder myShadow = new View.DragShadowBuilder( item );
			// The platform requires ClipData even though it is empty here; the cell itself travels
			// as local state, which is where the drop side reads the thumb from.
			item.startDrag(data, myShadow, item, 0);
		}
	}	

	// create a new ImageView for each item referenced by the Adapter
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
        ImageView imageView = null;
		int dragElementIndex = position;
		if (convertView == null) 
		{  
			Log.i("", "adding image at position: " + position );
			imageView = new ImageView( m_context );
			  
			  imageView.setLayoutParams(new AbsListView.LayoutParams( m_imageWidth, m_imageHeight ));
			  
			  imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				
		 	  // The background is applied only when a view is created; it is the same for all
		 	  // cells, so recycled views already carry it.
		 	  if( m_cellBg != -1 )
		 	      imageView.setBackgroundResource( m_cellBg );
			  
			  // the touched view is the image this listener is attached to
			  imageView.setOnTouchListener(new View.OnTouchListener() {	
				    @Override
				    public boolean onTouch(View v, MotionEvent event) 
				    {
				    	// Every touch event that reaches this listener calls startDrag, not only
				    	// the first press, and returning true consumes it.
				    	startDrag( (ImageView) v );
					    return true;
				    }
				});		
			  
		} 
	 	else 
	 	    imageView = (ImageView)convertView;
	 	
		// A new or recycled cell shows the item at this position.
		imageView.setImageResource( m_gridThumbIds[ dragElementIndex ] );

		imageView.setId( m_gridThumbIds[ dragElementIndex ] );

		// The drop listener compares this tag with its expected image, so it must stay the Integer
		// thumb ID.
		imageView.setTag( m_gridThumbIds[ dragElementIndex ] );

		return imageView;
	}	
	
	public int getImageWidth() {	    
		return m_imageWidth;
	}
	
	public int getImageHeight() {
		return m_imageHeight;		
	}
	
	public void enableDrag() {
		m_drageEnable = true;
	}
	
	public void disableDrag() {
		m_drageEnable = false;	
	}
}
