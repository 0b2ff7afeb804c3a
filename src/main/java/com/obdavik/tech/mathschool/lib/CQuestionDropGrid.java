/*
 * Supplies the drop targets of a question grid and scores the drops made onto them. The
 * constructor counts the positions whose expected drag image is not -1 as pending drops. getView
 * binds each cell to its position and installs a drag listener that compares the dropped view's
 * tag with the image expected there. A match plays the correct-drop sound, shows the dropped image
 * in the target and decrements the pending count; when that count reaches zero, the lesson's
 * finishCurrentQuestion is posted to run 800 ms later. Any other drop plays a beep, and
 * m_userDrops counts every drop, right or wrong.
 */
package com.obdavik.tech.mathschool.lib;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obdavik.tech.utils.CDisplayService;
import com.obdavik.tech.utils.CExamAudioPlayer;

public class CQuestionDropGrid
extends BaseAdapter
{
	private static int s_numberOfShapes = 9;
	private Context m_context;
	private Integer[] m_gridThumbIds;
	/**
	 * Expected dragged thumb per position, parallel to m_gridThumbIds; -1 marks a cell that
	 * expects no drop.
	 */
	private Integer[] m_dragCorrespondingImages;
	/**
	 * Background per position; -1 means the cell gets no background.
	 */
	private Integer[] m_cellBgs;
	private int m_userDrops;
	private CDisplayService m_displayService;
	private int m_imageWidth;
	private int m_imageHeight;
	
	private CExamAudioPlayer m_audioPlayer;
	
	/**
	 * Correct drops still missing; the question finishes when this falls to zero.
	 */
	private Integer m_nonCompletedDrops;
	private ILesson m_lesson;
		
	public CQuestionDropGrid( ILesson lesson, Integer[] thumbIds, Integer[] dragCorrespondingImages, Integer[] cellBgs, int imageWidth, int imageHeight )
	{	      
	      m_lesson = lesson;
	      m_context = lesson.getContext();
	      m_displayService = new CDisplayService( m_context );
	      m_audioPlayer = new CExamAudioPlayer( m_lesson.getContext() );	      
	      m_userDrops = 0;
	      
	      m_imageWidth = imageWidth;
	      m_imageHeight = imageHeight;
	      m_gridThumbIds = thumbIds.clone();
	      m_dragCorrespondingImages = dragCorrespondingImages.clone();
	      m_cellBgs = cellBgs.clone();
	      
	      m_nonCompletedDrops = 0;
	      // For example, expected images {5, -1, 7} give two pending drops.
	      for( Integer dragImage : dragCorrespondingImages ) {
	    	  if( dragImage != -1 ) {
	    		  ++m_nonCompletedDrops;
	    	  }
	      }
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

	// create a new ImageView for each item referenced by the Adapter
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
        ImageView imageView = null;
      
		if (convertView == null) 
		{  
			imageView = new ImageView( m_context );
			  			  
			  imageView.setLayoutParams(new AbsListView.LayoutParams( m_imageWidth, m_imageHeight ));
			  
			  imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} 
	 	else 
	 	    imageView = (ImageView)convertView;
				
			  // A new or recycled cell is bound to this position.
		 	  if( m_cellBgs[ position ] != -1 )
		 	      imageView.setBackgroundResource( m_cellBgs[ position ] );
		 	  else
		 	      imageView.setBackgroundResource( 0 );
			  
			  imageView.setImageResource( m_gridThumbIds[ position ] );
			  
			  //This DropPosition thumbId will also serve as the DropGrid identifier
			  imageView.setId( m_gridThumbIds[ position ] );
			  
			  // Final copy captured by the listener, so each drop is scored against the position
			  // this view was last bound to.
			  final int piecePosition = position;
			  imageView.setOnDragListener(new View.OnDragListener() {
				    @Override
				    public boolean onDrag(View v, DragEvent event) {
				        int action = event.getAction();
				        switch (action) {
				        case DragEvent.ACTION_DRAG_STARTED:
				            break;
				        case DragEvent.ACTION_DRAG_ENTERED:
				            break;
				        case DragEvent.ACTION_DRAG_EXITED:        
				            break;
				        case DragEvent.ACTION_DROP:
				            // The local state is the view that the dragging side handed to
				            // startDrag, and its tag holds that view's thumb ID.
				            View view = (View) event.getLocalState();
				            // Counted before the match test, so wrong drops are included.
				            ++m_userDrops;
				            Log.i( "", "MK: drop called with tag " + view.getTag() + "; while drag corresponding image is " + m_dragCorrespondingImages[piecePosition] );
				            // Integer.equals compares values, so any dragged view tagged with the
				            // same thumb ID matches.
				            if( view != null && m_dragCorrespondingImages[piecePosition].equals( (Integer)view.getTag() ) ) {
				               m_audioPlayer.playCorrectDrop();
				               // v is the drop target image this listener is attached to
				               ((ImageView) v).setImageResource( (Integer)view.getTag() );
				               m_nonCompletedDrops--;
				               if( m_nonCompletedDrops == 0 ) {
				            	   // A Handler built with no arguments posts to the looper of the
				            	   // thread that is handling the drop event.
				            	   Handler handler = new Handler();
				       			   //finish the question after a short delay
				       			   handler.postDelayed( new Runnable() {
		 							     @Override
		 							     public void run() {
		 							    	 m_lesson.finishCurrentQuestion();
		 							     }
				       			    }, 800 );

				               }
				            } else {
				               m_audioPlayer.playBeep();				               
				            }
				            break;
				        case DragEvent.ACTION_DRAG_ENDED:                    
				        default:
				            break;
				        }
				        // Returning true, in particular for ACTION_DRAG_STARTED, keeps this view
				        // receiving the rest of the drag, including ACTION_DROP.
				        return true;
				    }
				});
			  
			  // Drop cells carry this string tag rather than a thumb ID.
			  imageView.setTag("clickable");
	 	
		return imageView;
	}	
	
	public int getImageWidth() {	    
		return m_imageWidth;
	}
	
	public int getImageHeight() {
		return m_imageHeight;		
	}
	
	/**
	 * Includes wrong drops as well as correct ones.
	 */
	public int getUserDrops() {
		return m_userDrops;
	}	
}
