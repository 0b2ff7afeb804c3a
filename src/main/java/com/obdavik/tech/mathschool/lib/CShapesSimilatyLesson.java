/*
 * Runs a landscape shape-matching lesson. At start it builds a 44-entry question table from
 * drawables named by a prefix, then shows each question as a centered image with four shuffled
 * candidate cards below it. A tap on a card goes through the m_clickIsStillHandled gate
 * (startSelection, endSelection, lockFor) so only one answer is processed at a time. A wrong card
 * gets an X mark and the gate reopens after the mark shows. A right card records three stars,
 * shows a V mark and plays audio naming the shape, then either ends the section, shows a gift or
 * loads the next question. fillQuestions must run before any question is loaded.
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

/**
 * Several ILesson methods that this single-level lesson does not use have empty bodies or return
 * fixed values. The drag and touch callbacks work with CDragController and CDragableImageView
 * instead of the tap path used by the cards built here.
 */
public class CShapesSimilatyLesson extends Activity implements ILesson, AdapterView.OnItemClickListener, View.OnTouchListener, View.OnClickListener {
	
	/**
	 * Shared lesson services (audio, display sizes, timer, stars, purchases, scoring). It is
	 * created in onCreate, so every other method depends on onCreate having run.
	 */
	private CMultiLevelsLessonData m_data;
	
	private CShapesQuestion m_currentQuestion;
	
	private RelativeLayout m_starsFill;
	private boolean m_isFullVersion;
	
	/**
	 * Indexed by question number minus one and sized from m_data.m_levelQuestionsNum.
	 */
	private CShapesQuestion[] m_questions;
	
	private RelativeLayout m_dropLayout;
	/**
	 * Row of candidate cards for the current question. It is rebuilt by every loadQuestion and
	 * animated away in finishQuestion.
	 */
	private LinearLayout m_currentQuestionDragLayout;
	
	/**
	 * One-based question number that loadNextQuestion advances.
	 */
	private int m_currentQuestionIndex;
	
	private CDragController m_dragController;
	private CDragLayer m_dragLayer;
	
	private HashMap<Integer, Integer> m_imageIdToDropId;
	
	/**
	 * Tap gate. startSelection and lockFor set it, and endSelection and lockFor's timer clear it.
	 * While it is true, handleClick and onItemClick ignore input.
	 */
	private boolean m_clickIsStillHandled;
	/**
	 * Card container holding the correct image. finishQuestion uses its screen position to place
	 * the V mark.
	 */
	private View m_correctAnswerView;
	/**
	 * Cleared for each new question and set on the first accepted tap, which suppresses the
	 * delayed prompt replay.
	 */
	private boolean m_answerWasSelected;
	/**
	 * Returned by getLastQuestionStartTime and reset on each loadQuestion.
	 */
	private Date m_currentQuestionStartTime;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Android requires requestWindowFeature before setContentView, so the window setup has to
		// stay above the layout call.
		super.onCreate(savedInstanceState);
		
		// No title , no task bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.shapes);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		m_data = new CMultiLevelsLessonData(this);
		
		// m_levelQuestionsNum sizes m_questions, bounds the prefix loop in fillQuestions and marks
		// the last question in finishQuestion, so these three places stay consistent only through
		// this one value.
		m_data.m_levelQuestionsNum		= 44;
		m_data.m_timeOut				= 60;
		m_data.m_numOfSolvesToGetGift	= 4;
		m_data.m_lastFreeQuestionNumber = 7;

		m_currentQuestionIndex = 1;
		m_isFullVersion = m_data.m_applicationController.isFullVersion();

		// loadCurrentQuestion reads m_questions, so the table has to be filled first.
		fillQuestions();		
		
		loadCurrentQuestion();
		
