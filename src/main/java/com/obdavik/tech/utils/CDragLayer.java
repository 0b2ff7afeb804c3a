/*
 * Routes key and touch events to a CDragController and, as its DragListener, runs each drag of an
 * image from a frame onto grid cells. At drag start it records the frame's child count and the
 * dragged image's resource id, registers the visible grid cells as drop targets and hides the
 * source. At drag end a drop that shrank the frame counts as correct. It then schedules the next
 * top image to appear after any drop audio and plays feedback. When the frame is empty it finishes
 * the question with result 3. Delayed steps check the lesson's question start time against the
 * drop time, so a drop from an earlier question does nothing. setDragController must come before
 * setDragLayout, and setLesson before any drag ends.
 */
package com.obdavik.tech.utils;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obdavik.tech.mathschool.lib.ILesson;

import java.util.Date;

public class CDragLayer extends RelativeLayout implements CDragController.DragListener {

	// Dispatch touch things to drag controller
	CDragController m_dragController;
    GridView m_dropGridView;
    FrameLayout m_imagesFrame;
    ILesson m_lesson;    
    CExamAudioPlayer m_examAudioPlayer;
    int m_currentLevel;
    int m_currentQuestionNumber;
    
    /**
     * Recorded in onDragStart because onDragEnd looks up drop audio by this id.
     */
    private int m_dragedImage;  // resource id of the dragged image
    /**
     * Set at each drag end; the delayed runnables compare it with the lesson's last question start
     * time.
     */
    private Date m_dropTime;
    /**
     * Compared with the frame's child count in onDragEnd to tell whether the drop removed the
     * image.
     */
    private int m_frameImagesAtDragStart;
    
    public CDragLayer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

	public void setDragController(CDragController dragController) {
		m_dragController = dragController;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The controller gets the first chance at a key; if it returns false, normal dispatch
		// still runs.
		return m_dragController == null ? super.dispatchKeyEvent(event) :
			m_dragController.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// With no controller nothing is intercepted, so child views get touches as usual.
		return m_dragController == null ? false : m_dragController.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return m_dragController == null ? false : m_dragController.onTouchEvent(ev);
	}

	@Override
	public boolean dispatchUnhandledMove(View focused, int direction) {
		return m_dragController == null ? false :
			m_dragController.dispatchUnhandledMove(focused, direction);
	}

	public GridView getDropGridView() 
	{
		return m_dropGridView;
	}

	public void setDragLayout(FrameLayout imagesFrame) {
		m_imagesFrame = imagesFrame;
		// Uses m_dragController, so a NullPointerException follows if setDragController has not
		// been called first.
		m_dragController.setDragLayout(m_imagesFrame);
	}

	
	public void setDropGridView(GridView dropGridView) {
		m_dropGridView = dropGridView;
	}

	public void setLesson(ILesson lesson) {
		m_lesson = lesson;
		// onDragEnd and its delayed runnables call m_lesson, so the lesson must be set before the
		// first drag ends.
		m_examAudioPlayer = new CExamAudioPlayer(m_lesson.getContext());
	}
    
	

	@Override
	public void onDragStart(IDragSource source, Object info, int dragAction) {
		
		m_frameImagesAtDragStart = m_imagesFrame.getChildCount();		
		// save image id, to play proper audio output at the end of drop
		m_dragedImage = ((CDragableImageView)source).getThumbIdResource();
		
		if ( m_dropGridView != null ) {
			// register drop places
		    final int numVisibleChildren = m_dropGridView.getChildCount();
		    
		    // GridView children are only the cells now on screen, and each must implement
		    // IDropTarget or the cast throws. Targets are added per drag and cleared in onDragEnd.
		    for ( int i = 0; i<numVisibleChildren; ++i ) {				       
		        IDropTarget view = (IDropTarget) m_dropGridView.getChildAt(i);
		        m_dragController.addDropTarget(view);
		    }
		}
		
		CDragableImageView dragedImageView = (CDragableImageView)source;
		dragedImageView.setAlpha(0);
	}
	

