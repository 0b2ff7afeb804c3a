/*
 * Runs a counting lesson of ten questions: a spoken prompt names a number and an object, the
 * player drags that many objects from a tree into a basket, then drags the cover onto the basket
 * to submit. onCreate configures CMultiLevelsLessonData, builds the questions in fillQuestions and
 * loads the first one. loadQuestion rebuilds the scene and enables dragging on a timer, and the
 * basket's drop listener counts objects until a cover drop calls checkAnswer. A correct count goes
 * through finishQuestion to the next question, a gift or the end of the section; a wrong one shows
 * an X and reloads the same question with its try count kept. Fields carry the shared state:
 * m_dragEnabled gates touches, m_nonCompletedDrops holds the answer, and
 * m_currentQuestionStartTime lets delayed tasks tell whether their question is still current.
 */
package com.obdavik.tech.mathschool.lib;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnDragListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.flurry.android.FlurryAgent;
import com.obdavik.tech.utils.CApplicationController;
import com.obdavik.tech.utils.CImageService;
import com.obdavik.tech.utils.CMemoryManagement;
import com.obdavik.tech.utils.CPair;
import com.obdavik.tech.utils.CViewAnimationService;
import com.google.android.gms.ads.AdListener;

import java.util.Date;
import java.util.HashMap;

public class CINeedLesson extends Activity implements ILesson, OnClickListener
{
	/**
	 * Maps each tree-object drawable to its singular and plural audio names, and getObjectAudio
	 * uses the singular only when the question's number is 1. Every id in s_dragThumbIds has an
	 * entry here, so the lookup in getObjectAudio finds a pair for any question object.
	 */
	private static HashMap<Integer, CPair<String, String>> s_dragThumbIdVoices = new HashMap<Integer, CPair<String,String>>();
		
	static
	{
		s_dragThumbIdVoices.put(R.drawable.i_need_obj_2, CPair.<String, String>of(new String("ladybug"), new String("ladybugs")));
		s_dragThumbIdVoices.put(R.drawable.i_need_obj_3, CPair.<String, String>of(new String("butterfly"), new String("butterflies")));
		s_dragThumbIdVoices.put(R.drawable.i_need_obj_6, CPair.<String, String>of(new String("bird"), new String("birds")));
		s_dragThumbIdVoices.put(R.drawable.i_need_obj_7, CPair.<String, String>of(new String("bird_house"), new String("bird_houses")));
		s_dragThumbIdVoices.put(R.drawable.i_need_obj_8, CPair.<String, String>of(new String("orange"), new String("oranges")));
		s_dragThumbIdVoices.put(R.drawable.i_need_obj_9, CPair.<String, String>of(new String("apple"), new String("apples")));
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The title feature has to be requested before setContentView, which is why the window
        // calls come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        

        setContentView(R.layout.i_need);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        // The lesson data must be configured before fillQuestions, which sizes the question array
        // from m_levelQuestionsNum. fillQuestions writes exactly ten entries, so the count has to
        // stay 10 for every slot to be filled without running past the array.
        m_data = new CMultiLevelsLessonData(this);
        m_data.m_levelQuestionsNum = 10;
        m_data.m_timeOut = 60;
        m_data.m_numOfSolvesToGetGift = 3;
        m_data.m_lastFreeQuestionNumber = 3;
        // Question indices are 1-based, and loadQuestion reads m_questions[index - 1].
        m_currentQuestionIndex = 1;
        m_isFullVersion = m_data.m_applicationController.isFullVersion();
        
       	fillQuestions();
        loadCurrentQuestion();
        m_data.turnOnLessonMusic();
    }
    
    /**
     * Builds the questions so that the first five ask for the numbers 1 to 5 and the last five for
     * 6 to 10, each half in random order. Objects are read from s_dragThumbIds after its shuffle:
     * slots 0 to 4 take ids 0 to 4, and slots 5 to 9 take ids 5, 0, 1, 2, 3, so question six
     * brings the sixth object and questions seven to ten reuse the first four.
     */
    private void fillQuestions()
    {
    	m_questions = new INeedQuestion[m_data.m_levelQuestionsNum];
    	m_data.m_randomService.shuffle(s_dragThumbIds);
        int index = 0;
        Integer[] part1 = {1, 2, 3, 4, 5};
        m_data.m_randomService.shuffle(part1);
        for (Integer d: part1)
        	m_questions[index] = new INeedQuestion(d, s_dragThumbIds[index++]);
        Integer[] part2 = {6, 7, 8, 9, 10};
        m_data.m_randomService.shuffle(part2);
        for (Integer d: part2)
        	m_questions[index] = new INeedQuestion(d, s_dragThumbIds[(index++) % s_dragThumbIds.length]);
    }
    
     int getBuyImage()
    {
    	return m_data.image("buy_full_i_need");
    }
    
    /**
     * Advances the 1-based index. If the lesson data marks the new question as one for purchase,
     * the buy popup is shown and no scene is built.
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

    
    /**
     * One question holds the count to collect (m_number, 1 to 10) and the drawable id of the
     * object. m_numberOfAnswerTries survives reloads, because handleIncorrectanswer reloads the
     * same array entry, so a third attempt shows the number image and earns fewer stars.
     */
    private class INeedQuestion
    {
    	public Integer m_number;
    	public Integer m_object;
		public int m_numberOfAnswerTries;
		
		INeedQuestion(Integer number, Integer object)
    	{
    		m_number = number;
    		m_object = object;
    		m_numberOfAnswerTries = 0;
    	}

		public Integer getNumberAudio()
		{
			// m_number is 1-based, so a 7 picks "seven" at index 6.
			return m_data.audio(s_numbeVoices[m_number - 1]);
		}

		public Integer getObjectAudio()
		{
			CPair<String, String> objectVoices = s_dragThumbIdVoices.get(m_object);
			return m_data.audio(m_number == 1 ? objectVoices.first : objectVoices.second);
		}
    }
    
