/*
 * Holds the running state of one multi-level lesson: level and question counters, the per-question
 * countdown, the star progress ribbon, the help button, the V/X answer marks, the reward
 * animations between questions, and the end-of-section and purchase dialogs. An ILesson creates it
 * and calls its methods. It calls back into that lesson to load questions, levels pages and the
 * next question, to report a timeout and to exit. The countdown starts in startTimer, ticks on a
 * java.util.Timer thread and passes each tick through m_handler, which repaints the help image and
 * calls the lesson's handleTimeOut at the end of the cycle. The flag m_applicationIsActive is set
 * by resumeLesson and cleared by pauseLesson. It gates timer ticks, delayed audio and the gift
 * dialogs. The section type is static and must be set through setCurrentSectionType before
 * progress is recorded or level grids are built.
 */
package com.obdavik.tech.mathschool.lib;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obdavik.tech.utils.CApplicationController;
import com.obdavik.tech.utils.CApplicationController.TSectionType;
import com.obdavik.tech.utils.CDisplayService;
import com.obdavik.tech.utils.CExamAudioPlayer;
import com.obdavik.tech.utils.CImageService;
import com.obdavik.tech.utils.CLanguageService;
import com.obdavik.tech.utils.CMemoryManagement;
import com.obdavik.tech.utils.CRandomService;
import com.obdavik.tech.utils.CTimeService;
import com.obdavik.tech.utils.CViewAnimationService;
import com.obdavik.tech.utils.CViewIdManager;
import com.obdavik.tech.utils.Flip3dAnimation;
import com.obdavik.tech.utils.IExamAudioPlayerCaller;
import com.obdavik.tech.utils.IPageScrollListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements IPageScrollListener with an empty startScrollToPage. It implements
 * IExamAudioPlayerCaller by reporting m_applicationIsActive from isActive, and it passes itself to
 * the audio player when playing queued raw files.
 */
public class CMultiLevelsLessonData implements IPageScrollListener , IExamAudioPlayerCaller {
	/**
	 * Static, so every instance of the class shares these two service objects.
	 */
	public static CViewAnimationService m_animationService = new CViewAnimationService();
	public static CMemoryManagement m_memoryManagement = new CMemoryManagement();

	/**
	 * Static and shared by all instances. It is written only by setCurrentSectionType and read by
	 * finishQuestion, finishLevel, finishSection and the level grid adapter when they ask the
	 * controller about progress.
	 */
	static TSectionType m_currentSectionType;

	private static String s_fullPageAdsUnit = "ca-app-pub-0000000000000000/0000000000";
	private static String s_bannerAdsUnit = "ca-app-pub-0000000000000000/1111111111";
	private static boolean m_showpPurchase = false;

	public int m_currentQuestionNumber;
	private ILesson m_lesson;
	public int m_levelsNum;
	public int m_levelQuestionsNum;
	public int m_freeLevelQuestionsNum;

	public CDisplayService m_displayService;
	public CExamAudioPlayer m_examAudioPlayer;
	public CApplicationController m_applicationController;
	public CRandomService m_randomService;
	public CTimeService m_timeServices;
	/**
	 * Seconds allowed per question. The countdown splits this into 12 equal ticks, so 30 gives one
	 * clock image every 2500 ms.
	 */
	public int m_timeOut = 30;
	public Date m_lessonStartTime = new Date();
	/**
	 * Divisor used by receivedANewGift: with 2, a reward is due after every second finished
	 * question.
	 */
	public int m_numOfSolvesToGetGift = 2;
	/**
	 * Counts calls to finishQuestion on this instance; receivedANewGift reads it.
	 */
	private int m_finishedQuestions = 0;
	public int m_currentGiftIndex = 1;
	MediaPlayer applause;
	MediaPlayer m_applause = null;
	MediaPlayer m_congrats = null;
	public int m_lastFreeQuestionNumber = 3;
	private boolean m_helpIsNeeded;
	public ImageView m_currentQuestionHelpImage;
	private Dialog m_helpDialog;
	private CLanguageService m_languageService;
	private boolean m_isFullVersion;
	private boolean m_adMobIsActive;
	private boolean m_adsEnabled = true;
	public boolean m_applicationIsActive;
	/**
	 * Eight balloon images, shuffled in place every time balloons are shown. getBalloonAnimation
	 * maps each one to its pop animation.
	 */
	Integer m_balloons[] = new Integer[] { R.drawable.ballons_a1,
			R.drawable.ballons_b1, R.drawable.ballons_c1,
			R.drawable.ballons_d1, R.drawable.ballons_e1,
			R.drawable.ballons_f1, R.drawable.ballons_g1, R.drawable.ballons_h1 };
	/**
	 * Eight falling stars. Colours repeat, so each colour appears twice; getStarAnimation maps
	 * each to its sparkle animation.
	 */
	Integer m_stars[] = new Integer[] { R.drawable.star_blue,
			R.drawable.star_gold, R.drawable.star_green,
			R.drawable.star_pink, R.drawable.star_blue,
			R.drawable.star_gold, R.drawable.star_green, R.drawable.star_pink };
	/**
	 * Pool for getRocketSound, which picks one entry at random on each rocket tap.
	 */
	Integer[] m_rocketSounds = new Integer[] { R.raw.rocket_1, R.raw.rocket_2,
			R.raw.rocket_3 };

	//the margin from left side of box to start drawing rocket (precentage of box)
	private Integer m_rocketLeftMarginFactor[] = new Integer[] { 20, 30, 40, 50,
			60, 70, 80 };

	RelativeLayout m_questionIconsLayout;
	/**
	 * Set by addLevelGrid to the last computed grid cell size.
	 */
	private int m_iconWidth;
	private int m_iconHeight;

	/**
	 * Resolves a named audio clip through the language service, so the same name can map to a clip
	 * in the current language.
	 */
	int audio(String name) {
		return m_languageService.getAudioResourceId(name);
	}

	int image(String name) {
		return m_languageService.getImageThumbId(name);
	}

	/**
	 * Takes everything it needs from the lesson's Activity. The defaults set here are 2 levels of
	 * 12 questions, a 30 second timeout and a reward every 2 solved questions. The full-version
	 * flag is read once and not refreshed later.
	 */
	public CMultiLevelsLessonData(ILesson lesson) {
		Activity context = lesson.getContext();
		m_examAudioPlayer = new CExamAudioPlayer(context);
		m_applicationController = CApplicationController
				.instance(context);
		m_languageService = CLanguageService.instance(context);
		m_displayService = new CDisplayService(context);
		m_lesson = lesson;
		m_currentQuestionNumber = 0;
		m_levelsNum = 2; 
		m_levelQuestionsNum = 12;
		m_freeLevelQuestionsNum = 6;

		m_randomService = new CRandomService();

		m_timeOut = 30; 
		m_lessonStartTime = new Date();
		m_numOfSolvesToGetGift = 2;
		m_finishedQuestions = 0;
		m_currentGiftIndex = 1;
		m_lastFreeQuestionNumber = 3;
		m_isFullVersion = m_applicationController.isFullVersion();
		m_adMobIsActive = m_applicationController.isFullVersion() ? false : true;
		m_adMobIsActive = false;
		
		// Level -1 with question 0 means no level has been chosen yet. A real level is set when
		// the lesson calls startLevel.
		startLevel(-1);

	}

	/**
	 * Creates the interstitial, starts loading the first ad, and installs a listener. The listener
	 * only logs events, except on close.
	 */
	private void initAds() {
		// Create an ad.
		m_adMobInterstitialAd = new InterstitialAd(m_lesson.getContext());
		m_adMobInterstitialAd.setAdUnitId(s_fullPageAdsUnit);
		requestNewInterstitial();
		Log.i("Ads", "QX: Ads were initialized!");
		m_adMobInterstitialAd.setAdListener(new AdListener() {

			@Override
			public void onAdClosed() {
				Log.i("Ads", "QX: Ad was closed");
				// Loads a fresh ad as soon as one is closed, so the next show has one ready.
				requestNewInterstitial();
			}

			@Override
			public void onAdLoaded() {
				Log.i("Ads", "QX: Ad was loaded");
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				Log.i("Ads", "QX: Ad failed to load with errorCode "
						+ errorCode);
			}

			@Override
			public void onAdOpened() {
				Log.i("Ads", "QX: Ad was opened");
			}
		});
	}

	public InterstitialAd m_adMobInterstitialAd;
	
	/**
	 * Calls show on m_adMobInterstitialAd, which only initAds assigns. It records each show with
	 * the controller.
	 */
	public void loadAdIfNeeded() {
		if (isAdToBeShown()) {
			m_adMobInterstitialAd.show();			
			m_applicationController.registerAdShow();
		}
	}