		m_data.turnOnLessonMusic();
	}
	
	int getBuyImage()
	{
		// Resolves the drawable named buy_full_shapes_1 through m_data.image.
		return m_data.image("buy_full_shapes_" + (0+1));
	}

	@Override
	public void loadNextQuestion()
	{
		// The index advances even when the purchase popup is shown instead, so the locked question
		// is the one remembered.
		m_currentQuestionIndex++;
		if ( m_data.isQuestionForPurchase(m_currentQuestionIndex) )
			m_data.loadPurchasePopup( getBuyImage() );
		else
			loadCurrentQuestion();
	}
	
	/**
	 * Loads whatever question m_currentQuestionIndex currently points at.
	 */
	private void loadCurrentQuestion()
	{
		int questionIndex = getCurrentQuestion();
			
		loadQuestion(questionIndex);
	}
	
	private int getGridWidth(int cellWidth)
	{
		int stdGridWidth = getDisplayWidth() * 780/1280;
		int gridWidthForCells = cellWidth * 9/2;
		return Math.max(stdGridWidth, gridWidthForCells);
	}
	
	/**
	 * Closes the tap gate and schedules a runnable that reopens it after time milliseconds. The
	 * runnable runs on the Handler of the calling thread's looper.
	 */
	private void lockFor(long time)
	{
		m_clickIsStillHandled = true;
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			public void run() { m_clickIsStillHandled = false; }
		}, time);
	}
	
	/**
	 * Level is fixed at 0. If the question is purchase-locked or beyond the level's count, the
	 * timer stops and the activity finishes. Otherwise the whole screen is torn down and rebuilt
	 * for the question.
	 */
	private void loadQuestion(int questionNumber)
	{
		int level = 0;
		
		if  (    m_data.m_applicationController.isQuestionForPurchase(getType(), level, questionNumber) ||
				 m_data.isQuestionNumberExceedingLevelQuestionsNumber(level, questionNumber))
		{
			m_data.endTimer();
			finish();
			return;
		}
		
		// questionNumber is one-based, hence the minus one.
		m_currentQuestion =  m_questions[questionNumber-1];
		m_currentQuestionStartTime = new Date();
		
		m_data.m_currentLevel = level;
		m_data.m_currentQuestionNumber = questionNumber;
		m_answerWasSelected = false;
		
		// Replay the question audio after 1.5 seconds if the player is still idle
		if (m_data.m_currentQuestionNumber == 100)
		{
			Handler handler = new Handler();
			handler.postDelayed(new Runnable()
			{
				public void run() 
				{
					if (!m_answerWasSelected)
					{
						Integer[] audioFiles = {m_data.audio("shapes_question")};
						m_data.playAudioAfterTime(audioFiles, 300, 0);
						// Taps are blocked for the length of the replayed prompt clip, so the
						// child cannot answer over it.
						long timeToLock = m_data.m_examAudioPlayer.getRawFileLength(m_data.audio("shapes_question"));
						lockFor(timeToLock);
					}
				}
			}, 1500);
		}

		
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.shapes_layout);
		// Removes the previous question's views so the bands below are not stacked on old ones.
		m_data.clearWindow(layout);
		layout.setBackgroundResource(R.drawable.shapes_bg);
		
		final int displayWidth 				= m_data.m_displayService.getWidth();
		final int displayHeight 			= m_data.m_displayService.getHeight();
		// Worked example on a 768-pixel-high, 1280-pixel-wide display: header 150, drop band
		// 768*5/10-150 = 234, card width min(234, 1280/5 = 256) = 234, drag band 768-150-234 =
		// 384.
		final int	headerPanelHeight  		= (displayHeight * 150) / 768;
		final int	imageWidth 				= getImageWidth(headerPanelHeight);
		final int	dropLayoutHeight 		= getDropHeight(headerPanelHeight);
		final int	dragLayoutHeight		= displayHeight - headerPanelHeight - dropLayoutHeight;
		m_data.m_displayService.getRegularSideMargin();
		
		RelativeLayout headerPanelLayout = new RelativeLayout(this);
		// Fixed ids let the RelativeLayout.BELOW rules stack the bands in this order: header, drop
		// band, drag band.
		headerPanelLayout.setId( 31 );
		RelativeLayout.LayoutParams headerPanelLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, headerPanelHeight);
		headerPanelLayoutParams.addRule( RelativeLayout.ALIGN_PARENT_TOP );
		
		m_dropLayout = new RelativeLayout(this);
		m_dropLayout.setId(32);
		RelativeLayout.LayoutParams dropLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dropLayoutHeight);
		dropLayoutParams.addRule(RelativeLayout.BELOW, headerPanelLayout.getId());
		
		RelativeLayout dragLayout = new RelativeLayout(this);
		dragLayout.setId(33);
		RelativeLayout.LayoutParams dragLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dragLayoutHeight);
		dragLayoutParams.addRule(RelativeLayout.BELOW, m_dropLayout.getId());

		layout.addView( headerPanelLayout, headerPanelLayoutParams );
		layout.addView( m_dropLayout, dropLayoutParams );
		layout.addView( dragLayout, dragLayoutParams );

		m_data.addExitQuestionButton(headerPanelLayout, R.drawable.back_2, R.drawable.shapes_bg, true);
		

		m_data.addHelp(this, headerPanelLayout, R.drawable.about_2);
		int starLayoutWidth 	= getStarLayoutWidth();	
		int starLayoutHeight 	= getStarLayoutHeight();
		int ribonLayoutWidth 	= getRibonLayoutWidth();
		int ribonLayoutHeight 	= getRibonLayoutHeight();
		
		m_data.addStars(headerPanelLayout, starLayoutWidth, starLayoutHeight, ribonLayoutWidth, ribonLayoutHeight);

		// Cloning keeps the shuffle from reordering the question's own array, where the answer
		// sits last.
		Integer[] dragImages	 	= m_currentQuestion.m_dragImages.clone();
		m_data.m_randomService.shuffle(dragImages);
		
		// Question image is 200/230 of the card width, e.g. 234 becomes 203, matching the
		// image-to-card ratio used in addDragImages.
		int dropImageWidth = (imageWidth * 200/230);
		
		Log.i("", "Create question with correct answer " + m_currentQuestion.m_answer);
		m_currentQuestionDragLayout = addDragImages(dragLayout, dragImages, imageWidth);
		// The row stays hidden until the delayed runnable makes it visible and starts its entry
		// move through CViewAnimationService.
		m_currentQuestionDragLayout.setVisibility(View.INVISIBLE);
		
		Handler dragShowHandler = new Handler();
		dragShowHandler.postDelayed(new Runnable(){
			@Override
			public void run() {
				m_currentQuestionDragLayout.setVisibility(View.VISIBLE);
				CViewAnimationService.move(m_currentQuestionDragLayout, displayWidth, 0, 0, 0, 2000, null);
			}
		}, 1000);
		
		// The spoken prompt plays automatically only when the section is being played for the
		// first time. Otherwise it plays only through playHelp or the replay above.
		if ( m_data.m_applicationController.isFirstTimeToPlaySection(getType()))
		{
			Integer[] audioFiles = {m_data.audio("shapes_question")};
			m_data.playAudioAfterTime(audioFiles, 300, 3200);
		}
		
		// The question image is centered in the drop band and scaled in from zero over 1000 ms.
		View questionImage = CImageService.addImageWithWidthToLayout(m_currentQuestion.m_image, dropImageWidth, m_dropLayout, 0, 0, 0, 0, RelativeLayout.CENTER_IN_PARENT, null);
		CViewAnimationService.scaleAnimation(questionImage, 0, 1, 0, 1, 1000, 0);

		// The per-question timer starts here. The out-of-range branch above is where it is ended.
		m_data.startTimer();
		m_data.loadAdIfNeeded();

	}

	@Override
	public long playHelp()
	{
		// Help replays the same prompt clip and returns the value from playAudioAfterTime to the
		// caller.
		Integer[] audioFiles = {m_data.audio("shapes_question")};
		long result = m_data.playAudioAfterTime(audioFiles, 300, 0);
		return result;
	}
	
	/**
	 * Builds a horizontal row 88% of the display wide, centered in the drag band, with one card
	 * per candidate. Each card is containerWidth wide, with a height scaled from the patterns_card
	 * drawable, and holds a centered square image at 200/230 of that width.
	 */
	private LinearLayout addDragImages(	RelativeLayout dragLayout,
										Integer[] dragImages,
										int	containerWidth)
	{
		final int displayWidth = getDisplayWidth();
		final int gridWidth = displayWidth * 88/100;

		LinearLayout dragView = new LinearLayout(this);
		RelativeLayout.LayoutParams dragViewParams = new RelativeLayout.LayoutParams(gridWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
		dragViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		dragLayout.addView(dragView, dragViewParams);
		
		// Spreads four cards with equal gaps, one before each card plus one more. For example,
		// 1280 wide gives grid 1126, and with cards of 234 the gap is (1126-936)/5 = 38.
		int leftMargin = (gridWidth - containerWidth*4) / 5;
		int imageWidth = containerWidth * 200/230;
		for ( final int thumbId: dragImages )
		{
			int containerHeight = CImageService.getScalledHeight(this, R.drawable.patterns_card, containerWidth);
			RelativeLayout layout = new RelativeLayout(this);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(containerWidth, containerHeight);
			layoutParams.setMargins(leftMargin, 0, 0, 0);
			
			dragView.addView(layout, layoutParams);
			
			ImageView imageView = new ImageView(this);
			RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(imageWidth, imageWidth);
			imageViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			imageView.setBackgroundResource(thumbId);
			// The view id and the click callback both carry the drawable id, which is what
			// checkAnswer compares with the answer.
			imageView.setId(thumbId);

			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					handleClick(view, thumbId);
				}
			});
			
			// Set animation
			Animation shrinkHorizontallyAnimation = AnimationUtils.loadAnimation(this, R.anim.shrink_horizontally_to_middle);
			Animation growHorizontallyAnimation = AnimationUtils.loadAnimation(this, R.anim.grow_horizontally_from_middle);
			imageView.startAnimation( shrinkHorizontallyAnimation );
			imageView.startAnimation( growHorizontallyAnimation );
			
			layout.addView(imageView, imageViewParams);
			
			// The constructor always puts the answer in the last drag slot, so some card matches.
			// If a distractor shared the answer's id, the last matching card would be kept.
			if (thumbId == m_currentQuestion.m_answer )
				m_correctAnswerView = layout;
		}
		
		return dragView;
	}
	
	/**
	 * Input counts only when the gate is open. The gate stays closed until the wrong-answer path
	 * or finishQuestion's final runnable calls endSelection.
	 */
	protected void handleClick(View view, Integer imagethumbId)
	{
		if ( startSelection() )
		{
			m_answerWasSelected = true;
			m_data.pumpWithAudio( view, 1.2f, 0, 0 );
			m_data.m_examAudioPlayer.playSimpleClickSound();
			checkAnswer(view, imagethumbId);
		}
	}

	public void checkAnswer(View view, Integer thumbId)
	{
		Log.i("", "check answer " + thumbId + " while correct answer is " + m_currentQuestion.m_answer );
		// thumbId is unboxed for the comparison, so the values are compared as numbers. A right
		// answer scores three stars at level 0.
		if (thumbId==m_currentQuestion.m_answer)
		{	
			finishQuestion(0, m_currentQuestionIndex, 3);
		}
		else
		{
			handleIncorrectanswer(view);
		}
	}
	
	/**
	 * Places the X over the tapped card and reopens the gate 200 ms after the X has finished
	 * appearing.
	 */
	private void handleIncorrectanswer(View view)
	{	
		int[] loc = new int[2] ;	
		view.getLocationOnScreen(loc);
		 
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.shapes_layout);
		
		// Centers the mark horizontally over the view. For example, a mark 120 wide over a card
		// 100 wide starts 10 pixels left of the card.
		int margin = (m_data.getXVWidth() - view.getWidth() ) / 2;
		long timeToShowX = m_data.addX(layout, -1, loc[0]-margin, loc[1]);
		
		long delay = 200 + timeToShowX;
		Handler endSelectionHandler = new Handler();
		endSelectionHandler.postDelayed(new Runnable()
			{
				public void run() { endSelection(); }
			}, delay);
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
	 * The drop band ends at half the display height, so its height is that half minus the header.
	 */
	private int getDropHeight(int headerPanelHeight)
	{
		int displayHeight = m_data.m_displayService.getHeight();
		return (displayHeight * 5/10 - headerPanelHeight);
	}
	
	/**
	 * The card width is capped by the drop band height and by a fifth of the display width, so
	 * four cards and their gaps fit across the row.
	 */
	private int getImageWidth(int headerPanelHeight)
	{
		int height = getDropHeight(headerPanelHeight);
		int displayWidth = m_data.m_displayService.getWidth();
		int width = displayWidth/5;
		return Math.min(height, width);
	}

	private int getCurrentQuestion()
	{
		return m_currentQuestionIndex;
	}

	private void matchDragDropIds()
	{

	}

	/**
	 * Questions 1 to 11 use hand-picked prefixes. The loop then assigns prefix sh<i>_ to question
	 * i+4. With 44 questions, i runs 8 to 40 and fills questions 12 to 44.
	 */
	private void fillQuestions()
	{
		m_questions = new CShapesQuestion[m_data.m_levelQuestionsNum];
		
		fillQuestion(1, "sh2_");
		fillQuestion(2, "sh35_");
		fillQuestion(3, "sh3_");
		fillQuestion(4, "sh7_");
		fillQuestion(5, "sh4_");
		fillQuestion(6, "sh32_");
		fillQuestion(7, "sh33_");
		fillQuestion(8, "sh34_");
		fillQuestion(9, "sh6_");
		fillQuestion(10, "sh5_");
		fillQuestion(11, "sh1_");
		
		for (int i=8; i<=m_data.m_levelQuestionsNum-4; i++)
		{
			String prefix = "sh" + i + "_";
			fillQuestion(i+4, prefix);
		}
	}
	
	/**
	 * Test-and-set of the gate. It returns true and closes the gate only if it was open, so a
	 * second tap during processing is dropped.
	 */
	private boolean startSelection()
	{
		boolean result = true;
		if (m_clickIsStillHandled)
			result = false;
		else
			m_clickIsStillHandled = true;
		
		return result;
	}
	
	private void endSelection()
	{
		m_clickIsStillHandled = false;
	}

	/**
	 * One question: m_image is the shown image, m_answer is the correct card, and m_dragImages
	 * holds three distractors followed by the answer. The -1 placeholders are all overwritten by
	 * the constructor.
	 */
	private class CShapesQuestion 
	{
		public int m_image;
		public int m_answer;
		public Integer[] m_dragImages = { -1 , -1, -1, -1};
		
		public CShapesQuestion(int image, int answer, int dragImage1, int dragImage2, int dragImage3)
		{
			m_image = image;
			m_answer = answer;
			m_dragImages[0] = dragImage1;
			m_dragImages[1] = dragImage2;
			m_dragImages[2] = dragImage3;
			m_dragImages[3] = answer;
		}
	}
	
	/**
	 * Maps each question image (the sh<N>_1 drawable) to the audio name spoken after a correct
	 * answer. finishQuestion looks it up by m_image, and an image without an entry yields null.
	 */
	private static HashMap<Integer, String> s_shapeVoices = new HashMap<Integer, String>();
	
    static
	{
    	//---------------------square-----------------//
    	s_shapeVoices.put(R.drawable.sh2_1, new String("square"));	
    	s_shapeVoices.put(R.drawable.sh16_1, new String("square"));
    	s_shapeVoices.put(R.drawable.sh29_1, new String("square"));
    	s_shapeVoices.put(R.drawable.sh33_1, new String("square"));
    	
    	//-----------------circle------------------//
    	s_shapeVoices.put(R.drawable.sh1_1, new String("circle"));
    	s_shapeVoices.put(R.drawable.sh4_1, new String("circle"));
    	s_shapeVoices.put(R.drawable.sh9_1, new String("circle"));
    	s_shapeVoices.put(R.drawable.sh20_1, new String("circle"));
    	s_shapeVoices.put(R.drawable.sh35_1, new String("circle"));
    	s_shapeVoices.put(R.drawable.sh36_1, new String("circle"));
    	s_shapeVoices.put(R.drawable.sh39_1, new String("circle"));
    	
    	//---------------triangle----------------//
    	
    	s_shapeVoices.put(R.drawable.sh3_1, new String("triangle"));
    	s_shapeVoices.put(R.drawable.sh19_1, new String("triangle"));
    	s_shapeVoices.put(R.drawable.sh32_1, new String("triangle"));
    	s_shapeVoices.put(R.drawable.sh30_1, new String("triangle"));
    	s_shapeVoices.put(R.drawable.sh41_1, new String("triangle"));
    	s_shapeVoices.put(R.drawable.sh42_1, new String("triangle"));

    	//----------------heart------------------/
    	
    	s_shapeVoices.put(R.drawable.sh5_1, new String("heart"));
    	s_shapeVoices.put(R.drawable.sh11_1, new String("heart"));
    	s_shapeVoices.put(R.drawable.sh21_1, new String("heart"));
    	
    	//-----------------rectangle---------------/
    	
    	s_shapeVoices.put(R.drawable.sh6_1, new String("rectangle"));
    	s_shapeVoices.put(R.drawable.sh13_1, new String("rectangle"));
    	s_shapeVoices.put(R.drawable.sh14_1, new String("rectangle"));
    	s_shapeVoices.put(R.drawable.sh23_1, new String("rectangle"));
    	s_shapeVoices.put(R.drawable.sh24_1, new String("rectangle"));
    	s_shapeVoices.put(R.drawable.sh31_1, new String("rectangle"));
    	s_shapeVoices.put(R.drawable.sh38_1, new String("rectangle"));
    	s_shapeVoices.put(R.drawable.sh43_1, new String("rectangle"));
    	
    	//------------------star----------------//
    	
    	s_shapeVoices.put(R.drawable.sh7_1, new String("star"));
    	s_shapeVoices.put(R.drawable.sh10_1, new String("star"));
    	s_shapeVoices.put(R.drawable.sh17_1, new String("star"));
    	s_shapeVoices.put(R.drawable.sh27_1, new String("star"));
    	s_shapeVoices.put(R.drawable.sh44_1, new String("star"));
    	
    	//----------------trapizoid-------------//
    	
    	s_shapeVoices.put(R.drawable.sh8_1, new String("trapizoid"));
    	s_shapeVoices.put(R.drawable.sh18_1, new String("trapizoid"));
    	s_shapeVoices.put(R.drawable.sh25_1, new String("trapizoid"));
    	
    	//----------------oval-------------------//
    	
    	s_shapeVoices.put(R.drawable.sh12_1, new String("oval"));
    	s_shapeVoices.put(R.drawable.sh22_1, new String("oval"));
    	s_shapeVoices.put(R.drawable.sh34_1, new String("oval"));
    	s_shapeVoices.put(R.drawable.sh37_1, new String("oval"));
    	
    	//----------------simi circle--------------//
    	
    	s_shapeVoices.put(R.drawable.sh15_1, new String("simi_circle"));
    	s_shapeVoices.put(R.drawable.sh26_1, new String("simi_circle"));
    	s_shapeVoices.put(R.drawable.sh28_1, new String("simi_circle"));
    	s_shapeVoices.put(R.drawable.sh40_1, new String("simi_circle"));
			
	}
	
	/**
	 * Resolves the five drawables <prefix>1 to <prefix>5 as question image, answer and three
	 * distractors. For example, fillQuestion(1, "sh2_") stores sh2_1 to sh2_5 in slot 0.
	 */
	private void fillQuestion(Integer questionIndex, String shapePrefix)
	{
		int image = CImageService.getImageThumbId(this, shapePrefix + "1");
		int answer = CImageService.getImageThumbId(this, shapePrefix + "2");
		int dragImage1 = CImageService.getImageThumbId(this, shapePrefix + "3");
		int dragImage2 = CImageService.getImageThumbId(this, shapePrefix + "4");
		int dragImage3 = CImageService.getImageThumbId(this, shapePrefix + "5");
		
		CShapesQuestion question = new CShapesQuestion(image, answer, dragImage1, dragImage2, dragImage3);
	
		m_questions[questionIndex-1] = question;
	}

	@Override
	protected void onStart()
	{
		 // The analytics session opened here through m_data is closed in onStop with
		 // FlurryAgent.onEndSession.
		 super.onStart();
		 m_data.startFlurrySession( this );
	}
	
	@Override
	public void onResume()
	{
		// The lesson is resumed before super.onResume and paused before super.onPause in onPause.
		m_data.resumeLesson();
		  
		super.onResume();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onPause()
	{
		m_data.pauseLesson();

		super.onPause();
	}
	
	public void onDistroy()
	{
		super.onDestroy();
	}

	/**
	 * A drag begins only on ACTION_DOWN. Any view given this listener must implement IDragSource,
	 * or the cast in startDrag throws.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		boolean handled = false;
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN)
		   handled = startDrag(v);

		return handled;
	}
	
	/**
	 * Starts a move drag in which the view is both the dragged view and its own source, and
	 * reports the touch as handled.
	 */
	private boolean startDrag(View view)
	{
		IDragSource dragSource = (IDragSource) view;
		m_dragController.startDrag(view, dragSource, dragSource, CDragController.DRAG_ACTION_MOVE);
		return true;
	}
	
	/**
	 * Takes the last card in the row as the dragged item and the tapped view as the target. When
	 * the target accepts drops and the item can be dragged, a drag starts. A matching drop id
	 * completes the drop and locks the target. A mismatch plays the incorrect sound and reopens
	 * the gate only when that sound finishes, releasing the player, or at once if no player came
	 * back. Either way the drag is cancelled.
	 */
	@Override
	public void onItemClick(AdapterView<?> av, View v, int position, long id)
	{
		if (startSelection())
		{
			Log.i("MatchLesson: onItemClick", "clicked on view at position:" + position );
			
			if (m_currentQuestionDragLayout.getChildCount() == 0 )
				return;
			
			CDragableImageView imageView 	= (CDragableImageView) m_currentQuestionDragLayout.getChildAt( m_currentQuestionDragLayout.getChildCount() - 1);
			CDragableImageView targetView 	= (CDragableImageView) v;
			if (targetView.m_acceptDrop &&
				imageView.m_enableDrag )
			{
				startDrag(imageView);
				
				if (imageView.getDropId() == targetView.getId())
				{
					// Storing the position as the tag marks which slot received the drop, and
					// m_acceptDrop=false stops the slot from taking another one.
					targetView.setTag(position);
					targetView.m_acceptDrop=false;
					imageView.onDropCompleted(targetView, true);
					endSelection();
				}
				else
				{
					MediaPlayer audioRes = m_data.m_examAudioPlayer.playIncorrectPeeb();
					if (audioRes != null)
						audioRes.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
						{
							@Override
							public void onCompletion(MediaPlayer mp) {
								mp.release(); 
								endSelection(); 
							}});
					else
						endSelection();
				}
				m_dragController.cancelDrag();
			}
			else
				endSelection();
		}
	}

	@Override
	public Activity getContext() { return this; }

	/**
	 * The section type is a static value held by CMultiLevelsLessonData, not something this
	 * activity chooses.
	 */
	@Override
	public CApplicationController.TSectionType getType() { return CMultiLevelsLessonData.m_currentSectionType; }

	@Override
	public void handleExitQuestion(int level) { finish(); }

	@Override
	public Date getLastQuestionStartTime() { return m_currentQuestionStartTime; }

	@Override
	public void loadQuestion(int level, int questionNumber) {
		
	}

	private int getStarLayoutWidth()
	{
		// Star area width is its height plus the ribbon width.
		return getStarLayoutHeight() + getRibonLayoutWidth();
	}

	private int getStarLayoutHeight()
	{
		int ribonHeight = getRibonLayoutHeight();
		// Star height is the ribbon height scaled by 75/58, e.g. a ribbon 58 high gives 75.
		return ribonHeight*75/58;
	}

	private int getRibonLayoutWidth()
	{
		// The ribbon takes 500/1280 of the display width, e.g. 500 on a 1280-wide screen. Its
		// height follows the ribon drawable's aspect ratio.
		return (getDisplayWidth()*500/1280);
	}

	private int getRibonLayoutHeight()
	{
		int width = getRibonLayoutWidth();
		return CImageService.getScalledHeight(this, R.drawable.ribon, width);		
	}

	@Override
	public void finishCurrentQuestion() {
		// Credits the current question with three stars at the current level through the same path
		// as a tapped correct answer.
		finishQuestion(m_data.m_currentLevel, getCurrentQuestion(), 3);
	}

	@Override
	public void onClick(View v) {}

	/**
	 * Records the result, plays the correct sound and shows a V over the correct card. After the
	 * longer of the sound and the V, the drag row is moved down half the screen and the drop band
	 * is moved to the vertical center. The praise clip and the shape name are then queued after
	 * that wait, and a final runnable reopens the gate and picks what comes next.
	 */
	@Override
	public void finishQuestion(int level, int questionIndex, int resultStars)
	{
		m_data.finishQuestion(level, questionIndex, resultStars);
		
		Integer correctVoice = m_data.m_examAudioPlayer.playCorrectAnswer();
		
		long audioLength = m_data.m_examAudioPlayer.getRawFileLength(correctVoice);
		int[] loc = new int[2] ;	
		m_correctAnswerView.getLocationOnScreen(loc);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.shapes_layout);
		
		int margin = (m_data.getXVWidth() - m_correctAnswerView.getWidth() ) /2;
		long timeToShowV = m_data.addV(layout, -1, loc[0] - margin, loc[1]); 

		// Waiting for the longer of the two keeps the move animation from starting while either
		// the sound or the mark is still in progress.
		long timeToWait = Math.max(audioLength, timeToShowV);
		
		int ribonWidth 	= getRibonLayoutWidth();
		m_data.advanceStar(ribonWidth);
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
			{
				public void run() 
				{
					int middleY = m_data.m_displayService.getHeight()/2; 
					CViewAnimationService.move(m_currentQuestionDragLayout, 0, 0, 0, middleY, 1000, null);
					
					int[] originalPos = new int[]{-1, -1}; 
					m_dropLayout.getLocationOnScreen(originalPos);
					// Target top offset that centers the drop band on screen. For example, 768
					// high with a band of 234 gives 267. With the band's top at 150, it moves down
					// 117.
					int finalMiddleY =  (m_data.m_displayService.getHeight() - m_dropLayout.getLayoutParams().height ) /2 ;
					
					int margin = finalMiddleY - originalPos[1];
					CViewAnimationService.move(m_dropLayout, 0, 0, 0, margin, 1000, null);
				}
			}, timeToWait);
		
	      // Looks up the spoken shape name for this question's image in s_shapeVoices.
	      Integer shapeVoiceId = m_data.audio(s_shapeVoices.get(m_currentQuestion.m_image));
		  Integer[] audioFiles = { 	m_data.audio("shapes_correct_answer"),
				  						shapeVoiceId
		  								};
		  // The value returned by playAudioAfterTime becomes the new wait, and the final runnable
		  // fires 500 ms after it.
		  timeToWait = m_data.playAudioAfterTime(audioFiles, 0, 500 + timeToWait);
		  
		  handler.postDelayed(new Runnable()
			{
				public void run() 
				{
					endSelection();

					// If m_data reports the lesson inactive, the delayed step reopens the gate but
					// loads nothing.
					if ( !m_data.isActive() )
						return;
					
					// The last-question check runs before the gift check, so finishing question 44
					// ends the section even if a gift is due.
					if (m_data.m_currentQuestionNumber == m_data.m_levelQuestionsNum )
					{
						m_data.finishSection(R.drawable.fd_4, R.layout.shapes  );
						
						return;
					}
							
					if ( m_data.receivedANewGift() )
					{
						m_data.showGiftAndLoadNexQuestion(R.layout.patterns);
						return;
					}
	
					loadNextQuestion();
				}
			}, 500 + timeToWait);


	}

	@Override
	public Integer getQuestionIcon(int level, int questionNumber) { return null; }

	@Override
	public void setIconView(int level, int questionNumber, ImageView iconView) {}

	@Override
	public boolean isNewQuestion(int level, int questionNumber) { return false; }

	@Override
	public void finishLevel(int level) {}

	@Override
	public void loadLevelsPage(int levelToShow, boolean loadHelpAnimation) {}

	@Override
	public void exit() { finish(); }

	@Override
	public void handleTimeOut() {}

	@Override
	public boolean isFinishing() { return false; }

	@Override
	public boolean isExiting() { return false; }

	@Override
	public void setComplexityLevel(int level) {}

	@Override
	public int getComplexityLevel() { return 0; }
	
	public void purchaseFullVersion()
	{
		m_data.m_applicationController.purchaseFullVersion(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.i("CShapesInMotion", "onActivityResult(" + requestCode + "," + resultCode + "," + data);        
		// Billing results are passed on to the application controller, which started the purchase
		// in purchaseFullVersion.
		m_data.m_applicationController.handleBillingActivityResult( requestCode, resultCode, data );
	}
}
