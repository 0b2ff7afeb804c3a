/*
 * Runs a counting lesson as a full-screen landscape Activity. Each screen shows a scene picture, a
 * left column with the banner, the stars and three object cards paired with question-mark slots,
 * and a strip of five draggable digit cards under the picture. onCreate configures the lesson data
 * in m_data, builds and shuffles the question list, then loads position 1, which is a random
 * question because of the shuffle. finishQuestion records the stars and, after a 1.5 s delay, ends
 * the section, shows a gift or calls loadNextQuestion; loadNextQuestion may show a purchase popup
 * instead of the next question. Layout sizes are derived from the display size, with the picture
 * fitted to the kids_1 drawable's proportions.
 */
package com.obdavik.tech.mathschool.lib;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.flurry.android.FlurryAgent;
import com.obdavik.tech.utils.CApplicationController;
import com.obdavik.tech.utils.CImageService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class CBackgroundCountLesson extends Activity implements ILesson, OnClickListener {

	/**
	 * One-based position in the shuffled m_questions. loadQuestion reads element questionIndex - 1
	 * and copies this number into m_data.m_currentQuestionNumber, which finishQuestion later
	 * compares with the level size.
	 */
	private int m_currentQuestionIndex;
	private Date m_currentQuestionStartTime;
	private List<CBackgroundQuestion> m_questions;
	/**
	 * Adapter for the current question's object grid. loadQuestion replaces it on every question,
	 * and finishCurrentQuestion reads its drop count, so a question must be loaded before that
	 * call.
	 */
	private CQuestionDropGrid m_currentQuestionDropHandler;
	private LinearLayout m_currentQuestionDragLayout;
	/**
	 * Claimed by startSelection and released by endSelection, so a second selection is refused
	 * while one is still being handled.
	 */
	private boolean m_clickIsStillHandled;
	private boolean m_isFullVersion;
	private CMultiLevelsLessonData m_data;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView; Android rejects a feature
		// request once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	             WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.patterns);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		m_data = new CMultiLevelsLessonData(this);
		// 23 is the number of questions fillQuestions builds, so the section ends after the last
		// shuffled question has been answered.
		m_data.m_levelQuestionsNum = 23;
		m_data.m_timeOut = 60;
		m_data.m_numOfSolvesToGetGift = 2;
		m_data.m_lastFreeQuestionNumber = 3;
		m_currentQuestionIndex = 1;
		
		m_isFullVersion = m_data.m_applicationController.isFullVersion();
		// m_data must exist first, because each CBackgroundQuestion constructor shuffles with
		// m_data.m_randomService. The list must also be filled before loadCurrentQuestion, which
		// indexes it.
		fillQuestions();
		loadCurrentQuestion();
		m_data.turnOnLessonMusic();
	}
	
	int getBuyImage(){
		return m_data.image("buy_full_hidden");
	}
	
	@Override
	public void loadNextQuestion(){
		// The index is advanced before the purchase check. On a purchase question the popup is
		// shown and no question view is built.
		m_currentQuestionIndex++;
		if(m_data.isQuestionForPurchase(m_currentQuestionIndex))
		{
			m_data.loadPurchasePopup(getBuyImage());
		}else {
			loadCurrentQuestion();
		}
	}
	
	private void loadCurrentQuestion(){
		int questionIndex = getCurrentQuestion();
		loadQuestion(questionIndex);
	}
	
	/**
	 * Takes 780/1280 of the display width, but never less than four and a half image widths. For
	 * example, a 1280-wide display with imageWidth 200 gives max(780, 900) = 900.
	 */
	private int getGridWidth(int imageWidth){
		int result = getDisplayWidth() * 780 / 1280;
		int minWidth = imageWidth * 9/2;
		result = Math.max(result, minWidth);

		return  result;
	}
	
	private int getStarLayoutWidth(){
		// The star block is as wide as its own height plus the ribbon width.
		return getStarLayoutHeight() + getRibonLayoutWidth();
	}
	
	private int getStarLayoutHeight(){
		int ribonH = getRibonLayoutHeight();
		// Keeps the star block at a 75:58 ratio to the ribbon. A 58-pixel ribbon gives a 75-pixel
		// block.
		return ribonH * 75/58;
	}
	
	private int getRibonLayoutWidth(){
		// The ribbon takes 88% of the left column. A 335-pixel column gives 294.
		return getLefSideLayoutWidth() * 88 / 100;
	}
	
	private int getRibonLayoutHeight(){
		int ribonW = getRibonLayoutWidth();
		return CImageService.getScalledHeight(this, R.drawable.ribon, ribonW);
	}
	
	private void loadQuestion(int questionIndex){
		int level = 0;
		// The level is fixed at 0. A purchase question, or a number beyond the level's question
		// count, stops the timer and closes the Activity instead of drawing anything.
		if(m_data.m_applicationController.isQuestionForPurchase(getType(), level, questionIndex) || 
				m_data.isQuestionNumberExceedingLevelQuestionsNumber(level, questionIndex)){
			m_data.endTimer();
			finish();
			return;
		}
		
		CBackgroundQuestion question = m_questions.get(questionIndex - 1);
		m_currentQuestionStartTime = new Date();

		m_data.m_currentLevel = level;
		m_data.m_currentQuestionNumber = questionIndex;

		// Default help-button delay in milliseconds. On the first play of the section it is
		// replaced by the delay that playAudioAfterTime returns, so the help button waits for the
		// intro prompts.
		long hepDelay = 350;

		if(m_data.m_applicationController.isFirstTimeToPlaySection(getType())){
			Integer[] audiosQ1 = {m_data.audio("how_many_object_can_u_find"), m_data.audio("touch_and_drag_the_right_number")}; 
			hepDelay = m_data.playAudioAfterTime(audiosQ1, 300, 500);
		}
		
		RelativeLayout mainLayout = (RelativeLayout)findViewById(R.id.patterns_layout);
		// Removes the previous question's views before the new ones are added to the same root
		// layout.
		m_data.clearWindow(mainLayout);
		mainLayout.setBackgroundResource(question.m_bg);

		int w = m_data.m_displayService.getWidth();
		int h = m_data.m_displayService.getHeight();
		int sideMargin = m_data.m_displayService.getRegularSideMargin();
		int bgMaxWidth = getImageBackgroundWidth();
		// The height always comes from kids_1's proportions, so every scene is laid out as if it
		// had kids_1's aspect ratio.
		int bgHeight = CImageService.getScalledHeight(this, R.drawable.kids_1, bgMaxWidth);
		// The drag strip gets whatever height the picture leaves.
		int dragMaxHeight = h - bgHeight;
		int sideLayoutWidth = getLefSideLayoutWidth();

		RelativeLayout backgroundLayout = new RelativeLayout(this);
		LayoutParams backgroundLayoutParams = new LayoutParams(bgMaxWidth, bgHeight);
		backgroundLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

		RelativeLayout sideLayout = new RelativeLayout(this);
		LayoutParams sideLayoutParams = new LayoutParams(sideLayoutWidth, h);
		sideLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

		RelativeLayout dragLayout = new RelativeLayout(this);
		LayoutParams dragLayoutParams = new LayoutParams(bgMaxWidth, dragMaxHeight);
		// The margins place the strip to the right of the left column and directly below the
		// picture.
		dragLayoutParams.setMargins(sideLayoutWidth,bgHeight, 0, 0);

		mainLayout.addView(backgroundLayout, backgroundLayoutParams);
		mainLayout.addView(sideLayout, sideLayoutParams);
		mainLayout.addView(dragLayout, dragLayoutParams);

		CImageService.addImageWithWidthToLayout(question.m_image, bgMaxWidth, backgroundLayout, 0,0,0,0, -1, null);

		Integer[] dragDigits = new Integer[5];
		// getDragDigits fills all five slots: the distinct answer digits plus random distractors.
		question.getDragDigits(dragDigits);
		
		// Square card side shared by both grids. The bound of 95/200 of the column width keeps two
		// cards within 95% of the left column, and the share of the picture height ties the card
		// size to the scene.
		int dragDropHeight = Math.min(Math.min(dragMaxHeight * 96 / 10, bgHeight * 21 / 100), sideLayoutWidth * 95 / 200);
		
		int dragGridColumns = 5;
		// Spreads the leftover width over five gaps. For example, a width of 945 with 126-pixel
		// cards gives (945 - 630) / 5 = 63.
		int dragGridHorizontalSpacing = (bgMaxWidth - dragDropHeight * 5) / 5;

		GridView dragGrid = new GridView(this);
		CQuestionDragGrid dragGridHandler = new CQuestionDragGrid(this, dragDigits, R.drawable.bg_count_card,dragDropHeight, dragDropHeight);
		dragGrid.setNumColumns(dragGridColumns);
		dragGrid.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		dragGrid.setAdapter(dragGridHandler);
		dragGrid.setHorizontalSpacing(dragGridHorizontalSpacing);
		LayoutParams dragGridLayoutParams = new LayoutParams(bgMaxWidth, dragDropHeight);
		// Equal top and bottom margins centre the card row vertically in the strip.
		int dragTopButtomMargin = (dragMaxHeight - dragDropHeight)/2;
		dragGridLayoutParams.setMargins(0,dragTopButtomMargin, 0,dragTopButtomMargin);
		dragGridLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		// A transparent selector hides the grid's default touch highlight.
		dragGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		dragLayout.addView(dragGrid, dragGridLayoutParams);

		// The banner is drawn 7% wider than the left column and pinned to the top of the root
		// layout.
		int bannerWidth = sideLayoutWidth * 107/100;
		int bannerHeight = CImageService.getScalledHeight(this, R.drawable.banner, bannerWidth);
		CImageService.addImageWithWidthToLayout(R.drawable.banner, bannerWidth, mainLayout, 0,0,0,0, RelativeLayout.ALIGN_PARENT_TOP, null);
		
		int starsLayoutWidth = getStarLayoutWidth();
		int starsLayoutHeight = getStarLayoutHeight();
		int ribonW = getRibonLayoutWidth();
		int ribonH = getRibonLayoutHeight();

		RelativeLayout starLayout = new RelativeLayout(this);
		LayoutParams starLayoutParams = new LayoutParams(sideLayoutWidth, starsLayoutHeight);
		// The star block starts 4/3 of a banner height from the top, so it clears the banner.
		starLayoutParams.setMargins(0,bannerHeight * 4/3 ,0,0);
		sideLayout.addView(starLayout, starLayoutParams);

		m_data.addStars(starLayout, starsLayoutWidth,starsLayoutHeight, ribonW, ribonH);
		// This id is the anchor for the BELOW rule that places the object grid under the stars.
		starLayout.setId(41);

		m_data.addExitQuestionButton(mainLayout, R.drawable.back_1, R.drawable.kids_1, false);

		// Six cells are laid out in two columns. Each row pairs an object picture with a
		// question-mark card. counters holds the expected digit image only at the question-mark
		// cells, and grids gives a card background only to the object cells; -1 marks "none" in
		// both.
		Integer[] images = new Integer[6];
		images[0] = images[1] = images[2] = images[3] = images[4] = images[5] = -1;
		images[0] = question.m_selectedObjects[0]; images[1] = R.drawable.qm;
		images[2] = question.m_selectedObjects[1]; images[3] = R.drawable.qm;
		images[4] = question.m_selectedObjects[2]; images[5] = R.drawable.qm;

		Integer[] counters = new Integer[6];
		counters[0] = counters[1] = counters[2] = counters[3] = counters[4] = counters[5] = -1;
		counters[1] = question.m_selectedObjectConters[0];
		counters[3] = question.m_selectedObjectConters[1];
		counters[5] = question.m_selectedObjectConters[2];
		
		Integer[] grids = new Integer[6];
		grids[0] = R.drawable.bg_count_object_card; grids[1] = -1;
		grids[2] = R.drawable.bg_count_object_card; grids[3] = -1;
		grids[4] = R.drawable.bg_count_object_card; grids[5] = -1;
		
		GridView imagesLayout = new GridView(this);
		imagesLayout.setId(42);
		m_currentQuestionDropHandler = new CQuestionDropGrid(this, images, counters, grids, dragDropHeight, dragDropHeight);
		int imagesLayoutColumnCount = 2;
		imagesLayout.setNumColumns(imagesLayoutColumnCount);
		imagesLayout.setAdapter(m_currentQuestionDropHandler);
		LayoutParams imagesLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		int imagesLayoutVercticalSpacing = dragDropHeight / 5;
		imagesLayout.setVerticalSpacing(imagesLayoutVercticalSpacing);
		imagesLayout.setSelector(new ColorDrawable(Color.TRANSPARENT));
		
		// Splits the column's free width into three equal gaps: left margin, gap between the
		// columns, and right margin. For example, a 335-pixel column with 159-pixel cards gives
		// (335 - 318) / 3 = 5.
		int imagesLayoutHorizontalSpacing = (sideLayoutWidth - dragDropHeight*2)/3;
		imagesLayoutParams.setMargins(imagesLayoutHorizontalSpacing,imagesLayoutVercticalSpacing,imagesLayoutHorizontalSpacing,0);
		// Leaves room for exactly two cards and the middle gap.
		imagesLayoutParams.width = sideLayoutWidth - 2 * imagesLayoutHorizontalSpacing;
		imagesLayoutParams.addRule(RelativeLayout.BELOW, starLayout.getId());
		sideLayout.addView(imagesLayout, imagesLayoutParams);
		
		// The help button uses hepDelay so it appears after any intro audio.
		m_data.addHelp(this, mainLayout, R.drawable.about_1, true, hepDelay);
		m_data.loadAdIfNeeded();
	}

	@Override
	public long playHelp() {
		// Plays the same two prompts as the first-play intro in loadQuestion, but with 0 instead
		// of 500 as the last argument. The returned delay goes back to the caller.
		Integer[] audiosQ1 = {m_data.audio("how_many_object_can_u_find"), m_data.audio("touch_and_drag_the_right_number")}; 
		return m_data.playAudioAfterTime(audiosQ1, 300, 0);
	}
	
	private int getLefSideLayoutWidth(){
		int w = m_data.m_displayService.getWidth();
		// The left column takes whatever display width the picture does not use.
		return w - getImageBackgroundWidth();
	}
	
	/**
	 * Fits the picture into a 945x615 box scaled from a 1280x768 reference. The width is tried
	 * first; if kids_1 at that width would be taller than the box, the width is recomputed from
	 * the box height instead. On a 1280x720 display the box is 945x576, so a 615-pixel-tall result
	 * at width 945 switches to the width that fits 576.
	 */
	private int getImageBackgroundWidth(){
		int displayWidth = getDisplayWidth();
		int displayHeight = getDisplayHeight();
		
		int idealWidth = 945 * displayWidth / 1280;
		int idealHeight = 615 * displayHeight / 768;	
		
		int result = idealWidth;
		int bgHeight = CImageService.getScalledHeight(this, R.drawable.kids_1, idealWidth);
		
		if(bgHeight > idealHeight)
			result = CImageService.getScalledWidth(this, R.drawable.kids_1, idealHeight);
		
		return result;
	}
	
	private int getStarsLayoutWidth(){
		int bgWidth = getImageBackgroundWidth();
		int dragWidth = getDisplayWidth() - bgWidth;

		// 96% of the width left beside the picture.
		return 96 * dragWidth / 100;
	}
	
	private int getDisplayWidth(){
		return m_data.m_displayService.getWidth();
	}
	
	private int getDisplayHeight(){
		return  m_data.m_displayService.getHeight();
	}
	
	private int getDropHeight(int selectionHeight){
		int displayH = m_data.m_displayService.getHeight();
		int max = 50 * displayH / 100;
		
		// Half the display height minus selectionHeight. The result turns negative when
		// selectionHeight exceeds half the display.
		return max - selectionHeight;
	}
	
	private int getImageWidth(int selectionHeight){
		int imageWidth = getDropHeight(selectionHeight);
		int maxWidth = m_data.m_displayService.getWidth();
		int minW = maxWidth / 5;
		// The drop height is capped at a fifth of the display width.
		return Math.min(imageWidth, minW);
	}
	
	private int getCurrentQuestion(){
		return m_currentQuestionIndex;
	}
	
	private void matchDragDropIds(){
	}

	private void fillQuestions(){
		// Each entry pairs a scene image with its object drawables and the count of each object in
		// that scene. Each count array is read by index against its object array and is later used
		// as an index into m_allNumbers, so counts must stay between 0 and 9. The shuffle at the
		// end gives a new question order on every onCreate.
		m_questions = new ArrayList<CBackgroundCountLesson.CBackgroundQuestion>();
		
		Integer[] kidsObjs = {R.drawable.kids_bank, R.drawable.kids_bird, R.drawable.kids_football, R.drawable.kids_handball, R.drawable.kids_light, R.drawable.kids_rose};
		Integer[] farmObjs = {R.drawable.farm_a, R.drawable.farm_b, R.drawable.farm_c, R.drawable.farm_d, R.drawable.farm_e, R.drawable.farm_f, R.drawable.farm_g};
		Integer[] insectsObjs = {R.drawable.insects_a, R.drawable.insects_b, R.drawable.insects_c, R.drawable.insects_d, R.drawable.insects_e, R.drawable.insects_f, R.drawable.insects_g, R.drawable.insects_h, R.drawable.insects_i};
		Integer[] wildObjs = {R.drawable.wild_a, R.drawable.wild_b, R.drawable.wild_c, R.drawable.wild_d, R.drawable.wild_e, R.drawable.wild_f, R.drawable.wild_g, R.drawable.wild_h};
		Integer[] seaObjs = {R.drawable.sea_a, R.drawable.sea_b, R.drawable.sea_c, R.drawable.sea_d, R.drawable.sea_e, R.drawable.sea_f, R.drawable.sea_g, R.drawable.sea_h};
		Integer[] carsObjs = {R.drawable.cars_a, R.drawable.cars_b, R.drawable.cars_c, R.drawable.cars_d};
		Integer[] kitchenObjs = {R.drawable.kitchen_a, R.drawable.kitchen_b, R.drawable.kitchen_c, R.drawable.kitchen_d};
		
		Integer[] counters1 = {2, 4, 2, 3, 2, 7};
		fillQuestion(1, R.drawable.kids_bg, R.drawable.kids_1, kidsObjs, counters1);

		Integer[] counters13 = {3, 1, 1, 1, 2, 1, 1, 2};
		fillQuestion(2, R.drawable.kids_bg, R.drawable.wild_1, wildObjs, counters13);

		Integer[] counters17 = {5, 2, 1, 1, 3, 1, 1, 1, 1};
		fillQuestion(17, R.drawable.kids_bg, R.drawable.insects_1, insectsObjs, counters17);

		Integer[] counters5 = {1, 3, 4, 2, 1, 1, 2};
		fillQuestion(4, R.drawable.kids_bg, R.drawable.farm_1, farmObjs, counters5);
		
		Integer[] counters2 = {5, 3, 1, 2, 4, 7};
		fillQuestion(5, R.drawable.kids_bg, R.drawable.kids_2, kidsObjs, counters2);
		
		Integer[] counters6 = {2, 2, 2, 4, 3, 2, 4};
		fillQuestion(6, R.drawable.kids_bg, R.drawable.farm_2, farmObjs, counters6);
		
		Integer[] counters10 = {1, 1, 2, 8, 1, 3, 3, 2, 1};
		fillQuestion(7, R.drawable.kids_bg, R.drawable.insects_2, insectsObjs, counters10);
		
		Integer[] counters14 = {4, 3, 2, 2, 1, 1, 1, 2};
		fillQuestion(8, R.drawable.kids_bg, R.drawable.wild_2, wildObjs, counters14);
		
		Integer[] counters3 = {2, 2, 3, 1, 3, 5};
		fillQuestion(9, R.drawable.kids_bg, R.drawable.kids_3, kidsObjs, counters3);
		
		Integer[] counters7 = {3, 7, 2, 1, 5, 3, 9};
		fillQuestion(10, R.drawable.kids_bg, R.drawable.farm_3, farmObjs, counters7);
		
		Integer[] counters11 = {3, 1, 3, 3, 1, 2, 2, 1, 4};
		fillQuestion(11, R.drawable.kids_bg, R.drawable.insects_3, insectsObjs, counters11);
		
		Integer[] counters15 = {0, 5, 1, 2, 3, 1, 2, 4};
		fillQuestion(12, R.drawable.kids_bg, R.drawable.wild_3, wildObjs, counters15);
		
		Integer[] counters4 = {1, 1, 2, 0, 3, 4};
		fillQuestion(13, R.drawable.kids_bg, R.drawable.kids_4, kidsObjs, counters4);
		
		Integer[] counters8 = {2, 8, 1, 1, 2, 2, 6};
		fillQuestion(14, R.drawable.kids_bg, R.drawable.farm_4, farmObjs, counters8);
		
		Integer[] counters12 = {6, 1, 1, 1, 2, 9, 1, 3, 3};
		fillQuestion(15, R.drawable.kids_bg, R.drawable.insects_4, insectsObjs, counters12);
		
		Integer[] counters16 = {2, 3, 1, 3, 0, 2, 1, 2};
		fillQuestion(16, R.drawable.kids_bg, R.drawable.wild_4, wildObjs, counters16);
		
		Integer[] counters18 = {4, 1, 2, 3, 1, 1, 1, 1};
		fillQuestion(3, R.drawable.kids_bg, R.drawable.sea_1, seaObjs, counters18);
		
		Integer[] counters19 = {1, 2, 1, 2, 5, 2, 3, 6};
		fillQuestion(18, R.drawable.kids_bg, R.drawable.sea_2, seaObjs, counters19);
		
		Integer[] counters20 = {1, 1, 3, 6, 3, 4, 2, 2};
		fillQuestion(19, R.drawable.kids_bg, R.drawable.sea_3, seaObjs, counters20);
		
		Integer[] counters21 = {1, 2, 0, 7, 2, 9, 3, 1};
		fillQuestion(20, R.drawable.kids_bg, R.drawable.sea_4, seaObjs, counters21);
		
		Integer[] counters22 = {3, 2, 1, 2};
		fillQuestion(21, R.drawable.kids_bg, R.drawable.cars_3, carsObjs, counters22);
		
		Integer[] counters23 = {2, 4, 1, 4};
		fillQuestion(22, R.drawable.kids_bg, R.drawable.kitchen_2, kitchenObjs, counters23);
		
		Integer[] counters24 = {2, 3, 2, 2};
		fillQuestion(23, R.drawable.kids_bg, R.drawable.kitchen_3, kitchenObjs, counters24);
		
		Collections.shuffle(m_questions);
	}
	
	private void fillQuestion(Integer questionNumber, Integer background, Integer questionImage, Integer[] objects, Integer[] objectsCounters){
		// Maps each object drawable to its count. A repeated object would overwrite its earlier
		// count. A count array shorter than its object array throws; extra counts are ignored.
		HashMap<Integer, Integer> question = new HashMap<Integer, Integer>();
		for(int i = 0; i < objects.length; i++)
			question.put(objects[i], objectsCounters[i]);
		
		m_questions.add(new CBackgroundQuestion(background, questionImage, question));
	}

	HashMap<Integer, HashMap<Integer, Integer>> m_bgToObjectsCount;
	
	/**
	 * An inner class, because its constructor and getDragDigits use the enclosing lesson's m_data
	 * random service. On construction it picks three different objects from the scene at random
	 * and stores the digit image for each object's count.
	 */
	private class CBackgroundQuestion{
		public Integer m_bg;
		public Integer m_image;
		public Integer[] m_selectedObjects = {-1,-1, -1};
		public Integer[] m_selectedObjectConters = {-1,-1, -1};
		public HashMap<Integer, Integer> m_objectsCounting;
		/**
		 * Index i holds the digit image for the number i, which turns a count into the card it
		 * must match.
		 */
		public Integer[] m_allNumbers = {R.drawable.num_0, R.drawable.num_1, R.drawable.num_2, R.drawable.num_3, R.drawable.num_4, R.drawable.num_5, R.drawable.num_6, R.drawable.num_7, R.drawable.num_8, R.drawable.num_9};
		
		public CBackgroundQuestion(Integer bg,Integer image, HashMap<Integer, Integer> objectsCounting){
			m_bg = bg;
			m_image = image;
			m_objectsCounting = objectsCounting;

			Set<Integer> imgs = m_objectsCounting.keySet();
			// The keys are copied into an array so they can be shuffled. At least three objects
			// are needed for the three picks below; every scene in fillQuestions has four or more.
			Integer[] imgsArray = new Integer[imgs.size()];
			int i = 0;
			for(Integer img : imgs)
				imgsArray[i++] = img;
			
			m_data.m_randomService.shuffle(imgsArray);
			
			m_selectedObjects[0] = imgsArray[0];
			m_selectedObjects[1] = imgsArray[1];
			m_selectedObjects[2] = imgsArray[2];			
			
			// Converts each picked object's count into its digit image. For example, a count of 7
			// selects num_7, and a count of 0 selects num_0.
			m_selectedObjectConters[0] = m_allNumbers[objectsCounting.get(imgsArray[0])];
			m_selectedObjectConters[1] = m_allNumbers[objectsCounting.get(imgsArray[1])];
			m_selectedObjectConters[2] = m_allNumbers[objectsCounting.get(imgsArray[2])];
		}
		
		// Fills five distinct digit images: the three answers plus random distractors, then shuffles them
		public void getDragDigits(Integer[] dragCountersResult){
			// Number of slots filled so far; it reaches 1 to 3 after the answers are written.
			int pos = 0;
			
			dragCountersResult[pos++] = m_selectedObjectConters[0];
			// Repeated answers are written once. For example, counts 2, 2 and 3 fill [num_2,
			// num_3] and leave pos at 2.
			if(m_selectedObjectConters[1] != m_selectedObjectConters[0])
				dragCountersResult[pos++] = m_selectedObjectConters[1];
			if(m_selectedObjectConters[2] != m_selectedObjectConters[0] && m_selectedObjectConters[2] != m_selectedObjectConters[1])
				dragCountersResult[pos++] = m_selectedObjectConters[2];
			
			int randomPos;
			while(pos < 5){
				randomPos = m_data.m_randomService.rand(0, m_allNumbers.length - 1);
				// A random digit is accepted only if it differs from slots 0 to 3. Unfilled slots
				// are still null and never match. The loop ends because ten digits are available
				// for five slots.
				if(dragCountersResult[0] != m_allNumbers[randomPos] && dragCountersResult[1] != m_allNumbers[randomPos] && dragCountersResult[2] != m_allNumbers[randomPos] && dragCountersResult[3] != m_allNumbers[randomPos]){
					dragCountersResult[pos++] = m_allNumbers[randomPos];
				}
			}
			
			// Shuffles the result so the answer digits are not always at the front.
			m_data.m_randomService.shuffle(dragCountersResult);
		}
	}
	
	private boolean startSelection(){
		// Returns true and claims the selection only when no selection is in progress.
		boolean result = true;
		if(m_clickIsStillHandled)
			result = false;
		else {
			m_clickIsStillHandled = true;
		}
		return result;
	}
	
	private void endSelection(){
		m_clickIsStillHandled = false;
	}
	
	  @Override
	    protected void onStart() {
	        super.onStart();
	        
	        // Starts the analytics session that onStop ends.
	        m_data.startFlurrySession(this);
	    }


	    @Override
	    protected void onStop() {
	        super.onStop();
	        
	        // stop the session
	        FlurryAgent.onEndSession(this);
	    }

	@Override
	public void onClick(View view) {

	}

	@Override
	public Activity getContext() {
		return this;
	}

	@Override
	public Integer getQuestionIcon(int level, int questionNumber) {
		return null;
	}

	@Override
	public void setIconView(int level, int questionNumber,ImageView questionIcon) {
	
	}

	@Override
	public boolean isNewQuestion(int level, int questionNumber) {
		return false;
	}

	@Override
	public void finishCurrentQuestion() {

		// one star is lost for every drop beyond the first three
		int resultStars = Math.max(0, 3 - (m_currentQuestionDropHandler.getUserDrops() - 3));
		
		finishQuestion(m_data.m_currentLevel, m_currentQuestionIndex, resultStars);
	}

	@Override
	public void finishQuestion(int level, int questionNumber, int resultStars) {
		 // Records the result, plays the correct-answer sound and moves the star display forward
		 // by one ribbon width.
		 m_data.finishQuestion(level, questionNumber, resultStars);
		 m_data.m_examAudioPlayer.playCorrectAnswer();
		 
		 int ribonWidth = getRibonLayoutWidth();
		 m_data.advanceStar(ribonWidth);
		 
		 Handler handler = new Handler();
		 // The 1.5 s delay lets the sound and the star change play before the screen is replaced.
		 handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				 // A lesson left in the meantime goes no further.
				 if (isDestroyed())
					 return;
				 // The last position in the level, 23, ends the section instead of loading another
				 // question.
				 if(m_data.m_currentQuestionNumber == m_data.m_levelQuestionsNum){
					 m_data.finishSection(R.drawable.fd_1, R.layout.patterns);
				 }
				 else {
					 if(m_data.receivedANewGift()){
						 m_data.showGiftAndLoadNexQuestion(R.layout.patterns);
					 } else { 
						 loadNextQuestion(); 
					 }
				 }
			}}, 1500);
	}

	@Override
	public void loadLevelsPage(int focusLevel, boolean clearBackStack) {
		
	}
	
	@Override
	public void exit() {
		finish();
	}

	@Override
	public CApplicationController.TSectionType getType() {
		
		// Reads the static section type held by CMultiLevelsLessonData, so the value is shared by
		// every instance that reads it.
		return CMultiLevelsLessonData.m_currentSectionType;
	}

	@Override
	public void handleTimeOut() {
		
		
	}

	@Override
	public void onResume(){
		// The lesson is resumed before the framework's onResume runs.
		m_data.resumeLesson();
		super.onResume();
	}

	@Override
	public void onPause(){
		// The lesson is paused before the framework's onPause runs.
		m_data.pauseLesson();
		super.onPause();
	}

	@Override
	public void handleExitQuestion(int questionLevel) {
		// Leaving a question closes the whole lesson Activity.
		finish();
	}

	@Override
	public void loadQuestion(int level, int questionIndex) {
		
	}

	@Override
	public Date getLastQuestionStartTime() {
		// Set by each loadQuestion call.
		return m_currentQuestionStartTime;
	}

	@Override
	public boolean isFinishing() {
		return false;
	}

	@Override
	public void finishLevel(int level) {
	}

	@Override
	public void purchaseFullVersion() {
	}
	
	public void onDistroy(){
		super.onDestroy();
	}

	@Override
	public boolean isExiting() {

		return false;
	}

	@Override
	public void setComplexityLevel(int level) {
		
	}

	@Override
	public int getComplexityLevel() {

		return 0;
	}
}
