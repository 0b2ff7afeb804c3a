/*
 * Runs one landscape lesson screen. The screen shows a set of overlapping shapes stacked in one
 * frame, and the child rebuilds that set in a second frame by clicking or dragging shapes from a
 * five-column grid. onCreate sets up the services and calls loadCurrentQuestion, which goes to
 * loadQuestion; loadQuestion rebuilds the whole view tree for each question. Each pick goes
 * through addNewSelection and addThumbIdToFrame, and may start a flight animation. Once the number
 * of picks reaches the number of combined shapes, finishQuestion judges the picks as a set after
 * the flight ends, then reloads, advances or closes the section. m_currentQuestionSelections,
 * m_currentQuestion and m_data's level and question number are shared by all these steps.
 */
package com.obdavik.tech.mathschool.lib;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.obdavik.tech.utils.CApplicationController;
import com.obdavik.tech.utils.CDisplayService;
import com.obdavik.tech.utils.CExamAudioPlayer;
import com.obdavik.tech.utils.CImageService;
import com.obdavik.tech.utils.CQuestionScore;
import com.obdavik.tech.utils.CViewAnimationService;
import com.obdavik.tech.utils.IOnFlingGestureListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Serves as the ILesson callback target for CMultiLevelsLessonData and as the click and long-click
 * listener of the shapes grid. Many ILesson methods are empty or return fixed values here.
 */