	public boolean isAdToBeShown() {
		return false;
	}

	/**
	 * Builds a default ad request and loads it into the interstitial that initAds created.
	 */
	void requestNewInterstitial() {
		
		AdRequest adRequest = new AdRequest.Builder().build();
		
		m_adMobInterstitialAd.loadAd(adRequest);
	}

	private static int s_loadedQuestionsSinceLastAdShow = 0;
	private static int s_questionBetweenTwoAdsShow = 5;

	/**
	 * Loads a question and catches any java.lang.Error it throws, but not exceptions, retrying
	 * every 200 ms. Each retry lowers the count by one. Once an attempt fails with the count at 0,
	 * it falls back to the levels page of that level. Example: a call with 2 makes at most three
	 * attempts before that fallback.
	 */
	public void safeLoadQuestion(int level, int number,
			final int numberOfRetriesTries) {
		try {
			Log.i("safeLoadQuestion", "try loadQuestion");
			m_lesson.loadQuestion(level, number);
		} catch (Error e) {

			if (numberOfRetriesTries == 0) {
				Log.i("safeLoadQuestion", "loadLevelsPage");
				m_lesson.loadLevelsPage(level, false);
			} else {
				Log.i("safeLoadQuestion", "Caught error: " + e.toString());
				// The Handler binds to the calling thread's Looper, so this must be called from a
				// thread that has one, normally the UI thread.
				Handler startHandler = new Handler();
				startHandler.postDelayed(new Runnable() {
					public void run() {
						Log.i("safeLoadQuestion", "retry loadQuestion");
						safeLoadQuestion(level, number,
								numberOfRetriesTries - 1);
					}
				}, 200);

			}
		}
	}

	/**
	 * Builds one level's icon grid and adds it to levelsLayout. Each cell takes 95 percent of the
	 * matrix size divided by the cell count. The remaining 5 percent is spread as gaps between
	 * cells. The rows and columns must each be at least 2, because the gap divides by count minus
	 * one. Returns the grid so the caller can pass it back as previosLevelGrid for the next level.
	 */
	private GridView addLevelGrid(int level, RelativeLayout levelsLayout,
			int levelsMatrixRows, int levelsMatrixColumns, int matrixWidth,
			int matrixHeight, int matrixTopMargin, int matrixBottomMargin,
			GridView previosLevelGrid) {
		Context context = m_lesson.getContext();
		int sideMargin = m_displayService.getRegularSideMargin();
		int matrixColumns = levelsMatrixColumns;
		int matrixRows = levelsMatrixRows;
		// Example: matrixWidth 1000 with 4 columns gives 1000*95/100/4 = 237 per cell, which
		// leaves 1000-948 = 52 for 3 gaps of 17.
		int cellWidth = matrixWidth * 95 / 100 / matrixColumns;
		int cellHeight = matrixHeight * 95 / 100 / matrixRows;
		m_iconWidth = cellWidth;
		m_iconHeight = cellHeight;
		int widthSpacing = (matrixWidth - cellWidth * matrixColumns)
				/ (matrixColumns - 1);
		int heightSpacing = (matrixHeight - cellHeight * matrixRows)
				/ (matrixRows - 1);
		Log.i("", "matrix width = " + matrixWidth + "; matrix height = "
				+ matrixHeight + "; cell width = " + cellWidth
				+ "; cellHeight = " + cellHeight);
		Log.i("", "width spacing = " + widthSpacing + "; height spacing = "
				+ heightSpacing);

		CLevelMatrix levelMatrix = new CLevelMatrix(m_lesson, level,
				m_applicationController, matrixRows, matrixColumns, cellWidth,
				cellHeight);

		GridView levelGrid = new GridView(context);

		levelGrid.setPadding(0, 0, 0, 0);
		levelGrid.setNumColumns(matrixColumns);
		levelGrid.setHorizontalSpacing(widthSpacing);
		levelGrid.setVerticalSpacing(heightSpacing);
		levelGrid.setGravity(Gravity.LEFT);
		levelGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// Gives the grid an id of level+20 so a later grid can anchor to it with RIGHT_OF.
		levelGrid.setId(level + 20);
		
		levelGrid.setBackgroundColor(Color.argb(0, 255, 255, 255));
		
		levelGrid.setAdapter(levelMatrix);
		
		RelativeLayout.LayoutParams levelParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		levelParams.width = matrixWidth;
		levelParams.height = matrixHeight;
		// Level 1 gets twice the regular side margin and later levels get one. This widens the
		// space before the first grid only.
		int leftMargin = level == 1 ? sideMargin * 2 : sideMargin;
		int rightMargin = 0;
		levelParams.setMargins(leftMargin, matrixTopMargin, rightMargin,
				matrixBottomMargin);

		 
		// Chaining each grid to the right of the previous one lays the levels out in a horizontal
		// row inside levelsLayout.
		if (previosLevelGrid != null) {
			levelParams.addRule(RelativeLayout.RIGHT_OF,
					previosLevelGrid.getId());
		}
		levelsLayout.addView(levelGrid, levelParams);
		return levelGrid;
	}

	/**
	 * Level 1 and level 2 get their own labels; every other number, including 0 or negatives, gets
	 * the third label.
	 */
	String levelIdNumberDiffecultyString(int levelNumber) {
		return levelNumber == 1 ? "Collection 1" : (levelNumber == 2 ? "Collection 2" : "Collection 3");
	}

	/**
	 * One tenth of the display height, in pixels.
	 */
	private int getBackLayoutHeight() {
		int displayHeight = m_displayService.getHeight();
		return displayHeight * 10 / 100;
	}

	/**
	 * Places a back button at the top left. Its width is the image's width when drawn on the given
	 * background scaled to the display width, reduced to 70 percent. Its height keeps the image's
	 * aspect ratio. The margins are 70 percent of the regular side margin.
	 */
	private ImageView addTopBackImage(RelativeLayout header,
			Integer backImageThumbId, Integer backgroundThumbId) {
		Context context = header.getContext();
		ImageView backButton = new ImageView(context);
		backButton.setImageResource(backImageThumbId);
		int sideMargin = m_displayService.getRegularSideMargin() * 7 / 10;
		int displayWidth = m_displayService.getWidth();
		int backWidth = CImageService.getImageWidthOnBackground(context,
				backImageThumbId, backgroundThumbId, displayWidth);
		backWidth = backWidth * 7 / 10;
		int backHeight = CImageService.getScalledHeight(context,
				backImageThumbId, backWidth);
		RelativeLayout.LayoutParams backButtonParams = new RelativeLayout.LayoutParams(
				backWidth, backHeight);
		backButtonParams.setMargins(sideMargin, sideMargin, 0, 0);
		header.addView(backButton, backButtonParams);
		return backButton;
	}

	/**
	 * Same sizing as addTopBackImage, but at 50 percent width with a 40 percent side margin, and
	 * placed near the bottom edge through its top margin.
	 */
	ImageView addBottomBackImage(RelativeLayout layout, Integer backThumbId,
			Integer backgroundThumbId) {
		Context context = layout.getContext();
		ImageView backButton = new ImageView(context);
		backButton.setImageResource(backThumbId);
		int sideMargin = m_displayService.getRegularSideMargin() * 4 / 10;
		int displayWidth = m_displayService.getWidth();
		int displayHeight = m_displayService.getHeight();
		int backWidth = CImageService.getImageWidthOnBackground(context,
				backThumbId, backgroundThumbId, displayWidth);
		backWidth = backWidth * 5 / 10;
		int backHeight = CImageService.getScalledHeight(context, backThumbId,
				backWidth);
		RelativeLayout.LayoutParams backButtonParams = new RelativeLayout.LayoutParams(
				backWidth, backHeight);
		// The top margin puts the button's bottom edge two small margins above the display bottom.
		// Example: height 768, small margin 16 and button height 100 give 768-32-100 = 636.
		int topMargin = displayHeight - sideMargin * 2 - backHeight;
		backButtonParams.setMargins(sideMargin, topMargin, 0, 0);
		layout.addView(backButton, backButtonParams);
		return backButton;
	}

	private Integer getSectionTitleThumbId() {
		return 0;
	}

	/**
	 * Finds which frame an AnimationDrawable background is showing by comparing object identity
	 * against each frame. Returns -1 when none matches. The background must be an
	 * AnimationDrawable, or the cast throws.
	 */
	private int getAnimationFrameNumber(View viewWithAnimation) {
		AnimationDrawable animation = (AnimationDrawable) viewWithAnimation
				.getBackground();
		Drawable currentFrame = animation.getCurrent();
		int frameNumber = -1;
		for (int i = 0; i < animation.getNumberOfFrames(); i++) {
			Drawable checkFrame = animation.getFrame(i);
			if (checkFrame == currentFrame) {
				frameNumber = i;
				break;
			}
		}
		return frameNumber;
	}