    private CMultiLevelsLessonData m_data;
    /**
     * Read by the touch listener in createDragImage. It is turned off while a scene is built and
     * on checkAnswer, and turned on only by the delayed task in loadQuestion.
     */
    private boolean m_dragEnabled;
    private RelativeLayout m_basketLayout;
    /**
     * Set on every touch from the dragged view's tag. Both drop listeners read it to tell the
     * basket cover from tree objects.
     */
    boolean m_basketCoverIsBeingDragged = false;
    private ImageView m_baskeCoverImage;
    private ImageView m_treeDraggedImage;
    /**
     * True while the pointer from addBasketCoverHelp runs. The help-image click ignores taps until
     * the removal task clears it.
     */
    boolean m_isHelpAnimated = false;
    private LinearLayout m_currentQuestionDragLayout;
	private int m_currentQuestionIndex;
	private boolean m_isFullVersion;
	private INeedQuestion m_currentQuestion;
	private RelativeLayout m_starsFill;
	private int m_helpRequests;
	/**
	 * Set by startSelection and cleared by endSelection after the result animation, so a second
	 * tap on the answer button during feedback does nothing.
	 */
	private boolean m_clickIsStillHandled;
	private INeedQuestion[] m_questions;
	private HashMap<Integer, Integer> m_imageIdToDropId;
	/**
	 * Time stamp of the latest loadQuestion. Delayed tasks compare their own time with it and drop
	 * work that belongs to a question already replaced.
	 */
	private Date m_currentQuestionStartTime;
    
    /**
     * Marks the basket cover view; tree objects carry no tag, so any value set here tells the two
     * apart.
     */
    private int s_basketCoverTag = 99;
	int m_helpObjectLeftMargin = 0;
	int m_helpObjectTopMargin = 0;
    private Integer[] s_dragThumbIds = {R.drawable.i_need_obj_2, R.drawable.i_need_obj_3, R.drawable.i_need_obj_6, 
    									R.drawable.i_need_obj_7, R.drawable.i_need_obj_8, R.drawable.i_need_obj_9};
    private Integer[] s_numbersThumbIds = {R.drawable.b_cnt_num_1, R.drawable.b_cnt_num_2, R.drawable.b_cnt_num_3, R.drawable.b_cnt_num_4, R.drawable.b_cnt_num_5, R.drawable.b_cnt_num_6, R.drawable.b_cnt_num_7, R.drawable.b_cnt_num_8, R.drawable.b_cnt_num_9, R.drawable.b_cnt_num_10};
    public final String[] s_numbeVoices = {new String("one"), new String("two"), new String("three"), new String("four"), new String("five"), new String("six"), new String("seven"), new String("eight"), new String("nine"), new String("ten")};
    
    /**
     * Tree-object positions in the tree image's 570 by 630 frame, which addTree scales to the
     * drawn tree. All ten are placed for every question, so the tree always shows ten objects
     * whatever number is asked.
     */
    private Pair[] s_dragImagePostion = {
    		new Pair<Integer, Integer> (50, 180),
    		new Pair<Integer, Integer> (130, 100),
    		new Pair<Integer, Integer> (255, 56),
    		new Pair<Integer, Integer> (400, 125),
    		new Pair<Integer, Integer> (285, 170),
    		new Pair<Integer, Integer> (168, 206),
    		new Pair<Integer, Integer> (80, 304),
    		new Pair<Integer, Integer> (370, 260),
    		new Pair<Integer, Integer> (475, 220),
    		new Pair<Integer, Integer> (450, 340)};
    
    /**
     * Where the nth dropped object lands, in the basket's 500 by 600 frame; entry n serves the
     * (n+1)th drop.
     */
    private Pair[] s_dropImagePostion = {
    		new Pair<Integer, Integer> (150, 200),
    		new Pair<Integer, Integer> (240, 200),
    		new Pair<Integer, Integer> (60, 200),
    		new Pair<Integer, Integer> (330, 200),
    		new Pair<Integer, Integer> (110, 130),
    		new Pair<Integer, Integer> (200, 130),
    		new Pair<Integer, Integer> (290, 130),
    		new Pair<Integer, Integer> (160, 60),
    		new Pair<Integer, Integer> (250, 60),
    		new Pair<Integer, Integer> (210, -10)};
    
	/**
	 * Objects still to drop: set to the question's number in addBasket and decremented per drop.
	 * checkAnswer accepts only exactly zero, so both too few and too many drops count as wrong.
	 */
	private int m_nonCompletedDrops = 0;
	private ImageView m_button;
	
	private void loadCurrentQuestion()
	{
        final int questionIndex = getCurrentQuestion();
        loadQuestion(questionIndex);
	}
    
    /**
     * Takes the larger of 780/1280 of the display width and 4.5 image widths. For example, a
     * 1280-wide display with 200-pixel images compares 780 with 900 and returns 900.
     */
    private int getGridWidth(int imageSize)
    {
    	int widthBySize = getDisplayWidth() * 780 / 1280;
    	int widthByGridNumber = imageSize * 9 / 2;
    	int result = Math.max(widthBySize, widthByGridNumber);
    	return result;	
    }
        