public class CShapesIntersectionLesson extends Activity
	implements ILesson, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	//--------Constants----------------
	private static int s_levelsNumber = 4;
	/**
	 * Copied into m_data as the question count per level in onCreate. It bounds when loadQuestion
	 * finishes the activity and when finishQuestion treats a question as the last one.
	 */
	private static int s_questionsNumber = 36; 
	
	/**
	 * Milliseconds, used in two places: as the flight time across a full display height in
	 * playMoveAnimation, and as the time limit given to each CQuestionScore.
	 */
	private static long s_maxTimeForAnswerSelection = 1300;
	
	//--------Multi-Levels Lesson Data----------------
	private  CMultiLevelsLessonData m_data;

	//--------Display Service----------------
	private CDisplayService m_displayService;

	//--------Application Controller----------------
	private CApplicationController m_applicationController;

	//--------Audio Player----------------
	private CExamAudioPlayer m_examAudioPlayer;

	//--------Image Manager----------------
	private CShapesIntersectionQuestionService shapesQuestionService;

	
	//--------Question Data----------------
	private CShapesIntersectionQuestion m_currentQuestion;
	/**
	 * One-based index of the question being shown. loadNextQuestion advances it and
	 * getQuestionLevel maps it to a level. A wrong answer leaves it unchanged, so the same
	 * question is reloaded.
	 */
	private int m_currentQuestionIndex;
	private CApplicationController.TComplexity m_currentComplexityLevel;
	private CQuestionScore m_currentQuestionScore;
	/**
	 * Thumb ids picked for the current question, in pick order and possibly repeated. When its
	 * size equals the combined shape count, the question ends.
	 */
	private ArrayList<Integer> m_currentQuestionSelections;
    private Date m_currentQuestionStartTime;

	//--------UI Data----------------
	private int m_questionPageCombineHeight;
	
	private int m_questionPageFooterHeight;
	
	private int m_questionPageShapesHeight;
	
	private int m_questionPageContentHeight;
 	
	private RelativeLayout m_starsFill;	
	private ImageView[] m_questionSmilies;
	
	//--------Code----------------

	private void removeSelection(Integer thumbId)
	{
		// The argument is an Integer, so this calls ArrayList.remove(Object) and drops the first
		// matching id; with an int it would remove by position. After a fling the list shrinks, so
		// one more pick is needed before the question is judged.
		m_currentQuestionSelections.remove(thumbId);
	}
	
	/**
	 * addThumbIdToFrame compares frames by identity against this field to decide whether an added
	 * shape can be flung away. loadQuestion replaces it for every question.
	 */
	private FrameLayout m_answerCombineFrame;
	private FrameLayout m_resultCombineFrame;
	
	/**
	 * Builds a square frame, sized by getFrameDimensions and vertically centred in the book at the
	 * given left margin, then stacks the given shapes in it at 90% of imageDimensions.
	 */
	private FrameLayout createCombinedShapesFrame(Integer[] combinedThumbIds, 
			int imageDimensions, RelativeLayout layout, int leftMargin)
	{
		FrameLayout frame = new FrameLayout(this);
		
		int frameDimensions = getFrameDimensions(m_data.m_currentLevel);
		RelativeLayout.LayoutParams frameParams = 
				new RelativeLayout.LayoutParams(frameDimensions, frameDimensions);
		
		frameParams.setMargins(leftMargin, 0, 0, 0);
		
		frameParams.addRule(RelativeLayout.CENTER_VERTICAL);
		
		addThumbIdsToFrame(combinedThumbIds, imageDimensions * 9 / 10, frame);
		
		layout.addView(frame, frameParams);
		
		return frame;
	}
	
	private void addThumbIdsToFrame(Integer[] combinedThumbIds, int imageDimensions, FrameLayout frame)
	{
		for (Integer shapeImageId : combinedThumbIds)
		{
			addThumbIdToFrame(shapeImageId, imageDimensions, frame, -1, -1);
		}
	}
	
	/**
	 * Wraps each shape in its own frame-sized LinearLayout, so an image is placed only by its
	 * margins and all images overlap in the same square. Returns the flight time in ms when a
	 * start point is given and 0 otherwise.
	 */
	private int addThumbIdToFrame(Integer shapeImageId, int imageDimensions, 
			FrameLayout frame, int fromX, int fromY)
	{
		boolean onAnswerFrame = (frame == m_answerCombineFrame);
		
		Log.i("", "Add shape to frame: " + shapesQuestionService.getShapeName(shapeImageId) + 
			"; answer? = " + onAnswerFrame);

		LinearLayout imageLayout = new LinearLayout(this);
		
		int frameDimensions = getFrameDimensions(m_data.m_currentLevel);
		FrameLayout.LayoutParams imageLayoutParams = 
				new FrameLayout.LayoutParams(frameDimensions, frameDimensions);
		
		frame.addView(imageLayout, imageLayoutParams);
		
		ImageView imageView = new ImageView(this);
		imageView.setImageResource(shapeImageId);
		
		LinearLayout.LayoutParams imageParams = 
				new LinearLayout.LayoutParams(imageDimensions, imageDimensions);
		
		if (onAnswerFrame)
		{
			enableDeselection(shapeImageId, imageView);
		}
		
		int leftMargin = 0;
		int topMargin = 0;
		int rightMargin = 0;
		int bottomMargin = 0;
		
		//Add proper margin
		
		Integer shapeForPositionQuery = shapeImageId;
		// A combined shape goes to its own slot. A shape outside the combined set borrows the slot
		// of a combined shape not yet picked. For example, with combined {A, B} and A already
		// picked, only B is a candidate.
		if (!m_currentQuestion.isCombinedShape(shapeImageId))
		{
			HashSet<Integer> thumbIds = new HashSet<Integer>();
			
			for (Integer combineShape : m_currentQuestion.getCombinedThumbIds())
			{
				if (!m_currentQuestionSelections.contains(combineShape))
					thumbIds.add(combineShape);
			}
			
			// Position a non-combined shape like the closest still unselected combined shape
			shapeForPositionQuery = getClosestCombineThumbId(shapeImageId, thumbIds);
		}
		
		leftMargin = m_currentQuestion.getAnswerShapeLeftMargin(shapeForPositionQuery);
		topMargin = m_currentQuestion.getAnswerShapeTopMargin(shapeForPositionQuery);
		
		Log.i("", "Add shape to frame: leftMargin = " + leftMargin + "; topMargin = " + topMargin);
		
		imageParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
		
		imageLayout.addView(imageView, imageParams);
		
		int timeToCompleteMove = 0;
		// A value of -1 in either coordinate turns the flight off. Drops and the result frame pass
		// -1.
		boolean enableMoveAnimation = fromX != -1 && fromY != -1;
		if (enableMoveAnimation)
			timeToCompleteMove = playMoveAnimation(imageView, shapeImageId, imageDimensions, fromX, fromY, leftMargin, topMargin);		
			
		return timeToCompleteMove;
	}
	
	
	/**
	 * Flies a copy of the shape from the grid cell to its slot in the answer frame. The copy sits
	 * in a transparent, undimmed dialog the size of the display, so it can cross layout bounds.
	 * The real view stays invisible until the flight ends.
	 */
	private int playMoveAnimation(final ImageView imageViewOnAnswerFrame, 
			final Integer shapeImageId, int imageDimensions,
			int fromX, int fromY, int answerFrameLeftMargin, int answerFrameTopMargin)
	{
		int endPosition[] = new int[2];
		imageViewOnAnswerFrame.getLocationOnScreen(endPosition);
		// The target is the view's screen location plus its margins in the frame, matching how the
		// copy's start is expressed as margins below.
		endPosition[0] += answerFrameLeftMargin;
		endPosition[1] += answerFrameTopMargin;
		
		imageViewOnAnswerFrame.setVisibility(View.INVISIBLE);
		
		RelativeLayout layout = new RelativeLayout(this);		
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				m_displayService.getWidth(),
				m_displayService.getHeight());
		
		final Dialog dialog = new Dialog(this, R.style.PauseDialog);
		dialog.getWindow().getAttributes().windowAnimations = 0;
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.addContentView(layout, layoutParams);
		
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount = 0.0f;
		dialog.getWindow().setAttributes(lp);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		ImageView temp = new ImageView(this);
		temp.setImageResource(shapeImageId);
		RelativeLayout.LayoutParams tempParams = new RelativeLayout.LayoutParams(
				imageDimensions, imageDimensions);
		
		// The start is shifted from the grid cell's screen location by 5% of the question image
		// width on both axes.
		int startX = fromX + m_currentQuestion.getImageWidth() * 5 / 100;
		int startY = fromY + m_currentQuestion.getImageWidth() * 5 / 100;
		
		tempParams.setMargins(startX, startY, 0, 0);
		layout.addView(temp, tempParams);
		
		int displayHeight = m_displayService.getHeight();
		double distance = Math.sqrt(
				Math.pow(endPosition[0] - startX, 2) + 
				Math.pow(endPosition[1] - startY, 2));
		
		// Move duration scales with the distance relative to the display height
		int duration = (int) (s_maxTimeForAnswerSelection * (distance / displayHeight));
		CViewAnimationService.move(temp, 0, endPosition[0] - startX, 0, endPosition[1] - startY, 
				duration, null);
		
		dialog.show();
		
		//on end of transition dismiss dialog and show the imageView again
		Handler timeOutStart = new Handler();
		// This same duration is returned, so finishQuestion waits for the flight to end before it
		// judges the picks.
		timeOutStart.postDelayed(new Runnable() 
		{
			public void run()
			{
				dialog.dismiss();
				imageViewOnAnswerFrame.setVisibility(View.VISIBLE);
			}
		}, duration);
		
		return duration;
		
	}
	
	/**
	 * Lets the child take a shape back by flinging it right or upward. Either direction fades the
	 * shape over 400 ms, moves it off by the display width over one second and drops its id from
	 * the selections. The view itself stays in the frame, moved and transparent.
	 */
	private void enableDeselection(final Integer shapeImageId, final ImageView imageView)
	{	
		int displayWidth = m_displayService.getWidth();
		imageView.setOnTouchListener(new IOnFlingGestureListener(this)
		{
			
			public void onRightToLeft()
			{
				//nothing
			}
			
			public void onLeftToRight()
			{
				ObjectAnimator anim = ObjectAnimator.ofFloat(imageView, "alpha", 1, 0);
				anim.setDuration(400);
				anim.start();
				
				imageView.animate().x(displayWidth);
				imageView.animate().setDuration(1000);
				
				removeSelection(shapeImageId);
			}
			
			public void onBottomToTop()
			{
				ObjectAnimator anim = ObjectAnimator.ofFloat(imageView, "alpha", 1, 0);
				anim.setDuration(400);
				anim.start();
				
				CViewAnimationService.move(imageView, 0, 0, 0, -displayWidth, 1000, null);
				
				removeSelection(shapeImageId);
			}
			
			public void onTopToBottom()
			{
				//nothing
			}
		});

		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) 
	{
		// Clicks after the last needed pick are ignored, so a question is judged only once. Each
		// accepted click counts as one try in the score.
		if (m_currentQuestionSelections.size() != m_currentQuestion.getCombinedThumbIds().length)
		{	
			m_currentQuestionScore.incrementTriesNumber();
			
			addNewSelection(clickedView, position, true);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View longClickedView, int position,
			long id)
	{
		// The drag carries empty clip text. The dragged grid view travels as local state, and its
		// grid position is kept in its tag, which the answer frame's drop handler reads back.
		ClipData data = ClipData.newPlainText("", "");
		longClickedView.setTag(position);
		
		View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(longClickedView);
		longClickedView.startDrag(data, shadowBuilder, longClickedView, 0);
		
		// Returning true consumes the long click, so the grid does not also fire onItemClick for
		// it.
		return true;
	}
	
	/**
	 * Records the pick and places it in the answer frame. Once the pick count equals the combined
	 * shape count, it closes the score and passes the stars and the flight time to finishQuestion.
	 */
	private void addNewSelection(View selectedView, Integer clickedPosition, 
			boolean playMoveAnimation)
	{
		int selectedThumbId = m_currentQuestion.getAnswersThumbId(clickedPosition);
		m_currentQuestionSelections.add(selectedThumbId);
		
		int[] originalPos = new int[] {-1, -1};
		if (playMoveAnimation)
			selectedView.getLocationOnScreen(originalPos);
		
		int timeToCompleteAddToFrame = addThumbIdToFrame(selectedThumbId, m_currentQuestion.getImageWidth() * 9 / 10, 
				m_answerCombineFrame, 
				originalPos[0], originalPos[1]);
		
		if (m_currentQuestionSelections.size() == m_currentQuestion.getCombinedThumbIds().length)
		{
			m_currentQuestionScore.finishQuestion();
			
			int answerStars = m_currentQuestionScore.getStars();
			
			finishQuestion(m_data.m_currentLevel, m_data.m_currentQuestionNumber, 
					timeToCompleteAddToFrame, answerStars);
		}
	}
	
	/**
	 * Example for a 1280-pixel-wide display: book width 580, frame 256, side margin 32 and
	 * centring offset (290 - 256) / 2 = 17. The answer frame then sits at 17 + 290 = 307 in the
	 * book's right half, and the result frame at 17 + 32 = 49 in its left half.
	 */
	private int getFrameLeftMargin(int currentLevel, boolean isUserAnswer)
	{				
		int margin = getBookWidth(currentLevel) * 32 / 565;
		int leftMargfin = 
				(getBookWidth(currentLevel) / 2 - getFrameDimensions(0)) / 2 + 
				(isUserAnswer ? getBookWidth(currentLevel) / 2 : margin);
		
		return leftMargfin;
	}
	
	/**
	 * The answer frame starts empty and is filled only by clicks and drops.
	 */
	private void createAnswersCombineFrame(RelativeLayout layout)
	{
		Integer[] combinedThumbIds = new Integer[0];
		
		int leftMargin = getFrameLeftMargin(m_data.m_currentLevel, true);
		
		Log.i("createAnswersCombineFrame", "leftMargin = " + leftMargin);
		
		m_answerCombineFrame = createCombinedShapesFrame(combinedThumbIds, 
				m_currentQuestion.getImageWidth(), layout, leftMargin);
	
		// Returning true for every drag event keeps the frame registered for the whole drag;
		// Android needs this for ACTION_DROP to reach it.
		m_answerCombineFrame.setOnDragListener(new View.OnDragListener()
		{
			@Override
			public boolean onDrag(View v, DragEvent event)
			{
				int action = event.getAction();
				switch (action)
				{
			    	case DragEvent.ACTION_DROP:
			    		View view = (View) event.getLocalState();
			    		// Drops pass false, so originalPos stays at -1,-1 and the shape is placed
			    		// without the move animation. As with clicks, drops are ignored once enough
			    		// shapes are picked.
			    		if (m_currentQuestionSelections.size() != m_currentQuestion.getCombinedThumbIds().length)
			    			addNewSelection(view, (Integer) view.getTag(), false);
			    		break;
			    	default: 
			    		break;
				}
				return true;
			}
		});

	}
	
	/**
	 * Shows every combined shape stacked at its slot; these are the ids that finishQuestion
	 * compares the picks against.
	 */
	private void createResultFrame(RelativeLayout layout)
	{
		Integer[] combinedThumbIds = m_currentQuestion.getCombinedThumbIds();
		
		
		int displayWidth = m_displayService.getWidth();
		int leftMargin = getFrameLeftMargin(m_data.m_currentLevel, false);
		
		Log.i("createResultsFrame", "leftMargin = " + leftMargin);
		
		m_resultCombineFrame = createCombinedShapesFrame(combinedThumbIds, 
				m_currentQuestion.getImageWidth(), layout, leftMargin);
	}
	
	private int getDisplayWidth()
	{
		return m_data.m_displayService.getWidth();
	}
	
	private int getDisplayHeight()
	{
		return m_data.m_displayService.getHeight();
	}
	
	/**
	 * Heights are fractions of a 768 reference. On a 768-pixel-high display the answers strip is
	 * 350, the header 85 and the book area the remaining 333. The three always add up to the
	 * display height.
	 */
	private int getAnswersLayoutHeight()
	{
		int displayHeight = getDisplayHeight();
		return displayHeight * 350 / 768;
	}
	
	private int getHeaderHeight()
	{
		int displayHeight = getDisplayHeight();
		return displayHeight * 85 / 768;
	}
	
	private int getBookLayoutHeight()
	{
		int displayHeight = getDisplayHeight();
		return displayHeight - getHeaderHeight() - getAnswersLayoutHeight();
	}
	
	
	/**
	 * Scales only with display width: 580 on a 1280-pixel-wide display.
	 */
	private int getBookWidth(int level)
	{
		int displayWidth = getDisplayWidth();
		return displayWidth * 580 / 1280;
	}

	
	/**
	 * The star layout is its height plus the ribbon width wide. Its height is the ribbon height
	 * times 75 / 58, and the ribbon is 500 wide on a 1280-pixel display.
	 */
	private int getStarLayoutWidth()
	{
		return (getStarLayoutHeight() + getRibonLayoutWidth());
	}
	
	private int getStarLayoutHeight()
	{
		int ribonLayoutHeight = getRibonLayoutHeight();
		return (ribonLayoutHeight * 75 / 58);
	}

	private int getRibonLayoutWidth()
	{
		return getDisplayWidth() * 500 / 1280;
	}

	/**
	 * The height comes from CImageService scaling the ribbon drawable to the ribbon width.
	 */
	private int getRibonLayoutHeight()
	{
		int starsLayoutWidth = getRibonLayoutWidth();
		return CImageService.getScalledHeight(CShapesIntersectionLesson.this, 
				R.drawable.ribon, starsLayoutWidth);
	}
	
	
	/**
	 * Either finishes the activity, when the question is locked for purchase or lies past the
	 * level's count, or rebuilds the whole screen: header, book with both frames, shape grid, back
	 * and help buttons, and stars.
	 */
	public void loadQuestion(int level, int questionNumber)
	{
		boolean isForPurchase = m_data.m_applicationController.isQuestionForPurchase(getType(),
				level, questionNumber);
		
		if (isForPurchase || 
				m_data.isQuestionNumberExceedingLevelQuestionsNumber(level, questionNumber))
		{
			m_data.endTimer();
			finish();
		}
		else
		{
			m_data.m_currentLevel = level;
			m_data.m_currentQuestionNumber = questionNumber;
			// A question starts with no picks, even one made after the last was judged.
			m_currentQuestionSelections.clear();
			// The question service also receives the level of the question that follows this one.
			int nextQuestionLevel = getQuestionLevel(questionNumber + 1);
			m_currentQuestion = shapesQuestionService.getQuestionFromPool(
					level, questionNumber, nextQuestionLevel);
			
			// Creates a fresh score for each question, sized by the combined shape count.
			m_currentQuestionScore = new CQuestionScore(
					m_currentQuestion.getCombinedThumbIds().length,
					s_maxTimeForAnswerSelection);
			
			// On the first play of this section, instruction 2 follows instruction 1 only if the
			// child has not picked any shape by then.
			if (m_data.m_applicationController.isFirstTimeToPlaySection(getType()))
			{
				long timeToWait = m_data.playAudioAfterTime(
						new Integer[]{m_data.audio("shapes_intersection_instruction_1")},
						0, 1000);
				
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() 
				{
					@Override
					public void run()
					{
						// Only if the user haven't started to play
						
						if (m_currentQuestionSelections.isEmpty())
						{
							m_data.playAudioAfterTime(
									new Integer[]{m_data.audio("shapes_intersection_instruction_2")},
									0, 0);
						}
					}
				}, 1000 + timeToWait);

			}
			
			//Build view
			RelativeLayout layout = 
					(RelativeLayout) findViewById(R.id.shapes_in_motion_layout);
			
			// Old views are cleared because the layout is built anew for every question.
			m_data.clearWindow(layout);
			
			layout.setBackgroundResource(R.drawable.sh_in_motion_section_bg);
			
			int headerHeight = getHeaderHeight();
			int boardLayoutHeight = getBookLayoutHeight();
			int answersLayoutHeight = getAnswersLayoutHeight();
			
			int regularMargin =  m_data.m_displayService.getRegularSideMargin();
			
			//Add header
			RelativeLayout headerLayout = new RelativeLayout(CShapesIntersectionLesson.this);
			// The ids are needed for the BELOW rule that places the book under the header.
			headerLayout.setId(31);
			RelativeLayout.LayoutParams headerParams = 
					new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, 
							headerHeight);
			
			headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			
			//Add board
			RelativeLayout bookLayout = new RelativeLayout(CShapesIntersectionLesson.this);
			bookLayout.setId(32);
			RelativeLayout.LayoutParams bookLayoutParams = 
					new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, 
							boardLayoutHeight);
			bookLayoutParams.addRule(RelativeLayout.BELOW, headerLayout.getId());
			
			//Add answers
			RelativeLayout answersLayout = new RelativeLayout(CShapesIntersectionLesson.this);
			answersLayout.setId(33);
			RelativeLayout.LayoutParams answersParams = 
					new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, 
							answersLayoutHeight);
			
			answersParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	
			
			layout.addView(headerLayout, headerParams);
			layout.addView(bookLayout, bookLayoutParams);
			layout.addView(answersLayout, answersParams);
			
			//Add book
			
			
			int bookWidth = getBookWidth(level);
			int bookHeight = CImageService.getScalledHeight(this, R.drawable.sh_in_motion_book, 
					bookWidth);
			
			RelativeLayout book = new RelativeLayout(CShapesIntersectionLesson.this);
			RelativeLayout.LayoutParams bookParams = 
					new RelativeLayout.LayoutParams(bookWidth, bookHeight);
			bookParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			
			bookLayout.addView(book, bookParams);
			
			book.setBackgroundResource(R.drawable.sh_in_motion_book);
			
			//Add shapes to the book
			
			createResultFrame(book);
			// Both frames go inside the book, placed by getFrameLeftMargin: the result frame on
			// the left, the answer frame on the right.
			createAnswersCombineFrame(book);
			
			
			
			
			//Include shape images
			
			int displayWidth = getDisplayWidth();
			int imageDimensions = getImageDimension();
			
			int vSpacing = getVerticalSpacing();
			int hSpacing = getHorizontalSpacing();
			
			GridView shapesGrid = 
					new GridView(CShapesIntersectionLesson.this.getContext());	
			shapesGrid.setNumColumns(5);
			shapesGrid.setHorizontalSpacing(hSpacing);
			shapesGrid.setVerticalSpacing(vSpacing);
			
			// Example for 1280x768: image size 145 and spacing 65 give a grid width of 145 * 5 +
			// 65 * 4 = 985 and a left margin of (1280 - 985) / 2 = 147, which centres the grid.
			int shapesGridWidth = imageDimensions * 5 + hSpacing * 4;
			int leftMargin = (displayWidth - shapesGridWidth) / 2;
			RelativeLayout.LayoutParams shapesGridParams = new RelativeLayout.LayoutParams(
					shapesGridWidth,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			shapesGridParams.setMargins(leftMargin, 0, 0, 0);
			shapesGridParams.addRule(RelativeLayout.CENTER_VERTICAL);
			
			shapesGrid.setBackgroundColor(Color.TRANSPARENT);
		    shapesGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));	
			
			// The question itself is the grid adapter, so getAnswersThumbId maps grid positions
			// back to thumb ids.
			shapesGrid.setAdapter(m_currentQuestion);
			
		    shapesGrid.setOnItemClickListener(CShapesIntersectionLesson.this);
		    
		    shapesGrid.setOnItemLongClickListener(CShapesIntersectionLesson.this);
		    
		    Log.i("loadQuestion", "before addShapesGrid!");
			
		    answersLayout.addView(shapesGrid, shapesGridParams);
		  
		    Log.i("loadQuestion", "after addShapesGrid!");
			
			//Back button
			m_data.addExitQuestionButton(layout, R.drawable.back_1, R.drawable.shapes_bg, true);
			
			//Add Help
			m_data.addHelp(this, layout, R.drawable.about_1);
					
			int starLayoutWidth = getStarLayoutWidth();
			int starLayoutHeight = getStarLayoutHeight();			
			int ribonLayoutWidth = getRibonLayoutWidth();
			int ribonLayoutHeight = getRibonLayoutHeight();
			
			m_data.addStars(headerLayout, 
					starLayoutWidth, starLayoutHeight,
					ribonLayoutWidth, ribonLayoutHeight);
			
			// getLastQuestionStartTime returns this start time.
			m_currentQuestionStartTime = new Date();
			
			m_data.loadAdIfNeeded();
		}
	}
	
	private int getFrameDimensions(int level)
	{
		return getBookWidth(level) * 250 / 565;
	}

	private int getGridSideMargin()
	{
		return m_displayService.getRegularSideMargin();
	}
	
	private int getHorizontalSpacing()
	{
		int displayWidth = getDisplayWidth();		
		return displayWidth * 65 / 1280;
	}
	
	private int getVerticalSpacing()
	{
		int displayHeight = getDisplayHeight();
		return displayHeight * 20 / 768;	
	}
	
	
	/**
	 * The largest square that fits five per row in 90% of the width and two rows in the answers
	 * strip. On 1280x768 this is min((1152 - 260) / 5, (350 - 60) / 2) = min(178, 145) = 145.
	 */
	private int getImageDimension()
	{
		int contentNetWidth = 
				m_displayService.getWidth() * 90 / 100 - getHorizontalSpacing() * 4;
		int contentNetHeight = getAnswersLayoutHeight() - getVerticalSpacing() * 3;
		return Math.min(contentNetWidth / 5, contentNetHeight / 2);
	}
	
	@Override
	public Activity getContext()
	{
		return this;
	}

	@Override
	public void handleTimeOut()
	{
	}
	
	/**
	 * A correct answer moves on only while m_data reports the lesson active; otherwise nothing is
	 * scheduled. A wrong answer rebuilds the same question, because the index has not changed.
	 */
	private void loadQuestionAfterAnswer(boolean isCorrectAnswer)
	{
		if (isCorrectAnswer)
		{
			if (m_data.isActive())
			{
				if (m_data.receivedANewGift())
				{
					m_data.showGiftAndLoadNexQuestion(R.layout.shapes_in_motion);
				}
				else
				{
					loadNextQuestion();
				}
			}
		}
		else // In case of wrong answer, reload the same question
		{
			loadCurrentQuestion();
		}
	}
	
	@Override
	public void finishCurrentQuestion()
	{
		// No shape is flying into the frame, so the delay is 0, and the stars are fixed at 3.
		finishQuestion(m_data.m_currentLevel, m_data.m_currentQuestionNumber, 0, 3);
	}

	/**
	 * Reports the stars to m_data at once, then judges the picks 300 ms after the flight time, so
	 * the last shape lands before the result shows.
	 */
	public void finishQuestion(int level, int questionNumber, int timeToCompleteAddToFrame,
			int resultStars)
	{
		m_data.finishQuestion(level, questionNumber, resultStars);
		
		Handler clickHandler = new Handler();
		clickHandler.postDelayed(new Runnable() 
		{
		    public void run()
		    {
		    	boolean isLastQuestion = m_data.isQuestionNumberExceedingLevelQuestionsNumber(
		    			m_data.m_currentLevel, 
		    			m_data.m_currentQuestionNumber + 1);
		    	
		    	// Duplicates collapse in the set comparison below. With combined {A, B}, the picks
		    	// [A, A] become {A} and are judged wrong.
		    	Integer[] selectedAnswersAsArray = new Integer[m_currentQuestionSelections.size()];
		    	m_currentQuestionSelections.toArray(selectedAnswersAsArray);
		    	
		    	// The answer counts as correct when the picked shapes are the combined shapes, in
		    	// any order.
		    	final boolean isCorrectAnswer = 
		    		new HashSet<Integer>(Arrays.asList(m_currentQuestion.getCombinedThumbIds())).equals(
		    				new HashSet<Integer>(Arrays.asList(selectedAnswersAsArray)));
		    	
		        long timeToWait = 0;
		    	
		    	if (isCorrectAnswer)
		    	{
		    		Integer fileId = m_examAudioPlayer.playCorrectAnswer();
		    		// The next step waits for the correct-answer sound plus 500 ms.
		    		timeToWait = m_examAudioPlayer.getRawFileLength(fileId) + 500;
		    		
		    		RelativeLayout layout = 
			    			(RelativeLayout) findViewById(R.id.shapes_in_motion_layout);
		    		
		    		m_data.addV(layout);
		    		
		    		int starsLayoutWidth = getRibonLayoutWidth();
		    		
			    	m_data.advanceStar(starsLayoutWidth);
		    	}
		    	else
		    	{
		    		RelativeLayout layout = 
			    			(RelativeLayout) findViewById(R.id.shapes_in_motion_layout);
		    		timeToWait = m_data.addX(layout);
		    	}
		    	
		    	Handler finishHandler = new Handler();
		    	
		    	// Between questions the wait is at least 2.5 s. After the last question the
		    	// section closing shows at 2 s and the activity ends at 5 s.
		    	if (!isLastQuestion)
		    	{
			    	timeToWait = Math.max(2500, timeToWait);
			    	finishHandler.postDelayed(new Runnable() 
			    	{
			    		public void run()
			    		{
			    			loadQuestionAfterAnswer(isCorrectAnswer);
			    		}
			    	}, timeToWait);
		    	}
		    	else
		    	{
		    		finishHandler.postDelayed(new Runnable() 
			    	{
			    		public void run()
			    		{
			    			m_data.finishSection(R.drawable.fd_4, R.layout.shapes_in_motion);
			    		}
			    	}, 2000);
		    		
		    		finishHandler.postDelayed(new Runnable() 
			    	{
			    		public void run()
			    		{			    			
			    			exit();
			    		}
			    	}, 5000);
		    	}	 	
		    		    	
		    	// This clear runs before the scheduled reload fires; loadQuestion clears the list
		    	// again, so a pick made in between is not carried into the next question.
		    	m_currentQuestionSelections.clear();
		    }
		}, timeToCompleteAddToFrame + 300);
	}

	/**
	 * The three-argument ILesson variant does nothing here; this screen uses the four-argument one
	 * above.
	 */
	@Override
	public void finishQuestion(int level, int questionNumber, int resultStars)
	{
	}
	
	@Override
	public void finishLevel(int level)
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.shapes_in_motion);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		m_data = new CMultiLevelsLessonData(this);
		m_data.m_levelQuestionsNum = s_questionsNumber;
		m_data.m_numOfSolvesToGetGift = 4;
		
		m_data.m_lastFreeQuestionNumber = 7;
		
		//Get Services
		m_applicationController = CApplicationController.instance(this);
		
		m_displayService = new CDisplayService(this);

		m_examAudioPlayer = new CExamAudioPlayer(this);
		
		m_currentQuestionSelections = new ArrayList<Integer>(); 
		
		//Calculate data
		
		int displayHeight = m_displayService.getHeight();
		
		int displayWidth = m_displayService.getWidth();
		m_questionPageCombineHeight = displayHeight * 32 / 100;		
		
		// The frame size is computed for level 0. getBookWidth does not use its level, so this
		// value equals the frame size at any level.
		shapesQuestionService = new CShapesIntersectionQuestionService(
				this, getImageDimension(), getFrameDimensions(0));
		
		m_currentQuestionIndex = 1;
		loadCurrentQuestion();
		
		m_data.turnOnLessonMusic();
	}
	
	int getBuyImage()
	{
		return m_data.image("buy_full_shapes_2");
	}
	
	@Override
	public void loadNextQuestion()
	{
		// If the advanced index needs a purchase, a popup is shown instead, and the index stays
		// advanced.
		m_currentQuestionIndex++;
		if (m_data.isQuestionForPurchase(m_currentQuestionIndex))
		{
			m_data.loadPurchasePopup(getBuyImage());
		}
		else
		{
			loadCurrentQuestion();
		}
	}
	
	private int getCurrentQuestion()
	{
		return m_currentQuestionIndex;
	}
	
	private int getQuestionLevel(int questionIndex)
	{
		// Indices 1 and 2 map to level 1, 3 to 12 to level 2, and 13 onward to level 3; for
		// example, index 13 gives 3.
		return questionIndex <= 2 ? 1 : (questionIndex <= 12 ? 2 : 3);
	}
	
	private void loadCurrentQuestion()
	{
		int questionIndex = getCurrentQuestion();
		
		int level = getQuestionLevel(questionIndex);
		
		loadQuestion(level, questionIndex);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		m_data.startFlurrySession(this);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	public void onResume()
	{	
		// m_data is resumed here before the superclass call, and onPause likewise pauses it before
		// its superclass call.
		m_data.resumeLesson();
		
		super.onResume();
	}
		
	public void onDestroy()
	{
		super.onDestroy();
	
		m_currentQuestionStartTime = null;
		
	    m_data.clearWindow(findViewById(R.id.shapes_in_motion_layout));
	}
	
	public void onPause()
	{
		m_data.pauseLesson();
		
		super.onPause();
	}
	
	/**
	 * Finds a not-yet-picked combined shape whose slot another shape can borrow: the first one
	 * with the same color, else the first with the same type, else the shape itself. HashSet
	 * iteration order decides which of several matches wins, and an empty set returns the shape
	 * itself.
	 */
	private Integer getClosestCombineThumbId(Integer thumbId, Set<Integer> set)
	{
		// Prefer a shape of the same color
		for (Integer currThumbId : set)
		{
			if (shapesQuestionService.getShapeColorId(currThumbId) == shapesQuestionService.getShapeColorId(thumbId))
				return currThumbId;
		}
		
		// Otherwise a shape of the same type
		for (Integer currThumbId : set)
		{
			if (shapesQuestionService.getShapeTypeId(currThumbId) == shapesQuestionService.getShapeTypeId(thumbId))
				return currThumbId;
		}
		
		// No close match found
		return thumbId;
	}

	@Override
	public Date getLastQuestionStartTime()
	{
		return m_currentQuestionStartTime;
	}

	@Override
	public Integer getQuestionIcon(int level, int questionNumber)
	{
		return null;
	}

	@Override
	public void handleExitQuestion(int questionLevel)
	{
		finish();
	}

	@Override
	public boolean isNewQuestion(int level, int questionNumber)
	{
		return false;
	}

	@Override
	public void exit()
	{
		finish();
	}

	@Override
	public boolean isExiting()
	{
		return false;
	}

	@Override
	public void setComplexityLevel(int complexity)
	{
	}

	@Override
	public int getComplexityLevel()
	{
		return 0;
	}

	@Override
	public void setIconView(int level, int questionNumber, ImageView iconView)
	{
	}

	@Override
	public void loadLevelsPage(int levelToPutOnFocus, boolean loadHelpAnimation)
	{
	}
	
	@Override
    public void purchaseFullVersion()
	{
		m_data.m_applicationController.purchaseFullVersion(this);
	}
	
	@Override    
	protected void onActivityResult(int requestCode, int resultCode, Intent data)              
	{         
		// Pass on the activity result to the helper for handling
		Log.i("CShapesInMotion", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		m_data.m_applicationController.handleBillingActivityResult(requestCode, resultCode, data);
	}

	@Override
	public CApplicationController.TSectionType getType()
	{
		// Returns a static field of CMultiLevelsLessonData, not a value kept by this activity.
		return CMultiLevelsLessonData.m_currentSectionType;
	}

	@Override
	public long playHelp()
	{
		// Returns the value of playAudioAfterTime, which loadQuestion treats as a wait in ms.
		return m_data.playAudioAfterTime(new Integer[]{
				m_data.audio("shapes_intersection_instruction_1"),
				m_data.audio("shapes_intersection_instruction_2")
			}, 0, 1000);
	}
}