	private Integer getSectionId() {
		return R.id.patterns_layout;
	}

	private Integer getSectionLayoutId() {
		return R.layout.patterns;
	}

	private void addClickAnimation(RelativeLayout contentView,
			int backImageWidth, int backImageHeight) {

		if (m_helpIsNeeded == false){
		}
	}

	private Integer m_currentQuestionTimerImageResource;
	private Timer m_currentQuestionTimer = null;
	private Integer m_timeToStartTimeOutAlarm;

	/**
	 * Resets the question counter to 0 on every level change. The lesson is expected to set
	 * m_currentQuestionNumber itself before showing questions.
	 */
	public void startLevel(int levelNumber) {
		m_currentQuestionNumber = 0;
		m_currentLevel = levelNumber;
	}

	public int m_currentLevel;

	public int getCurrentLevel() {
		return m_currentLevel;
	}

	public int getCurrentQuestion() {
		return m_currentQuestionNumber;
	}

	public Date getLessonLevelStartTime() {
		return m_lessonStartTime;
	}

	/**
	 * Records the result with the controller under the static section type, then counts the solve
	 * toward the next reward.
	 */
	public void finishQuestion(int levelNumber, int questionNumber,
			int resultStars) {
		m_applicationController.finishQuestion(m_currentSectionType,
				levelNumber, questionNumber, resultStars);
		m_finishedQuestions++;
	}

	/**
	 * Levels are numbered from 1, so the last one equals m_levelsNum.
	 */
	private boolean isLastLevel(int levelNumber) {
		return levelNumber == m_levelsNum;
	}

	public void playStartSection() {
		m_examAudioPlayer.playFirstQuestionStart();
	}

	/**
	 * On the last level this closes the whole lesson with the controller. Otherwise it opens the
	 * levels page at the next level with the boolean flag set to true.
	 */
	public void finishLevel(int levelNumber) {
		m_applicationController.finishLevel(m_currentSectionType, levelNumber);
		if (isLastLevel(levelNumber)) {
			m_applicationController.finishLesson(m_currentSectionType);
		}
		else {
			m_lesson.loadLevelsPage(levelNumber+1,true);
		}
	}

	/**
	 * The level argument is not used, so every level has the same limit. With 12 questions per
	 * level, 12 passes and 13 exceeds.
	 */
	public boolean isQuestionNumberExceedingLevelQuestionsNumber(int level,
			int questionNumber) {
		return questionNumber > m_levelQuestionsNum;
	}

	@Override
	public void startScrollToPage(int page) {
	}

	/**
	 * Works out which clock image should trigger the timeout alarm, about 3 seconds before the
	 * end. Example: a 30 s timeout gives 2.5 s per image, and ceil((30-3)/2.5) = ceil(10.8) = 11.
	 * That resolves the drawable named tmr_11, shown on the 11th tick at 25 s.
	 */
	private Integer getClockImageToStartTimeOutAlarm() {

		final float timePerClockImage = m_timeOut / 12.0f;
		final double seccondsToPlayTimeOut = 3;

		int clockImageToStartTimeOut = (int) Math
				.ceil((m_timeOut - seccondsToPlayTimeOut) / timePerClockImage);
		// For timeouts over 36 s the formula yields 12. It is held at 11 because tmr_12 is the
		// last image, and the timeout itself fires on the tick that follows it.
		if (clockImageToStartTimeOut == 12) {
			clockImageToStartTimeOut = 11;
		}
		String clockImageName = "tmr_" + clockImageToStartTimeOut;
		Context context = m_lesson.getContext();
		// Looks the image up by name at run time. getIdentifier returns 0 for an unknown name, and
		// the alarm comparison then never matches.
		Integer clockImageResourceId = context.getResources().getIdentifier(
				clockImageName, "drawable", context.getPackageName());
		return clockImageResourceId;
	}

	/**
	 * Advances the clock one step, tmr_0 through tmr_12 and then back to tmr_0. Any value outside
	 * the sequence also restarts at tmr_0.
	 */
	private Integer getNextTimerImageResource() {
		return (m_currentQuestionTimerImageResource == R.drawable.tmr_0) ? R.drawable.tmr_1
				: (m_currentQuestionTimerImageResource == R.drawable.tmr_1) ? R.drawable.tmr_2
						: (m_currentQuestionTimerImageResource == R.drawable.tmr_2) ? R.drawable.tmr_3
								: (m_currentQuestionTimerImageResource == R.drawable.tmr_3) ? R.drawable.tmr_4
										: (m_currentQuestionTimerImageResource == R.drawable.tmr_4) ? R.drawable.tmr_5
												: (m_currentQuestionTimerImageResource == R.drawable.tmr_5) ? R.drawable.tmr_6
														: (m_currentQuestionTimerImageResource == R.drawable.tmr_6) ? R.drawable.tmr_7
																: (m_currentQuestionTimerImageResource == R.drawable.tmr_7) ? R.drawable.tmr_8
																		: (m_currentQuestionTimerImageResource == R.drawable.tmr_8) ? R.drawable.tmr_9
																				: (m_currentQuestionTimerImageResource == R.drawable.tmr_9) ? R.drawable.tmr_10
																						: (m_currentQuestionTimerImageResource == R.drawable.tmr_10) ? R.drawable.tmr_11
																								: (m_currentQuestionTimerImageResource == R.drawable.tmr_11) ? R.drawable.tmr_12
																										: R.drawable.tmr_0;
	}

