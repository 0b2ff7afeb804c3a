/*
 * Runs a full-screen landscape counting lesson. Each question shows several copies of one object
 * picture and five numeral pictures, and the child taps the numeral that matches the count.
 * onCreate configures the shared lesson data, builds twenty questions with fillQuestions and loads
 * the first; loadQuestion then lays out the header, the object grid and the answer row. A tap goes
 * through handleClick and checkAnswer: a right answer reaches finishQuestion, which records a star
 * result, animates the answer and later moves on, while a wrong answer first counts the objects
 * aloud and then asks for another try. The m_clickIsStillHandled flag is taken by startSelection
 * and cleared by endSelection or lockFor, and it keeps taps from overlapping these timed
 * sequences.
 */
package com.obdavik.tech.mathschool.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.obdavik.tech.utils.CApplicationController;
import com.obdavik.tech.utils.CDragController;
import com.obdavik.tech.utils.CDragLayer;
import com.obdavik.tech.utils.CDragableImageView;
import com.obdavik.tech.utils.CImageService;
import com.obdavik.tech.utils.CViewAnimationService;
import com.obdavik.tech.utils.IDragSource;

import java.util.Date;
import java.util.HashMap;

public class CBasicCountLesson extends Activity implements ILesson,
		AdapterView.OnItemClickListener,View.OnTouchListener, View.OnClickListener {

	private LinearLayout m_currentQuestionDragLayout; // drop-source-layout
	private CCountQuestion m_currentQuestion;
	private HashMap<Integer, Integer> m_imageIdToDropId; // key=drag-id
															// value=drop-id
	private CMultiLevelsLessonData m_data;
	private CDragController m_dragController;
	private CDragLayer m_dragLayer;
	private boolean m_isFullVersion;
	private Date m_currentQuestionStartTime;
	/**
	 * Twenty questions: fillQuestions fills indices 0 to 19 with counts 1 to 20, one count per
	 * question.
	 */
	private static int s_questionsNumber = 20;
	/**
	 * Thirty object pictures are loaded and shuffled but only the first twenty are used, so every
	 * question shows a different object drawn from a larger pool.
	 */
	private static int s_objectsNumber = s_questionsNumber+10;
	private CCountQuestion[] m_questions;
	private RelativeLayout m_currentQuestionImagesLayout;
	/**
	 * One-based number of the question on screen. loadQuestion reads m_questions at this value
	 * minus one, and finishQuestion compares it with m_levelQuestionsNum to detect the last
	 * question.
	 */
	private int m_currentQuestionIndex;
	/**
	 * Object views of the current question in layout order, left to right and line by line;
	 * handleIncorrectanswer pumps them in this order while playing one, two, three and so on.
	 */
	private ImageView[] m_currentQuestionObjects;
	/**
	 * True while a tap or a timed prompt is being handled, and startSelection refuses taps while
	 * it is set. It is cleared by endSelection or by the delayed callback of lockFor.
	 */
	private boolean m_clickIsStillHandled;


	@Override
	public void onCreate(Bundle savedInstanceState)	 {
		super.onCreate(savedInstanceState);
		//********************** FULL SCREEN CONFIGURATION *********************
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The title-bar request on the line above and this fullscreen flag come before
		// setContentView, because Android rejects window feature requests once content has been
		// added.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		//**********************************************************************
		setContentView(R.layout.basic_count);
		// landscape-mode (for mobiles):
		 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		

		 // The lesson data is created before fillQuestions, because every CCountQuestion reads
		 // spoken numbers and display sizes through m_data while it is constructed.
		 m_data = new CMultiLevelsLessonData(this);
		 // Matches s_questionsNumber: finishQuestion ends the section when the one-based index
		 // reaches this value.
		 m_data.m_levelQuestionsNum = 20 ;
		 m_data.m_timeOut = 60;
		 m_currentQuestionIndex = 1;
		 m_data.m_numOfSolvesToGetGift = 3;
		 m_data.m_lastFreeQuestionNumber = 5;
		 m_isFullVersion = m_data.m_applicationController.isFullVersion();
		// build the questions array:
		fillQuestions();
				
		// load the first question:
		loadCurrentQuestion();
		
				

		 m_data.turnOnLessonMusic();

	}

	
	/**
	 * Picture shown by the purchase popup when the next question needs the full version.
	 */
	int getBuyImage()
	{
		return m_data.image("buy_full_counting");
	}
	/**
	 * The index is advanced first, so the purchase check and loadCurrentQuestion both see the new
	 * number; a gated question shows the purchase popup instead of loading.
	 */
	public void loadNextQuestion()
	{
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
	private void loadCurrentQuestion()
	{
		int questionIndex = getCurrentQuestion();
		loadQuestion(questionIndex);
	}
	/**
	 * Returns the larger of 780/1280 of the display width and four and a half cells. On a
	 * 1280-wide display with 200-pixel cells this is max(780, 900) = 900.
	 */
	private int getGridWidth(int cellWidth)
	{

		int width1 = getDisplayWidth()* 780 /1280;
		int width2 = (cellWidth*9) / 2;
		return Math.max(width1, width2);

	}

	/**
	 * Holds the tap lock for the given number of milliseconds; callers pass the length of the
	 * prompt they just started, so a tap cannot cut into it. The release is posted to the thread
	 * that called this method.
	 */
	private void lockFor(long time)
	{
		m_clickIsStillHandled = true;
		//In a new Handler, call:
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		  @Override
		  public void run() {
		     m_clickIsStillHandled = false;
		  }
		}, time);
	}
	/**
	 * Load the a question with:
	 * 
	 * @param questionNumber
	 *            - a question's Number.
	 */
	private void loadQuestion(int questionNumber) {
		// This lesson uses only level 0; the same value is stored in m_data.m_currentLevel below.
		int level = 0;
		// These checks run before m_questions is indexed. If either is true, the timer stops and
		// the activity finishes instead of showing a question.
		if (m_data.m_applicationController.isQuestionForPurchase(getType(), level,questionNumber)
				||m_data.isQuestionNumberExceedingLevelQuestionsNumber(level,questionNumber))
		{
			m_data.endTimer();
			finish();
			return;
		}

		// Question numbers are one-based, so question 1 is m_questions[0].
		m_currentQuestion = m_questions[questionNumber - 1];
		// When the number is 1000, two spoken prompts are scheduled: the first after one second,
		// the second three seconds plus the first prompt's length. Each plays only if no tap holds
		// the lock and the application is active, and each locks taps for its own length.
		if (questionNumber == 1000)
		{
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			  public void run() {
				  if (!m_clickIsStillHandled && m_data.m_applicationIsActive)
				  {
					  m_data.m_examAudioPlayer.playRawAudioFile(m_data.audio("how_many_do_u_see"));  
					  long timeToLock = m_data.m_examAudioPlayer.getRawFileLength(m_data.audio("how_many_do_u_see"));
					  lockFor(timeToLock);
				  }
			  }}, 1000);
		// Example: a 1500 ms first prompt starts at 1000 ms and ends at 2500 ms, and the second is
		// posted at 4500 ms, two seconds after the first ends.
		long timeToWait =  3000+m_data.m_examAudioPlayer.getRawFileLength(m_data.audio("how_many_do_u_see"));
		handler.postDelayed(new Runnable() {
			  public void run() {
				  // The second prompt is skipped if the question has already had a wrong answer.
				  if (!m_clickIsStillHandled && m_data.m_applicationIsActive && m_currentQuestion != null && m_currentQuestion.m_hadIncorrectTry == false)
				  {
					
					  m_data.m_examAudioPlayer.playRawAudioFile(m_data.audio("touch_the_right_number"));  
					  long timeToLock = m_data.m_examAudioPlayer.getRawFileLength(m_data.audio("touch_the_right_number"));
					  lockFor(timeToLock);
			  } }}, timeToWait);
		}
		// Start time returned by getLastQuestionStartTime.
		m_currentQuestionStartTime = new Date();
		
		m_data.m_currentLevel = level;
		m_data.m_currentQuestionNumber = questionNumber;

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.b_count_layout);
		// delete previous question UI if it exists:
		m_data.clearWindow(layout);
		// set the new question background picture:
		layout.setBackgroundResource(R.drawable.b_cnt_bg);


		
		int displayWidth= m_data.m_displayService.getWidth();
		int displayHeight= m_data.m_displayService.getHeight();

		
		int headerHeight = getHeaderHeight();
		int digitLayoutHeight = getDigitsLayoutHeight();

		int imagesAreaHeight = displayHeight- headerHeight - digitLayoutHeight;
		int imagesAreaWidth = getImagesLayoutWidth(headerHeight);
		
		int dropHeight = getDropHeight(headerHeight);
		int dropAreaHeight = displayHeight- headerHeight - dropHeight; 

		int sideMargin = m_data.m_displayService.getRegularSideMargin();	
		
		// addImages places the object area BELOW this id.
		RelativeLayout headerLayout = new RelativeLayout(this);
		headerLayout.setId(31);
		RelativeLayout.LayoutParams headerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, headerHeight);
		headerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layout.addView(headerLayout,headerLayoutParams);

		// add the buttons:
		m_data.addExitQuestionButton(headerLayout, R.drawable.back_1,R.drawable.shapes_bg, true);		
		m_data.addHelp(this,headerLayout, R.drawable.about_1);
		int starLayoutWidth = getStarLayoutWidth();
		int starLayoutHeight = getStarLayoutHeight();
		int ribonLayoutWidth = getRibonLayoutWidth();
		int ribonLayoutHeight = getRibonLayoutHeight();
		
		
		// Star and ribbon sizes are derived from the display width through getRibonLayoutWidth, so
		// they scale with the screen.
		m_data.addStars(headerLayout, starLayoutWidth, starLayoutHeight, ribonLayoutWidth, ribonLayoutHeight);
		// add the countained images layout:
		addImages(layout, headerLayout);
		
		// The answer row is pinned to the bottom of the screen, independent of the object area
		// above it.
		addAnswers(layout);

		m_data.loadAdIfNeeded();


		m_data.startTimer();	
	}
	

	/**
	 * Example: 4 objects give 1 line, 12 give 2 lines and 17 give 3 lines.
	 */
	int getImageLines(int images)
	{
	    int lines = images <= 5 ? 1 : (images <= 14 ? 2 : 3) ;
	    return lines;
	}

	// add all the images of the current question, no matter how many are there:
	private void addImages(RelativeLayout layout, View aboveView) {
		// The object area is 75 percent of the display width and takes the height left after the
		// header, the answer row and a bottom margin; on 1280x768 that is 960 by 343.
		int imagesAreaWidth = getImagesLayoutWidth();
		int imagesAreaHeight = getImagesLayoutHeight();
		// create an image layout with the appropriate dimensions:
		m_currentQuestionImagesLayout = new RelativeLayout(this);
		m_currentQuestionImagesLayout.setId(34);
		RelativeLayout.LayoutParams imagesLayoutParams = new RelativeLayout.LayoutParams(
				imagesAreaWidth, imagesAreaHeight);

		int extraWidth = getDisplayWidth() - imagesAreaWidth;
		// Half of the leftover width, used as the left margin, centres the area: on a 1280-wide
		// display, (1280 - 960) / 2 = 160.
		int sideMargin = extraWidth/2;
				
		imagesLayoutParams.setMargins(sideMargin, 0, 0, 0);
		imagesLayoutParams.addRule(RelativeLayout.BELOW, aboveView.getId());

		layout.addView(m_currentQuestionImagesLayout, imagesLayoutParams);
		
		
		// The lines are stacked in a wrap-content layout centred in the object area, so a small
		// grid sits in the middle rather than at the top.
		RelativeLayout linesLayout = new RelativeLayout(this);				
		RelativeLayout.LayoutParams linesLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		linesLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		m_currentQuestionImagesLayout.addView(linesLayout, linesLayoutParams);
		
		

		int imageThumbId = m_currentQuestion.m_objectThumbId;
		// Kept as a float so the per-line division below rounds up instead of truncating.
		float imagesNumber = m_currentQuestion.m_countNumber;
		
		m_currentQuestionObjects = new ImageView[(int)imagesNumber];
		
		// up to 5 images fit on one line, up to 14 on two, the rest on three:
	    int linesNumber = getImageLines ((int)imagesNumber);
	    
	
	    // Example: 7 objects on 2 lines give ceil(3.5) = 4 per line, so the rows hold 4 and 3; 17
	    // objects on 3 lines give 6, 6 and 5.
	    int imagesPerLine = (int)  Math.ceil(imagesNumber/linesNumber);
	    
	    int imageDimensions = m_currentQuestion.m_imageDimensions;
		
		LinearLayout prevLine = null;
		for(int lineIndex = 0;lineIndex<linesNumber;lineIndex++)
		{	
			 LinearLayout line = new LinearLayout(this);
			 // Line ids 100, 101 and 102 let each line be placed BELOW the one before it.
			 line.setId(100+lineIndex);
			 RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,imageDimensions);
			 lineParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			 if (prevLine!=null)
			 {
				 lineParams.addRule(RelativeLayout.BELOW,prevLine.getId());
			 }
			 linesLayout.addView(line, lineParams);
			 
			// The second condition stops the last line when the objects run out, so that line can
			// be shorter than imagesPerLine.
			for (int i = 0;i<imagesPerLine &&lineIndex*imagesPerLine+i<imagesNumber;i++)
			{
  				// add the image:
  				ImageView image = CImageService.addImageToLayout(imageThumbId, imageDimensions,imageDimensions,0, 0, 0, 0, line);
  			  	Animation shrinkAnimation = AnimationUtils.loadAnimation(this, R.anim.shrink_horizontally_to_middle);
  				
  				Animation growAnimation = AnimationUtils.loadAnimation(this, R.anim.grow_horizontally_from_middle);  				
  				
  				image.startAnimation(shrinkAnimation);
  				image.startAnimation(growAnimation);
  				// The same running index fills m_currentQuestionObjects, so the array order
  				// follows the grid order.
  				m_currentQuestionObjects[lineIndex*imagesPerLine+i]  = image;  				

  			}
			prevLine = line;
		}
		

	}

	// add the 5 answers underneath the displayed images:
	private void addAnswers(RelativeLayout layout) {
		
		int displayWidth= getDisplayWidth();
		Integer[] answers = m_currentQuestion.m_answersList;
		// Five answer cells share the full width. On 1280x768 each cell is 256 by 175, and each
		// numeral is min(256, 175) = 175 pixels.
		int digitLayoutHeight = getDigitsLayoutHeight();
		// add a layout that will hold the answer images:
		LinearLayout answersLayout = new LinearLayout(this);
		RelativeLayout.LayoutParams answersLayoutParams = new RelativeLayout.LayoutParams(
				displayWidth, digitLayoutHeight);
		answersLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		layout.addView(answersLayout, answersLayoutParams);
		
		// each answer gets an equal share of the width:
		int digitLayoutWidth = displayWidth/answers.length;
		// the dimensions of each answer image:
		int digitDimenstions =  Math.min(digitLayoutWidth, digitLayoutHeight);;

		for (int i = 0; i < answers.length; i++) {
			// add a sublayout to hold each answer:
			RelativeLayout digitLayout = new RelativeLayout(this);
			LinearLayout.LayoutParams digitLayoutParams = new LinearLayout.LayoutParams(
					digitLayoutWidth,digitLayoutHeight);
			
			
			answersLayout.addView(digitLayout, digitLayoutParams);
			
			ImageView image = CImageService.addImageWithWidthToLayout(answers[i],digitDimenstions,digitLayout, 0, 0, 0, 0,RelativeLayout.CENTER_IN_PARENT,null);
			// Kept in a final local because the anonymous listener cannot capture the loop
			// variable i.
			final Integer imagethumbId = answers[i];
			image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					handleClick(v, imagethumbId);
				}
			});
		
		
		}

	 	Animation flyin = AnimationUtils.loadAnimation(this, R.anim.flyin_basic_count_numbers_from_down);
	 	answersLayout.startAnimation(flyin);

	}
	
	/**
	 * The click sound plays and the answer is checked only when startSelection takes the lock, so
	 * a tap during another sequence is ignored. The lock stays held until the correct or incorrect
	 * sequence releases it.
	 */
	protected void handleClick(View clickedView, Integer viewthumbId)
	{
		if (startSelection() == true)
		{
			m_data.m_examAudioPlayer.playSimpleClickSound();
			checkAnswer(clickedView,viewthumbId);
		}
	}

	

	/**
	 * 175/768 of the display height, which is 175 pixels on a 768-high screen.
	 */
	private int getDigitsLayoutHeight()
	{
		int displayHeight = getDisplayHeight();
		return displayHeight * 175/768;
	}
	/**
	 * 150/768 of the display height, which is 150 pixels on a 768-high screen.
	 */
	private int getHeaderHeight()
	{
		int displayHeight = getDisplayHeight();
		return displayHeight * 150 /768;
	}
	
	// get the dropZones layout, and fill it with the dragable images:
	private LinearLayout addDragImages(RelativeLayout dragLayout,
			Integer[] dragImages, int containerWidth) {

		int displayWidth = getDisplayWidth();
		
		// The row of cards is 88 percent of the display width and is centred in the given layout.
		int dropViewWidth = displayWidth*88/100;
		
		// create linear layout to hold the dragables:
		LinearLayout dragView = new LinearLayout(this);
		RelativeLayout.LayoutParams dragViewParams = new RelativeLayout.LayoutParams(
				dropViewWidth,RelativeLayout.LayoutParams.WRAP_CONTENT);
		dragViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		dragLayout.addView(dragView, dragViewParams);
				
		// add an image view to hold each dragable image:
		
		
		int leftMargin = (dropViewWidth-containerWidth*4)/5;		
		// The left margin splits the spare row width into five gaps around four cards. At 1280
		// wide the row is 1126, so 200-pixel cards give (1126 - 800) / 5 = 65; each image is
		// 200/230 of the card width, 173 pixels here.
		int imageWidth = containerWidth*200/230;
		for (Integer thumbId : dragImages) {
			int containerHeight = CImageService.getScalledHeight( this, R.drawable.patterns_card, containerWidth);
			RelativeLayout imageLayout = new RelativeLayout(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(containerWidth, containerHeight);
			params.setMargins(leftMargin, 0, 0, 0);
			dragView.addView(imageLayout,params);
			
			// add the pattern image:
			ImageView imageView;
				imageView = new ImageView(this);
				RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
						imageWidth, imageWidth);
				imageParams.setMargins(leftMargin, 0, 0, 0);
				imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				imageView.setBackgroundResource(thumbId);
				imageView.setId(thumbId);

			imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					m_data.m_examAudioPlayer.playSimpleClickSound();
					
				}
			});
			imageLayout.addView(imageView, imageParams);
		}
		return dragView;
	}



		


	public void checkAnswer(View clickedView, final Integer viewThumbId) {
		Log.i("", "check answer " + viewThumbId + " while correct answer is " + m_currentQuestion.answerThumbId);
		// Compared with equals because the thumb ids are boxed Integers, and == would compare
		// references.
		if (viewThumbId.equals(m_currentQuestion.answerThumbId))		
		{
			// The finish is delayed by 300 ms, and the tap lock stays held until finishQuestion's
			// later callback releases it. A question answered after a miss gets 2 stars instead of
			// 3.
			Handler startHandler = new Handler();
			 startHandler.postDelayed(new Runnable() {
				  public void run() {
					  int stars;
					  if (m_currentQuestion.m_hadIncorrectTry)
					  {
						  stars = 2;
					  }
					  else
					  {
						  stars = 3;
					  }
					  finishQuestion(0,m_currentQuestionIndex, stars);
				  }}, 300);
		}
		else
		{
			handleIncorrectanswer(clickedView, viewThumbId);
		}

	}

	/**
	 * Scales the view up toward scaleUpTo and back to its own size, starting after the given
	 * delay. The pivot is half of its layout width and height.
	 */
	public void pump(final View view, float scaleUpTo, long duration, long after)
	{
		
		int width    = view.getLayoutParams().width;
		int height   = view.getLayoutParams().height;
		
		Interpolator interpolator = new Interpolator() {
			
			@Override
			public float getInterpolation(float input) {
				
				float x;
				// The result is sin(pi*x). In the first third of the time x runs from 0 to 2/3, so
				// the scale peaks at input 0.25; after that x runs from 2/3 to 1 and the scale
				// falls back to 1. Both branches meet at x = 2/3, so there is no jump.
				if (input< 1.0f/3)
				{
					x = 2*input;
				}
				else
				{
					x = (1+input)/2.0f;
				}
				float y = (float) Math.sin(x*Math.PI);
				return y;
			}
		};				
		
		final ScaleAnimation anim = 
			    new ScaleAnimation(1, scaleUpTo, 1, scaleUpTo,width/2,height/2);				
		
		anim.setDuration(duration);
		anim.setInterpolator(interpolator);
		
		
		Handler startHandler = new Handler();
		 startHandler.postDelayed(new Runnable() {
			  public void run() {
				  view.startAnimation(anim);		  
			   
			  }}, after);

	}
	
	/**
	 * Shows the X mark and, on the first wrong answer for this question, counts the objects aloud
	 * one by one. When all of that has finished, the tap lock is released and 'try again' plays.
	 */
	private void handleIncorrectanswer(View clickedView, Integer viewThumbId) {
		long responseTime = 0;
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.b_count_layout);
	    long xAnimationTime = m_data.addX(layout);
	    // responseTime is 0, so this is the X animation time plus 500 ms.
	    long waitTime = Math.max(xAnimationTime, responseTime) + 500;
		
	    if (!m_currentQuestion.m_hadIncorrectTry)
		{
	    	long delta = 500;
		    // Each object is pumped with its spoken number at waitTime, and the next one starts
		    // after that audio plus 500 ms. Example: a 700 ms X puts the first at 1200 ms, and if
		    // 'one' lasts 600 ms the second starts at 2300 ms.
		    for(int i=0;i<m_currentQuestionObjects.length;i++)
		    {
			    ImageView image =m_currentQuestionObjects[i];
			    // Index i plays the number i + 1; counts never exceed 20, the length of
			    // s_numbeVoices.
			    Integer numberRawId = m_currentQuestion.s_numbeVoices[i];
			    m_data.pumpWithAudio(image, 1.12f, numberRawId, waitTime);
			    long duration = m_data.m_examAudioPlayer.getRawFileLength(numberRawId)+delta;
			    waitTime += duration;
		    }
		}	    
	    Handler finishHandler = new Handler();
		 finishHandler.postDelayed(new Runnable() {
			  public void run() {
				  endSelection();
				  m_data.m_examAudioPlayer.playRawAudioFile(m_data.audio("try_again"));				  
			  }}, waitTime);
		 
		 
		// Set after the scheduling, so a second wrong answer skips the counting and the final
		// result is 2 stars.
		m_currentQuestion.m_hadIncorrectTry = true;
	}


	
	private int getDisplayWidth()
	{
		return m_data.m_displayService.getWidth();
	}
	private int getDisplayHeight()
	{
		return  m_data.m_displayService.getHeight();
	}
	

	/**
	 * Half the display height minus the header; on 1280x768 this is 384 - 150 = 234.
	 */
	private int getDropHeight(int headerHeight)
	{
		int displayHeight = m_data.m_displayService.getHeight();
		return displayHeight*5/10 - headerHeight;
	}
	/**
	 * The smaller of the drop height and a fifth of the display width; on 1280x768 that is
	 * min(234, 256) = 234.
	 */
	private int getImagesLayoutWidth(int headerHeight)
	{
		int dropHeight = getDropHeight(headerHeight);
		int displayWidth = m_data.m_displayService.getWidth();
		int imageByWidth = displayWidth/5;
		
		return Math.min(dropHeight,imageByWidth);
	}
	
	private int getCurrentQuestion() {
		
		return m_currentQuestionIndex;


	}

	private void matchDragDropIds() {

	}

	
	
	/**
	 * A further 100/768 of the height stays free under the objects; on a 768-high screen the
	 * result is 768 - 150 - 175 - 100 = 343.
	 */
	private int getImagesLayoutHeight()
	{
		int displayHeight = getDisplayHeight();
		int bgGraceHeight = displayHeight*100/768;
		return displayHeight - getHeaderHeight() - getDigitsLayoutHeight() - bgGraceHeight;
	}
	private int getImagesLayoutWidth()
	{
		int displayWidth = getDisplayWidth();
		return displayWidth*75/100;
	}

	/**
	 * Up to 10 objects, two lines of 5, get min(width/5, height/2); more get min(width/7,
	 * height/3). On 1280x768 that is 171 or 114, and 114 keeps 3 lines of up to 7 inside the 960
	 * by 343 area.
	 */
	private int getImageDimensions(int questionImagesNumber)
	{
		int imagesLayoutHeight = getImagesLayoutHeight();
		int imagesLayoutWidth = getImagesLayoutWidth();

	      int dimensions = questionImagesNumber <=10 ? Math.min(imagesLayoutWidth/5,imagesLayoutHeight/2) :  Math.min(imagesLayoutWidth/7, imagesLayoutHeight/3);
	      return dimensions;
	}
	
	/**
	 * Counts rise with position: indices 0 to 4 hold 1 to 5, indices 5 to 9 hold 6 to 10, and
	 * indices 10 to 19 hold 11 to 20. Each block is shuffled on its own, and every question gets a
	 * different object picture.
	 */
	private void fillQuestions()
	{
		

		m_questions = new CCountQuestion[s_questionsNumber];
		
		Integer[] objects = new Integer[s_objectsNumber];
	    // One-based because the object picture names are numbered from 1.
	    for(int i=1;i <= s_objectsNumber;i++)
	    {
	    	objects[i-1] = CImageService.getImageThumbId(this,"b_cnt_obj_" + Integer.toString(i));
	    }
	    
	    m_data.m_randomService.shuffle(objects);
	    
	   
	    Integer[] firstPart = {1,2,3,4,5};	    
	    m_data.m_randomService.shuffle(firstPart);
	    
	    for(int i=0; i< 5;i++)
	    {
	    	m_questions[i] = new CCountQuestion(firstPart[i], objects[i]);
	    }

	    Integer[] secondPart = {6,7,8,9,10};	    
	    m_data.m_randomService.shuffle(secondPart);
	    
	   
	    for(int i=0;i<5;i++)
	    {
	    	m_questions[i + 5] = new CCountQuestion(secondPart[i], objects[i + 5]);
	    }
	    

	    Integer[] thirdPart = {11,12,13,14,15,16,17,18,19,20};	    
	    m_data.m_randomService.shuffle(thirdPart);
	    
	   
	    for(int i=0;i<10;i++)
	    {
	    	m_questions[i + 10] = new CCountQuestion(thirdPart[i], objects[i + 10]);
	    }

	}
	
 	/**
 	 * Holds one question: the count, the object picture and its size, five numeral pictures with
 	 * the right one among them, and whether a wrong answer has already been given.
 	 */
 	private class CCountQuestion {

		public int m_countNumber;
		public int m_imageDimensions;
		public int m_objectThumbId;
		public Integer answerThumbId;
		public Integer[] m_answersList;
		private HashMap m_thumbIdToVoice;
		private boolean m_hadIncorrectTry;
				
		/**
		 * Despite its prefix this is an instance field built for each question through m_data;
		 * entry n - 1 is the spoken number n.
		 */
		public final Integer[] s_numbeVoices = {
				m_data.audio("one"),
			    m_data.audio("two"),
			    m_data.audio("three"),
			    m_data.audio("four"),
			    m_data.audio("five"),			    
			    m_data.audio("six"),
			    m_data.audio("seven"),
			    m_data.audio("eight"),
			    m_data.audio("nine"),
			    m_data.audio("ten"),
			    m_data.audio("eleven"),
			    m_data.audio("twelve"),
			    m_data.audio("thirteen"),
			    m_data.audio("fourteen"),
			    m_data.audio("fifteen"),
			    m_data.audio("sixteen"),
			    m_data.audio("seventeen"),
			    m_data.audio("eighteen"),
			    m_data.audio("nineteen"),
			    m_data.audio("twenty")
			   };
		public CCountQuestion(int countNumber, int objectThumbId) {
				m_countNumber = countNumber;
				m_objectThumbId = objectThumbId;
				m_answersList = new Integer[5];
				m_thumbIdToVoice = new HashMap<Integer,Integer>();
				
			    
			    // The answers are the block of five that contains the count, that is 1-5, 6-10,
			    // 11-15 or 16-20, with offsets 0, 5, 10 or 15; counts 11 to 15 keep the default
			    // 10.
			    int offset = 10;
			    if (countNumber <= 5)
			    {
			    	offset = 0;								    				    	
			    }
			    else if (countNumber <= 10)
			    {
			    	offset = 5;
					
			    }
			    else if (countNumber > 15)
			    {
			    	offset = 15;
			    }
			    
			    // calculate the answers:				    
			    for(int i=1;i<=5 ;i++)
			    {
					    Integer thumbId = CImageService.getImageThumbId(CBasicCountLesson.this,"b_cnt_num_" + Integer.toString(i + offset));
					    m_answersList[i-1] =  thumbId;
					    m_thumbIdToVoice.put(thumbId,s_numbeVoices[i+offset-1]);
				}
			    
			    // Reads the display sizes through m_data, so questions can be built only after
			    // onCreate has set it up.
			    m_imageDimensions = getImageDimensions(m_countNumber);
			    // Each block starts at a multiple of 5 plus 1, so (count - 1) % 5 is the count's
			    // place in it. Count 13 has answers 11 to 15 and index 12 % 5 = 2, the numeral 13.
			    answerThumbId = m_answersList[(countNumber-1) % 5];
			    m_hadIncorrectTry = false;
			    			    
		}
		
	}
	/**
	 * Takes the tap lock and returns true, or returns false and changes nothing if the lock is
	 * already held.
	 */
	private boolean startSelection()
	{
		boolean handle = true;
		if (m_clickIsStillHandled)
		{
			handle = false;
			
		}
		else
		{
			m_clickIsStillHandled = true;
		}
		
		return handle;
	}
	private void endSelection()
	{
		m_clickIsStillHandled = false;
	}
	/**
	 * Casts the view to IDragSource, so only drag-capable views may be passed here.
	 */
	private boolean startDrag(View view) {
		IDragSource dragSource = (IDragSource) view;
		m_dragController.startDrag(view, dragSource, dragSource,
				CDragController.DRAG_ACTION_MOVE);
		return true;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int clickedPosition,
			long id) {

		// Pairs a clicked drop target with the last child of the drag layout. A matching drop id
		// completes the drop and closes the target to further drops; a mismatch plays the
		// incorrect beep and keeps the lock until the beep ends.
		if (startSelection() == true)
		{
			Log.i("MatchLesson: onItemClick", "clicked on view at position:"+ clickedPosition);
			if (m_currentQuestionDragLayout.getChildCount()!= 0) 
			{
				CDragableImageView currentDragImage = (CDragableImageView) m_currentQuestionDragLayout.getChildAt(m_currentQuestionDragLayout.getChildCount()-1);
				CDragableImageView clickedView = (CDragableImageView)view;
				if (clickedView.m_acceptDrop && currentDragImage.m_enableDrag)
				{
					startDrag(currentDragImage);
					if (currentDragImage.getDropId() == clickedView.getId() )
					{
						clickedView.setTag(clickedPosition);
						clickedView.m_acceptDrop = false;			
						currentDragImage.onDropCompleted(clickedView, true);
						endSelection();
					}
					else
					{
						// In the completion callback the player is released and the lock cleared;
						// without a player the lock is cleared at once.
						MediaPlayer mediaPlayer = m_data.m_examAudioPlayer.playIncorrectPeeb();
						if (mediaPlayer != null)
						{
							mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

								
								@Override
								public void onCompletion(MediaPlayer mp) {
									mp.release();
									
									endSelection();
								}
							});
						}
						else
						{
							endSelection();
						}
					}
					// Runs in both branches, so the drag started above is cancelled once the click
					// is handled.
					m_dragController.cancelDrag();
				}
				else
				{
					endSelection();
				}
			}
		}

	}
	

	@Override
	public boolean onTouch(View view, MotionEvent event) {
	boolean handledHere = false;
	int action = event.getAction();
	//drag view or get param from drop:
	if (action == MotionEvent.ACTION_DOWN) {
		// Returning true only on ACTION_DOWN, after the drag starts, makes this view receive the
		// rest of the gesture.
		handledHere = startDrag(view);
	}
	
	return handledHere;
	}

	@Override
	protected void onStart() {
		 super.onStart();
		  m_data.startFlurrySession(this);
		 
	}

	@Override
	protected void onStop() {
		super.onStop();
			 FlurryAgent.onEndSession(this);
	}

	@Override
	public void onResume() {

		m_data.resumeLesson();
		
		super.onResume();
	}

	@Override
	public void onPause() {
		
		m_data.pauseLesson();
	
		super.onPause();
	}

	public void onDistroy()
	{
		super.onDestroy();
	}
	
	@Override
	public Activity getContext() {
		return this;
	}

	@Override
	public CApplicationController.TSectionType getType() {
		// The section type is a static field of CMultiLevelsLessonData, so it is shared rather
		// than held per activity.
		return CMultiLevelsLessonData.m_currentSectionType;
	}

	@Override
	public void handleExitQuestion(int questionLevel) {
		finish();
	}

	@Override
	public Date getLastQuestionStartTime() {
		return m_currentQuestionStartTime;
	}

	@Override
	public void loadQuestion(int level, int questionNumber) {

	}
	
	private int getStarLayoutWidth()
	{
		return getStarLayoutHeight()+ getRibonLayoutWidth();
	}
	
	private int getStarLayoutHeight()
	{
		int ribonLayoutHeight = getRibonLayoutHeight();
		return ribonLayoutHeight*75/58;
	}
	
	private int getRibonLayoutWidth()
	{
		return getDisplayWidth()*500/1280;
	}
	
	private int getRibonLayoutHeight() {
		  int starsLayoutWidth = getRibonLayoutWidth();

		int height = CImageService.getScalledHeight( this, R.drawable.ribon, starsLayoutWidth);
		return height;
	}

	
	@Override
	public void finishCurrentQuestion() {

		// Uses the same star rule as checkAnswer, but with the level stored by loadQuestion.
		int stars;
		  if (m_currentQuestion.m_hadIncorrectTry)
		  {
			  stars = 2;
		  }
		  else
		  {
			  stars = 3;
		  }
		  finishQuestion(m_data.m_currentLevel,m_currentQuestionIndex, stars);
	}

	@Override
	public void finishQuestion(int level, int questionNumber, int resultStars) {
		// Records the result, then plays the correct-answer sound and shows the V mark. The answer
		// animation starts when the longer of the two ends.
		m_data.finishQuestion(level, questionNumber, resultStars);
		Integer fileId = m_data.m_examAudioPlayer.playCorrectAnswer();
		long timeToFinishCorrectAnswerAudio = m_data.m_examAudioPlayer.getRawFileLength(fileId);
		
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.b_count_layout);
		long timeToShowV = m_data.addV(layout);
		int starsLayoutWidth = getRibonLayoutWidth();
		
		m_data.advanceStar(starsLayoutWidth);
		long timeToStartCorrectAnsweranimation = Math.max(timeToFinishCorrectAnswerAudio, timeToShowV);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			  @Override
			  public void run() {
				  playCorrectAnswerAnimation();
			  }
			}, timeToStartCorrectAnsweranimation);
		
		// Runs 5.5 seconds after the animation starts. It releases the tap lock and, if the lesson
		// is still active, ends the section after the last question, shows a gift, or loads the
		// next question.
		handler.postDelayed(new Runnable() {
			  @Override
			  public void run() {
				  endSelection();
				  if (m_data.isActive())
				  {
					  if (m_currentQuestionIndex == m_data.m_levelQuestionsNum)
					  {
						  m_data.finishSection(R.drawable.fd_2, R.layout.basic_count);
					  }
					  else if (m_data.receivedANewGift())
					  {
						  m_data.showGiftAndLoadNexQuestion(R.layout.basic_count);
					  }
					  else
					  {
						  loadNextQuestion();
					  }
				  }		 				  
			  }}, timeToStartCorrectAnsweranimation + 5*1000 + 500);
	}

	protected void playCorrectAnswerAnimation() {
		int[] originalPos =  {-1,-1};
		
		// Screen position of the object area: its x is passed to move the area horizontally, and
		// its y aligns the numeral box beside it.
		m_currentQuestionImagesLayout.getLocationOnScreen(originalPos);
		CViewAnimationService.move(m_currentQuestionImagesLayout, 0, -originalPos[0], 0, 0, 500, null);
		final int imagesTopPosition = originalPos[1];		
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			  @Override
			  public void run() {

				  // The numeral box fills the width to the right of the object area at the same
				  // height. On 1280x768 it is 320 by 343, so the numeral is min(320, 343) = 320
				  // pixels.
				  int numberLayoutWidth = getDisplayWidth() -
						  m_currentQuestionImagesLayout.getLayoutParams().width;
				  int numberLayoutHeight = m_currentQuestionImagesLayout.getLayoutParams().height;
				  RelativeLayout numberLayout = new RelativeLayout(CBasicCountLesson.this);
					RelativeLayout.LayoutParams numbersParams = new RelativeLayout.LayoutParams(
							numberLayoutWidth,numberLayoutHeight);
					numbersParams.setMargins(m_currentQuestionImagesLayout.getLayoutParams().width, imagesTopPosition,0,0);
					
					RelativeLayout layout = (RelativeLayout) findViewById(R.id.b_count_layout);
					layout.addView(numberLayout,numbersParams);
					int imageDimensions = Math.min(numberLayoutWidth, numberLayoutHeight);
					
					ImageView image = CImageService.addImageWithWidthToLayout(m_currentQuestion.answerThumbId,imageDimensions,numberLayout, 0, 0, 0, 0,RelativeLayout.CENTER_IN_PARENT,null);
					
					CViewAnimationService.move(image, numberLayoutWidth, 0, 0, 0, 500, null);
					int answerNumber = m_currentQuestion.m_countNumber;
				    // The numeral pumps to 1.2 times its size with its spoken number, 800 ms
				    // later.
				    m_data.pumpWithAudio(image, 1.2f, m_currentQuestion.s_numbeVoices[answerNumber-1], 800);   				
			  }
			}, 1000);
	}

	

	
	/**
	 * Replaces the objects with the right numeral, sized to the area's height, and plays its
	 * spoken number after 800 ms; the length check keeps the voice index inside the array.
	 */
	protected void showAnswerNumberPopup() {

		int imageDimensions = m_currentQuestionImagesLayout.getLayoutParams().height;
		m_currentQuestionImagesLayout.removeAllViews();
				
		CImageService.addImageWithWidthToLayout(m_currentQuestion.answerThumbId,imageDimensions,m_currentQuestionImagesLayout, 0, 0, 0, 0,RelativeLayout.CENTER_IN_PARENT,null);
		final int answerNumber = m_currentQuestion.m_countNumber;
		if (m_currentQuestion.s_numbeVoices.length >= answerNumber)
		{
			// play audio:
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				  @Override
				  public void run() {
					  m_data.m_examAudioPlayer.playRawAudioFile(m_currentQuestion.s_numbeVoices[answerNumber-1]);
		
				
			  }
			}, 800);
			
		}
		
	}
	@Override
	public Integer getQuestionIcon(int level, int questionNumber) {
		return null;
	}

	@Override
	public void setIconView(int level, int questionNumber, ImageView iconView) {
		
	}

	@Override
	public boolean isNewQuestion(int level, int questionNumber) {
		return false;
	}

	@Override
	public void finishLevel(int level) {
		
	}

	@Override
	public void loadLevelsPage(int levelToPutOnFocus, boolean loadHelpAnimation) {
		
	}

	@Override
	public void exit() {
		finish();
		
	}

	@Override
	public void handleTimeOut() {
		
	}

	@Override
	public boolean isFinishing() {
		return false;
	}

	@Override
	public boolean isExiting() {
		return false;
	}

	@Override
	public void setComplexityLevel(int complexity) {
		
	}

	@Override
	public int getComplexityLevel() {
		return 0;
	}

	@Override
	public void purchaseFullVersion() {
		m_data.m_applicationController.purchaseFullVersion(this);		
			
	}
	
	/**
	 * Passes the result to the billing handler and then leaves the lesson, whatever the result.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    Log.i("CShapesInMotion", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
	    m_data.m_applicationController.handleBillingActivityResult(requestCode, resultCode, data);
	    exit();
	}

	@Override
	public void onClick(View v) {
		
	}

	@Override
	public long playHelp() {
		// Plays the two spoken instructions through m_data and returns the value
		// playAudioAfterTime gives back.
		return m_data.playAudioAfterTime(new Integer[] {m_data.audio("how_many_do_u_see"), m_data.audio("touch_the_right_number")},300,0);
		
	}
	
}
