/*
 * Runs a landscape counting lesson in which the child counts shuffled copies of two or three
 * pictures on a board and taps the one of three posters whose rows give the right count for each
 * picture. onCreate builds all 24 questions up front in fillQuestions, then loadCurrentQuestion
 * and loadQuestion rebuild the screen for the 1-based m_currentQuestionIndex. addImages pops the
 * copies in one by one and returns when that ends, and addAnswers reveals the posters just after.
 * Taps are gated by m_clickIsStillHandled through startSelection and endSelection. A right poster
 * goes to finishQuestion, which later loads the next question, and a wrong one goes to
 * handleIncorrectanswer, which replays each picture family before releasing the gate.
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.flurry.android.FlurryAgent;
import com.obdavik.tech.utils.CApplicationController;
import com.obdavik.tech.utils.CDragController;
import com.obdavik.tech.utils.CDragLayer;
import com.obdavik.tech.utils.CDragableImageView;
import com.obdavik.tech.utils.CImageService;
import com.obdavik.tech.utils.CViewAnimationService;
import com.obdavik.tech.utils.IDragSource;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

public class CMixCountLesson extends Activity implements ILesson, AdapterView.OnItemClickListener, View.OnTouchListener, View.OnClickListener
{	
	private	CDragController					m_dragController;
	private	CDragLayer						m_dragLayer;
	private	LinearLayout					m_currentQuestionDragLayout;
	private HashMap<Integer, Integer>		m_imageIdToDropId;
	private static int s_imageFamiliesNumber= 9;
	
	private	boolean							m_isFullVersion;
	
	/**
	 * Set by startSelection while a tap's feedback is running. While true, further poster taps are
	 * ignored and the delayed spoken prompts in loadQuestion stay silent.
	 */
	private boolean 						m_clickIsStillHandled;
	/**
	 * Reset each time loadQuestion shows a question, and returned by getLastQuestionStartTime.
	 */
	private Date							m_currentQuestionStartTime;
	/**
	 * Filled once in onCreate with m_data.m_levelQuestionsNum entries and indexed by question
	 * number minus one.
	 */
	private CCountQuestion[]				m_questions;
	private CMultiLevelsLessonData			m_data;
	/**
	 * 1-based, so question 1 reads m_questions[0].
	 */
	private int								m_currentQuestionIndex;
	/**
	 * Points at the poster built with the correct counts, so finishQuestion can draw the check
	 * mark on it whichever poster was tapped.
	 */
	private RelativeLayout					m_correctAnswerView;
	private CCountQuestion					m_currentQuestion;
	/**
	 * Holds one view per picture copy on the board, in shuffled order. Each view's tag holds its
	 * drawable id, which handleIncorrectanswer matches against the question's family ids.
	 */
	private	ImageView[]						m_currentQuestionObjects;
	private static int 						s_objectsNumber = 20;
	
	/**
	 * Five poster backgrounds. addAnswers shuffles this array in place and takes the first three,
	 * so the three posters of a question always differ.
	 */
	private Integer[]	m_kids =
	{
		R.drawable.mix_cnt_nmb_cd1, R.drawable.mix_cnt_nmb_cd3, R.drawable.mix_cnt_nmb_cd4, R.drawable.mix_cnt_nmb_cd6, R.drawable.mix_cnt_nmb_cd8,
	};
	
	/**
	 * Indexed by count minus one, so every count shown on a poster must lie between 1 and 9.
	 */
	private Integer[] m_numbers =
	{
		R.drawable.mix_cnt_no_1, R.drawable.mix_cnt_no_2 ,R.drawable.mix_cnt_no_3 ,R.drawable.mix_cnt_no_4 ,R.drawable.mix_cnt_no_5, R.drawable.mix_cnt_no_6, R.drawable.mix_cnt_no_7 ,R.drawable.mix_cnt_no_8, R.drawable.mix_cnt_no_9,
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        // requestWindowFeature has to run before setContentView, or Android rejects the window
        // feature.
        super.onCreate(savedInstanceState);
        
       	requestWindowFeature(Window.FEATURE_NO_TITLE);
   	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
   	    									   WindowManager.LayoutParams.FLAG_FULLSCREEN);		
   	    setContentView(R.layout.mix_count);
   	    setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
   	
   	    // The question count and other lesson settings are set before fillQuestions runs, because
   	    // fillQuestions sizes m_questions from m_levelQuestionsNum.
   	    m_data                   	= new CMultiLevelsLessonData(this);
   	    m_data.m_levelQuestionsNum  = 24;
		m_data.m_timeOut            = 60;
   	    m_data.m_numOfSolvesToGetGift = 4;
   	    m_currentQuestionIndex      = 1;
   	    m_data.m_lastFreeQuestionNumber = 6;
   	   
		m_isFullVersion	 = m_data.m_applicationController.isFullVersion();
   	    
   	    fillQuestions();
   	    
		loadCurrentQuestion();
	    m_data.turnOnLessonMusic();
   	}    
	
	int getBuyImage()
	{
		return m_data.image("buy_full_count_mix");
	}
	
	@Override public void loadNextQuestion()
	{    
		m_currentQuestionIndex ++;
		
		// When the next question is behind a purchase, the buy popup is shown instead and the
		// index stays advanced.
		if (m_data.isQuestionForPurchase(m_currentQuestionIndex) == true)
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
	
	@Override public void finishCurrentQuestion()
	{		
		// Scores the current question at the current level with three stars.
		finishQuestion(m_data.m_currentLevel, m_currentQuestionIndex, 3);
	}
	
	/**
	 * Takes the larger of two widths: 780/1280 of the display width, or four and a half cells. For
	 * example, a 1280-pixel display gives 780, and a 200-pixel cell gives 900, so 900 is returned.
	 */
	private int getGridWidth(int cellWidth)
	{
		int width1 = getDisplayWidth() * 780 / 1280;
		
		int width2 = cellWidth * 9 / 2;
		
		return Math.max(width1, width2); 
	}

	private void loadQuestion(int questionNumber)
	{                
		// The lesson uses a single level, so level 0 is passed to every purchase and range check
		// below.
		int level = 0;
		
        // A question that needs purchase, or that lies past the level's question count, stops the
        // timer and closes the activity instead of showing anything.
        if (m_data.m_applicationController.isQuestionForPurchase(this.getType(), level, questionNumber) == true      
        	||  m_data.isQuestionNumberExceedingLevelQuestionsNumber(level, questionNumber) == true)
        {
			m_data.endTimer();
        	finish();
        	
        	return;
        }        
	    
	    m_currentQuestion			 		 = m_questions[questionNumber - 1];
		m_currentQuestionStartTime 			 = new Date();
	    m_data.m_currentLevel				 = level;
	    m_data.m_currentQuestionNumber 		 = questionNumber;

	    // The two spoken prompts are scheduled only when the question number equals 100. The first
	    // plays after 1 s, and the second after 2 s plus the length of the first clip, so they
	    // never overlap.
	    if (m_data.m_currentQuestionNumber == 100)
	    {
	    	Handler handler = new Handler();  
		    
			handler.postDelayed(new Runnable() 
            { 
 	            public void run() 
 	            {
    		       if (m_clickIsStillHandled == false && m_data.m_applicationIsActive == true)
    		       {
    		    	   Integer[] files = new Integer[1];
    		    	   
    		    	   files[0] = m_data.audio("how_many_of_each_do_u_see");
       		    	       		    	   
      		    	   m_data.playAudioAfterTime(files, 0, 0);
    		       }
 	            } 
 	        }, 1000); 
			
			
			long timeToWait = 2000 + m_data.m_examAudioPlayer.getRawFileLength(m_data.audio("how_many_of_each_do_u_see"));
			
			handler.postDelayed(new Runnable() 
	        { 
	            public void run() 
	            {
		        	if (m_clickIsStillHandled == false && m_data.m_applicationIsActive == true)
		        	{
		 		    	Integer[] files = new Integer[1];
		 		    	
		 		    	files[0] = m_data.audio("tap_the_right_answer");
		 		    		 		    	   
		 		    	m_data.playAudioAfterTime(files, 0, 0);
		        	}
	            } 
	        }, timeToWait);
	    }
	    
	    // The same root layout is reused for every question, so it is passed to clearWindow before
	    // the new header, board and answer rows are added.
	    RelativeLayout layout = (RelativeLayout) findViewById(R.id.mix_count_layout);
	    
	    m_data.clearWindow(layout);
	    
		layout.setBackgroundResource(R.drawable.mix_cnt_bg);

		// Heights are fractions of 768. The header takes 85, the answers take 358, and the board
		// gets the remainder. On a 768-pixel-high display that is 85, 358 and 325.
		int headerHeight 	= getHeaderHeight();
		int	boardLayoutHeight		= getBoardLayoutHeight();
		int	answersLayoutHeight		= getAnswersLayoutHeight();
		m_data.m_displayService.getRegularSideMargin();
			
		RelativeLayout headerLayout = new RelativeLayout(this);
		// The explicit ids let the board's BELOW rule refer to the header.
		headerLayout.setId(31);
		LayoutParams headerParams = new LayoutParams(LayoutParams.FILL_PARENT, headerHeight);
		headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			
		RelativeLayout boardLayout = new RelativeLayout(this);
		boardLayout.setId(32);
		LayoutParams boardParams = new LayoutParams(LayoutParams.FILL_PARENT, boardLayoutHeight);
		boardParams.addRule(RelativeLayout.BELOW, headerLayout.getId());
			
		RelativeLayout answersLayout = new RelativeLayout(this);
		answersLayout.setId(33);
		LayoutParams answersParams = new LayoutParams(LayoutParams.FILL_PARENT, answersLayoutHeight);
		answersParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		layout.addView(headerLayout, headerParams);
		layout.addView(boardLayout, boardParams);
		layout.addView(answersLayout, answersParams);
		
		m_data.addExitQuestionButton(layout, R.drawable.back_1, R.drawable.shapes_bg, true);
		m_data.addHelp(this, layout, R.drawable.about_1);

		int starLayoutWidth 	= getStarLayoutWidth();
		int	starLayoutHeight 	= getStarLayoutHeight();
		int	ribonLayoutWidth 	= getRibonLayoutWidth();
		int	ribonLayoutHeight 	= getRibonLayoutHeight();
				
		m_data.addStars(headerLayout, starLayoutWidth, starLayoutHeight, ribonLayoutWidth, ribonLayoutHeight);
		
		// The answers start appearing 200 ms after the moment addImages returns, which is when the
		// last picture copy has popped in.
		long timeToShowImages = addImages(boardLayout);
		addAnswers(answersLayout, timeToShowImages);
		
		m_data.loadAdIfNeeded();
	}
	
	public long playHelp()
	{
		Integer [] files = new Integer[2];

		files[0] = m_data.audio("how_many_of_each_do_u_see");
		files[1] = m_data.audio("tap_the_right_answer");

		// Both prompts are queued after a 300 ms delay, and the value from playAudioAfterTime is
		// returned to the caller.
		return m_data.playAudioAfterTime(files,300,0);		
	}
	
	private int getAnswersLayoutHeight()
	{
		int displayHeight = getDisplayHeight();
		
		// For example, a 720-pixel-high display gives 720 * 358 / 768 = 335 with integer division.
		return displayHeight * 358 / 768;
	}
	
	private int getBoardWidth()
	{
		int displayHeight = getDisplayHeight();
		
		// The board width comes from the display height, and getBoardHeight takes its height from
		// the board drawable's aspect ratio, so the board keeps its proportions on any screen.
		return displayHeight * 540 / 768;
	}
	
	private int getBoardHeight()
	{
		int boardWidth = getBoardWidth();
		
		return CImageService.getScalledHeight(this, R.drawable.mix_cnt_board, boardWidth);
	}
	
	/**
	 * Expands the question into one entry per copy and shuffles them. For example, images {A, B}
	 * with counts {3, 5} become the eight entries AAABBBBB before the shuffle. The copies are laid
	 * out in rows, starting invisible, and a pop-in with a click sound is scheduled for each one.
	 * The return value is the delay after which the last pop-in has been scheduled.
	 */
	private long addImages(RelativeLayout layout)
	{
		int boardWidth = getBoardWidth();
		int boardHeight = getBoardHeight();
		
		RelativeLayout imagesLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams imagesLayoutParams = new RelativeLayout.LayoutParams(boardWidth, boardHeight);
		imagesLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layout.addView(imagesLayout, imagesLayoutParams);
		
		imagesLayout.setBackgroundResource(R.drawable.mix_cnt_board);
		
		RelativeLayout linesLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams linesLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		linesLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		imagesLayout.addView(linesLayout, linesLayoutParams);
		
		Integer[] representativeThumbIds = m_currentQuestion.m_images;
		Integer[] representativeCounters = m_currentQuestion.m_imagesCount;
		
		int imagesNumber = m_currentQuestion.getImagesNumber();
		Integer[] imageThumbIds = new Integer[imagesNumber];
		
		int k=0;
		
		for(int i=0; i < representativeCounters.length; i++)
		{
			int cnt = representativeCounters[i];
			
			Log.i("", "image = " + representativeThumbIds[i] + "; had " + cnt + " copies!");
			
			for(int j=0; j < cnt; j++)
			{
				imageThumbIds[k++] = representativeThumbIds[i];
			}
		}
		
		m_data.m_randomService.shuffle(imageThumbIds);
		
		Log.i("", "total images = " + imagesNumber);
		
		// For example, 8 copies give 2 lines of ceil(8/2) = 4, and 11 copies give 3 lines of 4,
		// with 3 copies on the last line.
		int linesNumber = getImageLines(imagesNumber);
		int imagesPerLine = getImagesPerLine(imagesNumber);
				
		int imageDimensions = getImageDimensions(imagesNumber);
		
		Log.i("", "lines = " + linesNumber +"; imagesPerLine = " + imagesPerLine + "; imageDimensions = " + imageDimensions);

		m_currentQuestionObjects = new ImageView[imagesNumber];
		LinearLayout prevLine = null;
		
		for(int l = 0; l < linesNumber; l++)
		{
			LinearLayout line = new LinearLayout(this);
			// Each line gets the id 100 + l, so the next line can be placed BELOW it.
			line.setId(100 + l);
			RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, imageDimensions);
			
			lineParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			
			if (prevLine != null)
			{
				lineParams.addRule(RelativeLayout.BELOW, prevLine.getId());
			}
			linesLayout.addView(line, lineParams);
			
			// The second bound stops the last line once every copy has been placed, since that
			// line may be shorter than imagesPerLine.
			for(int i=0; i < imagesPerLine && (l * imagesPerLine + i) < imagesNumber; i++)
			{
				Integer imageThumbId = imageThumbIds[l * imagesPerLine + i];
				
				RelativeLayout imageLayout = new RelativeLayout(this);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageDimensions, imageDimensions);
				
				line.addView(imageLayout, params);
				
				// The picture fills 90% of its square cell and is centered in it, which leaves a
				// small gap between neighbouring copies.
				ImageView image = CImageService.addImageWithWidthToLayout(imageThumbId, imageDimensions * 9 / 10, 
															              imageLayout, 0, 0, 0, 0, RelativeLayout.CENTER_IN_PARENT, null);
				// The tag keeps the drawable id, so the copy can later be matched to its family.
				image.setTag(imageThumbId);
				m_currentQuestionObjects[l * imagesPerLine + i] = image;
				image.setVisibility(View.INVISIBLE);
			}
			
			prevLine = line;
		}
		
		// Pop-ins are staggered: the first comes at 500 ms, and each next one comes after the
		// click clip's length plus 100 ms. The scale-up animation lasts as long as the click clip.
		long timeToWait = 500;
		
		for(final ImageView image : m_currentQuestionObjects)
		{
			 Handler startHandler = new Handler();
			 
			 startHandler.postDelayed(new Runnable() 
	            { 
	                public void run() 
	                {
	                   final long multiMediaTime = m_data.m_examAudioPlayer.getRawFileLength(R.raw.multimedia_button_click_37);

		                m_data.playAudioAfterTime(new Integer[]{m_data.audio("multimedia_button_click_37")}, 0,0);
	                	   
		                image.setVisibility(View.VISIBLE);
		                   
		                CViewAnimationService.scaleAnimation(image, 0.0f, 1.0f, 0.0f, 1.0f, multiMediaTime, 0);
	                } 
	            }, timeToWait); 
			 
			 timeToWait += (m_data.m_examAudioPlayer.getRawFileLength(m_data.audio("multimedia_button_click_37")) + 100);
		}
		
		return timeToWait;
	}

	private void addAnswers(RelativeLayout layout, long timeToShowImages)
	{
		// Shuffling in place means each question picks three different backgrounds out of the
		// five.
		m_data.m_randomService.shuffle(m_kids);
		
		Integer[] answersBgs = new Integer[]{m_kids[0], m_kids[1], m_kids[2]};
		// Index 1 holds the correct counts, and indices 0 and 2 hold the two wrong count sets from
		// CCountQuestion.
		Integer[][] answersCount = new Integer[][] {m_currentQuestion.m_incorrectAnswersCount[0], 
												   m_currentQuestion.m_imagesCount, 
												   m_currentQuestion.m_incorrectAnswersCount[1]};
		RelativeLayout[] answers = new RelativeLayout[3];
		
		for(int i=0; i < answersBgs.length; i++)
		{
			Log.i("", "answers count for kid # " + i + " is " + Arrays.toString(answersCount[i]));
			
			// the middle entry holds the correct counts
			boolean isCorrectAnswer = (i == 1);
			
			answers[i] = createAnswer(answersBgs[i], m_currentQuestion.m_images, answersCount[i], isCorrectAnswer);
		}
		
		int displayWidth = getDisplayWidth();
		int answersLayoutHeight = getAnswersLayoutHeight();
		
		final LinearLayout answersLayout = new LinearLayout(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(displayWidth, answersLayoutHeight);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		long timeToShowAnswer = timeToShowImages + 200;
		
		layout.addView(answersLayout, params);
		
		// The posters are added rotated by startIndex, so the correct one does not always sit in
		// the middle. For example, with startIndex 2 the order is answers[2], answers[0],
		// answers[1], and the correct poster ends up last.
		int startIndex = m_data.m_randomService.rand(0, 2);
		
		for(int i=0; i < answersBgs.length; i++)
		{
			final RelativeLayout answer = answers[(i + startIndex) % 3];
			// This walks from the cell to the poster and then to its count-row area, which
			// createAnswer inserted at child index 0 both times. Only that area is hidden and then
			// slid up by its own height.
			final View answerImages = ((RelativeLayout) answer.getChildAt(0)).getChildAt(0);
			answerImages.setVisibility(View.INVISIBLE);
			
			answersLayout.addView(answer);
			
			// All three posters are revealed at the same moment, so only the first one plays the
			// sound, to avoid playing it three times at once.
			final boolean playTcheck = (i == 0)? true : false;
			
			Handler handler = new Handler();  
            
            handler.postDelayed(new Runnable() 
            { 
                public void run() 
                {
                	if (playTcheck == true)
                	{
                		m_data.playAudioAfterTime(new Integer[]{m_data.audio("tcheck")}, 0,0);
                	}
                	answerImages.setVisibility(View.VISIBLE);
    				
    				final int fromY = answerImages.getLayoutParams().height;
    				
    				CViewAnimationService.move(answerImages, 0, 0, fromY, 0, 1000, null);     				
    				
                } 
            }, timeToShowAnswer);             
		}
	}
	
	private int getSingleAnswerLayoutWidth()
	{
		int displayWidth = getDisplayWidth();
		
		// One third of the display width, so three posters fit side by side.
		return displayWidth / 3;
	}
	
	/**
	 * Builds one poster cell. The square poster is min(85% of the cell width, 95% of the cell
	 * height), and its top margin takes two thirds of the leftover height, so it sits lower than
	 * center. The count rows sit in a sub-area of the poster, with offsets and size given as
	 * fractions of 450. Each row holds a family picture, an equal sign and a number image, each
	 * 2/7 of the sub-area width across. For example, a 450-pixel poster gives a 250 by 275 area,
	 * 71-pixel images and an 18-pixel gap between them.
	 */
	private RelativeLayout createAnswer(Integer answerBg, Integer[] images, Integer[] counters, final boolean isCorrectAnswer)
	{
		final int answerLayoutHeight = getAnswersLayoutHeight();
		final int answerLayoutWidth = getSingleAnswerLayoutWidth();
		
		RelativeLayout cellLayout = new RelativeLayout(this);
		LinearLayout.LayoutParams cellLayoutParams = new LinearLayout.LayoutParams(answerLayoutWidth, answerLayoutHeight);
		cellLayout.setLayoutParams(cellLayoutParams);

		int answerLayoutDimension = Math.min(answerLayoutWidth * 85 / 100, answerLayoutHeight * 95 / 100);
		
		final RelativeLayout answerLayout = new RelativeLayout(this);
		answerLayout.setBackgroundResource(answerBg);
		
		RelativeLayout.LayoutParams answerLayoutParams = new RelativeLayout.LayoutParams(answerLayoutDimension, answerLayoutDimension);
		answerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		int topMargin = (answerLayoutHeight - answerLayoutDimension) * 2 / 3;
		answerLayoutParams.setMargins(0, topMargin, 0, 0);
		cellLayout.addView(answerLayout, 0, answerLayoutParams);
		
		RelativeLayout imagesLayout = new RelativeLayout(this);
		int imageLayoutWidth = answerLayoutDimension * 250 / 450;
		int imageLayoutHeight = answerLayoutDimension * 275 / 450;
		RelativeLayout.LayoutParams imagesLayoutParams = new RelativeLayout.LayoutParams(imageLayoutWidth, imageLayoutHeight);
		int imagesLayoutLeftMargin = answerLayoutDimension * 175 / 450;
		int imagesLayoutTopMargin = answerLayoutDimension * 145 / 450;
		imagesLayoutParams.setMargins(imagesLayoutLeftMargin, imagesLayoutTopMargin, 0, 0);
		answerLayout.addView(imagesLayout, 0, imagesLayoutParams);
		
		int imageDimension = imageLayoutWidth * 2 / 7;
		
		int lineHeight = imageDimension;

		int linesNumber = images.length;
		
		LinearLayout prevLine = null;
		
		// Spreads the rows over the area's height, capped at one row height. For 3 rows: (275 -
		// 213) / 2 = 31. For 2 rows: 275 - 142 = 133, capped to 71. fillQuestions only builds
		// questions with 2 or 3 pictures.
		int linesTopMargin = (imageLayoutHeight - linesNumber * lineHeight) / (linesNumber - 1);
		
		linesTopMargin = Math.min(linesTopMargin, lineHeight);
		
		for(int i=0; i < linesNumber; i++)
		{
			// image, "=" sign and the count
			Integer[] lineImages = new Integer[]{images[i], R.drawable.mix_cnt_equal, m_numbers[counters[i] - 1]};
			
			int leftMargin = (imageLayoutWidth - imageDimension * 3) / 2;
			
			LinearLayout line = new LinearLayout(this);
			line.setId(150 + i);
			RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(imageLayoutWidth, lineHeight);
			int currLineTopMargin = (i == 0)? 0 : linesTopMargin;
			lineParams.setMargins(0, currLineTopMargin, 0, 0);
			
			if (prevLine != null)
			{
				lineParams.addRule(RelativeLayout.BELOW, prevLine.getId());
			}
			
			imagesLayout.addView(line, lineParams);
			
			CImageService.addImageToLayout(lineImages[0], imageDimension, imageDimension, 0, 0, 0, 0, line);
			CImageService.addImageToLayout(lineImages[1], imageDimension, imageDimension, leftMargin, 0, 0, 0, line);
			CImageService.addImageToLayout(lineImages[2], imageDimension, imageDimension, leftMargin, 0, 0, 0, line);
			
			prevLine = line;
		}
		
		if (isCorrectAnswer)
		{
			m_correctAnswerView = answerLayout;
		}
		
		// The tap target is the count-row area, not the whole poster.
		imagesLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				handleClick(answerLayout, isCorrectAnswer);
			}
		});
		
		return cellLayout;
	}
	
	protected void handleClick(RelativeLayout view, boolean isCorrectAnswer)
	{
		// A tap made while earlier feedback is still running is ignored. The gate stays held until
		// finishQuestion or handleIncorrectanswer releases it after its delays.
		if (startSelection() == true)
		{
			m_data.m_examAudioPlayer.playSimpleClickSound();			
		
			if (isCorrectAnswer == true)
			{
				finishQuestion(0, m_currentQuestionIndex, 3);
			}
			else
			{
				handleIncorrectanswer(view);
			}	
		}
	}
	
	/**
	 * Draws an X on the tapped poster, then goes through the families in order. Each step fades in
	 * that family's copies, fades out the others, and asks how many are seen. Afterwards every
	 * copy outside the last family is faded back, the final question is asked, and the tap gate is
	 * released. Example timing: if the X takes T ms and the first family has 3 copies, its prompt
	 * plays at T + 1000 and the next family's step starts at T + 1500 plus that prompt's length.
	 */
	private void handleIncorrectanswer(RelativeLayout view)
	{		
		final Date handleCallTime = new Date();
		long timeToWait = 0;
		
		long timeToShowX = m_data.addX(view);
		timeToWait = Math.max(timeToWait, timeToShowX);		
		final Integer [] questions = new Integer[3];

		questions [0] = m_data.audio("how_many_do_u_see_now");
		questions [1] = m_data.audio("now_how_many_do_u_see");
		questions [2] = m_data.audio("now_how_many_do_u_see");
		
		// show each image family alone in turn while asking for its count
		for(int indexOfImageToShow = 0; indexOfImageToShow < m_currentQuestion.m_images.length; indexOfImageToShow ++)
		{
				final Integer imageThumbIdToShow = m_currentQuestion.m_images[indexOfImageToShow];
				// On the first pass this value is not used, because every copy outside the first
				// family is faded out.
				final Integer prevShownImageThumbId = (indexOfImageToShow > 0)? m_currentQuestion.m_images[indexOfImageToShow - 1] : 0;
				
				int numberOfShhownImages = 0;
				
				// The first family gets one wording and the later families get the other, picked
				// by index modulo the array length.
				final Integer fileId = questions [indexOfImageToShow % questions.length];
				
				for (ImageView image: m_currentQuestionObjects)
				{
					numberOfShhownImages += (image.getTag().equals(imageThumbIdToShow))? 1 : 0; 

					// fadeIn and fadeOut test opposite tag matches, so at most one is true for a
					// copy. Copies of families that are already hidden are left untouched on later
					// passes.
					boolean fadeIn = (image.getTag().equals(imageThumbIdToShow)) && (indexOfImageToShow != 0);
					
					boolean fadeOut = (image.getTag().equals(imageThumbIdToShow) == false) && 
							          ((indexOfImageToShow == 0)  || image.getTag().equals(prevShownImageThumbId));
					
					if (fadeIn == true || fadeOut == true)
					{
						float fromAlpha = fadeIn ? 0f : 1f;
						float toAlpha =  fadeOut ? 0f : 1f;
						
						CViewAnimationService.fade(image, fromAlpha, toAlpha, 2000, 0, timeToWait);						
					}
				}
								
				Handler handler = new Handler();  
	            
	            handler.postDelayed(new Runnable() 
	            { 
	                public void run() 
	                { 	 
	                	// The prompt plays only if m_data.isTimeAfterLessonStart(handleCallTime)
	                	// holds when the delay ends.
	                	if (m_data.isTimeAfterLessonStart(handleCallTime) == true)
	                	{
	                		m_data.playAudioAfterTime(new Integer[]{fileId}, 0,0);
	                	}
	                } 
	            }, 1000 + timeToWait); 
				
				
				// Each step lasts half a second per shown copy plus the length of its prompt.
				timeToWait += (numberOfShhownImages * 500) + m_data.m_examAudioPlayer.getRawFileLength(fileId);
		}
		
		Handler handler = new Handler();  
        
        handler.postDelayed(new Runnable() 
        { 
            public void run() 
            {
            	for (ImageView image: m_currentQuestionObjects)
				{
					// The last family is still visible at this point, so only the other copies
					// need fading back in.
					Integer lastShownImageThumbId = m_currentQuestion.m_images[m_currentQuestion.m_images.length - 1];
					
					if (image.getTag().equals(lastShownImageThumbId) == false)
					{						
						CViewAnimationService.fade(image, 0.0f, 1.1f, 1500, 0, 0);						
					}
				}
            } 
        }, timeToWait); 
        
        timeToWait += 1500;
        
		
		m_data.playAudioAfterTime(new Integer[]{m_data.audio("which_poster_has_all_of_the_right_answers")}, 0,timeToWait);
		
		timeToWait += (m_data.m_examAudioPlayer.getRawFileLength(m_data.audio("which_poster_has_all_of_the_right_answers")) + 500);
		
		Handler finishHandler = new Handler();  
        
		finishHandler.postDelayed(new Runnable()
		{ 
            public void run()
            {
            	// Taps are accepted again only once the whole replay and the closing question have
            	// had time to finish.
            	endSelection();
            } 
        }, timeToWait);
	}

	private int	getHeaderHeight()
	{
		int displayHeight = getDisplayHeight();
		
		// Gives 85 pixels on a 768-pixel-high display.
		return displayHeight * 85 / 768;
	}
	
	private LinearLayout 	addDragImages(RelativeLayout dragLayout, Integer[] dragImages, int containerWidth)
	{			
		int displayWidth 	= getDisplayWidth();
		int dropViewWidth 	= displayWidth * 88 / 100;
		
		LinearLayout dragView = new LinearLayout(this);
		RelativeLayout.LayoutParams dragViewParams = new RelativeLayout.LayoutParams(dropViewWidth, LayoutParams.WRAP_CONTENT);
		dragViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		dragLayout.addView(dragView, dragViewParams);
		
		// Splits the row's free width into five gaps around four containers. For example, a
		// 1280-pixel display gives a 1126-pixel row, and 200-pixel containers then leave gaps of
		// (1126 - 800) / 5 = 65.
		int leftMargin = (dropViewWidth - containerWidth * 4) / 5;
		int imageWidth = containerWidth * 200 / 230;
		for (Integer thumbId : dragImages)
		{
			int containerHeight = CImageService.getScalledHeight(this, R.drawable.patterns_card, containerWidth);
			
			RelativeLayout imageLayout = new RelativeLayout(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(containerWidth, containerHeight);
			params.setMargins(leftMargin, 0, 0, 0);
			dragView.addView(imageLayout, params);
			
			ImageView imageView = new ImageView(this);
			RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(imageWidth, imageWidth);
			imageParams.setMargins(leftMargin, 0, 0, 0);
			imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			imageView.setBackgroundResource(thumbId);
			// The view id is set to the drawable id, which lets drop targets be matched to it by
			// id.
			imageView.setId(thumbId);
			imageView.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					m_data.m_examAudioPlayer.playSimpleClickSound();
				}
				
			});
			imageLayout.addView(imageView, imageParams);
		}
		return dragView;
	}
	

	public void checkAnswer(Integer thumbId)
	{
	}
	
	private int getDisplayWidth()
	{
		return m_data.m_displayService.getWidth();
	}
	
	private int getDisplayHeight()
	{
		return m_data.m_displayService.getHeight();
	}
	
	private int getDropHeight(int headerHeight)
	{
		int displayHeight = getDisplayHeight();
		
		// Half the display height, minus the header.
		return displayHeight * 5 / 10 - headerHeight;		
	}
	
	private int getImagesLayoutWidth(int headerHeight)
	{
		int dropHeight = getDropHeight(headerHeight);
		int displayWidth = getDisplayWidth();
		int imageByWidth = displayWidth / 5;
		
		// The smaller of the drop height and one fifth of the display width.
		return Math.min(dropHeight, imageByWidth);
	}

	private int getCurrentQuestion()
	{
		return m_currentQuestionIndex;
	}

	private void matchDragDropIds()
	{
	}
	
	private int getBoardLayoutHeight()
	{
		int displayHeight = getDisplayHeight();
		
		return displayHeight - getHeaderHeight() - getAnswersLayoutHeight();
	}

	private int getImagesLayoutWidth()
	{
		int displayWidth = getDisplayWidth();
		
		return displayWidth * 75;
	}

	/**
	 * At most 2 copies use 1 line, 3 to 10 copies use 2 lines, and more than 10 use 3 lines. The
	 * largest question, 3 pictures of 9 copies each, gives 27 copies on 3 lines.
	 */
	int getImageLines(int images)
	{
		int lines = 2;
		
		if (images <= 2)
		{
			lines = 1;
		}
		else
		if (images > 10)
		{
			lines = 3;
		}
		
		return lines;
	}
	
	private int getImageDimensions(int currentQuestionImages)
	{
		int imagesLayoutHeight = getBoardHeight() * 90 / 100;
		int imagesLayoutWidth = getBoardWidth() * 90 / 100;

		int linesNumber = getImageLines(currentQuestionImages);
		int imagesPerLine = getImagesPerLine(currentQuestionImages);
		
		// The cell side is limited by both board dimensions, using 90% of each. For example, a
		// 540-pixel-wide board with 5 copies per line allows 486 / 5 = 97 pixels before the height
		// limit is applied.
		return Math.min(imagesLayoutWidth / imagesPerLine, imagesLayoutHeight / linesNumber);
	}

	private int getImagesPerLine(int questionImages)
	{
		int linesNumber = getImageLines(questionImages);
		
		// Uses float division so that ceil rounds up. For example, 7 copies on 2 lines gives 4 per
		// line.
		return (int)Math.ceil((float)questionImages / linesNumber);
	}
	
	/**
	 * Picks imagesNumber different pictures out of the family's four by shuffling the indexes 1 to
	 * 4, then resolves each one by drawable name. imagesNumber must not exceed 4.
	 */
	private Integer[] getFamilyQuestionImages(Integer familyIndex, int imagesNumber)
	{
		Integer[] imageIndexes = new Integer[]{1,2,3,4};
		
		m_data.m_randomService.shuffle(imageIndexes);
		
		Integer thumbIds[] = new Integer[imagesNumber];
		
		for(int i=0; i < thumbIds.length; i++)
		{
			thumbIds[i] = CImageService.getImageThumbId(this, "mix_cnt_pic" + Integer.toString(familyIndex) + "_" + Integer.toString(imageIndexes[i]));
		}
		
		return thumbIds;
	}
	
	/**
	 * Draws counts[0] from rand(median, maxNumber) and counts[1] from rand(minNumber, median), so
	 * a question mixes a high count with a low one. The shuffle then hides which position holds
	 * which. For example, min 1 and max 8 give a median of 4.
	 */
	private Integer[] generateQuestionObjectNumbers(int minNumber, int maxNumber, int objectsNumber)
	{		
		Integer counts[] = new Integer[objectsNumber];

		int median = (minNumber + maxNumber) / 2; 
				
		counts[0] = m_data.m_randomService.rand(median, maxNumber);
		counts[1] = m_data.m_randomService.rand(minNumber, median);
		
		for(int i=2; i < objectsNumber; i++)
		{
			counts[i] = m_data.m_randomService.rand(minNumber, maxNumber);
		}
		
		m_data.m_randomService.shuffle(counts);
		
		return counts;
	}
	
	/**
	 * Six picture families are shuffled. Questions 0 to 3 use 2 pictures with counts from 1 to 8
	 * and complexity 1. Questions 4 to 7 use 3 pictures from 3 to 7, and questions 8 to 11 use 3
	 * pictures from 2 to 8, both with complexity 2. The rest use 3 pictures from 3 to 9 with
	 * complexity 3. Families cycle by index modulo 6, so question 8 reuses the family at slot 2.
	 */
	private void fillQuestions()
	{
		m_questions = new CCountQuestion[m_data.m_levelQuestionsNum];

		Integer[] imageFamilyIndexes = new Integer[]{7, 8, 11, 12, 13, 14};
		
		m_data.m_randomService.shuffle(imageFamilyIndexes);
				
		for(int i=0;i < 4; i++)
		{
			Integer[] images = getFamilyQuestionImages(imageFamilyIndexes[i], 2);
			Integer[] counters = generateQuestionObjectNumbers(1, 8, 2);
						
			m_questions[i] = new CCountQuestion(images, counters, 1);
		}
		
		for(int i=4;i < 8; i++)
		{
			int familyIndex = imageFamilyIndexes[i % imageFamilyIndexes.length];
			
			Integer[] images = getFamilyQuestionImages(familyIndex, 3);
			Integer[] counters = generateQuestionObjectNumbers(3, 7, 3);
			
			m_questions[i] = new CCountQuestion(images, counters, 2);
		}
		
		for(int i=8;i < 12; i++)
		{
			int familyIndex = imageFamilyIndexes[i % imageFamilyIndexes.length];
			
			Integer[] images = getFamilyQuestionImages(familyIndex, 3);
			Integer[] counters = generateQuestionObjectNumbers(2, 8, 3);
			
			m_questions[i] = new CCountQuestion(images, counters, 2);
		}
				
		for(int i=12;i < m_data.m_levelQuestionsNum; i++)
		{
			int familyIndex = imageFamilyIndexes[i  % imageFamilyIndexes.length];
			
			Integer[] images = getFamilyQuestionImages(familyIndex, 3);
			Integer[] counters = generateQuestionObjectNumbers(3, 9, 3);
			
			m_questions[i] = new CCountQuestion(images, counters, 3);
		}
	}
	
	/**
	 * Holds the picture ids of one question, the correct count for each picture, and two wrong
	 * count sets built from the complexity.
	 */
	private class CCountQuestion
	{
		public final static int s_incorrectAnswersNumber=2;
		public Integer[] m_images;
		public Integer[] m_imagesCount;
		public Integer[][] m_incorrectAnswersCount;
		
		public CCountQuestion(Integer[] images, Integer[] imagesCount, int complexity)
		{
			m_images = images;
			m_imagesCount = imagesCount;

			createIncorrectAnswers(complexity);
		}
		
		/**
		 * Complexity 1 redraws every count from rand(1, 9) until it differs from the correct one.
		 * Complexity 2 copies the correct count at position i of wrong set i and draws the others
		 * on the far side of the correct value. For example, a correct 6 draws from 1 to 5, and a
		 * correct 3 draws from 4 to 9. Complexity 3 changes only position i of set i by one. For
		 * example, counts {6, 2, 5} give the sets {5, 2, 5} and {6, 3, 5}.
		 */
		private void createIncorrectAnswers(int complexity)
		{
			m_incorrectAnswersCount = new Integer[s_incorrectAnswersNumber][m_imagesCount.length];

			if (complexity == 1)
			{
				for(int i=0; i < s_incorrectAnswersNumber; i++)
				{
					for(int j=0; j < m_imagesCount.length; j++)
					{
						int correctCount = m_imagesCount[j];

						int rand = m_data.m_randomService.rand(1, 9);

						while(correctCount == rand)
						{
							rand = m_data.m_randomService.rand(1, 9);
						}

						m_incorrectAnswersCount[i][j] = rand;
					}
				}	
			}
			else
			if (complexity == 2)
			{
				for(int i=0; i < s_incorrectAnswersNumber; i++)
				{
					for(int j=0; j < m_imagesCount.length; j++)
					{
						int correctCount = m_imagesCount[j];
						
						if (i == j)
						{
							m_incorrectAnswersCount[i][j] = correctCount;
						}
						else
						{
							int min = (correctCount > 4)? 1 : correctCount + 1;
							int max = (min > correctCount)? 9 : correctCount - 1;
							
							int rand = m_data.m_randomService.rand(min, max);
							
							m_incorrectAnswersCount[i][j] = rand;
						}
					}
				}
			}
			else
			{
				for(int i=0; i < s_incorrectAnswersNumber; i++)
				{
					for(int j=0; j < m_imagesCount.length; j++)
					{
						int correctCount = m_imagesCount[j];
						
						if (i == j)
						{
							m_incorrectAnswersCount[i][j] = (correctCount > 4)? correctCount - 1 : correctCount + 1;
						}
						else
						{
							m_incorrectAnswersCount[i][j] = correctCount;
						}
					}
				}
			}
		}
		
		/**
		 * The total number of copies on the board. For example, counts {3, 5} give 8.
		 */
		public int getImagesNumber()
		{
			int imagesCount = 0;
			
			for (Integer cnt : m_imagesCount)
			{
				imagesCount += cnt;
			}
			
			return imagesCount;
		}
	}

	private boolean startSelection()
	{
		// Acts as a check-and-set: the first caller gets true and holds the gate, and later
		// callers get false until endSelection.
		if (m_clickIsStillHandled == true)
		{
			return false;
		}
		m_clickIsStillHandled = true;
				
		return true;
	}
	private void endSelection()
	{
		m_clickIsStillHandled = false;		
	}
	
	private boolean startDrag(View view)
	{		
		// The view must implement IDragSource, or this cast throws a ClassCastException.
		IDragSource dragSource = (IDragSource) view;

		m_dragController.startDrag(view, dragSource, dragSource, CDragController.DRAG_ACTION_MOVE);
		
		return true;
	}

    public void onItemClick(AdapterView<?> parent, View itemView, int clickedPosition, long id)
    {
		if (startSelection() == true)
		{
			Log.i("MatchLesson: onItemClick", "clicked on view at position:" + Integer.toString(clickedPosition));
						
			// The last child of the drag layout is the image being placed. A match is found when
			// its drop id equals the clicked item's id.
			if (m_currentQuestionDragLayout.getChildCount() != 0)
        	{
        		CDragableImageView currentDragImage = (CDragableImageView) m_currentQuestionDragLayout.getChildAt(m_currentQuestionDragLayout.getChildCount() - 1);
        		
        		CDragableImageView clickedView = (CDragableImageView)itemView;
        		
        		if (clickedView.m_acceptDrop == true && currentDragImage.m_enableDrag == true)
        		{
            		startDrag(currentDragImage);
            		
            		if (currentDragImage.getDropId() == clickedView.getId())
            		{
            			clickedView.setTag(clickedPosition);
            			// A filled target stops accepting drops, so the same slot can't be matched
            			// twice.
            			clickedView.m_acceptDrop = false;
            			currentDragImage.onDropCompleted(clickedView, true);
            			endSelection();
            		}
            		else
            		{
            			MediaPlayer mediaPlayer = m_data.m_examAudioPlayer.playIncorrectPeeb();
            			
            			if (mediaPlayer != null)
            			{
            				// On a mismatch, the gate is released only after the error sound
            				// finishes, and the player is released then too. When no player is
            				// returned, the gate is released at once.
            				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            				{
								public void onCompletion(MediaPlayer mp)
								{
									mp.release();
				            		endSelection();								}
            				});
            			}
            			else
            			{
                    		endSelection();
            			}
            		}
            		m_dragController.cancelDrag();           		
        		}
        		else
        		{
        			endSelection();
        		}     		       		
        	}
		}
    }

    public boolean onTouch(View view, MotionEvent event)
	{
    	boolean handledHere = false;
		
    	final int action = event.getAction();
		
		// Only ACTION_DOWN starts a drag and is reported as handled. Every other action returns
		// false.
		if (action == MotionEvent.ACTION_DOWN)
		{
			handledHere = startDrag(view);
		}
		
		return handledHere;
	}
    
	@Override
    protected void onStart()
    {            
    	super.onStart();

        // An analytics session is opened here and closed in onStop, so each visible period is
        // tracked as one session.
        m_data.startFlurrySession(this);
    }
    
    @Override
    protected void onStop()
    {    	
    	super.onStop();
    	
        FlurryAgent.onEndSession(this);
    }
    
    @Override
    public void onResume() 
    {
    	// The lesson state is resumed before the framework's onResume, and paused before the
    	// framework's onPause.
    	m_data.resumeLesson();
		super.onResume();		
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
	
	@Override public void handleExitQuestion(int questionLevel)
	{
    	finish();
	}

	@Override
	public Activity getContext() {
		return this;
	}

	@Override public CApplicationController.TSectionType getType()
	{
		// Returns the section type held statically in CMultiLevelsLessonData.
		return CMultiLevelsLessonData.m_currentSectionType;
	}

	@Override public Date getLastQuestionStartTime()
	{
		return m_currentQuestionStartTime;
	}

	@Override public void setIconView(int level,int questionNumber, ImageView iconView)
	{
	}

	@Override public Integer getQuestionIcon(int level, int questionNumber)
	{
		return null;
	}

	@Override public boolean isNewQuestion(int level, int questionNumber)
	{
		return false;
	}
	private int getStarLayoutWidth()
	{
		// The star area is as wide as the ribbon plus one star height. The star height is the
		// ribbon height scaled by 75/58, the ribbon is 500/1280 of the display width, and the
		// ribbon's height follows the ribbon drawable's aspect ratio. For example, a 1280-pixel
		// display gives a 500-pixel ribbon.
		return getStarLayoutHeight() + getRibonLayoutWidth();
	}
	
	private int getStarLayoutHeight()
	{
		int ribonLayoutHeight = getRibonLayoutHeight();
		
		return 	ribonLayoutHeight * 75 / 58;
	}
	
	private int getRibonLayoutWidth()
	{
		return getDisplayWidth() * 500 / 1280;
	}
	private int getRibonLayoutHeight()
	{
		int starsLayoutWidth = getRibonLayoutWidth();
		
		return CImageService.getScalledHeight(this, R.drawable.ribon, starsLayoutWidth);
	}
	
	public void loadQuestion(int level, int questionNumber)
	{	
	}
	
	/**
	 * Records the stars, plays the success sound, advances the star bar and draws a check mark on
	 * the correct poster. After at least 2 s, or longer if the check mark takes longer, it
	 * releases the tap gate. If the lesson is still active, it then ends the section after the
	 * last question, or shows a gift, or loads the next question.
	 */
	public void finishQuestion(int level, int questionNumber, final int resultStars)
	{
		m_data.finishQuestion(level, questionNumber, resultStars);

		m_data.m_examAudioPlayer.playCorrectAnswer();
		
		int starsLayoutWidth = getRibonLayoutWidth();
		
		m_data.advanceStar(starsLayoutWidth);
		
		long timeToShowV = m_data.addV(m_correctAnswerView);
		
		long timeToWait = Math.max(2000, timeToShowV);
		
		Handler handler = new Handler();  
        
        handler.postDelayed(new Runnable() 
        { 
            public void run() 
            {
        		endSelection();

            	if (m_data.isActive() == true)
            	{
            		// With 24 questions per level, reaching question 24 finishes the section
            		// instead of advancing.
            		if (m_data.m_currentQuestionNumber == m_data.m_levelQuestionsNum)
            		{
                    	m_data.finishSection(R.drawable.fd_2, R.layout.mix_count);                 	
            		}
            		else
            		{
                    	if (m_data.receivedANewGift() == true)
                    	{
                    		m_data.showGiftAndLoadNexQuestion(R.layout.basic_count);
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
	
	public void finishLevel(int level)
	{
	}

	public void loadLevelsPage(int levelToPutOnFocus, boolean loadHelpAnimation)
	{	
	}

	public void exit()
	{
    	finish();
	}

	@Override public void handleTimeOut()
	{
	}

	public boolean isFinishing()
	{
		return false;
	}

	public boolean isExiting()
	{
		return false;
	}

	public void setComplexityLevel(int complexity)
	{		
	}

	public int getComplexityLevel()
	{
		return 0;
	}
	
    public void purchaseFullVersion()
    {
    	m_data.m_applicationController.purchaseFullVersion(this);
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	Log.i("CShapesInMotion", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

    	// The request is forwarded to the billing handler, which handles the purchase flow started
    	// by purchaseFullVersion.
    	m_data.m_applicationController.handleBillingActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onClick(View v)
	{		
	}
}