	/**
	 * Does nothing when the controller has the question timer turned off. Otherwise the cycle
	 * starts from tmr_0 and the first tick fires at once.
	 */
	protected void startTimer() {
		if (m_applicationController.isQuestionTimerEnabled()) {
			// Cancels any running countdown first, so only one timer ever feeds m_handler.
			endTimer();
			m_currentQuestionTimer = new Timer();
			m_currentQuestionTimerImageResource = R.drawable.tmr_0;
			m_timeToStartTimeOutAlarm = getClockImageToStartTimeOutAlarm();
			// Period is m_timeOut*1000/12 ms. With 30 s, ticks 1 to 12 show tmr_1 to tmr_12 from 0
			// to 27.5 s. Tick 13 at 30 s wraps to tmr_0, which m_handler treats as the timeout.
			// While paused, ticks change nothing, so the countdown freezes.
			m_currentQuestionTimer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
					// This runs on the Timer's own thread. It only updates the field and posts a
					// message with the tick's image, so that all view work happens on m_handler's
					// thread.
					if (CMultiLevelsLessonData.this.m_applicationIsActive) {
						m_currentQuestionTimerImageResource = getNextTimerImageResource();
						m_handler.obtainMessage(1, m_currentQuestionTimerImageResource).sendToTarget();
					}
				}

			}, 0, (m_timeOut * 1000 / 12));

		}

	}

	/**
	 * Handler created with no Looper argument, so it binds to the thread that constructs this
	 * object. Messages with what 1 carry the clock image id of a timer tick.
	 */
	public Handler m_handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			Integer timerImageResource = (Integer) msg.obj;
			// Plays the alarm when the tick reaches the image chosen by
			// getClockImageToStartTimeOutAlarm.
			if (timerImageResource
					.equals(m_timeToStartTimeOutAlarm)) {
				Log.i("handleMessage: ", "start play timeOut alarm");
				m_examAudioPlayer.playTimeOutAlarm();
			}

			// Uses the help image as the clock face, so addHelp must have created
			// m_currentQuestionHelpImage before the first tick arrives.
			m_currentQuestionHelpImage
					.setBackgroundResource(timerImageResource);
			// Reaching tmr_0 again means the full m_timeOut has passed; the lesson decides what a
			// timeout does.
			if (timerImageResource == R.drawable.tmr_0) {
				m_lesson.handleTimeOut();
			}
		};
	};

	/**
	 * Safe to call when no timer runs. It stops the Timer thread and clears the reference.
	 */
	public void endTimer() {
		if (m_applicationController.isQuestionTimerEnabled()) {
			if (m_currentQuestionTimer != null) {
				m_currentQuestionTimer.cancel();
				m_currentQuestionTimer.purge();
				m_currentQuestionTimer = null;
				// Ticks of the old timer still queued are dropped with it.
				m_handler.removeMessages(1);
			}
		}
	}

	/**
	 * Only when the controller reports music on does it call turnMusicOn, passing false.
	 */
	public void turnOnLessonMusic() {
		if (m_applicationController.isMusicOn()) {
			m_applicationController.turnMusicOn(false);
		}
	}

	/**
	 * Called when the lesson comes back to the front. Setting the flag lets timer ticks, delayed
	 * audio and gift dialogs run again.
	 */
	public void resumeLesson() {
		turnOnLessonMusic();
		m_applicationIsActive = true;
	}

	/**
	 * Pauses music and clears the flag. Clearing it freezes the countdown and makes the pending
	 * audio and gift runnables skip their work.
	 */
	public void pauseLesson() {
		m_applicationController.pauseMusic();
		m_applicationIsActive = false;
	}

	public CViewIdManager m_idManager = new CViewIdManager();

	/**
	 * Releases the drawables bound in the given view tree and resets the view id manager, then
	 * asks the VM for a garbage collection.
	 */
	public void clearWindow(View layout) {
		CMemoryManagement.unbindDrawables(layout);
		m_idManager.reset();
		System.gc();
	}

	/**
	 * Adds an exit button at the top or bottom depending on backAtTop. A click plays the exit
	 * sound, fades the button and, 120 ms later, hands control to the lesson's exit handler.
	 */
	public void addExitQuestionButton(RelativeLayout exitLayout,
			Integer exitImageThumbId, Integer backgroundThumbId,
			boolean backAtTop) {
		ImageView exitQuestion;
		if (backAtTop) {
			exitQuestion = addTopBackImage(exitLayout, exitImageThumbId,
					backgroundThumbId);
		}
		else {
			exitQuestion = addBottomBackImage(exitLayout, exitImageThumbId,
					backgroundThumbId);
		}
		Date now = new Date();
		final long startQuestionTime = now.getTime();
		exitQuestion.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {
				Date now = new Date();
				// Accepts the click only if the clock has not moved back past the moment the
				// button was created.
				if (now.getTime() >= startQuestionTime) {
					m_examAudioPlayer.playClickExit();
					CViewAnimationService.fade(view, 1, 0.5f, 60, 1, 0);
					Handler startHandler = new Handler();
					// The short delay lets the fade and click sound start before the question
					// screen is torn down. m_currentLevel is read when the runnable runs, not when
					// the button was made.
					startHandler.postDelayed(new Runnable() {
						public void run() {
							m_lesson.handleExitQuestion(m_currentLevel);
						}
					}, 120);

				}
			}
		});
	}

	/**
	 * Builds the progress ribbon: a fill strip that shows the share of questions done, plus a star
	 * marking where it ends. Both are positioned with zero-length animations that keep their end
	 * state. Before calling, m_currentQuestionNumber must hold the current 1-based question.
	 * advanceStar later moves the same m_star and m_starsFill.
	 */
	public void addStars(RelativeLayout layout, int starsLayoutWidth,
			int starsLayoutHeight, int starsFillLayoutWidth,
			int starsFillLayoutHeight) {
		Context context = m_lesson.getContext();
		RelativeLayout starsLayout = new RelativeLayout(context);
		RelativeLayout.LayoutParams starsLayoutParams = new RelativeLayout.LayoutParams(
				starsLayoutWidth, starsLayoutHeight);
		starsLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		RelativeLayout starsFillBackgroundLayout = new RelativeLayout(context);
		starsFillBackgroundLayout.setBackgroundResource(R.drawable.ribon);
		RelativeLayout.LayoutParams starsFillBackgroundLayoutParams = new RelativeLayout.LayoutParams(
				starsFillLayoutWidth, starsFillLayoutHeight);
		starsFillBackgroundLayoutParams
				.addRule(RelativeLayout.CENTER_IN_PARENT);
		// The fill is shifted left so only (question-1)/questions of it shows. Example: width 600,
		// 12 questions, question 4 gives 600-3*50 = 450, leaving 150 pixels visible. Question 1
		// hides it completely.
		int startsFillLayoutRightMargin = starsFillLayoutWidth
				- (m_currentQuestionNumber - 1) * starsFillLayoutWidth
				/ m_levelQuestionsNum;
		m_starsFill = new RelativeLayout(context);
		m_starsFill.setBackgroundResource(R.drawable.stars_fill);
		RelativeLayout.LayoutParams starsFillParams = new RelativeLayout.LayoutParams(
				starsFillLayoutWidth, starsFillLayoutHeight);

		// Duration 0 with setFillAfter places the view at once and keeps it there.
		TranslateAnimation anim = new TranslateAnimation(
				-startsFillLayoutRightMargin, -startsFillLayoutRightMargin, 0,
				0);

		anim.setDuration(0);
		anim.setFillAfter(true);

		starsFillBackgroundLayout.addView(m_starsFill, starsFillParams);
		m_starsFill.startAnimation(anim);
		CImageService.addImageWithWidthToLayout(R.drawable.ribon_border,
				starsFillLayoutWidth, starsFillBackgroundLayout, 0, 0, 0, 0,
				-1, null);

		starsLayout.addView(starsFillBackgroundLayout,
				starsFillBackgroundLayoutParams);
		m_star = CImageService.addImageWithWidthToLayout(R.drawable.star,
				starsLayoutHeight, starsLayout, 0, 0, 0, 0, -1,
				null);
		// The star sits at the right end of the visible fill; it is 150 for the question 4 example
		// above.
		int starFromX = (m_currentQuestionNumber - 1) * starsFillLayoutWidth
				/ m_levelQuestionsNum;
		TranslateAnimation anim2 = new TranslateAnimation(starFromX,

		starFromX, 0, 0);
		anim2.setFillAfter(true);
		anim2.setDuration(0);
		m_star.startAnimation(anim2);

		layout.addView(starsLayout, starsLayoutParams);
	}

	/**
	 * Plays the clips after a delay and returns when they should end: after plus (count-1) gaps
	 * plus the sum of clip lengths. Example: clips of 1000 and 1500 ms, delta 200, after 500 give
	 * 500+200+2500 = 3200. The estimate is returned even if playback is later skipped.
	 */
	public long playAudioAfterTime(final Integer[] audioFiles, final long delta,
			final long after) {
		Handler handler = new Handler();
		long finishsAfter = after;
		finishsAfter += (audioFiles.length - 1) * delta;
		for (Integer audio : audioFiles) {
			finishsAfter += m_examAudioPlayer.getRawFileLength(audio);
		}
		Date callTime = new Date();
		handler.postDelayed(new Runnable() {
			public void run() {
				// Skips playback if the lesson is paused at that moment, or if the call did not
				// come strictly after the lesson start time.
				if (CMultiLevelsLessonData.this.m_applicationIsActive
						&& isTimeAfterLessonStart(callTime)) {
					m_examAudioPlayer.playRawAudioFiles(audioFiles, delta,
							CMultiLevelsLessonData.this);
				}
			}
		}, after);
		return finishsAfter;
	}

	private ImageView m_star;
	private RelativeLayout m_starsFill;

	/**
	 * Animates one step of progress over one second. Call it after addStars and after incrementing
	 * the question number. Example: 600 wide, 12 questions, question 4 moves the fill offset from
	 * -450 to -400 and the star from 150 to 200.
	 */
	public void advanceStar(int starsFillLayoutWidth) {
		int starsFillFromXMargin = starsFillLayoutWidth
				- (m_currentQuestionNumber - 1) * starsFillLayoutWidth
				/ m_levelQuestionsNum;
		int starsFillToXMargin = starsFillLayoutWidth - m_currentQuestionNumber
				* starsFillLayoutWidth / m_levelQuestionsNum;

		TranslateAnimation anim = new TranslateAnimation(-starsFillFromXMargin,
				-starsFillToXMargin, 0, 0);
		anim.setDuration(1000);
		m_starsFill.startAnimation(anim);
		anim.setFillAfter(true);

		int starFromX = (m_currentQuestionNumber - 1) * starsFillLayoutWidth
				/ m_levelQuestionsNum;
		int starToX = (m_currentQuestionNumber) * starsFillLayoutWidth
				/ m_levelQuestionsNum;
		TranslateAnimation anim2 = new TranslateAnimation(starFromX, starToX,
				0, 0);
		anim2.setDuration(1000);
		m_star.startAnimation(anim2);
		anim2.setFillAfter(true);

	}

	/**
	 * Side length of the help or timer image: 150/768 of the display height minus one regular
	 * margin. Example: height 768 and margin 30 give 120.
	 */
	public int getTimerDimensions() {
		int displayHeight = m_displayService.getHeight();
		int sideMargin = m_displayService.getRegularSideMargin();
		return displayHeight * 150 / 768 - sideMargin;
	}

	/**
	 * Shorthand for a top-placed help button that appears after 3500 ms.
	 */
	public void addHelp(final Context context, RelativeLayout layout,
			Integer questionTextImage) {
		addHelp(context, layout, questionTextImage, true, 3500);

	}

	public void addHelp(final Context context, RelativeLayout layout,
			Integer questionTextImage, boolean isTopPosition) {
		addHelp(context, layout, questionTextImage, isTopPosition, 3500);
	}

	/**
	 * Creates the help button, which also serves as the question clock, aligned right at the top
	 * or bottom. The height comes from getTimerDimensions and the width keeps the image's ratio.
	 * It starts invisible. On every question but the first it becomes visible at once. On question
	 * 1 it waits delay ms, then drops in and pulses.
	 */
	public void addHelp(final Context context, RelativeLayout layout,
			Integer questionTextImage, boolean isTopPosition, long delay) {

		m_currentQuestionHelpImage = new ImageView(context);
		int helpHeight = getTimerDimensions();
		final int helpWidth = CImageService.getScalledWidth(context,
				questionTextImage, helpHeight);
		m_currentQuestionHelpImage.setBackgroundResource(questionTextImage);
		RelativeLayout.LayoutParams helpImageParams = new RelativeLayout.LayoutParams(
				helpWidth, helpHeight);
		int sideMargin = m_displayService.getRegularSideMargin() * 7 / 10;
		int displayHeight = m_displayService.getHeight();
		int topMargin = isTopPosition ? sideMargin
				: displayHeight - helpHeight - sideMargin;
		helpImageParams.setMargins(0, topMargin, sideMargin, 0);
		helpImageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		layout.addView(m_currentQuestionHelpImage, helpImageParams);
		m_currentQuestionHelpImage.setVisibility(View.INVISIBLE);

		// isPlaying blocks repeat taps until the duration returned by playHelp has passed, so help
		// audio never overlaps itself.
		m_currentQuestionHelpImage.setOnClickListener(new OnClickListener() {

			boolean isPlaying = false;
			@Override
			public void onClick(View v) {
				if (!isPlaying) {
					long playTime = m_lesson.playHelp();
					isPlaying = true;
					Handler handler = new Handler();
					handler.postDelayed(new Runnable(){
						@Override
						public void run() {
							isPlaying = false;
						}
						
					},playTime);
				}
			}
		});
		m_helpIsNeeded = m_currentQuestionNumber == 1;
		if (!m_helpIsNeeded) {
			m_currentQuestionHelpImage.setVisibility(View.VISIBLE);
		}
		else {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					m_currentQuestionHelpImage.setVisibility(View.VISIBLE);
					// Starts one and a half image heights above its place and slides down over one
					// second.
					int fromY = m_currentQuestionHelpImage.getLayoutParams().height *-3/2;
					CViewAnimationService.move(m_currentQuestionHelpImage, 0, 0, fromY, 0, 1000, null);
					pumpWithAudio(m_currentQuestionHelpImage, 1.3f, 0, 2000, 1000, 0);
				}
			}, delay);
		}
	}

	/**
	 * Picks one of three reward shows from rand(1,300). Values up to 100 give balloons, up to 200
	 * give rockets, and the rest give stars. Each show ends by loading the next question when its
	 * dialog is dismissed.
	 */
	public void showGiftAndLoadNexQuestion(Integer congratsTextImage) {
		int rand = m_randomService.rand(1, 300);
		if (rand <= 100) {
			showBalloonsAndLoadNextQuestion(congratsTextImage);
		}
		else if (rand <= 200) {
			showRocketsGiftAndLoadNextQuestion(congratsTextImage);
		}
		else {
			showStarsGiftAndLoadNextQuestion(congratsTextImage);
		}
	}

	/**
	 * Shows a dimmed dialog holding the congratulation content. Eight balloons float up at random
	 * times and positions, and each one pops when tapped. The dialog closes itself after the last
	 * balloon's flight. Closing it from any cause loads the next question.
	 */
	private void showBalloonsAndLoadNextQuestion(Integer congratTextImage) {
		Handler loadHandler = new Handler();
		loadHandler.postDelayed(new Runnable() {
			public void run() {
				m_examAudioPlayer.playFinishSectionApplause();
				m_examAudioPlayer.playCongratsGift();
			}
		}, 300);
		long timeToShowBaloons = 4000;
		long loadDelay = Math.max(300 + m_examAudioPlayer.getRawFileLength(audio("congrat_new_gifts")),timeToShowBaloons) + 500;

		final Context context = m_lesson.getContext();
		int displayWidth = m_displayService.getWidth();
		int displayHeight = m_displayService.getHeight();
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		int balloonsWidth = displayWidth * 600 / 1280;
		final RelativeLayout layout = new RelativeLayout(context);
		LayoutParams layoutParams = new LayoutParams(displayWidth, displayHeight);
		long timeToShow = 100;
		m_randomService.shuffle(m_balloons);
		for (int i = 0; i < m_balloons.length; i++) {
			// Each balloon is a quarter or a fifth of the display width. The left margin is a
			// random tenth-step across the free width. Example: width 1280, divisor 4 and factor 3
			// give 320 wide at (1280-320)*3/10 = 288.
			final int balWidth = displayWidth / m_randomService.rand(4, 5);
			int marginFactor = m_randomService.rand(1, 10);
			final int leftMargin = (displayWidth - balWidth) * marginFactor / 10;

			final Integer balThumbId = m_balloons[i];
			final Integer balAnimation = getBalloonAnimation(balThumbId);

			if (i != 0) {
				// The first balloon goes up at 100 ms and each next one 150 to 1050 ms later, so
				// all eight start between 100 and 7450 ms.
				timeToShow += m_randomService.rand(1, 7) * 150;
			}
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					final ImageView baloon = CImageService
							.addImageWithWidthToLayout(balThumbId,
									balWidth,
									layout,
									leftMargin, 0, 0, 0,
									RelativeLayout.ALIGN_PARENT_BOTTOM, null);
					// Starts two widths below its bottom-aligned spot and ends 110 percent of the
					// display height above it, which carries it off the top in 5 s.
					int fromY = balWidth * 2;
					int toY = -displayHeight * 11 / 10;
					ObjectAnimator mover = ObjectAnimator.ofFloat(baloon,
							"translationY", fromY, toY);
					mover.setDuration(5000);
					mover.start();

					baloon.setOnClickListener(new View.OnClickListener() {
						public void onClick(final View ball) {
							m_examAudioPlayer
									.playRawAudioFile(R.raw.balloon_pop);
							ball.setBackgroundResource(balAnimation);
							AnimationDrawable anim = (AnimationDrawable) baloon
									.getBackground();
							anim.start();
							// After the 400 ms pop animation the balloon is stopped and removed,
							// unless the Activity is finishing or the lesson is paused.
							Handler handle = new Handler();
							handle.postDelayed(new Runnable() {
								public void run() {
									if (!((Activity) context).isFinishing()&& m_applicationIsActive) {
										mover.cancel();
										baloon.setVisibility(View.INVISIBLE);
										CMemoryManagement.removeView(baloon);
									}
								}
							}, 400);
						}
					});
				}
			}, timeToShow);
		}
		// The auto-dismiss time is the last balloon's start plus its 5 s flight.
		timeToShow += 5000;
		dialog.setContentView(congratTextImage);

		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount = 0.3f;
		dialog.getWindow().setAttributes(lp);
		dialog.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		dialog.addContentView(layout, layoutParams);

		// The dialog is not shown while paused or finishing. In that case the timed dismiss below
		// finds it not showing and does nothing.
		if (!((Activity) context).isFinishing()&&m_applicationIsActive) {
			dialog.show();
		}
		loadHandler.postDelayed(new Runnable() {
			public void run() {
				if (!((Activity) context).isFinishing() && dialog.isShowing()&& isActive()) {
					dialog.dismiss();
				}
			}
		}, timeToShow);
		// Set after show, but it covers every dismissal: the timed one, or the user backing out.
		dialog.setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				m_lesson.loadNextQuestion();
			}
		});
	}

	/**
	 * Spins the view with Flip3dAnimation about its centre, computed from the given size. It
	 * speeds up through each run, starts after startTime ms and repeats repeat more times.
	 */
	public void rotateView(View view, int viewWidth, int viewHeight,
			float fromDegree, float toDegree, int repeat, int runTime,
			int startTime) {
		final float centerX = viewWidth / 2.0f;
		final float centerY = viewHeight / 2.0f;
		Flip3dAnimation rotation = new Flip3dAnimation(fromDegree, toDegree, centerX,
				centerY);
		rotation.setDuration(runTime);
		rotation.setStartOffset(startTime);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setRepeatCount(repeat);
		view.startAnimation(rotation);
	}

	public void pumpWithAudio(final View view, float toScale,
			final Integer rawId, final long after) {
		pumpWithAudio(view, toScale, rawId, after, 1000, 0);
	}

	/**
	 * Pulses the view's size about its centre after `after` ms and optionally plays one clip at
	 * the same moment. The pivot comes from the layout params, so they must hold real pixel sizes
	 * rather than WRAP_CONTENT.
	 */
	public void pumpWithAudio(final View view, float toScale,
			final Integer rawId, final long after, final long pumpDuration,
			final int pumpRepeat) {
		final int animationWidth = view.getLayoutParams().width;
		final int animationHeight = view.getLayoutParams().height;
		Interpolator bumpInterpolator = new Interpolator() {

			@Override
			public float getInterpolation(float input) {
				// A bump curve that returns to the start. x runs 0 to 2/3 over the first third of
				// the time, then 2/3 to 1 over the rest, and sin(pi*x) peaks at input 0.25 and
				// ends at 0. With toScale 1.3 the view reaches 1.3 at a quarter of the duration
				// and is back to 1 at the end.
				float x = input < 0.33333333333f ? input * 2 : (input + 1) / 2;
				return (float) Math.sin(Math.PI * x);
			}
		};
		final ScaleAnimation anim = new ScaleAnimation(1, toScale,
				1, toScale,
				animationWidth / 2, animationHeight / 2);
		anim.setDuration(pumpDuration);
		anim.setInterpolator(bumpInterpolator);
		anim.setRepeatCount(pumpRepeat);

		Handler startHandler = new Handler();
		startHandler.postDelayed(new Runnable() {
			public void run() {
				// A clip id of 0 means the pulse plays with no sound.
				if (rawId != 0) {
					playAudioAfterTime(new Integer[] { rawId }, 0, 0);
				}
				view.startAnimation(anim);
			}
		}, after);
	}

	/**
	 * Marks the lesson finished, plays applause and congratulations after 300 ms, and shows the
	 * section's closing dialog. A tap on it, or 7 s passing while the lesson is active, sets the
	 * cup result code and exits. m_lesson is cast to Activity, so the lesson object must be one.
	 */
	public void finishSection(int feedbackTextImageResourceId,
			int sectionLayoutId) {
		m_applicationController.finishLesson(m_currentSectionType);
		Handler loadHandler = new Handler();
		loadHandler.postDelayed(new Runnable() {
			public void run() {
				m_applause = m_examAudioPlayer.playFinishSectionApplause();
				m_congrats = m_examAudioPlayer.playCongrats();
			}
		}, 300);
		Context context = m_lesson.getContext();
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		int displayWidth = m_displayService.getWidth();
		int displayHeight = m_displayService.getHeight();
		final RelativeLayout layout = new RelativeLayout(context);
		LayoutParams layoutParams = new LayoutParams(displayWidth, displayHeight);

		layout.setBackgroundResource(feedbackTextImageResourceId);
		dialog.setContentView(sectionLayoutId);

		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount = 0.6f;
		dialog.getWindow().setAttributes(lp);
		dialog.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		dialog.addContentView(layout, layoutParams);

		// Touch handling is on the full-screen layout laid over the dialog content, so a touch
		// anywhere ends the section.
		layout.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				dialog.dismiss();
				Intent intend = new Intent();
				((Activity) m_lesson).setResult(CMathSchool.CUP_RESULT_CODE, intend);
				m_lesson.exit();				
				return true;
			}
		});

		dialog.show();
		// The timed close runs only if the dialog is still up and the lesson is active. Without
		// that check it would exit a second time after a touch had already done so.
		loadHandler.postDelayed(new Runnable() {
			public void run() {
				if (!((Activity) context).isFinishing() && dialog.isShowing()
				 && isActive()
				) {
					dialog.dismiss();
					Intent intend = new Intent();
					((Activity) m_lesson).setResult(CMathSchool.CUP_RESULT_CODE, intend);
					m_lesson.exit();
				}
			}
		}, 7000);
	}

	/**
	 * True after 2, 4, 6 and so on finished questions; false at 0.
	 */
	public boolean receivedANewGift() {
		return m_finishedQuestions > 0
				&& m_finishedQuestions
						% m_numOfSolvesToGetGift == 0;
	}

	/**
	 * Strictly after: a time equal to the lesson start returns false, and so does a null start
	 * time.
	 */
	public boolean isTimeAfterLessonStart(Date time) {
		return m_lessonStartTime != null && m_lessonStartTime.before(time);
	}

	/**
	 * Static, so it sets the section for every instance. It also sets the controller's static
	 * count of questions to load before an ad: 1 for BG_COUNT and MIX_COUNT, and 2 for every other
	 * section.
	 */
	public static void setCurrentSectionType(TSectionType currentSectionType) {
		m_currentSectionType = currentSectionType;
		int questionsToShowAdsAfter;
		// Switching on a null enum throws NullPointerException, so a section type must always be
		// passed.
		switch (m_currentSectionType) {
		case SIMPLE_COUNT:
			questionsToShowAdsAfter = 2;
			break;
		case BG_COUNT:
			questionsToShowAdsAfter = 1;
			break;
		case MIX_COUNT:
			questionsToShowAdsAfter = 1;
			break;
		case I_NEED:
			questionsToShowAdsAfter = 2;
			break;
		case ADDITION:
			questionsToShowAdsAfter = 2;
			break;
		case PATTERNS:
			questionsToShowAdsAfter = 2;
			break;
		case SHAPES:
			questionsToShowAdsAfter = 2;
			break;
		case SHAPES_INTERSECTION:
			questionsToShowAdsAfter = 2;
			break;
		default:
			questionsToShowAdsAfter = 2;
			break;
		}
		CApplicationController.s_questionsToLoadBeforeAd = questionsToShowAdsAfter;
	}

	public boolean isQuestionForPurchase(int currentQuestionNumber) {
		return false;
	}

	/**
	 * Shows a dimmed dialog with the purchase image scaling in from nothing over a second. Tapping
	 * the image starts the purchase and closes the dialog. Tapping elsewhere just closes it. Every
	 * close exits the lesson, including the close after starting a purchase.
	 */
	public void loadPurchasePopup(Integer purchaseTextImage) {
		int displayWidth = m_displayService.getWidth();
		int displayHeight = m_displayService.getHeight();
		Context context = m_lesson.getContext();
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(true);

		dialog.setContentView(R.layout.main_menu);

		RelativeLayout layout = new RelativeLayout(context);

		LayoutParams layoutParams = new LayoutParams(displayWidth, displayHeight);
		// The image width is 900/1280 of the display width, so 900 pixels on a 1280-wide screen.
		int imageWidth = displayWidth * 900 / 1280;

		final ImageView purchaseImageView = CImageService
				.addImageWithWidthToLayout(purchaseTextImage, imageWidth,
						layout, 0, 0, 0, 0, RelativeLayout.CENTER_IN_PARENT,
						null);
		CViewAnimationService.scaleAnimation(purchaseImageView, 0, 1, 0, 1,
				1000, 0);
		purchaseImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				{
					m_lesson.purchaseFullVersion();
					dialog.dismiss();
				}
			}
		});

		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount = 0.6f;
		dialog.getWindow().setAttributes(lp);
		dialog.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		dialog.addContentView(layout, layoutParams);

		layout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				dialog.dismiss();
				return true;
			}
		});

		// Because exit runs on dismiss, a tap outside, back, or the purchase tap all end up
		// leaving the lesson.
		dialog.setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				m_lesson.exit();
			}
		});

		dialog.show();
	}

	/**
	 * The audio player calls this to decide whether queued clips should still play.
	 */
	@Override
	public boolean isActive() {
		return m_applicationIsActive;
	}

	/**
	 * Any thumbnail not matched, including one outside m_balloons, falls through to the h
	 * animation.
	 */
	Integer getBalloonAnimation(Integer baloonThumb) {
		return baloonThumb == R.drawable.ballons_a1 ? R.drawable.ball_a_animation
				: (baloonThumb == R.drawable.ballons_b1 ? R.drawable.ball_b_animation
						: (baloonThumb == R.drawable.ballons_c1 ? R.drawable.ball_c_animation
								: (baloonThumb == R.drawable.ballons_d1 ? R.drawable.ball_d_animation
										: (baloonThumb == R.drawable.ballons_e1 ? R.drawable.ball_e_animation
												: (baloonThumb == R.drawable.ballons_f1 ? R.drawable.ball_f_animation
														: (baloonThumb == R.drawable.ballons_g1 ? R.drawable.ball_g_animation
																: R.drawable.ball_h_animation))))));
	}

	/**
	 * A correct-answer mark: the V animation with the V sound, placed by one RelativeLayout rule
	 * plus margins.
	 */
	public long addV(RelativeLayout layout, int verb, int leftMargin,
			int topMargin) {
		return addVX(R.drawable.v_animation, layout, verb, leftMargin,
				topMargin, true);
	}

	public long addV(RelativeLayout layout) {
		return addV(layout, RelativeLayout.CENTER_IN_PARENT, 0, 0);
	}

	/**
	 * The mark's side is sized from the display height, 450/1280 of it; 768 gives 270.
	 */
	public int getXVWidth() {
		int displayHeight = m_displayService.getHeight();
		return displayHeight * 450 / 1280;
	}

	/**
	 * A wrong-answer mark: the X animation with the X sound.
	 */
	public long addX(RelativeLayout layout, int verb, int leftMargin,
			int topMargin) {
		return addVX(R.drawable.x_animation, layout, verb, leftMargin,
				topMargin, false);
	}

	public long addX(RelativeLayout layout) {
		return addX(layout, RelativeLayout.CENTER_IN_PARENT, 0, 0);
	}

	/**
	 * Adds a square mark view, starts its frame animation and sound 500 ms later, and removes it
	 * at 3000 ms. The returned 3200 tells the caller how long to wait, 200 ms after removal,
	 * before moving on.
	 */
	public long addVX(Integer vx, RelativeLayout layout, final int verb,
			int leftMargin, int topMargin, final boolean isCorrectAnswer) {
		final int width = getXVWidth();
		final ImageView v = new ImageView(m_lesson.getContext());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				width, width);
		// Pass -1 to add no layout rule and rely on the margins alone.
		if (verb != -1) {
			params.addRule(verb);
		}
		params.setMargins(leftMargin, topMargin, 0, 0);
		layout.addView(v, params);

		v.setBackgroundResource(vx);

		Handler handle = new Handler();
		handle.postDelayed(new Runnable() {
			public void run() {
				// The background set above must be an AnimationDrawable for this cast.
				AnimationDrawable anim = (AnimationDrawable) v.getBackground();
				anim.start();
				if (isCorrectAnswer) {
					m_examAudioPlayer.playVSoundEffect();
				}
				else {
					m_examAudioPlayer.playXSoundEffect();
				}
			}
		}, 500);

		handle.postDelayed(new Runnable() {
			public void run() {
				v.setVisibility(View.INVISIBLE);
				CMemoryManagement.removeView(v);
			}
		}, 3000);
		return 3200;
	}

	/**
	 * Blue, green and pink have their own animations; gold and any other id use the gold one.
	 */
	Integer getStarAnimation(final Integer starThumb) {
		return starThumb == R.drawable.star_blue ? R.drawable.star_blue_animation
				: (starThumb == R.drawable.star_green ? R.drawable.star_green_animation
						: (starThumb == R.drawable.star_pink ? R.drawable.star_pink_animation
								: R.drawable.star_gold_animation));
	}

	/**
	 * Shows a dimmed dialog in which eight stars fall from above the top at random times and
	 * columns. A tap plays a sound, sparkles the star and stops its fall. Applause starts at 700
	 * ms. The dialog closes itself 2666 ms after the last star starts, and closing it loads the
	 * next question.
	 */
	public void showStarsGiftAndLoadNextQuestion(Integer congratTextImage) {
		Handler loadHandler = new Handler();
		loadHandler.postDelayed(new Runnable() {
			public void run() {
				applause = m_examAudioPlayer.playFinishSectionApplause();
			}
		}, 700);
		final Activity context = m_lesson.getContext();
		int displayWidth = m_displayService.getWidth();
		int displayHeight = m_displayService.getHeight();
		long timeToShow = 200;
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		final RelativeLayout layout = new RelativeLayout(context);
		LayoutParams layoutParams = new LayoutParams(displayWidth, displayHeight);
		m_randomService.shuffle(m_stars);
		for (int i = 0; i < m_stars.length; i++) {
			// The star size is 8 to 10 twentieths of the display height, so 40 to 50 percent of
			// it. The left margin is a random pixel within the width that still fits the star.
			int starWidth = m_randomService.rand(8, 10) * displayHeight / 20;
			int maxWidth = displayWidth - starWidth;
			final int leftMargin = m_randomService.rand(0, maxWidth);

			final Integer starThumbId = m_stars[i];
			final Integer starAnimationId = getStarAnimation(starThumbId);
			final int finalWidth = starWidth;

			if (i != 0) {
				// The first star starts at 200 ms and each later one 600 to 900 ms after the
				// previous, so the last starts between 4400 and 6500 ms.
				timeToShow += m_randomService.rand(4, 6) * 150;
			}
			final long starShowTime = timeToShow;
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					// A negative top margin equal to its width places the star just above the top
					// edge before it falls.
					final ImageView star = CImageService
							.addImageWithWidthToLayout(starThumbId,
									finalWidth, layout, leftMargin,
									-finalWidth, 0, 0,
									RelativeLayout.ALIGN_PARENT_TOP, null);
					star.setBackgroundResource(starAnimationId);
					int fromY = 0;
					// Falls 150 percent of the display height in 4 s, well past the bottom.
					int toY = displayHeight * 15 / 10;
					boolean isRedStar = isSprintStar();
					final long delay = 4000;
					ObjectAnimator move = ObjectAnimator.ofFloat(star,"translationY", fromY,toY);
					move.setDuration(delay);
					final AnimatorSet starMoveAnimation = new AnimatorSet();
					starMoveAnimation.play(move);
					starMoveAnimation.start();

					star.setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							m_examAudioPlayer
									.playRawAudioFile(R.raw.cartoon_sounds_gliss_01);
							AnimationDrawable anim = (AnimationDrawable) star
									.getBackground();
							anim.start();
							starMoveAnimation.cancel();
						}
					});
					// This delay counts from when this runnable runs, which is already
					// starShowTime after the show began. Removal is skipped if the Activity is
					// finishing or the lesson is paused.
					Handler removeHandler = new Handler();
					removeHandler.postDelayed(new Runnable() {
						public void run() {
							if (!context.isFinishing()
									&& m_applicationIsActive) {
								CMemoryManagement.removeView(star);
							}
						}
					}, starShowTime + 4000 + 1000);

				}
			}, timeToShow);
		}
		// Auto-dismiss 2666 ms after the last star's start.
		timeToShow += 2666;
		dialog.setContentView(congratTextImage);

		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount = 0.4f;
		dialog.getWindow().setAttributes(lp);
		dialog.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		dialog.addContentView(layout, layoutParams);

		if (!context.isFinishing() && m_applicationIsActive) {
			dialog.show();
		}

		loadHandler.postDelayed(new Runnable() {
			public void run() {
				if (!context.isFinishing() && dialog.isShowing()
						&& isActive()) {
					dialog.dismiss();
				}
			}
		}, timeToShow);
		dialog.setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				m_lesson.loadNextQuestion();
			}
		});
	}

	protected boolean isSprintStar() {
		return m_randomService.rand(1, 100) < 20;

	}

	/**
	 * rand(0,1000) modulo the pool size of 3 picks an index from 0 to 2.
	 */
	private Integer getRocketSound() {
		return m_rocketSounds[m_randomService.rand(0, 1000)
				% m_rocketSounds.length];
	}

	/**
	 * Shows a lightly dimmed dialog in which seven rockets launch from the bottom, 700 ms apart,
	 * one at each shuffled horizontal position. Tapping a rocket replays its climb from where it
	 * is at four times the speed, with a random launch sound. The dialog closes at 500+7*700+4000
	 * = 9400 ms, and closing loads the next question.
	 */
	public void showRocketsGiftAndLoadNextQuestion(Integer congratTextImage) {
		Handler loadHandler = new Handler();
		loadHandler.postDelayed(new Runnable() {
			public void run() {
				m_examAudioPlayer.playFinishSectionApplause();

			}
		}, 300);

		final Context context = m_lesson.getContext();
		int displayWidth = m_displayService.getWidth();
		int displayHeight = m_displayService.getHeight();
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		int rocketsWidth = displayWidth * 600 / 1280;
		final RelativeLayout layout = new RelativeLayout(context);
		LayoutParams layoutParams = new LayoutParams(displayWidth, displayHeight);
		int randomRocketNumber = m_randomService.rand(1, 100);
		// One random draw picks both the still image and the matching animation, so they always
		// belong to the same rocket style.
		final Integer rocketImage = randomRocketNumber <= 50 ? R.drawable.saro51_200000 : R.drawable.saro5_00000;
		final Integer rocketAnimationResource = randomRocketNumber <= 50 ? R.drawable.rocket2_animation : R.drawable.rocket_animation;
		m_randomService.shuffle(m_rocketLeftMarginFactor);

		long timeToShow = 500;
		// Rockets are square-sized from the display height, 150/768 of it, like the timer image.
		final int rocketWidth = displayHeight * 150 / 768;
		for (int i = 0; i < m_rocketLeftMarginFactor.length; i++) {
			final int leftMargin = m_rocketLeftMarginFactor[i] * displayWidth
					/ 100;

			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					final ImageView rocket = CImageService
							.addImageWithWidthToLayout(rocketImage,
									rocketWidth, layout, leftMargin, 0, 0, 0,
									RelativeLayout.ALIGN_PARENT_BOTTOM, null);
					rocket.setBackgroundResource(rocketAnimationResource);
					AnimationDrawable anim = (AnimationDrawable) rocket.getBackground();
					anim.start();
					int fromY = displayHeight * 5 / 10;
					int toY = -displayHeight * 11 / 10;
					// Each climb lasts 80 to 100 percent of 6 s, so 4800 to 6000 ms. It goes from
					// half the display height below the bottom spot to 110 percent above it.
					final long delay = 6000 * m_randomService.rand(80, 100)/ 100;
					ObjectAnimator move = ObjectAnimator.ofFloat(rocket,
							"translationY", fromY, toY);
					move.setDuration(delay);
					final Date playTime = new Date();
					final AnimatorSet rocketMoveAnimation = new AnimatorSet();
					rocketMoveAnimation.play(move);
					rocketMoveAnimation.start();

					rocket.setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							// The running climb is cancelled first, so the new animator is the
							// only one moving translationY.
							rocketMoveAnimation.cancel();
							m_examAudioPlayer.playRawAudioFile(getRocketSound());
							Date clickTime = new Date();
							long passedTime = clickTime.getTime() - playTime.getTime();
							// The remaining time is sped up four times. Example: a 5000 ms climb
							// tapped after 2000 ms finishes in (5000-2000)/4 = 750 ms.
							long newDelay = (delay - passedTime) / 4;
							int[] pos = new int[2];
							view.getLocationOnScreen(pos);
							// Turns the on-screen position into a translationY: minus the gap
							// between the view's bottom edge and the display bottom. The new climb
							// therefore starts where the rocket is now.
							int newFromY = -(displayHeight - pos[1] - view.getHeight());
							ObjectAnimator move = ObjectAnimator.ofFloat(view,"translationY", newFromY, toY);
							move.setDuration(newDelay);
							final AnimatorSet newAnimation = new AnimatorSet();
							newAnimation.play(move);
							newAnimation.start();
						}
					});
				}
			}, timeToShow);

			timeToShow += 700;
		}
		timeToShow += 4000;
		dialog.setContentView(congratTextImage);

		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount = 0.1f;
		dialog.getWindow().setAttributes(lp);
		dialog.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		dialog.addContentView(layout, layoutParams);
		if (!((Activity) context).isFinishing() && m_applicationIsActive) {
			dialog.show();
		}

		loadHandler.postDelayed(new Runnable() {
			public void run() {
				if (!((Activity) context).isFinishing() && dialog.isShowing()&& isActive()) {
					dialog.dismiss();
				}
			}
		}, timeToShow);
		dialog.setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				m_lesson.loadNextQuestion();
			}
		});
	}

	/**
	 * Grid adapter that makes one icon cell per question of a level, rows*columns in all, numbered
	 * from 1. Taps on an icon open the question, but only if the controller says it is open and
	 * not reserved for purchase.
	 */
	private class CLevelMatrix extends BaseAdapter {
		private int m_rows;
		private int m_columns;
		private ILesson m_lesson;
		private int m_level;
		private CApplicationController m_levelManager;
		private int m_cellWidth;
		private int m_cellHeight;
		private CDisplayService m_displayService;
		private CViewAnimationService m_animationService;

		public CLevelMatrix(ILesson lesson, int level,
				CApplicationController levelManager, int matrixRows,
				int matrixColumns, int cellWidth, int cellHeight) {
			m_rows = matrixRows;
			m_columns = matrixColumns;
			m_lesson = lesson;
			m_level = level;
			m_levelManager = levelManager;
			m_cellWidth = cellWidth;
			m_cellHeight = cellHeight;
			m_displayService = new CDisplayService(m_lesson.getContext());
			m_animationService = new CViewAnimationService();
			// Assigns the enclosing object's m_timeServices, not a field of this adapter.
			m_timeServices = new CTimeService();
		}

		@Override
		public int getCount() {
			return m_rows * m_columns;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds a cell of the fixed cell size holding the question's icon, centred and fitted
		 * inside it with its aspect ratio kept. It gives the icon view to the lesson and attaches
		 * the tap handler.
		 */
		private View addQuestionIcon(Integer imageResource, int questionNumber,
				boolean isQuestionLocked, boolean isNewQuestion) {
			Context context = m_lesson.getContext();
			RelativeLayout cellLayout = new RelativeLayout(context);
			cellLayout.setLayoutParams(new GridView.LayoutParams(m_cellWidth,
					m_cellHeight));
			Integer thumbId = m_lesson.getQuestionIcon(m_level, questionNumber);
			int imageWidth = m_cellWidth;
			int imageHeight = m_cellHeight;
			// Fits by height first, and only if that is too wide fits by width. Example: a 200x150
			// cell and an icon 180 wide at height 150 give 180x150. An icon 240 wide at that
			// height is fitted to width 200 instead.
			if (CImageService.getScalledWidth(context, thumbId, imageHeight) <= imageWidth) {
				imageWidth = CImageService.getScalledWidth(context, thumbId, imageHeight);
			}
			else {
				imageHeight = CImageService.getScalledHeight(context, thumbId,imageWidth);
			}
			Log.i("", "crearing icon with image width = " + imageWidth+ "; height = " + imageHeight);
			ImageView imageView = new ImageView(context);
			// The id encodes level and question as level*100+question, so level 2, question 7
			// becomes 207. This works only while a level has fewer than 100 questions.
			imageView.setId(m_level * 100 + questionNumber);
			imageView.setImageResource(thumbId);
			RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
			imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			cellLayout.addView(imageView, imageParams);
			m_lesson.setIconView(m_level, questionNumber, imageView);
			View iconView = cellLayout;

			View onClickView = imageView;
			
			onClickView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Decodes the question back from the id: 207-200 = 7.
					int questionNumber = view.getId() - m_level * 100;
					if (m_levelManager.isOpenQuestion(m_currentSectionType,m_level, questionNumber) && !m_levelManager.isQuestionForPurchase(m_currentSectionType, m_level, questionNumber)) {
						// The question loads 200 ms after the fade starts, so the tap feedback is
						// seen.
						m_examAudioPlayer.playClickQuestionIcon();
						CViewAnimationService.fade(view, 1, 0.5f, 50, 3,0);
						Handler startHandler = new Handler();
						startHandler.postDelayed(new Runnable() {
							public void run() {
								m_lesson.loadQuestion(m_level,questionNumber);
							}
						}, 200);

					}
					else {
						// Closed or purchase-only questions just beep.
						m_examAudioPlayer.playBeep();
						m_levelManager
								.isQuestionForPurchase(m_currentSectionType,m_level, questionNumber);
					}
				}
			});
			return iconView;
		}

		/**
		 * Builds a cell only when the grid passes no view to reuse. A reused view is returned
		 * unchanged, with its own question number still attached to it.
		 */
		@Override
		public View getView(int questionIndex, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Grid positions start at 0 and question numbers at 1.
				int questionNumber = questionIndex + 1;
				boolean isQuestionLocked = m_levelManager
						.isQuestionForPurchase(CMultiLevelsLessonData.m_currentSectionType, m_level,questionNumber)|| !m_levelManager.isOpenQuestion(CMultiLevelsLessonData.m_currentSectionType, m_level, questionNumber);
				boolean isNewQuestion = m_lesson.isNewQuestion(m_level,questionNumber);
				Integer resourceId = m_lesson.getQuestionIcon(m_level,questionNumber);
				convertView = addQuestionIcon(resourceId, questionNumber,isQuestionLocked, isNewQuestion);

			}
			return convertView;
		}
	}

	public void startFlurrySession(Activity activity) {
	}

}