	@Override
	public void onDragEnd(boolean dropedWithinDropArea, boolean showNextImageImmediatily) {
		m_dragController.removeAllDropTargets();
		m_dropTime = new Date();
		
		// For example, 4 images at start and 3 now means the image left the frame, which counts as
		// a right drop.
		boolean rightDrop = m_frameImagesAtDragStart > m_imagesFrame.getChildCount();

		boolean dragedImageHasAudioResource = m_dragController.getDropCompleteRawAudioFile(m_dragedImage).length > 0;	    		
		
		// Zero unless getShowNextDragImageDelay finds sound on and a right drop; otherwise it is
		// the total drop-audio length in milliseconds.
		long waitTimeToShowNext = getShowNextDragImageDelay(showNextImageImmediatily, rightDrop);
		
		// The top image is the frame's last child. After the delay it becomes draggable and
		// visible, but only if the question started before this drop.
		if ( m_imagesFrame.getChildCount() > 0 ) {
		 	Handler clickHandler = new Handler();
			clickHandler.postDelayed(new Runnable()  {
						public void run() {									
							Date lastQuestionStartTime = m_lesson.getLastQuestionStartTime();
							if (
								// only for a drop made during the current question
								lastQuestionStartTime != null && lastQuestionStartTime.before(m_dropTime) 									
								&& 
								m_imagesFrame.getChildCount() > 0
							) {
								CDragableImageView dragableImage = 
									(CDragableImageView)m_imagesFrame.getChildAt(m_imagesFrame.getChildCount() -1);
								dragableImage.m_enableDrag = true;
								dragableImage.setAlpha(1); // SHOW instead of "setVisibility(CDragableImageView.VISIBLE)
							}							
						}
		}, waitTimeToShowNext);
		}
		
		// hide the image beneath the top one
		if ( m_imagesFrame.getChildCount() > 1 ) {
		    CDragableImageView dragableImage = 
			(CDragableImageView)m_imagesFrame.getChildAt(m_imagesFrame.getChildCount() -2);
		    dragableImage.setAlpha(0); // Hide instead of "setVisibility(CDragableImageView.INVISIBLE)  
		}
		
		// Covers a player that was never created or was set to null.
		if ( m_examAudioPlayer == null)
			m_examAudioPlayer = new CExamAudioPlayer(m_lesson.getContext());
		
		// An empty frame means the last image has left it, so this branch ends the question.
		if ( m_imagesFrame.getChildCount() == 0 ) {
			Handler clickHandler = new Handler(); 
			if ( rightDrop && dragedImageHasAudioResource ) {
				// play full compilation audio from its raw resources
				m_dragController.playDropCompletedAudio(m_dragedImage);					
			} 
			// Allows 1000 ms per drop-audio resource; for example, 3 resources give 3000.
			int playCorrectAnswerDelay = 0;
			for ( Integer id : m_dragController.getDropCompleteRawAudioFile(m_dragedImage) )
				playCorrectAnswerDelay += 1000;
			
			clickHandler.postDelayed(new Runnable()  {
				public void run() {									
					Date lastQuestionStartTime = m_lesson.getLastQuestionStartTime();
					if ( 
							lastQuestionStartTime != null && lastQuestionStartTime.before(m_dropTime) 									
					) {
					}					
				}
		}, playCorrectAnswerDelay);
			
			// Finishing waits 300 ms past the reveal delay; for example, 2100 gives 2400 ms.
			long finishQuestionDelay = waitTimeToShowNext + 300;
			Handler finishQuestionHandler = new Handler(); 
			finishQuestionHandler.postDelayed(new Runnable()  {
				public void run() {									
					Date lastQuestionStartTime = m_lesson.getLastQuestionStartTime();
					if ( 
							lastQuestionStartTime != null && lastQuestionStartTime.before(m_dropTime) 									
					) {
					   m_examAudioPlayer.playCorrectAnswer();  					   
					   // Reports result 3 for the level and question given through
					   // setCurrentQuestion.
					   m_lesson.finishQuestion(m_currentLevel, m_currentQuestionNumber, 3);
					}					
				}
		}, finishQuestionDelay);
			
									
		} else {	
			// A wrong drop inside the drop area gets the error sound, and one outside it gets no
			// sound. A right drop plays either its own audio or the generic correct-drop sound.
			if ( !rightDrop && dropedWithinDropArea ) {									
				m_examAudioPlayer.playIncorrectPeeb();
			}
			else if ( rightDrop && m_imagesFrame.getChildCount() != 0 &&
					!dragedImageHasAudioResource)
				m_examAudioPlayer.playCorrectDrop();
			else if ( rightDrop && dragedImageHasAudioResource)  
				m_dragController.playDropCompletedAudio(m_dragedImage);
		}		
	}

	/**
	 * Returns a delay only for a right drop with sound on where either immediate display was not
	 * asked for or the image has drop audio. It adds each clip's length plus the gap between
	 * consecutive clips. For example, clips of 800 and 1200 with a 200 gap give 800 + 200 + 1200 =
	 * 2200.
	 */
	private long getShowNextDragImageDelay(boolean showNextImageImmediatily, boolean rightDrop) {
		boolean dragRawDropAudio = m_dragController.getDropCompleteRawAudioFile(m_dragedImage).length>0;
		long waitTimeToShowNext = 0;
		
		if ( CExamAudioPlayer.isSoundOn() && 
				(!showNextImageImmediatily || dragRawDropAudio) && 
				rightDrop) {			
			long playTime = 0;
			// delay between multiple raw resources if played
			long inbetwenDelay = m_dragController.getDropRawResourcesInbetweenDelay(m_dragedImage);
			// get full compilation id's of audio raw resources 
			for ( Integer id : m_dragController.getDropCompleteRawAudioFile(m_dragedImage) ) {
				// The result is used as a postDelayed delay, so it is treated as milliseconds.
				long audioDuration = m_examAudioPlayer.getRawFileLength(id);
				if ( audioDuration == 0 )
					audioDuration = 0;                    	            
				// add delay between several raw resources				
				if ( playTime != 0 )
					playTime += inbetwenDelay;
				// add current full compilation duration
				playTime += audioDuration;				
			}		
			waitTimeToShowNext = playTime;			
		}
		return waitTimeToShowNext;
	}

	/**
	 * Must be updated for each question; the finishQuestion call in onDragEnd reports these
	 * values.
	 */
	public void setCurrentQuestion(int currentLevel, int questionNumber) {
		m_currentLevel = currentLevel;
		m_currentQuestionNumber = questionNumber;		
	}
	
    /**
     * Shows a short toast message.
     */
    public void toast(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }
	
}