    /**
     * The view itself is passed as local state so the drop listeners get it back through
     * getLocalState, and the ClipData is empty. Hiding the source makes it look lifted; the
     * outside-drop listener in addBasket shows it again.
     */
    private void startDrag(ImageView imageView)
    {
    	if (m_dragEnabled)
    	{
    		ClipData data = ClipData.newPlainText("", "");
    		View.DragShadowBuilder myShadow = new View.DragShadowBuilder(imageView);

    		imageView.startDrag(data, myShadow, imageView, 0);
    		imageView.setVisibility(View.INVISIBLE);
    	}
    }
    /**
     * Creates a touchable view, used both for the tree objects and for the basket cover.
     */
    private ImageView createDragImage(Integer thumbId)
    {
    	final ImageView imageView = new ImageView(this);
		imageView.setBackgroundResource(thumbId);
		imageView.setOnTouchListener(new OnTouchListener()
		{
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (m_dragEnabled)
				{
					startDrag(imageView);
					
				    // The tag decides which reference is updated. A tree object also has its
				    // animation cleared so the outside-drop listener can restart it.
				    m_basketCoverIsBeingDragged = imageView.getTag() != null && ((Integer)imageView.getTag()) == s_basketCoverTag;
				    if (!m_basketCoverIsBeingDragged)
				    {
				    	imageView.clearAnimation();
					    m_treeDraggedImage = imageView;
				    }
				    else
				    {
				    	m_baskeCoverImage = imageView;
				    }
				    // Returning true consumes the touch; while drag is off, false lets it pass on.
				    return true;
				}
				return false;
			}
		});
		return imageView;
    }

	/**
	 * Draws the girl and the basket, then sets the drop counter before it registers the listeners.
	 * The basket listener acts only on ACTION_DROP but returns true for every event, which it must
	 * do to keep getting drag events after ACTION_DRAG_STARTED.
	 */
	private void addBasket(final RelativeLayout layout)
	{
		int basketWidth = getBasketWidth();
    	int basketHeight = getBasketHeight(basketWidth);

    	int girlLeftMargin = getGirlLeftMargin();
    	int girlTopMargin = getGirlTopMargin();
    	int girlImageWidth = getGirlImageWidth();
    	CImageService.addImageWithWidthToLayout(R.drawable.i_need_girl, girlImageWidth, layout, girlLeftMargin, girlTopMargin, 0, 0, -1, null);

		int basketLeftMargin = getBasketLeftMargin();
		int basketTopMargin = getBasketTopMargin();

		m_basketLayout = new RelativeLayout(this);
		LayoutParams basketLayoutParams = new LayoutParams(basketWidth, basketHeight);
	    basketLayoutParams.setMargins(basketLeftMargin, basketTopMargin, 0, 0);
		m_basketLayout.setBackgroundResource(R.drawable.sale);
	    
		// Captured as finals, so the listener keeps using this question's count and object.
		final int number = m_currentQuestion.m_number;
		final Integer thumbId = m_currentQuestion.m_object;
	    this.m_nonCompletedDrops = number;

	    layout.addView(m_basketLayout, basketLayoutParams);
	    
	    m_basketLayout.setOnDragListener(new OnDragListener()
	    {
			public boolean onDrag(View v, DragEvent event)
			{
				switch(event.getAction())
				{
				case DragEvent.ACTION_DROP:
					// Get the view that is being dragged
					View view = (View)event.getLocalState();
					Log.i("", "MK: drop called ");
					if(view != null)
				    {
						if (m_basketCoverIsBeingDragged)
						{
						    // A cover drop clears every dropped object and front layer, switches
						    // to the closed-basket background and submits.
						    m_basketLayout.removeAllViews();
							m_basketLayout.setBackgroundResource(R.drawable.sale_3);
					    	checkAnswer();
						}
						else
						{
							m_data.m_examAudioPlayer.playCorrectDrop();
							// On the first drop the counter still equals the number, giving index
							// 0; for three objects the drops use entries 0, 1 and 2.
							int dragObjectIndex = number - m_nonCompletedDrops;
							// Scaled from the 500 by 600 frame. With a 250-pixel basket, entry 0
							// at (150, 200) lands 75 pixels from the left, and each object is
							// 250*100/500 = 50 pixels wide.
							int dropImageLeftMargin = ((Integer)s_dropImagePostion[dragObjectIndex].first) * basketWidth / 500;
							int dropImageTopMargin = ((Integer)s_dropImagePostion[dragObjectIndex].second) * basketHeight / 600;
							int widthInBasket = getDropImageDimensions(basketWidth);
							CImageService.addImageWithWidthToLayout(thumbId, widthInBasket, m_basketLayout, dropImageLeftMargin, dropImageTopMargin, 0, 0, -1, null);
							if(m_data.m_currentQuestionNumber == 1 && m_nonCompletedDrops == 1)
							{
							}
							// A new front layer goes on after each object, so the newest object is
							// always under the basket's front.
							addBasketFront(basketWidth);
							m_nonCompletedDrops--;
							if (m_nonCompletedDrops <= 0)
							{
								// On question 1 only, once the last object is in, a pointer shows
								// how to drag the cover. setOnClickListener replaces any listener
								// the help image had, so a tap now replays this hint.
								if (needHelpInBasket())
								{
									m_data.m_currentQuestionHelpImage.setOnClickListener(new OnClickListener()
									{
										public void onClick(View v) 
										{
											if (!m_isHelpAnimated)
											{
												addBasketCoverHelp();
											}
										}
									});
									addBasketCoverHelp();
								}
							}
						}
				    }
				    break;
				}
			    return true;
			}

			private int getDropImageDimensions(int basketWidth)
			{
				return basketWidth * 100 / 500;
			}
	    });
	    
		// Drops anywhere else in the scene land here. The hidden source is shown again, and a tree
		// object gets its tree animation back.
		layout.setOnDragListener(new OnDragListener()
		{
			public boolean onDrag(View v, DragEvent event)
			{
				switch(event.getAction())
				{
				case DragEvent.ACTION_DROP:
					Log.i("", "drop is done outside the basket");
					if(m_basketCoverIsBeingDragged)
					{
						m_baskeCoverImage.setVisibility(View.VISIBLE);
					}
					else
					{
						m_treeDraggedImage.setVisibility(View.VISIBLE);
						Animation treeObjectAnimation = AnimationUtils.loadAnimation(CINeedLesson.this, R.anim.i_need_object_animation);
						m_treeDraggedImage.startAnimation(treeObjectAnimation);
					}
					break;
				default:
				    break;
				}
			    return true;
			}
		});	
	}

	private boolean needHelpInBasket()
	{
		return m_data.m_currentQuestionNumber == 1;
	}

	private void addBasketCoverHelp()
	{
		// The flag is set first so help taps during the 2500 ms run are ignored; the posted task
		// removes the pointer and clears the flag.
		m_isHelpAnimated = true;
		int basketTopMargin = getBasketTopMargin();
		int basketCenter = getBasketLeftMargin() + getBasketWidth() / 2;
		int basketHeight = getBasketHeight(getBasketWidth());
		int basketCoverTopMargin = getBasketCoverTopMargin();
		int basketCoverCenter = getBasketCoverLeftMargin() + getBasketCoverWidth() / 2;
		int basketCoverHeight = getBasketCoverHeight();
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.i_need_layout);
		int displayWidth = getDisplayWidth();
		int imageWidth = displayWidth * 80 / 1280;
		// The pointer is one sixteenth of the display width (80/1280). It starts above the middle
		// of the cover, moves up to a third of the basket height, and then moves right to the
		// basket centre.
		int topMargin = basketCoverTopMargin - imageWidth + basketCoverHeight / 2;
		// The pointer's left edge sits 0.8 of its width left of the cover's centre, 64 pixels for
		// an 80-pixel pointer.
		int leftMargin = basketCoverCenter - imageWidth * 8 / 10;
		
		
		
		final ImageView pointer = CImageService.addImageWithWidthToLayout(R.drawable.pointer, imageWidth, layout, leftMargin, topMargin, 0, 0, -1, null);

        // Both translations are offsets from the pointer's start, so the upward move ends at a
        // third of the way down the basket.
        ObjectAnimator translateUpAnimator = ObjectAnimator.ofFloat(pointer, "translationY", 0, basketTopMargin + basketHeight / 3 - basketCoverTopMargin);
        translateUpAnimator.setDuration(1000);

		ObjectAnimator translateRightAnimator = ObjectAnimator.ofFloat(pointer, "translationX", 0, basketCenter - basketCoverCenter);
		translateRightAnimator.setDuration(1000);
		
		AnimatorSet pointerAnimatorSet = new AnimatorSet();
		// Up first, then right: 2000 ms in total. The pointer is removed at 2500 ms.
		pointerAnimatorSet.play(translateUpAnimator).before(translateRightAnimator);
		pointerAnimatorSet.start();

		Handler handler = new Handler(); 
	    handler.postDelayed(new Runnable()
	    { 
	         public void run()
	         { 
	        	 CMemoryManagement.removeView(pointer);
	        	 m_isHelpAnimated = false;
	         } 
	    }, 500 + 2000); 
	}

	/**
	 * The height follows the drawable's aspect ratio at the given width.
	 */
	private int getBasketHeight(int basketWidth)
	{
		return CImageService.getScalledHeight(this, R.drawable.sale, basketWidth);
	}

	private void addBasketFront(int basketWidth)
	{
		CImageService.addImageWithWidthToLayout(R.drawable.sale_2, basketWidth, m_basketLayout, 0, 0, 0, 0, -1, null);
	}

	/**
	 * Adds a front layer and a button 170/500 of the basket wide, centred and 360/600 down. A
	 * 250-wide basket gives an 85-pixel button 82 pixels from the left. A click submits once per
	 * selection. With playHelpIfNeeded, the button is faded after 2500 ms if no click is in
	 * progress.
	 */
	private void addAnswerButton(final int basketWidth, final boolean playHelpIfNeeded)
	{
		CImageService.addImageWithWidthToLayout(R.drawable.sale_2, basketWidth, m_basketLayout, 0, 0, 0, 0, -1, null);
		final int buttonDimentions = basketWidth * 170 / 500;
		int leftMargin = (basketWidth - buttonDimentions) / 2;
		int basketHeight = CImageService.getScalledHeight(this, R.drawable.sale_2, basketWidth);
		int topMargin = basketHeight * 360 / 600;
		m_button = CImageService.addImageWithWidthToLayout(R.drawable.i_need_button, buttonDimentions, m_basketLayout, leftMargin, topMargin, 0, 0, -1, null);
		m_button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				if (!m_clickIsStillHandled)
				{
					startSelection();
					m_data.m_examAudioPlayer.playClickExit();
			    	checkAnswer();
				}				
			}
		});
		if (playHelpIfNeeded)
		{
			final Date addButtonTime = new Date();
	        Handler handler = new Handler(); 
		    handler.postDelayed(new Runnable() {
		         public void run() {
		        	 // Loading a question sets a later start time, so addButtonTime is no longer
		        	 // after it and the fade is skipped.
		        	 if (!m_clickIsStillHandled && addButtonTime.after(m_currentQuestionStartTime))
		        	 {
			        	 CViewAnimationService.fade(m_button, 1, 0.2f, 300, 5, 0);
		        	 }
		         }
		    }, 500 + 2000); 
		}
	}

	private int getNumberImageWidth()
	{
		int displayWidth = getDisplayWidth();
		return displayWidth * 200 / 1280;
	}
    private int getNumberTopMargin()
    {
    	int displayHeight = getDisplayHeight();
		return displayHeight * 220 / 768;
	}


	private int getNumberLeftMargin()
    {
    	int displayWidth = getDisplayWidth();
		return displayWidth * 740 / 1280;
	}
    /**
     * Places the number image hidden and reveals it once the raw lengths of the "i_need" and
     * number clips have passed. It then moves it with a vertical offset of twice its top margin
     * over 2000 ms. It runs from loadQuestion on the third attempt and from playHelp on the second
     * help request.
     */
    private void addNumber()
    {
    	final RelativeLayout layout = (RelativeLayout)findViewById(R.id.i_need_layout);
        int leftMargin = getNumberLeftMargin();
        int topMargin = getNumberTopMargin();
        int imageWidth = getNumberImageWidth();

    	int number = m_currentQuestion.m_number;
        // The number runs from 1 to 10, so number - 1 indexes s_numbersThumbIds.
        final ImageView numberImage = CImageService.addImageWithWidthToLayout(s_numbersThumbIds[number - 1], 
				imageWidth, layout, leftMargin, topMargin, 0, 0, -1, null);
        numberImage.setVisibility(View.INVISIBLE);
		long timeToWait = m_data.m_examAudioPlayer.getRawFileLength(m_data.audio("i_need"));
		timeToWait = timeToWait + m_data.m_examAudioPlayer.getRawFileLength(m_currentQuestion.getNumberAudio());
		final int topMarginValue = topMargin;
		Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
	         public void run()
	         {
	         	numberImage.setVisibility(View.VISIBLE);
		        CViewAnimationService.move(numberImage, 0, 0, -2 * topMarginValue, 0, 2000, null);
	         }
	    }, timeToWait); 
	}

	/**
	 * Drag is switched off first so nothing moves during feedback. The try counter rises before
	 * the stars are worked out, so the first submission counts as try 1.
	 */
	protected void checkAnswer()
    {
    	m_dragEnabled = false;
    	m_currentQuestion.m_numberOfAnswerTries++;
		if (m_nonCompletedDrops == 0)
		{
			// Stars depend on the attempt: 3 on the first try, 2 on the second, 1 on the third and later.
			int numberOfStars = Math.max(1, 3 - (m_currentQuestion.m_numberOfAnswerTries - 1));
			// Level 0 is passed, matching the level loadQuestion always uses.
			finishQuestion(0 ,m_currentQuestionIndex, numberOfStars);
		}
		else
		{
			handleIncorrectanswer();
		}
	}

	/**
	 * Shows the X mark and waits the longer of 1000 ms and its animation. It then releases the
	 * selection guard and reloads the same question, since m_currentQuestionIndex is unchanged.
	 * The scene, drop counter and drag state are rebuilt, but the try count persists.
	 */
	private void handleIncorrectanswer()
	{
		long timeToWait = 0;
		if (timeToWait == 0)
		{
			timeToWait = 1000;
		}
		RelativeLayout mainLayout = (RelativeLayout)findViewById(R.id.i_need_layout);
		long addXAnimatioTime = m_data.addX(mainLayout);
		timeToWait = Math.max(addXAnimatioTime, timeToWait);
        Handler handler = new Handler(); 
	    handler.postDelayed(new Runnable() { 
	         public void run() { 
	         	endSelection();
	             loadCurrentQuestion();
	         } 
	    }, timeToWait); 
	}

	/**
	 * Plays "i_need", the number and the object word with 500 as the delay argument. loadQuestion
	 * uses the returned value to time when drag is enabled.
	 */
	private long playInstruction()
	{
    	Integer numberVoice = m_currentQuestion.getNumberAudio();
    	Integer objectName = m_currentQuestion.getObjectAudio();
    	Integer[] sounds = {m_data.audio("i_need"), numberVoice, objectName};
    	return m_data.playAudioAfterTime(sounds, 0, 500);
	}

	/**
	 * Ends the lesson when the question is for purchase or beyond the level's count. Otherwise it
	 * resets the help count, stamps the start time and picks the question before posting delayed
	 * work, because those tasks compare against the stamp.
	 */
	private void loadQuestion(int questionNumber)
    {
    	int level = 0;
		if (!m_data.m_applicationController.isQuestionForPurchase(getType(), level, questionNumber) &&
				!m_data.isQuestionNumberExceedingLevelQuestionsNumber(level, questionNumber))
		{
			m_helpRequests = 0;
			m_currentQuestionStartTime = new Date();
	    	m_data.m_currentLevel = level;
	    	m_data.m_currentQuestionNumber = questionNumber;
	    	m_currentQuestion = m_questions[questionNumber - 1];
	    	
	    	// From the third attempt on, tries is at least 2, and the number image appears after
	    	// 100 ms unless another question was loaded in between.
	    	if (m_currentQuestion.m_numberOfAnswerTries >= 2)
	    	{
	    		final Date effectNeededTime = new Date();
		        long timeToShowNumber = 100;
		        Handler handler = new Handler();
			    handler.postDelayed(new Runnable()
			    {
			         public void run()
			         {
			        	 if (!effectNeededTime.before(m_currentQuestionStartTime))
			        	 {
			        		 addNumber();
			        	 }
			         }
			    }, timeToShowNumber);
	    	}
	    	
	    	long timeToWait = 500;
	    	// When an ad is shown, the instruction plays only after the ad closes, and timeToWait
	    	// stays 500.
	    	if (m_data.isAdToBeShown())
	    	{
		    	m_data.m_adMobInterstitialAd.setAdListener(new AdListener()
		    	{
		    		@Override
		    		public void onAdClosed()
		    		{
		    			Log.i("Ads", "MK: Ad was closed");
		    			m_data.requestNewInterstitial();
		    			playInstruction();
		    		}
		    	});
	    	}
	    	else
	    	{
		        timeToWait = playInstruction();
	    	}
	    	Integer objectName = m_currentQuestion.getObjectAudio();
			long audioLength = this.m_data.m_examAudioPlayer.getRawFileLength(objectName);
			// Drag turns on one object-word length before timeToWait. If that is negative, for
			// example 500 against a longer word, Handler treats the delay as zero and drag is
			// enabled at once.
			long timeToEnableDrag = timeToWait - audioLength;
	    	Handler handler1 = new Handler();
	    	handler1.postDelayed(new Runnable()
	    	{
				public void run()
				{
					m_dragEnabled = true;
				}
			}, timeToEnableDrag);

	        final Date loadTime = new Date();
        	if (this.m_data.m_currentQuestionNumber == 100)
        	{
        		timeToWait = timeToWait + 1000;
        		handler1.postDelayed(new Runnable()
        		{
					@Override
					public void run() { if (m_data.m_currentQuestionNumber == 1 && m_currentQuestion != null && m_nonCompletedDrops == m_currentQuestion.m_number &&
							m_data.isTimeAfterLessonStart(loadTime) && m_currentQuestion.m_numberOfAnswerTries == 0){
						m_data.playAudioAfterTime(new Integer[]{m_data.audio("drag_into_basket")}, 0, 0);}}
				}, timeToWait);
        	}	
	    	

	    	final RelativeLayout layout = (RelativeLayout)findViewById(R.id.i_need_layout);
	    	// Clearing first removes the previous question's views before the scene is redrawn.
	    	m_data.clearWindow(layout);
	    	layout.setBackgroundResource(R.drawable.i_need_bg);
	        
	        int displayWidth = m_data.m_displayService.getWidth();
	        int displayHeight = m_data.m_displayService.getHeight();
	        int sideMargin = m_data.m_displayService.getRegularSideMargin();

	    	
	    	// The cover is added after the basket so it is drawn above it. addTree also sets the
	    	// pointer start that playDragHelpAnimation uses.
	    	addTree(layout);
	        addBasket(layout);
	        addBasketCover(layout);	        
			
			m_data.addExitQuestionButton(layout, R.drawable.back_2, R.drawable.i_need_bg, true);
	    	m_data.addHelp(this, layout, R.drawable.about_2);
	    	
	    	m_data.loadAdIfNeeded();
		}
		else
		{
			m_data.endTimer();
			finish();
		}
    }

	private int getBasketCoverHeight()
	{
		int basketCoverWidth = getBasketCoverWidth();
		return CImageService.getScalledHeight(this, R.drawable.sale_4, basketCoverWidth);
	}
	/**
	 * Aligns the cover's bottom with the basket's bottom: basket top plus basket height minus
	 * cover height.
	 */
	private int getBasketCoverTopMargin()
	{
		int basketCoverHeight = getBasketCoverHeight();
		return getBasketTopMargin() + getBasketHeight(getBasketWidth()) - basketCoverHeight;

	}
	/**
	 * The cover is a drag view tagged with s_basketCoverTag, which is how drops tell it apart, and
	 * it gets no tree animation.
	 */
	private void addBasketCover(RelativeLayout layout)
	{
    	int basketCoverWidth = getBasketCoverWidth();
    	int basketCoverHeight = getBasketCoverHeight();
	
	    int basketCoverLeftMargin = getBasketCoverLeftMargin();
	    int basketCoverTopMargin = getBasketCoverTopMargin();
		ImageView imageView = createDragImage(R.drawable.sale_4);
		imageView.setTag(s_basketCoverTag);
		LayoutParams basketLayoutParams = new LayoutParams(basketCoverWidth, basketCoverHeight);
		basketLayoutParams.setMargins(basketCoverLeftMargin, basketCoverTopMargin, 0, 0);
	    layout.addView(imageView, basketLayoutParams);
	}
	
	/**
	 * Repeats the instruction. If nothing has been dropped yet, it also plays "drag_into_basket"
	 * and starts the pointer animation 1000 ms after the instruction. Because loadQuestion resets
	 * m_helpRequests, the second request for each question shows the number image. Returns the
	 * last value from playAudioAfterTime.
	 */
	@Override
	public long playHelp()
	{
    	Integer numberVoice = m_currentQuestion.getNumberAudio();
    	Integer objectName = m_currentQuestion.getObjectAudio();
    	Integer[] sounds = {m_data.audio("i_need"), numberVoice, objectName};
    	long timeToWait = m_data.playAudioAfterTime(sounds, 0, 500);

		if (m_nonCompletedDrops == m_currentQuestion.m_number)
		{
            Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                public void run()
                {
                	playDragHelpAnimation();
                }
            }, timeToWait + 1000);
	    	Integer[] sounds1 = {m_data.audio("drag_into_basket")};
	    	timeToWait = m_data.playAudioAfterTime(sounds1, 400, timeToWait + 1000);
		}
		m_helpRequests++;
		if(m_helpRequests == 2) { addNumber(); }
		return timeToWait;
	}

	/**
	 * The pointer starts at the centre of the tree object chosen in addTree. It moves right for
	 * 2000 ms until its left edge is 0.8 of its width left of the basket centre, then down for
	 * 2000 ms to a third of the basket height. It is removed at 4500 ms.
	 */
	private void playDragHelpAnimation()
	{
		int basketTopMargin = getBasketTopMargin();
		int basketCenter = getBasketLeftMargin() + getBasketWidth() / 2;
		int basketHeight = getBasketHeight(getBasketWidth());

		RelativeLayout layout = (RelativeLayout)findViewById(R.id.i_need_layout);
		int displayWidth = getDisplayWidth();
		int imageWidth = displayWidth * 80 / 1280;
		int topMargin = m_helpObjectTopMargin;
		int leftMargin = m_helpObjectLeftMargin;
		
		final ImageView pointer = CImageService.addImageWithWidthToLayout(R.drawable.pointer, imageWidth, layout, leftMargin, topMargin, 0, 0, -1, null);

		ObjectAnimator translateRightAnimator = ObjectAnimator.ofFloat(pointer, "translationX", 0, basketCenter - m_helpObjectLeftMargin - imageWidth * 8 / 10);
		translateRightAnimator.setDuration(2000);

		ObjectAnimator translateDownAnimator = ObjectAnimator.ofFloat(pointer, "translationY", 0, basketTopMargin + basketHeight / 3 - m_helpObjectTopMargin);
        translateDownAnimator.setDuration(2000);

		AnimatorSet pointerAnimatorSet = new AnimatorSet();
		pointerAnimatorSet.play(translateDownAnimator).after(translateRightAnimator);
		pointerAnimatorSet.start();

		Handler handler = new Handler(); 
	    handler.postDelayed(new Runnable()
	    { 
	         public void run()
	         { 
	        	 CMemoryManagement.removeView(pointer);
	        	 m_isHelpAnimated = false;
	         } 
	    }, 3000 + 1500); 
	}
	
	/**
	 * Lays out the tree and its objects, scaling each position from the 570 by 630 frame. On a
	 * 1280-wide display the tree is 570 wide, so the x values keep their numbers.
	 */
	private void addTree(final RelativeLayout layout)
	{
		int treeWidth = getTreeWidth();
		int treeHeight = CImageService.getScalledHeight(this, R.drawable.i_need_tree, treeWidth);
		int treeLeftMargin = getTreeLeftMargin();
		int treeTopMargin = getTreeTopMargin();
		
		RelativeLayout treeLayout = new RelativeLayout(this);
		LayoutParams treeLayoutParams = new LayoutParams(treeWidth, treeHeight);
		treeLayoutParams.setMargins(treeLeftMargin, treeTopMargin, 0, 0);
		treeLayout.setBackgroundResource(R.drawable.i_need_tree);

		layout.addView(treeLayout, treeLayoutParams);
		
		final int numberOfObjectsOnTree = getTreeObjectsNumber();
		
		// Drag stays off until the delayed task in loadQuestion enables it.
		m_dragEnabled = false;
	    Integer thumbId = m_currentQuestion.m_object;
		int dragImageDimensions = getDragImageDimensions(numberOfObjectsOnTree, thumbId);
	    
		for (int i = 0; i < numberOfObjectsOnTree; i++)
		{
			Pair<Integer, Integer> dragImagePosition = getDragImagePosition(i);
			ImageView imageView = createDragImage(thumbId);
		    LayoutParams imageLayoutParams = new LayoutParams(dragImageDimensions, dragImageDimensions);
		    int dragImageLeftMargin = dragImagePosition.first * treeWidth / 570;
		    int dragImageTopMargin = dragImagePosition.second * treeHeight / 630;
		    imageLayoutParams.setMargins(dragImageLeftMargin, dragImageTopMargin, 0, 0);
		    
			treeLayout.addView(imageView, imageLayoutParams);
			Animation treeObjectAnimation = AnimationUtils.loadAnimation(this, R.anim.i_need_object_animation);
			imageView.startAnimation(treeObjectAnimation);
			int currentHelpObjectLeftMargin = dragImageLeftMargin + treeLeftMargin + dragImageDimensions / 2;
			// Keeps the object whose left edge lies furthest right as the pointer's start and
			// stores its centre. These fields are never reset between questions, so the comparison
			// runs against the value stored before.
			if (dragImageLeftMargin + treeLeftMargin > m_helpObjectLeftMargin)
			{
				m_helpObjectLeftMargin = currentHelpObjectLeftMargin;
				m_helpObjectTopMargin = dragImageTopMargin + treeTopMargin + dragImageDimensions / 2;
			}
		}		
		m_dragEnabled = false;		
	}

	private Pair getDragImagePosition(int index)
	{
		return s_dragImagePostion[index];
	}

	/**
	 * Both arguments are ignored: the size is 80/1280 of the display width, 80 pixels on a
	 * 1280-wide display.
	 */
	private int getDragImageDimensions(final int numberOfObjectsOnTree, Integer thumbId) {
		int displayWidth = getDisplayWidth();
		return displayWidth * 80 / 1280;
	}

	private Integer getDragImageThumbId(int numberOfObjectsOnTree)
	{
		int thumbIndex = m_data.m_randomService.rand(0, s_dragThumbIds.length - 1);
		return s_dragThumbIds[thumbIndex];
	}


	/**
	 * Always ten, the length of the position table.
	 */
	private int getTreeObjectsNumber()
	{
		return s_dragImagePostion.length;
	}

	/**
	 * These helpers scale a 1280 by 768 layout to the display. The basket top is 430/768 of the
	 * height, 430 pixels on a 768-high display.
	 */
	private int getBasketTopMargin()
	{
		int displayHeight = getDisplayHeight();
		return displayHeight * 430 / 768;
	}
	private int getBasketCoverLeftMargin()
	{
    	int displayWidth = getDisplayWidth();
		return displayWidth * 500 / 1280;
	}
	private int getBasketLeftMargin()
	{
    	int displayWidth = getDisplayWidth();
		return displayWidth * 730 / 1280;
	}
	private int getGirlImageWidth()
	{
		int displayWidth = getDisplayWidth();
		return displayWidth * 240 / 1280;
	}
    private int getGirlTopMargin()
    {
    	int displayHeight = getDisplayHeight();
		return displayHeight * 265 / 768;
	}
	private int getGirlLeftMargin()
    {
    	int displayWidth = getDisplayWidth();
		return displayWidth * 960 / 1280;
	}
	/**
	 * 250/1280 of the width: 250 pixels on 1280, 500 on 2560.
	 */
	private int getBasketWidth()
	{
    	int displayWidth = getDisplayWidth();
		return displayWidth * 250 / 1280;
	}
	private int getBasketCoverWidth()
	{
    	int displayWidth = getDisplayWidth();
		// 429/2560 is 214.5/1280, and integer division gives 214 on a 1280-wide display.
		return displayWidth * 429 / 2560;
	}
	private int getTreeWidth()
	{
    	int displayWidth = getDisplayWidth();
		return displayWidth * 570 / 1280;
	}
	private int getTreeLeftMargin()
	{
    	int displayWidth = getDisplayWidth();
		return displayWidth * 15 / 1280;
	}
	private int getTreeTopMargin()
	{
    	int displayHeight = getDisplayHeight();
		return displayHeight * 60 / 768;
	}
	private int getStarsLayoutWidth()
	{
		return getDisplayWidth() * 500 / 1280;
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
     * Half the display height minus the header. getImageWidth takes the smaller of this and a
     * fifth of the width: a 768-high display with an 84-pixel header gives 300 against 256 for a
     * 1280 width, so 256.
     */
    private int getDropHeight(int headerHeight)
    {
    	return m_data.m_displayService.getHeight() * 5 / 10 - headerHeight;
    }

    private int getImageWidth(int headerHeight)
    {
    	int dropHeight = getDropHeight(headerHeight);
    	int imageWidthByGridWidth = m_data.m_displayService.getWidth() / 5 ;
    	return Math.min(dropHeight, imageWidthByGridWidth);
    }

	private int getCurrentQuestion()
	{
		return m_currentQuestionIndex;
	}

	private void matchDragDropIds()
	{
	}

    /**
     * Reports whether this call took the guard; false means a click is already being handled.
     */
    private boolean startSelection()
    {
    	boolean started; 
    	if (m_clickIsStillHandled)
    	{
    		started = false;
    	}
    	else
    	{
        	started = true;
        	m_clickIsStillHandled = true;
    	}
    	return started;
    }
    
    private void endSelection()
    {
    	m_clickIsStillHandled = false;
	}
    //////////-------------FLURRY-------------------------------------

	protected void onStart() {
		super.onStart();
		// The session starts through the lesson data and ends directly through FlurryAgent in
		// onStop.
		m_data.startFlurrySession(this);
	}
	
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	public void onResume()
	{
		// The lesson data is resumed before the superclass call, and in onPause it is paused
		// before it too.
		m_data.resumeLesson();
		super.onResume();
	}
	
	public void onPause()
	{
		m_data.pauseLesson();
		super.onPause();
	}
	
	public void onDistroy()
	{
		super.onDestroy();
	}
	//////////////--------------ILesson Implementation-------------------
	public Activity getContext()
	{
		return this;
	}

	/**
	 * Read from a static on CMultiLevelsLessonData, so the value is the same for every instance
	 * rather than held per lesson.
	 */
	public CApplicationController.TSectionType getType()
	{
		return CMultiLevelsLessonData.m_currentSectionType;
	}

	@Override
	public void handleExitQuestion(int questionIndex) {
		// The index is ignored and the activity closes.
		finish();
	}

	@Override
	public Date getLastQuestionStartTime() {
		return m_currentQuestionStartTime;
	}


	@Override
	public void loadQuestion(int index, int questionNumber)
	{
	}

	@Override
	public void finishCurrentQuestion()
	{
        // As in checkAnswer, 3 on the first attempt and one fewer per extra attempt, but with no floor of one star.
        int currentQuesitonStars = 3 - (m_currentQuestion.m_numberOfAnswerTries - 1);
        finishQuestion(m_data.m_currentLevel, m_currentQuestionIndex, currentQuesitonStars);
		
	}

	/**
	 * Records the result in the lesson data at once and plays the correct sound and the V mark.
	 * After the longer of the animation and 1500 ms it releases the selection guard. If the lesson
	 * data is still active, it then finishes the section after the last question, or shows an
	 * earned gift, or loads the next question.
	 */
	@Override
	public void finishQuestion(
			int levelNumber, int quesitonNumber, int stars)
	{
		m_data.m_examAudioPlayer.playCorrectAnswer();
		RelativeLayout mainLayout = (RelativeLayout)findViewById(R.id.i_need_layout);
		long addVAnimatioTime = m_data.addV(mainLayout);
		long puffEffectTime = 1500;
		long timeToWait = Math.max(addVAnimatioTime, puffEffectTime);
		
		m_data.finishQuestion(levelNumber, quesitonNumber, stars);
        
        Handler handler = new Handler(); 
	    handler.postDelayed(new Runnable()
	    { 
	         public void run()
	         {
	        	 endSelection();
	        	 if (m_data.isActive())
	        	 {
		        	 // m_currentQuestionNumber is set in loadQuestion, so with ten questions this
		        	 // branch runs after the tenth.
		        	 if (m_data.m_currentQuestionNumber == m_data.m_levelQuestionsNum)
			         {
			        	 m_data.finishSection(R.drawable.fd_3, R.layout.i_need);
			         }
			         else
			         {
			        	 if (m_data.receivedANewGift())
			        	 {
			        		 m_data.showGiftAndLoadNexQuestion(R.layout.i_need);
			        	 }
			        	 else
			        	 {
			        		 loadNextQuestion();
			        	 }
			         }
	        	 }
	         }
	    }, timeToWait); 
	}

	@Override
	public Integer getQuestionIcon(int levelNumber, int quesitonNumber)
	{
		return null;
	}

	@Override
	public void setIconView(int level, int questionNumber, ImageView icon)
	{
		
	}

	@Override
	public boolean isNewQuestion(int levelNumber, int questionNumber)
	{
		return false;
	}

	@Override
	public void finishLevel(int levelNumber)
	{
		
	}

	@Override
	public void loadLevelsPage(int levelNumber, boolean checkForPuchases)
	{
		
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
	public void setComplexityLevel(int complexityLevel)
	{
		
	}


	@Override
	public int getComplexityLevel() {
		return 0;
	}
	@Override
	public void purchaseFullVersion() {
		m_data.m_applicationController.purchaseFullVersion(this);	    	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) 
	{
		Log.i("CShapesInMotion", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Every result is passed to the controller's billing handler; requestCode is not checked
		// here.
		m_data.m_applicationController.handleBillingActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onClick(View v) 
    {

    }
}
