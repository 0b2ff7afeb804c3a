/*
 * Runs an addition lesson of 20 generated questions as a full-screen landscape activity. onCreate
 * sets lesson limits on a shared CMultiLevelsLessonData helper (m_data), builds every question up
 * front with fillQuestions, then shows question 1. Each page voices the operands image by image,
 * slides in a grid of four shuffled answer images, and waits for one to be dropped on the question
 * mark. A correct drop goes to finishQuestion, which plays feedback and then ends the section,
 * shows a gift or calls loadNextQuestion; a wrong drop shows an X. The flag taken by
 * startSelection and released by endSelection lets only one drop be handled at a time.
 */
package com.obdavik.tech.mathschool.lib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.obdavik.tech.utils.CApplicationController;
import com.obdavik.tech.utils.CDisplayService;
import com.obdavik.tech.utils.CDragableImageView;
import com.obdavik.tech.utils.CImageService;
import com.obdavik.tech.utils.CPoint;
import com.obdavik.tech.utils.CViewAnimationService;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The ILesson methods are the callbacks of the lesson framework; several of them here only return
 * a fixed value or have an empty body.
 */
public class CAdditionLesson extends Activity implements ILesson,
		AdapterView.OnItemClickListener, View.OnTouchListener, View.OnClickListener {

	/**
	 * Sizes m_questions; fillQuestions fills numbers 1 to 20 with literal loop bounds, so the two
	 * must change together.
	 */
	private static int s_questionsNumber = 20; // Number of total questions
	/**
	 * Set by startSelection and cleared by endSelection; while it is set, drops and item clicks
	 * return without doing anything. A correct answer keeps it set until the delayed step at the
	 * end of finishQuestion.
	 */
	private boolean m_clickIsStillHandled; // boolean value used to flag if
											// duplicate clicks occurring

	private CAdditionQuestion[] m_questions;

	/**
	 * Five views in equation order: left operand, plus, right operand, equals, question mark.
	 * finishQuestion pumps the last one, the question mark.
	 */
	ImageView[] m_equationImageViews;
	/**
	 * 1-based question number; m_questions is indexed with this value minus one.
	 */
	private int m_currentQuestionNumber;

	// hand images for the numbers 1 to 10
	private static Integer[] m_hands = { R.drawable.add_1, R.drawable.add_2,
			R.drawable.add_3, R.drawable.add_4, R.drawable.add_5,
			R.drawable.add_6, R.drawable.add_7, R.drawable.add_8,
			R.drawable.add_9, R.drawable.add_10 };

	/**
	 * Shared helper for audio, display size, random numbers, stars and level state; every other
	 * method reads it, so it must exist before fillQuestions runs.
	 */
	private CMultiLevelsLessonData m_data;
	private boolean m_isFullVersion;
	/**
	 * Adapter of the answer grid, replaced by a new instance on every question page.
	 */
	private CQuestionDragGrid m_dragHandler;
	private LinearLayout m_currentQuestionDragLayout;
	private HashMap<Integer, Integer> m_imageIdToDropId;
	private RelativeLayout m_starsFill;

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, which Android rejects otherwise.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.addition);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		m_data = new CMultiLevelsLessonData(this);
		// m_levelQuestionsNum is later compared with the current question number in finishQuestion
		// to decide when the section ends.
		m_data.m_levelQuestionsNum = 20;
		m_data.m_timeOut = 60;
		m_data.m_numOfSolvesToGetGift = 3;
		m_data.m_lastFreeQuestionNumber = 4;
		m_currentQuestionNumber = 1;
		m_isFullVersion = m_data.m_applicationController.isFullVersion();

		// Questions have to exist before loadCurrentQuestion, because loadQuestion reads
		// m_questions[questionNumber - 1].
		fillQuestions();
		loadCurrentQuestion();

		m_data.turnOnLessonMusic();

	}

	int getBuyImage() {
		// The image is looked up by resource name through m_data.
		return m_data.image("buy_full_add");
	}

	@Override
	public void loadNextQuestion() {
		// Incremented before the purchase check, so the check applies to the question about to be
		// shown; when it is locked only the popup opens and the current page stays on screen.
		m_currentQuestionNumber++;
		if (m_data.isQuestionForPurchase(m_currentQuestionNumber))
			m_data.loadPurchasePopup(getBuyImage());
		else {
			loadCurrentQuestion();
		}
	}

	private void loadCurrentQuestion() {
		int questionIndex = getCurrentQuestion();

		loadQuestion(questionIndex);
	}

	private int getGridWidth(int cellWidth) {
		// Example: a 1280 wide display gives 780 and a 200 px cell gives 900, so 900 is returned.
		int widthByDisplay = getDisplayWidth() * 780 / 1280;
		int widthByCell = cellWidth * 9 / 2;
		return Math.max(widthByDisplay, widthByCell);
	}

	private int getEquationLayoutWidth() {
		// 830/1280 of the display width, e.g. 1245 px on a 1920 wide display.
		return getDisplayWidth() * 830 / 1280;
	}

	private int getEquationLayoutHeight() {
		// 250/768 of the display height, e.g. 351 px on a 1080 high display.
		return getDisplayHeight() * 250 / 768;
	}

	private int getStarLayoutWidth() {
		// The star area is as wide as the ribbon plus one star height.
		return getStarLayoutHeight() + getRibonLayoutWidth();
	}

	private int getStarLayoutHeight() {
		int ribonLayoutHeight = getRibonLayoutHeight();
		// Scales the ribbon height by 75/58, e.g. 116 px gives 150 px.
		return ribonLayoutHeight * 75 / 58;
	}

	private int getRibonLayoutWidth() {
		return getDisplayWidth() * 500 / 1280;
	}

	private int getRibonLayoutHeight() {
		int ribonLayoutWidth = getRibonLayoutWidth();
		// Height of the ribon drawable as CImageService scales it to the ribbon width.
		return CImageService.getScalledHeight(this, R.drawable.ribon,
				ribonLayoutWidth);
	}

	/**
	 * load the lesson page
	 */
	private void loadQuestion(int questionNumber) {
		// The lesson has a single level, numbered 0.
		int level = 0;
		// question is locked or out of range - end the lesson
		if (m_data.m_applicationController.isQuestionForPurchase(getType(),
				level, questionNumber)
				|| m_data.isQuestionNumberExceedingLevelQuestionsNumber(level,
						questionNumber)) {
			// The timer is stopped before the activity closes when the question is locked or past
			// the level's question count.
			m_data.endTimer();
			this.finish();
		} else { // Load Question page
			// Returned by getLastQuestionStartTime.
			m_currentQuestionStartTime = new Date();
			m_data.m_currentLevel = level;
			m_data.m_currentQuestionNumber = questionNumber;
			// m_currentQuestion must be set before addEquation and addAnswers, which both read it.
			m_currentQuestion = m_questions[questionNumber - 1];
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.addition_layout);
			// clear the page
			m_data.clearWindow(layout);
			// The background is set again after clearWindow has emptied the layout.
			layout.setBackgroundResource(R.drawable.add_bg);

			// Get screens width and height
			int screenWidth = m_data.m_displayService.getWidth();
			int screenHeight = m_data.m_displayService.getHeight();

			// Header height - star/ribon images
			int headerHeight = screenHeight * 130 / 768;
			int numberLayoutHeight = screenHeight * 280 / 768;
			int answersLayotHeight = screenHeight - headerHeight
					- numberLayoutHeight;

			/*
			 * Add header to holds stars and ribon image layout
			 */
			RelativeLayout headerLayout = new RelativeLayout(this);
			RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, headerHeight);
			headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			RelativeLayout equationLayout = new RelativeLayout(this);
			int equationLayoutWidth = getEquationLayoutWidth();
			int equationLayoutHeight = getEquationLayoutHeight();
			// Vertical positions are in units of a 768 px high screen: the equation box starts at
			// 150/768 and the answers box at 400/768, e.g. 150 px and 400 px on a 768 high
			// display; both boxes share the equation box size.
			int handsTopMargin = screenHeight * 150 / 768;
			RelativeLayout.LayoutParams equationParams = new RelativeLayout.LayoutParams(
					equationLayoutWidth, equationLayoutHeight);
			equationParams.setMargins(0, handsTopMargin, 0, 0);
			equationParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

			RelativeLayout answersLayout = new RelativeLayout(this);
			int answersTopMargin = screenHeight * 400 / 768;
			RelativeLayout.LayoutParams answersParams = new RelativeLayout.LayoutParams(
					equationLayoutWidth, equationLayoutHeight);
			answersParams.setMargins(0, answersTopMargin, 0, 0);
			answersParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

			// Add all layouts to screen

			layout.addView(headerLayout, headerParams);
			layout.addView(equationLayout, equationParams);
			layout.addView(answersLayout, answersParams);
			boolean addBackBtn = true;
			m_data.addExitQuestionButton(layout, R.drawable.back_2,
					R.drawable.add_bg, addBackBtn);

			// Get stars size
			int starLayoutWidth = getStarLayoutWidth();
			int starLayoutHeight = getStarLayoutHeight();
			int ribonLayoutWidth = getRibonLayoutWidth();
			int ribonLayoutHeight = getRibonLayoutHeight();
			// Stars and ribbon go into the header created above.
			m_data.addStars(headerLayout, starLayoutWidth, starLayoutHeight,
					ribonLayoutWidth, ribonLayoutHeight);

			// Add the left digit + right digit = ? to equationLayout
			long timeToWaitForDragEnable = addEquation(equationLayout);

			// Add answers to answersLayot
			addAnswers(answersLayout, timeToWaitForDragEnable);

			m_data.loadAdIfNeeded();
		}
	}

	/**
	 * Get the answers selections
	 * 
	 * @param answersLayout
	 * @param timeToWaitForDragEnable
	 */
	private void addAnswers(RelativeLayout answersLayout,
			long timeToWaitForDragEnable) {
		Integer[] dragDigits = m_currentQuestion.m_answersSelections;
		// Shuffles the question's own array in place, so the answer positions change each time the
		// page is built.
		m_data.m_randomService.shuffle(dragDigits);

		int imageDimension = this.getEquationAnswerDimension();
		int layoutWidth = getEquationLayoutWidth();
		// Four images and five equal gaps share the width. Example on a 1280x600 display: width
		// 830, height 195, image 195, spacing (830 - 780) / 5 = 10, grid width 810.
		final int digitsSpacing = (layoutWidth - imageDimension * 4) / 5;
		int gridWidth = layoutWidth - 2 * digitsSpacing;
		final GridView dragGrid = new GridView(this);
		m_dragHandler = new CQuestionDragGrid(this, dragDigits, -1,
				imageDimension, imageDimension);

		dragGrid.setNumColumns(4);
		dragGrid.setGravity(Gravity.CENTER);
		dragGrid.setAdapter(m_dragHandler);
		dragGrid.setHorizontalSpacing(digitsSpacing);
		RelativeLayout.LayoutParams dragGridParams = new RelativeLayout.LayoutParams(
				gridWidth, imageDimension);
		int topMargin = 0;
		dragGridParams.setMargins(digitsSpacing, topMargin, digitsSpacing, 0);
		// A transparent selector keeps the grid from drawing a highlight on the touched cell.
		dragGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		answersLayout.addView(dragGrid, dragGridParams);
		// show the drag after the question's audio is done
		dragGrid.setVisibility(View.INVISIBLE);
		Handler handler = new Handler();
		// Runs 500 ms before the drag time from addEquation, i.e. 2000 ms before the last equation
		// sound ends. Checking m_applicationIsActive keeps the grid hidden once handleExitQuestion
		// has run; otherwise it slides in from one display width to the right over 2000 ms.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// show the answers only if the activity is active
				if (m_data.m_applicationIsActive) {
					int startDx = getDisplayWidth();
					dragGrid.setVisibility(View.VISIBLE);
					CViewAnimationService.move(dragGrid, startDx, 0, 0, 0,
							2000, null);
				}
			}
		}, timeToWaitForDragEnable - 500);

	}

	/**
	 * Builds the equation row, attaches the drop target to the question mark only, and schedules
	 * each image to pump with its spoken word in turn; returns the time in ms after which answers
	 * may be dragged.
	 */
	private long addEquation(RelativeLayout layout) {
		int imageHeight = this.getEquationOperandHeight();
		final int[] imagesThumbIds = { m_currentQuestion.m_leftSideThumbId,
				R.drawable.add_plus, m_currentQuestion.m_rightSideThumbId,
				R.drawable.add_equal, R.drawable.add_question };

		LinearLayout equationLayout = new LinearLayout(this);
		RelativeLayout.LayoutParams equationLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, imageHeight);
		int index = 0;
		m_equationImageViews = new ImageView[imagesThumbIds.length];
		for (int image : imagesThumbIds) {
			int imageWidth = CImageService.getScalledWidth(this, image,
					imageHeight);
			boolean isDigit = (image == m_currentQuestion.m_leftSideThumbId
					|| image == m_currentQuestion.m_rightSideThumbId);
			// Only the two operand images get side margins, each a quarter of the row height.
			int leftMargin = isDigit ? (imageHeight / 4) : 0;
			int topMargin = 0;
			int rightMargin = isDigit ? (imageHeight / 4) : 0;
			int bottomMargin = 0;
			ImageView imageView = CImageService.addImageToLayout(image,
					imageWidth, imageHeight, leftMargin, topMargin,
					rightMargin, bottomMargin, equationLayout);
			if (image == R.drawable.add_question) {
				setQuestionMarkDropListener(imageView);
			}
			m_equationImageViews[index++] = imageView;
		}
		equationLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.addView(equationLayout, equationLayoutParams);

		// One sound per equation view in the same order; the question mark, last, has no sound id
		// of its own.
		Integer[] voices = new Integer[5];
		// Index is the operand minus one, e.g. operand 3 plays "three".
		voices[0] = m_data.audio(s_numbeVoices[m_currentQuestion.m_leftDigit - 1]);
		voices[1] = m_data.audio("plus");
		voices[2] = m_data.audio(s_numbeVoices[m_currentQuestion.m_rightDigit - 1]);
		voices[3] = m_data.audio("equals_q");
		voices[4] = 0;
		// Each view starts when the previous clip ends, beginning at 500 ms (dt is 0). Example
		// with clips of 700, 400, 800 and 600 ms: starts at 500, 1200, 1600, 2400 and 3000 ms.
		int waitTime = 500;
		long dt = 0;
		for (int i = 0; i < m_equationImageViews.length; i++){
			ImageView image = m_equationImageViews[i];
			Integer rawId = voices[i];
			m_data.pumpWithAudio(image, 1.2f, rawId, waitTime);
			waitTime += dt+m_data.m_examAudioPlayer.getRawFileLength(rawId);
		}
		// 1500 ms before the last scheduled start; addAnswers subtracts another 500.
		long timeToWaitForDragEnable = waitTime-1500;
		// Only on question 1 the drag instruction plays after the equation; it does not change the
		// returned drag time.
		if (m_data.m_currentQuestionNumber == 1){
			m_data.playAudioAfterTime(new Integer[]{m_data.audio("touch_and_drag_the_correct_answer")}, 0, waitTime);
			waitTime += m_data.m_examAudioPlayer.getRawFileLength(m_data.audio("touch_and_drag_the_correct_answer"));
		}
		return timeToWaitForDragEnable;
	}

	private void setQuestionMarkDropListener(ImageView questionMarkImageView) {
		questionMarkImageView.setOnDragListener(new View.OnDragListener() {
			@Override
			public boolean onDrag(View v, DragEvent event) {
				// Every event returns true; Android only delivers the later drop to a view that
				// returned true for ACTION_DRAG_STARTED.
				switch (event.getAction()) {
				case DragEvent.ACTION_DROP:
					// A drop while the last one is still being handled is ignored.
					if (!startSelection())
						break;
					// The local state is the dragged view, whose tag must hold the answer's
					// drawable id. A match shows that image on the question mark and finishes the
					// question 800 ms later; anything else shows the X through
					// handleIncorrectanswer.
					View view = (View) event.getLocalState();
					if (view != null
							&& ((Integer) view.getTag()).equals(m_currentQuestion.m_answerThumbId)) {
						questionMarkImageView.setBackgroundResource((Integer)view.getTag());
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								finishCurrentQuestion();
							}
						}, 800);
					} else
						handleIncorrectanswer();
					break;
				default:
					break;
				}

				return true;
			}
		});
	}

	private int getEquationOperandHeight() {
		int equationLayoutWidth = this.getEquationLayoutWidth();
		int equationLayoutHeight = this.getEquationLayoutHeight();
		int wideDigitsNumber = m_currentQuestion.getWideDigitsNumber();
		// Two wide operands make the row wider, so height shrinks. Example with width 830 and
		// height 250: no wide operand gives 1660 / 10 = 166, one gives 1660 / 11 = 150.
		return Math.min(equationLayoutWidth*2 / (wideDigitsNumber + 10),
				equationLayoutHeight);
	}

	private int getEquationAnswerDimension() {
		int equationLayoutWidth = this.getEquationLayoutWidth();
		int equationLayoutHeight = this.getEquationLayoutHeight();
		// Square size fitting four answers across the box and not taller than it, e.g. min(830 /
		// 4, 250) = 207.
		return Math.min(equationLayoutWidth / 4, equationLayoutHeight);
	}

	private void scalPointToBackGround(CPoint[] tracingPoints, Integer bgWidth,
			Integer bgHeight, Integer scaleWidth, Integer scaleHeight) {
		// Scales each point in place from the scale size to the background size with integer
		// division, e.g. x = 100, bgWidth 1280, scaleWidth 640 gives 200.
		for (CPoint point : tracingPoints) {
			Log.d("", "point scaling: (before) = " + point);
			point.x = (point.x * bgWidth) / scaleWidth;
			point.y = (point.y * bgHeight) / scaleHeight;
			Log.d("", "point scaling (after) = " + point);
		}
	}

	private int getStarsLayoutWidth() {
		return getDisplayWidth() * 500 / 1280;
	}

	private int getDisplayWidth() {
		return m_data.m_displayService.getWidth();
	}

	private int getDisplayHeight() {
		return m_data.m_displayService.getHeight();
	}

	private int getDropHeight(int headerHeight) {
		int layoutHeight = m_data.m_displayService.getHeight();
		// Half the display height minus the header, e.g. 384 - 130 = 254 on a 768 high display.
		return 5 * layoutHeight / 10 - headerHeight;
	}

	private int getImageWidth(int headerHeight) {
		int dropHeight = this.getDropHeight(headerHeight);
		int layoutWidth = m_data.m_displayService.getWidth();
		// The image may not exceed a fifth of the display width or the drop height.
		int imageByWidth = layoutWidth / 5;
		return Math.min(dropHeight, imageByWidth);
	}

	private int getCurrentQuestion() {
		return m_currentQuestionNumber;
	}

	private void matchDragDropIds() {
	}

	/**
	 * Index n - 1 holds the sound name for n, from 1 to 20; fillQuestions caps every sum at 20, so
	 * the sum in finishQuestion stays in range.
	 */
	public final String[] s_numbeVoices = { new String("one"),
			new String("two"), new String("three"), new String("four"),
			new String("five"), new String("six"), new String("seven"),
			new String("eight"), new String("nine"), new String("ten"),
			new String("eleven"), new String("twelve"), new String("thirteen"),
			new String("fourteen"), new String("fifteen"),
			new String("sixteen"), new String("seventeen"),
			new String("eighteen"), new String("nineteen"),
			new String("twenty") };


	private CAdditionQuestion m_currentQuestion;

	/**
	 * Linear scan that skips slots still null; equals treats 3 + 2 and 2 + 3 as the same question.
	 */
	private boolean questionExists(CAdditionQuestion question) {
		boolean found = false;
		for (CAdditionQuestion currQuestion : m_questions) {
			if (currQuestion != null && currQuestion.equals(question)) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Add the questions to m_questions array
	 */
	private void generateNewAdditionQuestion(int questionIndex, int minDigit,
			int maxDigit, int maxAdditionResult,
			CApplicationController.TComplexity complexity) {
		Log.i("", "generate question: " + questionIndex);
		CAdditionQuestion question = null;
		int dig1;
		int dig2;
		// Draws dig1, then limits dig2 so the sum stays within maxAdditionResult when minDigit is
		// 1: with range 1..9 and limit 10, dig1 = 6 gives dig2 at most 4. Redraws on a repeat or
		// when the sum is below half the question number, e.g. question 14 needs a sum of at least
		// 7.
		do {
			dig1 = m_data.m_randomService.rand(minDigit, maxDigit);
			int maxReq = Math.min(maxAdditionResult - (dig1 + minDigit - 1),
					maxDigit);
			dig2 = m_data.m_randomService.rand(minDigit, maxReq);
			question = new CAdditionQuestion(dig1, dig2);
		} while (questionExists(question) || (dig1 + dig2) < (questionIndex / 2)); // find a new pair of digits

		Log.i("", "digits chosen: dig1 = " + dig1 + ", dig2 = " + dig2);
		// list of used answers
		Set<Integer> answersThumbIds = new HashSet<>();
		answersThumbIds.add(question.m_answerThumbId);
		int answer = dig1 + dig2;
		if (complexity == CApplicationController.TComplexity.HARD) {
			// generate closer answers
			int numberOfAddedAnswers = 0;
			// Walks up from answer - 2, skipping the answer. Example: answer 8, limit 10 gives 6,
			// 7, 9. Past the limit it restarts downward from answer - 3: answer 5, limit 5 gives
			// 3, 4, then 2.
			int i = answer - 2;
			int inc = 1;
			while (numberOfAddedAnswers < 3) {
				Log.i("", "Choose answers: curr i = " + i);

				if (i > maxAdditionResult) {
					inc = -1;
					i = answer - 2;
					i += inc;
					continue;
				}
				if (i == answer) { // ignore the correct answer
					i += inc;
					continue;
				}
				if (i < minDigit) {
					i += inc;
					continue;
				}
				numberOfAddedAnswers++;
				Integer thumbId = CImageService.getImageThumbId(this,
						"b_cnt_num_" + Integer.toString(i));
				answersThumbIds.add(thumbId);
				i += inc;
			}
		} else {
			// in case of easy complexity - add randomly
			int min = Math.max(dig2, dig1);
			if (min + 3 > maxAdditionResult)
				min = maxAdditionResult - 3;
			for (int i = 0; i < 3; i++) {
				Integer thumbId = -1;
				do {
					int rand = m_data.m_randomService.rand(min,
							maxAdditionResult);
					thumbId = CImageService.getImageThumbId(this,
							"b_cnt_num_" + Integer.toString(rand));
				} while (answersThumbIds.contains(thumbId));
				answersThumbIds.add(thumbId);
			}

		}
		// Copies into the four-slot array in set iteration order; addAnswers shuffles it later.
		answersThumbIds.toArray(question.m_answersSelections);
		Log.i("", "selections are: "
				+ Arrays.toString(question.m_answersSelections));
		m_questions[questionIndex - 1] = question;

	}

	/**
	 * Schedule: 1-2 easy with operands 1..2 and sums up to 5; 3-5 hard with 1..4, up to 5; 6-7
	 * easy and 8-10 hard with 1..9, up to 10; 11-13 easy and 14-20 hard with 1..10, up to 20.
	 * Built in order so each new pair is checked against all earlier ones.
	 */
	private void fillQuestions() {
		Log.i("", "fill questions");
		m_questions = new CAdditionQuestion[s_questionsNumber];
		for (int i = 1; i <= 2; i++) {
			CApplicationController.TComplexity complexity = CApplicationController.TComplexity.EASY;
			generateNewAdditionQuestion(i, 1, 2, 5, complexity);
		}

		for (int i = 3; i <= 5; i++) {
			CApplicationController.TComplexity complexity = CApplicationController.TComplexity.HARD;
			generateNewAdditionQuestion(i, 1, 4, 5, complexity);
		}

		for (int i = 6; i <= 10; i++) {
			CApplicationController.TComplexity complexity =
			(i < (10 - 2)) ? CApplicationController.TComplexity.EASY
					: CApplicationController.TComplexity.HARD;
			generateNewAdditionQuestion(i, 1, 9, 10, complexity);
		}

		for (int i = 11; i <= 20; i++) {
			CApplicationController.TComplexity complexity =
			(i < (20 - 6)) ? CApplicationController.TComplexity.EASY
					: CApplicationController.TComplexity.HARD;
			generateNewAdditionQuestion(i, 1, 10, 20, complexity);
		}
	}

	private boolean startSelection() {
		// Returns false while an earlier selection is pending; otherwise claims the flag for the
		// caller, which must later call endSelection.
		boolean started = true;
		if (m_clickIsStillHandled) {
			started = false;
		} else {
			m_clickIsStillHandled = true;
		}
		return started;
	}

	private void endSelection() {
		m_clickIsStillHandled = false;
	}

	/**
	 * Inner class because its constructor looks up images through CAdditionLesson.this; operands
	 * must be 1 to 10 to index m_hands.
	 */
	private class CAdditionQuestion {
		public int m_leftDigit;
		public int m_rightDigit;
		public int m_leftSideThumbId;
		public int m_rightSideThumbId;
		public int m_answerThumbId;
		public Integer[] m_answersSelections;

		public CAdditionQuestion(int leftNumber, int rightNumber) {
			m_leftDigit = leftNumber;
			m_rightDigit = rightNumber;
			m_leftSideThumbId = m_hands[leftNumber - 1];
			m_rightSideThumbId = m_hands[rightNumber - 1];
			// The answer image is found by name from the sum, e.g. 4 + 3 looks up "b_cnt_num_7".
			m_answerThumbId = CImageService
					.getImageThumbId(CAdditionLesson.this, "b_cnt_num_"
							+ Integer.toString(leftNumber + rightNumber));
			m_answersSelections = new Integer[4];

		}

		public int getWideDigitsNumber() {
			// Counts operands above 5, from 0 to 2; getEquationOperandHeight uses it to narrow the
			// row.
			int res = 0;
			if (m_leftDigit > 5)
				++res;
			if (m_rightDigit > 5)
				++res;
			return res;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof CAdditionQuestion))
				return false;

			if (this == obj)
				return true;

			// Order-insensitive comparison of the two operands.
			return (this.m_leftDigit == ((CAdditionQuestion) obj).m_leftDigit && this.m_rightDigit == ((CAdditionQuestion) obj).m_rightDigit)
					|| (this.m_leftDigit == ((CAdditionQuestion) obj).m_rightDigit && this.m_rightDigit == ((CAdditionQuestion) obj).m_leftDigit);
		}
	}

	/*------------------------------------------------------------
	 * Drags and drop patterns handling classes
	 *------------------------------------------------------------*/
	private class CPatternsDropGrid extends BaseAdapter {
		private Context m_context;
		private CDisplayService m_displayService;
		private int m_imageWidth;
		private int m_imageHeight;
		private Integer[] m_gridThumbIds; /*
										 * Contains list of images IDs - result
										 * of R.drawable.name
										 */
		private Integer m_answerThumbId; /*
										 * Question answer thumb resource id
										 */
		private ImageView m_answerImageView; /*
											 * The grid image showing the
											 * question mark
											 */

		public CPatternsDropGrid(Context context, Integer[] thumbIds,
				int imageWidth, int imageHeight, Integer answerThumbId) {
			m_context = context;
			// Adapter that gives each grid cell a fixed-size CDragableImageView whose id is its
			// drawable id and which accepts drops.
			m_displayService = new CDisplayService(m_context);
			m_imageWidth = imageWidth;
			m_imageHeight = imageHeight;
			m_gridThumbIds = thumbIds.clone();
			m_answerThumbId = answerThumbId;
		}

		@Override
		public int getCount() {
			return m_gridThumbIds.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View grid = convertView;
			// Only new cells are set up; a recycled convertView is returned as it is.
			if (convertView == null) {
				CDragableImageView imageView = new CDragableImageView(m_context);
				grid = imageView;
				imageView.setLayoutParams(new GridView.LayoutParams(m_imageWidth,
						m_imageHeight));
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setImageResource(m_gridThumbIds[position]);
				imageView.setId(m_gridThumbIds[position]);
				imageView.m_acceptDrop = true;
				// The cell showing the question mark drawable is kept as m_answerImageView.
				if (m_gridThumbIds[position] == R.drawable.qm) {
					m_answerImageView = imageView;
				}
				// for all grid images - enable onClick
				imageView.setTag("clickable");
			}
			return (grid);
		}

		public int getImageWidth() {
			return m_imageWidth;
		}

		public int getImageHeight() {
			return m_imageHeight;
		}
	}

	private boolean startDrag(View view) {
		return false;
	};

	@Override
	public void onItemClick(AdapterView<?> parent, final View view,
			final int position, long id) {
		if (!startSelection()) {
			return;
		}

		
		Log.i("MatchLesson: onItemClick", "clicked on view at position:"
				+ position);
		// The last child of the drag layout is taken as the image being placed; it completes its
		// drop only when its drop id equals the clicked cell's id, and that cell then refuses
		// further drops.
		if (m_currentQuestionDragLayout.getChildCount() != 0) {
			CDragableImageView currentDragImage = (CDragableImageView) m_currentQuestionDragLayout
					.getChildAt(m_currentQuestionDragLayout.getChildCount()-1);
			
			CDragableImageView clickedView = (CDragableImageView)view;
			if (clickedView.m_acceptDrop && currentDragImage.m_enableDrag) {
				this.startDrag(currentDragImage);
				if (currentDragImage.getDropId() == clickedView.getId()) {
					clickedView.setTag(position);
					clickedView.m_acceptDrop = false;
					currentDragImage.onDropCompleted(
							clickedView, true);
					endSelection();
				} else {
					// On a wrong cell the selection stays taken until the error sound ends and its
					// player is released, or is released at once when no player is returned.
					MediaPlayer mediaPlayer = m_data.m_examAudioPlayer.playIncorrectPeeb();
					if (mediaPlayer != null) {
						mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							
							@Override
							public void onCompletion(MediaPlayer mp) {
								mp.release();
								endSelection();
							}
						});
					}
					else{
						endSelection();
					}
				}
			} else {
				endSelection();
			}
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		boolean handledHere = false;

		final int action = event.getAction();

		// Handles each of the expected events
		switch (action) {

		case MotionEvent.ACTION_DOWN:
			// startDrag returns false, so ACTION_DOWN is not consumed here.
			handledHere = startDrag(view);

			break;
		}

		return handledHere;
	}

	/**
	 * Method for starting a new flurry session on activity start
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// start flurry session
		m_data.startFlurrySession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onResume() {
		// The lesson is resumed before the superclass call and paused before it in onPause.
		m_data.resumeLesson();
		super.onResume();
	}

	@Override
	public void onPause() {
		m_data.pauseLesson();
		super.onPause();
	}

	public void onDistroy() {
		m_data.pauseLesson();
		super.onDestroy();
	}

	@Override
	public Activity getContext() {
		return this;
	}

	@Override
	public CApplicationController.TSectionType getType() {
		// Reads a static field, so every instance reports the same section type.
		return CMultiLevelsLessonData.m_currentSectionType;
	}

	@Override
	public Date getLastQuestionStartTime() {
		return m_currentQuestionStartTime;
	}

	@Override
	public void handleExitQuestion(int questionLevel) {
		// Clearing this flag stops the delayed answer reveal in addAnswers from showing the grid.
		m_data.m_applicationIsActive = false;
		Log.i("", "m_applicationIsActive is " + m_data.m_applicationIsActive
				+ "; m_data = " + m_data.toString());
		this.finish();
	}

	private Date m_currentQuestionStartTime;

	@Override
	public boolean isFinishing() {
		return false;
	}

	@Override
	public boolean isExiting() {
		return false;
	}

	@Override
	public void finishLevel(int level) {
	}

	@Override
	public void loadQuestion(int level, int questionNumber) {
	}

	@Override
	public void finishCurrentQuestion() {
		// A solved question always awards 3 stars.
		finishQuestion(m_data.m_currentLevel, m_currentQuestionNumber, 3);
	}

	private void handleIncorrectanswer() {
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.addition_layout);

		long timeToShowX = m_data.addX(layout);
		// The selection is released 300 ms after the X finishes, with a negative X time treated as
		// 0; e.g. 1200 ms from addX gives 1500 ms.
		long timeToWait = Math.max(0, timeToShowX) + 300;
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				endSelection();
			}
		}, timeToWait);

	}

	@Override
	public void finishQuestion(int level, int questionNumber, int resultStars) {
		m_data.finishQuestion(level, questionNumber, resultStars);

		// play correct answer
		Integer fileId = m_data.m_examAudioPlayer.playCorrectAnswer();
		// Feedback waits for the longer of the success sound and the V mark, then the question
		// mark pumps with the spoken result. Example: sound 900 ms, V 1200 ms, result clip 700 ms:
		// the next step runs after 1200 + 700 + 1000 = 2900 ms.
		long timeToWait = m_data.m_examAudioPlayer.getRawFileLength(fileId);
		
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.addition_layout);

		long timeToShowV = m_data.addV(layout);
		timeToWait = Math.max(timeToWait, timeToShowV);
		// Index is the sum minus one, e.g. 4 + 3 plays "seven".
		Integer resultVoice = m_data.audio(s_numbeVoices[m_currentQuestion.m_leftDigit+m_currentQuestion.m_rightDigit-1]);
		m_data.pumpWithAudio(m_equationImageViews[m_equationImageViews.length-1], 1.3f, resultVoice, timeToWait);
		
		timeToWait += m_data.m_examAudioPlayer.getRawFileLength(resultVoice)+1000;
		int starsLayoutWidth = getRibonLayoutWidth();
		m_data.advanceStar(starsLayoutWidth);
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// continue only if the activity is active
				endSelection();
				if (m_data.isActive()) {
					// The last question ends the section; otherwise a gift, if one was earned, is
					// shown before moving on, or the next question loads directly.
					if (m_data.m_currentQuestionNumber == m_data.m_levelQuestionsNum)
						m_data.finishSection(R.drawable.fd_1, R.layout.addition);
					else {
						if (m_data.receivedANewGift())
							m_data.showGiftAndLoadNexQuestion(R.layout.addition);
						else
							loadNextQuestion();
					}
				}
			}
		}, timeToWait);
	}

	@Override
	public void setComplexityLevel(int complexity) {

	}

	@Override
	public int getComplexityLevel() {
		return 0;
	}

	@Override
	public void loadLevelsPage(int levelToPutOnFocus, boolean loadHelpAnimation) {

	}

	@Override
	public void handleTimeOut() {

	}

	@Override
	public Integer getQuestionIcon(int level, int questionNumber) {
		return null;
	}

	@Override
	public boolean isNewQuestion(int level, int questionNumber) {
		return false;
	}

	@SuppressWarnings("static-access")
	@Override
	public void purchaseFullVersion() {
		// The purchase flow is handed to the application controller with this activity.
		m_data.m_applicationController.purchaseFullVersion(this);
	}

	@Override
	public void setIconView(int level, int questionNumber,
			ImageView iconView) {

	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void exit() {
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("CShapesInMotion", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// The result is forwarded to the billing handling of the application controller.
		m_data.m_applicationController.handleBillingActivityResult(requestCode, resultCode, data);
	}

	@Override
	public long playHelp() {
		return 0;
	}
}
