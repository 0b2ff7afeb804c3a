/*
 * Runs the app's landscape, full-screen menu activity, which has two screens. The title screen has
 * a pulsing play button, a language flag and a sliding settings toolbar. The sections screen has a
 * horizontally scrolling row of ten tiles, a trophy cup and a back button. Both screens are
 * rebuilt in place inside the main_layout view, and each build first passes that layout to
 * CMemoryManagement.unbindDrawables. Tapping a lesson tile sets m_keepMusicWhenStoppingActivity,
 * so onPause, onStop and onDestroy leave the background music alone, and then starts the lesson
 * for a result; onStart clears the flag again. A returned CUP_RESULT_CODE plays a big cup that
 * shrinks into the small cup, and any other result goes to billing.
 */
package com.obdavik.tech.mathschool.lib;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.obdavik.tech.adsutils.AppAd;
import com.obdavik.tech.adsutils.AppAdsProvider;
import com.obdavik.tech.utils.CApplicationController;
import com.obdavik.tech.utils.CDisplayService;
import com.obdavik.tech.utils.CExamAudioPlayer;
import com.obdavik.tech.utils.CHorizontalPageScrollView;
import com.obdavik.tech.utils.CImageService;
import com.obdavik.tech.utils.CLanguageService;
import com.obdavik.tech.utils.CMemoryManagement;
import com.obdavik.tech.utils.CPair;
import com.obdavik.tech.utils.CViewAnimationService;
import com.obdavik.tech.utils.IPageScrollListener;
import com.tjeannin.apprate.AppRate;

import java.util.ArrayList;

/**
 * Acts as the IPageScrollListener handed to its own scroll view; startScrollToPage is left empty,
 * so page changes trigger nothing here.
 */
public class CMathSchool extends Activity implements IPageScrollListener {

	/**
	 * Package names that the menu sends to showAppAtMarket or wraps in AppAd entries. Several
	 * names share one value, such as KBT_APP_ID and KIDSBRAIN, so either constant reaches the same
	 * listing.
	 */
	private final String KBT_APP_ID = "brilliant.sari";
	private final String KDU_APP_ID = "obdavik.tech.iq_brain_trainer";

	private final String KIDSBRAIN = "brilliant.sari";
	private final String KDG_APP_ID = "obdavik.tech.shadow";
	private final String KIDSUNI = "obdavik.tech.iq_brain_trainer";
	private final String PUZZLES1      	      = "air.com.obdavik.tech.puzzles.free";
	private final String PUZZLES99_FREE      	      = "com.obdavik.tech.A99puzzles.free";
	private final String PUZZLES99      	      = "com.obdavik.tech.A99puzzles";
	private final String ANIMALS_MEMORY   	      = "air.com.obdavik.tech.AnimalsMemory";
	private final String MBT     = "com.obdavik.tech.memory";
	private final String PRE3	   	      = "com.obdavik.tech.families3";
	private final String MATH_MEMORY	   	      = "com.obdavik.tech.math_memory";
	private final String PRINCESS_PUZZLES	   	      = "com.obdavik.tech.PrincessPuzzles";
	private final String PRINCESS_PUZZLES_FREE	   	      = "com.obdavik.tech.PrincessPuzzles.free";
	private final String KIDSUNI_SEC = "obdavik.tech.iq_brain_trainer_sec";
	private final String DINO_MEMORY   	   	      = "com.obdavik.tech.DinoMemory";
	private final String KIDS_PUZZLES   	   	      = "com.obdavik.tech.KidsPuzzles";
	private final String CARS_PUZZLES   	   	      = "com.obdavik.tech.CarsPuzzles";
	private final String BACK_SCHOOL_MEMORY   	   	      = "com.obdavik.tech.BackToSchoolMemory";
	private final String DINO_PUZZLES   = "com.obdavik.tech.DinoPuzzles";
	private final String PRINCESS_PRE_PUZZLES   = "air.com.obdavik.tech.princesspreschoolpuzzles";
	private final String FRUITS_MEMORY   = "com.obdavik.tech.FruitsMemory";
	private final String CANDIES_MEMORY   = "com.obdavik.tech.CandiesMemory";
	private final String FOOTBALL_MEMORY   = "com.obdavik.tech.FootballMemory";
	private final String IQBrainTrainerPRO   = "obdavik.tech.iq_brain_trainer.full";
	private final String SHADOWPRO   = "obdavik.tech.shadow.full";
	private final String JOBS = "com.obdavik.tech.Jobs";
	private final String OWISS_PUZZLES	   	      = "com.obdavik.tech.OwisPuzzles";
	private final String KidsMathSchool	   	      = "com.obdavik.tech.mathschool";
	private final String KidsMathSchoolPRO	   	      = "com.obdavik.tech.mathschool.full";
	
	
	/**
	 * Fixes the left-to-right order of the tiles. addSection(int, LinearLayout) reads entry i for
	 * i from 0 to s_sectionsNumber - 1, so the array needs at least s_sectionsNumber entries.
	 * Positions 8 and 9 are drawn from the two AppAdsProvider objects, so the KDG_AD and KDU_AD
	 * entries there only supply the tile height through getSectionIconBG.
	 */
	private CApplicationController.TSectionType[] s_matchSections = new CApplicationController.TSectionType[] {
		CApplicationController.TSectionType.SIMPLE_COUNT,
			CApplicationController.TSectionType.I_NEED,
			CApplicationController.TSectionType.SHAPES,
			CApplicationController.TSectionType.PATTERNS,
			CApplicationController.TSectionType.BG_COUNT,
			CApplicationController.TSectionType.MIX_COUNT,
			CApplicationController.TSectionType.SHAPES_INTERSECTION,
			CApplicationController.TSectionType.ADDITION,
			CApplicationController.TSectionType.KDG_AD, 
			CApplicationController.TSectionType.KDU_AD, 
	};

	
	/**
	 * Created in onCreate before any layout is built. Every size and margin helper below reads the
	 * display size from m_displayService, so no helper may run earlier.
	 */
	private	CDisplayService						m_displayService;
	private CExamAudioPlayer 					m_examAudioPlayer;
	private CApplicationController 				m_applicationController;
	private CLanguageService 					m_languageService;
	
	/**
	 * CUP_RESULT is the request code used when a lesson is started. CUP_RESULT_CODE is the result
	 * code that onActivityResult treats as a won cup, whatever the request code; any other result
	 * code goes to the billing handler.
	 */
	static protected final int CUP_RESULT = 23232;
	static protected final int CUP_RESULT_CODE = 12456;
	/**
	 * Replaced each time loadSectionsPage runs, so it points at the scroll view of the latest
	 * sections screen.
	 */
	private CHorizontalPageScrollView 				m_scrollView;
	private RelativeLayout 							m_sectionIconsLayout;
	private RelativeLayout 							m_winIconslayout;
	private ImageView m_title;
	private int m_activePage;
	/**
	 * Each provider supplies the ad view for one of the last two tiles. m_appAds1 and m_appAds2
	 * keep those tile layouts so updateNexAppAdIcon can swap in a new ad view on resume.
	 */
	private AppAdsProvider m_appAdsProvider1;
	private AppAdsProvider m_appAdsProvider2;
	private RelativeLayout m_appAds1;
	private RelativeLayout m_appAds2;
	
	
	/**
	 * s_pagesNumber goes to the scroll view as its page count. s_sectionsNumber bounds the tile
	 * loop and decides which indices become ad tiles.
	 */
	private int s_pagesNumber = 5;
	private int s_sectionsNumber = 10;
	private RelativeLayout[] m_pages = new RelativeLayout[3];
	
	/**
	 * True only between a lesson tile click and the next onStart. Leaving for a lesson therefore
	 * keeps the music going, while leaving the app pauses or stops it.
	 */
	private boolean m_keepMusicWhenStoppingActivity;
	
	public enum TSectionOpenMethod {
		PURCHASE,
		UNKOWN_METHOD
	};
	
	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("", "math-school on create called!");
		
		// Window features must be requested before setContentView, so the title bar is removed
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
    			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Locks landscape because every layout figure below is scaled from a 1280 by 768 landscape
		// design.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        this.setContentView(R.layout.main_menu);
        m_displayService = new CDisplayService(this);
        m_examAudioPlayer = new CExamAudioPlayer(this);
        //Get singleton
        m_applicationController = CApplicationController.instance(this);
        m_languageService = CLanguageService.instance(this);
        
        
        // Snapshot of the finished lesson count; the cup images are chosen from the controller's
        // live count instead.
        m_finishedLessons = m_applicationController.getFinishedLessonsNumber();
        
        
        // Ad tiles are sized like a section tile: 35% of the display width, and the height the
        // sec_pre_3 drawable gets at that width.
        int width = getSectionWidth();
        int height = CImageService.getScalledHeight(this,R.drawable.sec_pre_3,width);
       
        // Each entry pairs an AppAd (key, icon drawable, package name) with an integer that
        // AppAdsProvider receives. This first list feeds the tile at index 8.
        ArrayList<Pair<AppAd,Integer>> appAds = new ArrayList<Pair<AppAd,Integer>>();
        appAds.add(Pair.create(new AppAd("kids_garden",R.drawable.sec_kdg,"obdavik.tech.shadow.ads",this),10));
        appAds.add(Pair.create(new AppAd("preschool_puzzles",R.drawable.sec_preschool_puzzles,PUZZLES1,this),10));
        appAds.add(Pair.create(new AppAd("preschool_3",R.drawable.sec_pre_3,PRE3,this),10));
        appAds.add(Pair.create(new AppAd("dino_memory",R.drawable.sec_dino_memory,DINO_MEMORY,this),10));
        appAds.add(Pair.create(new AppAd("owis",R.drawable.sec_owiss_puzzles,OWISS_PUZZLES,this),10));
        appAds.add(Pair.create(new AppAd("dino_coloring",R.drawable.sec_coloring_dino,"com.obdavik.tech.DinoColoring",this),10));
        m_appAdsProvider1 = new AppAdsProvider(appAds,width,height,R.drawable.google_play_badge,this,m_applicationController.isFullVersion());
        
        // The list is rebuilt for the second provider, which feeds the last tile, index 9. Its
        // kids_uni entry depends on showSecondaryKidsUni.
        appAds = new ArrayList<Pair<AppAd,Integer>>();
        appAds.add(Pair.create(new AppAd("math_memory",R.drawable.sec_math_memory,MATH_MEMORY,this),8));
        appAds.add(Pair.create(new AppAd("dino_puzzles",R.drawable.sec_dino_puzzles,DINO_PUZZLES,this),10));
        appAds.add(Pair.create(new AppAd("jobs",R.drawable.sec_jobs,JOBS,this),10));
        if (showSecondaryKidsUni()) {
        	appAds.add(Pair.create(new AppAd("kids_uni_sec",R.drawable.sec_kdu,"obdavik.tech.iq_brain_trainer_ads",this),10));
        } else {
        	appAds.add(Pair.create(new AppAd("kids_uni",R.drawable.sec_kdu,KDU_APP_ID,this),10));
        }
        appAds.add(Pair.create(new AppAd("princess_coloring",R.drawable.sec_coloring_princess,"com.obdavik.tech.PrincessColoring",this),10));
        appAds.add(Pair.create(new AppAd("kids_coloring",R.drawable.sec_coloring_kids,"com.obdavik.tech.KidsColoring",this),10));
        appAds.add(Pair.create(new AppAd("cars_coloring",R.drawable.sec_coloring_cars,"com.obdavik.tech.CarsColoring",this),10));
        appAds.add(Pair.create(new AppAd("super_math",R.drawable.sec_super_math,"com.obdavik.tech.KidsSuperMath",this),10));
        
        m_appAdsProvider2 = new AppAdsProvider(appAds,width,height,R.drawable.google_play_badge,this,m_applicationController.isFullVersion());
        
        String SENDER_ID = "YOUR_GCM_SENDER_ID";
        String appName;
        // The app name sent with the notification service registration tells the pro build apart
        // from the free one.
        if (m_applicationController.isProVersion()) {
        	appName = "Math_School_PRO";
        } else {
        	appName = "Math_School";
        }
        
        m_applicationController.createGcmNotificationService(appName, this, SENDER_ID);
        
        /* Setup the application rate*/
        new AppRate(this)
        .setMinDaysUntilPrompt(1)
        .setMinLaunchesUntilPrompt(2)
        .setShowIfAppHasCrashed(false)
        .init();
        
        // Runs last because it needs the services and providers created above.
        loadMainMenu();
	}

	/**
	 * True when the controller reports Russian, Italian, Polish, Dutch or Japanese. In that case
	 * the alternate kids_uni ad entry, with its own package name, is used.
	 */
	private boolean showSecondaryKidsUni() {
		return m_applicationController.isRussian() || m_applicationController.isItalian() || m_applicationController.isPolish() || m_applicationController.isDutch() || m_applicationController.isJapanese() || m_applicationController.isItalian();
	}
	
	/**
	 * Starts the music service on each start, choosing the full or free service class by version,
	 * then applies the saved music setting. Clearing the keep flag here means that after returning
	 * from a lesson, the next pause or stop handles the music again.
	 */
	@Override protected void onStart() {
		super.onStart();
		Intent backgroundMusicService;
		if (m_applicationController.isProVersion()) {
			backgroundMusicService = new Intent(this, CMathSchoolBackgroundMusicServiceFull.class);
		} else {
			backgroundMusicService = new Intent(this, CMathSchoolBackgroundMusicService.class);
		}
		startService(backgroundMusicService);
		if (m_applicationController.isMusicEnabled()) {
			m_applicationController.turnMusicOn(false);
		} else {
			m_applicationController.turnMusicOff();
		}
		m_keepMusicWhenStoppingActivity = false;
	}
	
	/**
	 * Leaves the music running when a lesson was just launched; otherwise stops it as the menu
	 * leaves the screen.
	 */
	@Override protected void onStop() {
		super.onStop();
		if (!m_keepMusicWhenStoppingActivity) {
			m_applicationController.stopMusic();
		}
		
	}
	
	/**
	 * Same check as onStop, for the case where the activity is destroyed directly.
	 */
	@Override protected void onDestroy() {
		super.onDestroy();
		if (!m_keepMusicWhenStoppingActivity) {
			m_applicationController.stopMusic();
		}
	}
	
	/**
	 * Music resumes only if the user has it enabled. The two ad tiles are refreshed so each return
	 * to the menu can show a new ad.
	 */
	@Override public void onResume() {
		super.onResume();
		m_applicationController.registerGcmServiceIfNeeded();
		if (m_applicationController.isMusicEnabled()) {
			m_applicationController.turnMusicOn(true);
		}
		updateNexAppAdIcon();
	}

	/**
	 * The ad tile layouts exist only after the sections screen has been built once, so before that
	 * there is nothing to update. Each slot's old child is removed before the provider's next view
	 * is added, keeping one ad per tile.
	 */
	private void updateNexAppAdIcon() {
		if (m_appAdsProvider1 == null || m_appAdsProvider2 == null || m_appAds1 == null || m_appAds2 == null) {
			return;
		}
		m_appAds1.removeAllViews();
		m_appAds1.addView(m_appAdsProvider1.getAppAd());
		m_appAds2.removeAllViews();
		m_appAds2.addView(m_appAdsProvider2.getAppAd());
	}
	

	/**
	 * Pauses the music before the platform's own pause work, unless a lesson was just started.
	 */
	@Override public void onPause() {
		if (!m_keepMusicWhenStoppingActivity) {
			m_applicationController.pauseMusic();
		}
		super.onPause();
	}

	
	@Override public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Gives callers the platform's default back handling directly.
	 */
	protected void originalOnBackPressed() {
        super.onBackPressed();
	}

	/**
	 * Wood plank top, at 170 of 768 design pixels: 170 on a 768-high screen and 106 on a 480-high
	 * one.
	 */
	private int getWoodTopMargin() {
		int displayHeight = m_displayService.getHeight();
		int topMargin = 170 * displayHeight / 768;
		return topMargin;
	}
	
	/**
	 * The scroll area starts 12 design pixels below the wood: 182 on a 768-high screen, and 106 +
	 * 7 = 113 on a 480-high one.
	 */
	private int getScrollTopMargin() {
		int displayHeight = m_displayService.getHeight();
		int woodStart = getWoodTopMargin();
		int marginFropWoodStart = 12*displayHeight/768;
		return woodStart + marginFropWoodStart;
	}
	
	/**
	 * Tile width is 35% of the display width, 448 on a 1280-wide screen. Tiles, ad views and
	 * scroll pages are all sized from it.
	 */
	private int getSectionWidth() {
		int displayWidth = m_displayService.getWidth();
		return 35 * displayWidth / 100; 	
	}
	
	/**
	 * Gap between tiles, 6% of the display width: 76 on a 1280-wide screen.
	 */
	private int getSectionLeftMargin() {
		int displayWidth = m_displayService.getWidth();
		return 6 * displayWidth / 100;
	}
	
	/**
	 * Ten tile widths, 4480 on a 1280-wide screen.
	 */
	private int getScollWidth() {
		return 10 * getSectionWidth();
	}
	
	/**
	 * The wood image spans the full width and starts at getWoodTopMargin. The scroll view is added
	 * after it and is drawn on top.
	 */
	private void addTheWood(RelativeLayout layout) {
		int displayWidth = m_displayService.getWidth();
		int topMargin = getWoodTopMargin();
		CImageService.addImageWithWidthToLayout(R.drawable.wood,displayWidth,layout,0,topMargin,0,0,-1,null);
	}
	
	/**
	 * Builds the sections screen. The sky goes on main_layout, and a full-screen tree layer holds
	 * the back button, cup, wood and scroll view. A top strip holds the bird, girl and boy.
	 * playOpenningMusic is true only from the play button, so returning from the parents page is
	 * silent.
	 */
	private void loadSectionsPage(int pageToScrollTo,boolean playOpenningMusic) {
		if (playOpenningMusic) {
			m_examAudioPlayer.playRawAudioFile(R.raw.kids_playground_01);
		}
		
		// The main layout is passed to CMemoryManagement.unbindDrawables before the new screen is
		// added to it.
		RelativeLayout mainLayout = (RelativeLayout)findViewById(R.id.main_layout);
		CMemoryManagement.unbindDrawables(mainLayout);
		int displayWidth = m_displayService.getWidth();
		int displayHeight = m_displayService.getHeight();
		mainLayout.setBackgroundResource(R.drawable.sections_bg_sky);
		RelativeLayout layout = new RelativeLayout(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(displayWidth, displayHeight);
		layout.setBackgroundResource(R.drawable.sections_bg_tree);
		mainLayout.addView(layout,layoutParams);
		
		
		addHeaderBackImage(layout);

		
		
		// The top strip is as high as the scroll top margin. It is added after the tree layer, so
		// its figures are drawn over it and sit on the strip's bottom edge.
		RelativeLayout topLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams topLayoutParams = new RelativeLayout.LayoutParams(displayWidth, getScrollTopMargin());
		mainLayout.addView(topLayout,topLayoutParams);
		
		// Bird position and size come from the design, then the width is cut to 95%: on a
		// 1280-wide screen, left 150 and width 93, cut to 88.
		int birdLeftMargin = 150 * displayWidth / 1280;
		int birdWidth = 93 * displayWidth / 1280;
		birdWidth = 95*birdWidth/100;
		CImageService.addImageWithWidthToLayout(R.drawable.sections_bg_bird,birdWidth,topLayout,birdLeftMargin,0,0,0,RelativeLayout.ALIGN_PARENT_BOTTOM,null);
		
		int girlLeftMargin = 400 * displayWidth / 1280;
		// The girl's width comes from getScalledWidth with the strip height. The boy starts 3% of
		// the display width to her right.
		int girlWidth = CImageService.getScalledWidth(this, R.drawable.sections_bg_girl, getScrollTopMargin());
		CImageService.addImageWithWidthToLayout(R.drawable.sections_bg_girl,girlWidth,topLayout,girlLeftMargin,0,0,0,RelativeLayout.ALIGN_PARENT_BOTTOM,null);
		
		int boyLeftMargin = girlLeftMargin + girlWidth + displayWidth*3/100;
		int boyWidth = CImageService.getScalledWidth(this, R.drawable.sections_bg_boy, getScrollTopMargin());
		CImageService.addImageWithWidthToLayout(R.drawable.sections_bg_boy,boyWidth,topLayout,boyLeftMargin,0,0,0,RelativeLayout.ALIGN_PARENT_BOTTOM,null);
		
		
		addCup(layout);
		
		addTheWood(layout);	

		// One scroll page holds two tiles and two gaps: 2 * 448 + 2 * 76 = 1048 on a 1280-wide
		// screen.
		int scrollWindowWidth = getSectionWidth() * 2 + 2 * getSectionLeftMargin(); 
		m_scrollView = new CHorizontalPageScrollView(this, this, s_pagesNumber, scrollWindowWidth);
		// The scroll view fills the space below the top strip. On 1280 by 768 it is 768 - 182 =
		// 586 high and 5 * 1048 + 152 = 5392 wide.
		int scrollHeight = displayHeight-getScrollTopMargin();
		int scrollWidth = 5*scrollWindowWidth + 2 * getSectionLeftMargin(); 
		RelativeLayout.LayoutParams scrollViewParams = new RelativeLayout.LayoutParams(scrollWidth,scrollHeight);
		scrollViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layout.addView(m_scrollView, scrollViewParams);
		
		// Tiles go into one horizontal LinearLayout inside the scroll view, in s_matchSections
		// order.
		LinearLayout content = new LinearLayout(this);
		RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(scrollWidth,scrollHeight);
		m_scrollView.addView(content, contentParams);
		for (int i=0; i < s_sectionsNumber; i++) {
			addSection(i,content);
		}
	}
	
	/**
	 * Next and current cups differ by one lesson. With 3 finished lessons the current small cup is
	 * l_3_small and the next is l_4_small; the cup click blinks between these two.
	 */
	private Integer getNextSmallCup() {
		int finishedLessons = m_applicationController.getFinishedLessonsNumber();
		return getSmallCup(finishedLessons + 1);
		
	}
	
	private Integer getCurrentSmallCup() {
		int finishedLessons = m_applicationController.getFinishedLessonsNumber();
		return getSmallCup(finishedLessons);
		
	}
	
	private Integer getNextBigCup() {
		int finishedLessons = m_applicationController.getFinishedLessonsNumber();
		return getBigCup(finishedLessons + 1);
		
	}
	
	private Integer getCurrentBigCup() {
		int finishedLessons = m_applicationController.getFinishedLessonsNumber();
		return getBigCup(finishedLessons);
		
	}

	/**
	 * Maps a count to a small cup drawable. 0 gives the empty cup, 1 to 7 give their own levels,
	 * and every other value, 8 and up or negative, gives level 8. With 8 or more finished lessons,
	 * current and next are both l_8_small.
	 */
	private Integer getSmallCup(int cupNumber) {
		Integer iconId;
		switch (cupNumber) {
		case 0:
			iconId = R.drawable.cup_off_small;
			break;
		case 1:
			iconId = R.drawable.l_1_small;
			break;
		case 2:
			iconId = R.drawable.l_2_small;
			break;
		case 3:
			iconId = R.drawable.l_3_small;
			break;
		case 4:
			iconId = R.drawable.l_4_small;
			break;
		case 5:
			iconId = R.drawable.l_5_small;
			break;
		case 6:
			iconId = R.drawable.l_6_small;
			break;
		case 7:
			iconId = R.drawable.l_7_small;
			break;
		default:
			iconId = R.drawable.l_8_small;
		}
		return iconId;
	}
	
	/**
	 * Same mapping as getSmallCup with the large drawables, used for the cup shown after a lesson
	 * result.
	 */
	private Integer getBigCup(int cupNumber) {
		Integer iconId;
		switch (cupNumber) {
		case 0:
			iconId = R.drawable.cup_off;
			break;
		case 1:
			iconId = R.drawable.l_1;
			break;
		case 2:
			iconId = R.drawable.l_2;
			break;
		case 3:
			iconId = R.drawable.l_3;
			break;
		case 4:
			iconId = R.drawable.l_4;
			break;
		case 5:
			iconId = R.drawable.l_5;
			break;
		case 6:
			iconId = R.drawable.l_6;
			break;
		case 7:
			iconId = R.drawable.l_7;
			break;
		default:
			iconId = R.drawable.l_8;
		}
		return iconId;
	}
	/**
	 * Saved by addCup so onActivityResult can aim the flying cup at the small cup.
	 */
	int m_cupLeftMargin = 0;
	int m_cupTopMargin = 0;
	/**
	 * Places the small cup in the top right corner, 140 wide on a 1280-wide screen. Its left is
	 * width - sideMargin / 3 - 140 and its top is sideMargin, where sideMargin is half the regular
	 * margin. If getRegularSideMargin returned 60, the cup would sit at left 1280 - 10 - 140 =
	 * 1130, top 30.
	 */
	private void addCup(RelativeLayout layout) {
		int displayWidth = m_displayService.getWidth();
		int sideMargin = m_displayService.getRegularSideMargin() / 2;
		int cupWidth = displayWidth *140/1280;
		Integer currCupThumbId = getCurrentSmallCup();
		m_cupLeftMargin = displayWidth - sideMargin/3 - cupWidth;
		m_cupTopMargin = sideMargin;
		m_cup = CImageService.addImageWithWidthToLayout(currCupThumbId,cupWidth,layout,m_cupLeftMargin,m_cupTopMargin,0,0,-1,null);
		// Tapping blinks between the next and the current cup: six frames of 600 ms, 3.6 s played
		// once, ending on the current cup.
		m_cup.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View view) {
				m_examAudioPlayer.playClickExit();
				Integer nextCupThumbId = getNextSmallCup();
				Integer currCupThumbId = getCurrentSmallCup();
				AnimationDrawable animation = new AnimationDrawable();
				animation.setOneShot(true);
				Resources res = getResources();
				animation.addFrame(res.getDrawable(nextCupThumbId), 600);
				animation.addFrame(res.getDrawable(currCupThumbId), 600);
				animation.addFrame(res.getDrawable(nextCupThumbId), 600);
				animation.addFrame(res.getDrawable(currCupThumbId), 600);
				animation.addFrame(res.getDrawable(nextCupThumbId), 600);
				animation.addFrame(res.getDrawable(currCupThumbId), 600);
				
				// The blink is set as the image drawable. updateCup sets the background and clears
				// the blink, so a new cup is not hidden behind its last frame.
				m_cup.setImageDrawable(animation);
				animation.start();
			}
        });
		// Sets the current cup as the background straight away.
		updateCup();
	}
	/**
	 * m_cup is null before the first sections screen and after loadMainMenu. A cup update posted
	 * by onActivityResult therefore does nothing if the user has left that screen. The lesson
	 * count snapshot is refreshed at the same time.
	 */
	private void updateCup() {
		if (m_cup != null) {
			Integer thumbId = getCurrentSmallCup();
			m_cup.setBackgroundResource(thumbId);
			m_cup.setImageDrawable(null);
			m_finishedLessons = m_applicationController.getFinishedLessonsNumber();
		}
	}
	/**
	 * The small cup on the current sections screen, or null.
	 */
	ImageView m_cup = null;
	
	/**
	 * Shows a dimmed dialog with the given purchase image, 900 wide on a 1280-wide screen, growing
	 * from nothing over 1000 ms. Tapping the image starts the purchase flow and closes the dialog;
	 * touching the surrounding full-screen layout only closes it.
	 */
	public void loadPurchasePopup(final Integer thumbId) {
		int displayWidth = m_displayService.getWidth();
		int displayHeight = m_displayService.getHeight();

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(R.layout.main_menu);
		RelativeLayout layout = new RelativeLayout(this);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(displayWidth, displayHeight);
		
		 
		 
		int imageWidth = 900*displayWidth/1280;
		ImageView  purchaseImageView = CImageService.addImageWithWidthToLayout(thumbId,imageWidth,layout,0,0,0,0,RelativeLayout.CENTER_IN_PARENT,null);
		CViewAnimationService.scaleAnimation(purchaseImageView, 0.f, 1.f, 0.f, 1.f, 1000, 0) ;
		 
		 purchaseImageView.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View view) {
					purchaseFullVersion();
					dialog.dismiss();
			}
	    });
		 
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount=0.6f; // dim
		dialog.getWindow().setAttributes(lp);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// A transparent window background leaves only the image and the 0.6 dim visible.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.addContentView(layout,layoutParams);
		
		layout.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				dialog.dismiss();
				return true;
			}
	    });
		
		dialog.show();
	
	}
	
	/**
	 * Builds tile i in the scroll row. Only the first tile gets a double left gap and only the
	 * last a double right gap. On a 1280-wide screen that is 152 before tile 0, 76 before each
	 * other tile and 152 after tile 9.
	 */
	private void addSection(int i,LinearLayout content) {
		
		int sideMargin = getSectionLeftMargin();
		int leftMargin = sideMargin;
		if (i == 0) {
			leftMargin = sideMargin * 2;
		}
		int rightMargin = 0;
		if (i == s_sectionsNumber -1) {
			rightMargin = sideMargin * 2;
		}
		CApplicationController.TSectionType sectionType = s_matchSections[i];
		Integer sectionIconBG = getSectionIconBG(sectionType);
		Integer iconTitle = getSectionIconTitle(sectionType);
		int width = getSectionWidth();
		// Tile height is the icon background's height at the tile width. The ad tiles also take it
		// from their KDG_AD or KDU_AD background.
		int height = CImageService.getScalledHeight(this, sectionIconBG, width);
		
		final RelativeLayout iconLayout = new RelativeLayout(this);
		LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(width, height);
		iconLayoutParams.setMargins(leftMargin, 0, rightMargin, 0);
		content.addView(iconLayout,iconLayoutParams);
		// Index 8 shows the next ad from m_appAdsProvider1 and index 9 one from m_appAdsProvider2.
		// Their layouts are saved so onResume can replace the ads.
		if (i == s_sectionsNumber -1 || i == s_sectionsNumber-2) {
			AppAdsProvider adProvider;
			if (i == s_sectionsNumber-2) {
				adProvider = m_appAdsProvider1;
			} else {
				adProvider = m_appAdsProvider2;
			}
			View newAd = adProvider.getAppAd();
			iconLayout.addView(newAd);
			if (i == s_sectionsNumber-2) {
				m_appAds1 = iconLayout;
			} else {
				m_appAds2 = iconLayout;
			}
		} else {
			iconLayout.setBackgroundResource(sectionIconBG);
			CImageService.addImageWithWidthToLayout(iconTitle, width, iconLayout, 0, 0, 0, 0, -1, null);
			// The purchase state is read once, when the tile is built; a later purchase shows only
			// after the screen is rebuilt.
			final boolean isForPurchase = m_applicationController.isSectionForPurchase(sectionType);
			if (isForPurchase) {
				// The lock is 120/428 of the tile width, 125 for a 448 tile. It is centred across
				// the tile and placed two thirds of the way down the space its height leaves.
				int lockWidth = width * 120/428;
				int topMargin = (height - CImageService.getScalledHeight(this,R.drawable.locked,lockWidth))*2/3;
				CImageService.addImageWithWidthToLayout(R.drawable.locked,lockWidth,iconLayout,0,topMargin,0,0,RelativeLayout.CENTER_HORIZONTAL,null);
			}
			iconLayout.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View sectionImageView) {
					// Logs a timed analytics event, named by getSectionName, before choosing the
					// action.
					FlurryAgent.logEvent(getSectionName(sectionType),true);
					boolean isAdSection = isAdSection(sectionType);
					// Locked tiles open the purchase popup, ad types open their store page, and
					// lesson tiles start the lesson.
					if (isForPurchase) {
						loadPurchasePopup(m_languageService.getImageThumbId("buy_full_shapes_1"));
					} else if (isAdSection) {
						m_applicationController.showAppAtMarket(getAppId(sectionType));
					} else {
						// Set before the lesson starts so the pause and stop that follow keep the
						// music. The section type is stored in CMultiLevelsLessonData before the
						// new activity starts, and the request code CUP_RESULT lets the lesson
						// return a cup.
						m_keepMusicWhenStoppingActivity = true;
						m_finishedLessons = m_applicationController.getFinishedLessonsNumber();
						CMultiLevelsLessonData.setCurrentSectionType(sectionType);
						Intent intent = new Intent(CMathSchool.this,getSectionActivityClass(sectionType));
						startActivityForResult(intent, CUP_RESULT);
					}
				}
			});
		}
		
	}
	/**
	 * Snapshot of the finished lesson count, refreshed in onCreate, on a lesson tile click and in
	 * updateCup.
	 */
	private int m_finishedLessons = -1;
	
	/**
	 * Page changes of the scroll view trigger nothing here.
	 */
	@Override public void startScrollToPage(int pageNumber) {
	}

	  
	/**
	 * Adds a parents button whose long press opens the parents page. A short tap only swaps to the
	 * parent_2 image and back after 2 s.
	 */
	private void addParentsLink(RelativeLayout layout) {
		int displayWidth = m_displayService.getWidth();
		int displayHeight = m_displayService.getHeight();
		int width = 140 * displayWidth/ 1280;
		int leftMargin = 570 * displayWidth/ 1280;
		int topMargin = 290 * displayHeight/ 768;
		final Integer parents1ThumbId = m_languageService.getImageThumbId("parent_1");
		final ImageView parents = CImageService.addImageWithWidthToLayout(parents1ThumbId, width, layout, leftMargin, topMargin, 0, 0, -1, null);
		parents.setOnLongClickListener(new OnLongClickListener() {
			@Override public boolean onLongClick(View button) {
				m_examAudioPlayer.playSimpleClickSound();
				loadParentsPage();
				return true;
			}
		});
		parents.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View view) {
				Integer parents2ThumbId = m_languageService.getImageThumbId("parent_2");
				parents.setBackgroundResource(parents2ThumbId);
				Handler clickHandler = new Handler();
				clickHandler.postDelayed(new Runnable() {
					@Override public void run() {
						parents.setBackgroundResource(parents1ThumbId);
					}
	            }, 2000);
			}
		});
	}
	
	/**
	 * Replaces main_layout's content with a more-apps page: a title, three evenly spaced store
	 * buttons and a back button to the sections screen. On a 1280-wide screen each icon is 280
	 * wide and the four gaps are (1280 - 840) / 4 = 110, which puts the icons at 110, 500 and 890.
	 */
	protected void loadParentsPage() {
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.main_layout);
		CMemoryManagement.unbindDrawables(layout);
		int bg = R.drawable.more_apps_bg;
		layout.setBackgroundResource(bg);
		int displayWidth = m_displayService.getWidth();
		int displayHeight = m_displayService.getHeight();
		int titleTopMargin = displayHeight*110/768;
				
		int imageWidth = displayWidth * 910/1280;
		CImageService.addImageWithWidthToLayout(m_languageService.getImageThumbId("more_apps_tittle"), imageWidth, layout, 0, titleTopMargin, 0, 0, RelativeLayout.CENTER_HORIZONTAL, null);	
		
		int appIconWidth = displayWidth * 280/1280;
		int appIconTopMargin = displayHeight*270/768;
		int appIconInBetweenMargin = (displayWidth-3*appIconWidth) / 4;
		ImageView kdu =  CImageService.addImageWithWidthToLayout(m_languageService.getImageThumbId("btn_kdu"), appIconWidth, layout, appIconInBetweenMargin, appIconTopMargin, 0, 0, -1, null);	
		kdu.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				m_applicationController.showAppAtMarket(KDU_APP_ID);
			}
		});
		ImageView kbt = CImageService.addImageWithWidthToLayout(m_languageService.getImageThumbId("btn_kbt"), appIconWidth, layout, appIconInBetweenMargin *2 + appIconWidth, appIconTopMargin, 0, 0, -1, null);	
		kbt.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				m_applicationController.showAppAtMarket(KBT_APP_ID);
			}
		});
		
		ImageView kdg = CImageService.addImageWithWidthToLayout(m_languageService.getImageThumbId("btn_kgn"), appIconWidth, layout, appIconInBetweenMargin *3 + appIconWidth*2, appIconTopMargin, 0, 0, -1, null);	
		kdg.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				m_applicationController.showAppAtMarket(KDG_APP_ID);
			}
		});
		
		int backWidth = displayWidth * 150/1280;
		int sideMargin = m_displayService.getRegularSideMargin();
		int backThumbId = m_languageService.getImageThumbId("back") ;
		ImageView backButton = CImageService.addImageWithWidthToLayout(backThumbId, backWidth, layout, sideMargin, 0, 0, sideMargin / 4, RelativeLayout.ALIGN_PARENT_BOTTOM, null);
		backButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				m_examAudioPlayer.playSimpleClickSound();
				// Back loads the sections screen without the opening music.
				loadSectionsPage(1,false);
			}
		});
	}
	
	/**
	 * Unboxes an Integer held as an Object; any other type throws ClassCastException, and null
	 * throws NullPointerException.
	 */
	int ObjectToInt(Object object){
		return (Integer)object;
	}
	
	/**
	 * Scales a point from the 1280 by 768 design to the screen: (320, 205) on 1920 by 1080 becomes
	 * (480, 288).
	 */
	private CPair getPositionOn1280x768(CPair pair){
		int displayWidth = m_displayService.getWidth();
		int displayHeight = m_displayService.getHeight();
		return CPair.of(ObjectToInt(pair.first)*displayWidth/1280,ObjectToInt(pair.second)*displayHeight/768);
	}
	
	/**
	 * Window slots form a two-row grid at y 205 or 490, with columns at x 65, 320, 770 and 1035.
	 * Types not listed share the SHAPES_INTERSECTION slot.
	 */
	private CPair getWindowPosition(CApplicationController.TSectionType sectionType) {
		if (sectionType == CApplicationController.TSectionType.SIMPLE_COUNT) {
			return getPositionOn1280x768(CPair.of(65,205));
		} else if (sectionType == CApplicationController.TSectionType.SHAPES) { 
			return getPositionOn1280x768(CPair.of(320,205));
		} else if (sectionType == CApplicationController.TSectionType.BG_COUNT) {
			return getPositionOn1280x768(CPair.of(65,490));
		} else if (sectionType == CApplicationController.TSectionType.ADDITION) {
			return getPositionOn1280x768(CPair.of(320,490));
		} else if (sectionType == CApplicationController.TSectionType.I_NEED) {
			return getPositionOn1280x768(CPair.of(770,205));
		} else if (sectionType == CApplicationController.TSectionType.PATTERNS) {
			return getPositionOn1280x768(CPair.of(1035,205));
		} else if (sectionType == CApplicationController.TSectionType.MIX_COUNT) {
			return getPositionOn1280x768(CPair.of(770,490));
		} else if (sectionType == CApplicationController.TSectionType.SHAPES_INTERSECTION) {
			return getPositionOn1280x768(CPair.of(1035,490));
		} else {
			return getPositionOn1280x768(CPair.of(1035,490));
		}
		
	}
	
	/**
	 * 160 design pixels wide, which is 160 on a 1280-wide screen.
	 */
	private int getSectionwindowWidth() {
		int displayWidth = m_displayService.getWidth();
		return displayWidth * 160 / 1280; 
	}
	
	/**
	 * Places a section window at its grid slot on the given page. Its click plays a knock and
	 * starts the lesson with startActivity, so no result comes back and no cup animation follows.
	 */
	private void addSection(CApplicationController.TSectionType sectionType,RelativeLayout page) {
		int displayWidth = m_displayService.getWidth();
		int displayHeight = m_displayService.getHeight();
		
		int windowWidth = getSectionwindowWidth();
		CPair position = getWindowPosition(sectionType);
		Integer windowThumbId = getSectionIconBG(sectionType);
		
		ImageView widnow = CImageService.addImageWithWidthToLayout(windowThumbId, windowWidth, page, ObjectToInt(position.first), ObjectToInt(position.second), 0, 0, 0, null);	
		widnow.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View sectionImageView) {
				m_examAudioPlayer.playRawAudioFile(R.raw.door_knock_03);
				FlurryAgent.logEvent(getSectionName(sectionType),true);
				m_keepMusicWhenStoppingActivity = true;
				CMultiLevelsLessonData.setCurrentSectionType(sectionType);
				Intent intent = new Intent(CMathSchool.this,getSectionActivityClass(sectionType));
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Returns null for any type outside the eight lesson types, including the two ad types. The
	 * tile click reaches it only for unlocked, non-ad tiles.
	 */
	private Class<?> getSectionActivityClass(CApplicationController.TSectionType sectionType) {
		 return sectionType == CApplicationController.TSectionType.PATTERNS ? CPatternsLesson.class :	
		 		sectionType == CApplicationController.TSectionType.SHAPES ? CShapesSimilatyLesson.class :
			 	sectionType == CApplicationController.TSectionType.BG_COUNT ? CBackgroundCountLesson.class :
		 	    sectionType == CApplicationController.TSectionType.ADDITION ? CAdditionLesson.class :
		 	    sectionType == CApplicationController.TSectionType.I_NEED ? CINeedLesson.class :
		 	    sectionType == CApplicationController.TSectionType.SIMPLE_COUNT ? CBasicCountLesson.class :
		 	    sectionType == CApplicationController.TSectionType.MIX_COUNT ? CMixCountLesson.class :
		 	    sectionType == CApplicationController.TSectionType.SHAPES_INTERSECTION ? CShapesIntersectionLesson.class : null;
	}
	
	
	
	/**
	 * Looks up the language-specific background image for each section type; any other type falls
	 * back to sec_8.
	 */
	private int getSectionIconBG(CApplicationController.TSectionType section) {
		int thumbId;
		switch (section) {
        case PATTERNS:
        	thumbId = m_languageService.getImageThumbId("sec_2");
            break;
        case SHAPES_INTERSECTION:
        	thumbId = m_languageService.getImageThumbId("sec_8");
            break;
        case SIMPLE_COUNT:
        	thumbId = m_languageService.getImageThumbId("sec_3");
            break;
        case I_NEED:
        	thumbId = m_languageService.getImageThumbId("sec_6");
            break;
        case ADDITION:
        	thumbId = m_languageService.getImageThumbId("sec_1");
            break;
        case SHAPES:
        	thumbId = m_languageService.getImageThumbId("sec_4");
            break;
        case MIX_COUNT:
        	thumbId = m_languageService.getImageThumbId("sec_7");
            break;
        case BG_COUNT:
        	thumbId = m_languageService.getImageThumbId("sec_5");
            break;
        case KDG_AD:
        	thumbId = m_languageService.getImageThumbId("sec_kdg");
            break;
        case KDU_AD:
        	thumbId = m_languageService.getImageThumbId("sec_kdu");
            break;
        default:
        	thumbId = m_languageService.getImageThumbId("sec_8");
            break;
		}
		return thumbId;
		
    }
	
	/**
	 * Same lookup with the _title image keys. The title image is laid over the background at full
	 * tile width.
	 */
	private int getSectionIconTitle(CApplicationController.TSectionType section) {
		int titleId;
		switch (section) {
        case PATTERNS:
        	titleId = m_languageService.getImageThumbId("sec_2_title");
            break;
        case SHAPES_INTERSECTION:
        	titleId = m_languageService.getImageThumbId("sec_8_title");
            break;
        case SIMPLE_COUNT:
        	titleId = m_languageService.getImageThumbId("sec_3_title");
            break;
        case I_NEED:
        	titleId = m_languageService.getImageThumbId("sec_6_title");
            break;
        case ADDITION:
        	titleId = m_languageService.getImageThumbId("sec_1_title");
            break;
        case SHAPES:
        	titleId = m_languageService.getImageThumbId("sec_4_title");
            break;
        case MIX_COUNT:
        	titleId = m_languageService.getImageThumbId("sec_7_title");
            break;
        case BG_COUNT:
        	titleId = m_languageService.getImageThumbId("sec_5_title");
            break;
        case KDG_AD:
        	titleId = m_languageService.getImageThumbId("sec_kdg_title");
            break;
        case KDU_AD:
        	titleId = m_languageService.getImageThumbId("sec_kdu_title");
            break;
        default:
        	titleId = m_languageService.getImageThumbId("sec_8_title");
            break;
		}
		return titleId;
		
    }
	
	/**
	 * Gives the analytics event name for each type; any other type logs as kbt.
	 */
	private String getSectionName(CApplicationController.TSectionType section) {
		String sectionName;
		switch (section) {
        case PATTERNS:
        	sectionName = new String("patterns");
            break;
        case SHAPES_INTERSECTION:
        	sectionName = new String("shapes_in_motion");
            break;
        case SIMPLE_COUNT:
        	sectionName = new String("simple_count");
            break;
        case I_NEED:
        	sectionName = new String("i_need");
            break;
        case ADDITION:
        	sectionName = new String("addition");
            break;
        case SHAPES:
        	sectionName = new String("shapes");
            break;
        case MIX_COUNT:
        	sectionName = new String("mix_count");
            break;
        case BG_COUNT:
        	sectionName = new String("bg_count");
            break;
        case KDG_AD:
        	sectionName = new String("sec_kdg");
            break;
        case KDU_AD:
        	sectionName = new String("sec_kdu");
            break;
        default:
        	sectionName = new String("kbt");
            break;
		}
		return sectionName;
	}
	
	/**
	 * Builds the title screen inside main_layout. m_cup is cleared because that cup belongs to the
	 * sections screen being replaced, which keeps a pending updateCup from touching it.
	 */
	private void loadMainMenu() {
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.main_layout);
    	CMemoryManagement.unbindDrawables(layout);
    	int bg = getBackgroundImage();
    	layout.setBackgroundResource(bg);
        int displayWidth = m_displayService.getWidth();
        int appTitleThumbId = m_languageService.getImageThumbId("app_tittle");
        // The title width comes from getImageWidthOnBackground, relating the title drawable to the
        // background at display width.
        int titleWidth = CImageService.getImageWidthOnBackground(this, appTitleThumbId, bg, displayWidth);
        m_title = CImageService.addImageWithWidthToLayout(appTitleThumbId, titleWidth, layout, 0, 0, 0, 0, RelativeLayout.ALIGN_PARENT_TOP, null);
        
    	m_cup = null;
    	addButtons(layout);
	}
	
	
	/**
	 * Adds the pulsing play button, the right-hand settings toolbar with music, sound and timer
	 * toggles, and the language flag.
	 */
	private void addButtons(RelativeLayout layout){
		        int displayWidth = m_displayService.getWidth();
        int displayHeight = m_displayService.getHeight();
        
        
        m_applicationController.isFullVersion();
        int bg = getBackgroundImage();
        
        // The play width comes from the background ratio, then is cut to 70%. Its top left corner
        // sits at 35.5% of the width and 38% of the height: 454 by 291 on 1280 by 768.
        int playWidth = CImageService.getImageWidthOnBackground(this, R.drawable.play, bg, displayWidth);
        playWidth =  70*playWidth/100;
        int playHeight = CImageService.getScalledHeight(this, R.drawable.play,  playWidth);
        final int playLeftMargin = 355*displayWidth/1000;
        final int playTopMargin = 38*displayHeight/100;
        final ImageView playImage = new ImageView(this);
        playImage.setId(11);
        playImage.setBackgroundResource(R.drawable.play);
		RelativeLayout.LayoutParams playParams = new RelativeLayout.LayoutParams(playWidth, playHeight);
		playParams.setMargins(playLeftMargin, playTopMargin, 0, 0);
		layout.addView(playImage,playParams);
		// Gives each 1000 ms cycle a quick swell and a slow settle. For input under a third x = 2
		// * input, otherwise x = (input + 1) / 2, and the output is sin(pi * x). Input 0 gives 0;
		// 0.25 gives x = 0.5 and the full 1.13 scale; 1/3 gives x = 2/3 from both branches and
		// 0.866; 1 gives 0 again.
		Interpolator interpolator = new Interpolator() {
	        @Override
			public float getInterpolation(float input) {
	            float x;
	            if( input < 1.0f/3.0f ) {
	                x = input * 2.0f;
	            } else {
	                x = (input+1.f) / 2.0f;
	            }

	            return (float)Math.sin(x * Math.PI);
	        }
	    };
	    // The pivots are absolute pixels at the button's centre, so the button grows in place; the
	    // cycle repeats without end.
	    ScaleAnimation anim = new ScaleAnimation( 1, 1.13f, 1, 1.13f, playWidth/2, playHeight/2);
	    anim.setRepeatCount(Animation.INFINITE);
	    
	    anim.setDuration( 1000 );
	    anim.setInterpolator(interpolator);
	    playImage.startAnimation(anim);
	    // The pulse is stopped before the sections screen, with its opening music, replaces this
	    // one.
	    playImage.setOnClickListener(new OnClickListener() {
	        @Override public void onClick( View button ) {
	        	m_examAudioPlayer.playRawAudioFile(R.raw.bell_ring_02);
	        	playImage.clearAnimation();
	        	loadSectionsPage(1,true);
	        }
	    });
	    
        // The toolbar is the full display height, with its width from getScalledWidth for that
        // height, and sits at the right edge.
        final int toolbarWidth = CImageService.getScalledWidth(this, R.drawable.ruler, displayHeight);
        RelativeLayout toolbar = new RelativeLayout(this); 
        RelativeLayout.LayoutParams toolbarParams = new RelativeLayout.LayoutParams(toolbarWidth, displayHeight);
        toolbarParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        toolbar.setBackgroundResource(R.drawable.ruler);
        layout.addView(toolbar,toolbarParams);
        // The tag records whether the toolbar is out; a click slides it right by 75% of its width,
        // or back. View animations move only the drawing, so the touch area stays in place and the
        // same tap still reaches the toolbar. fillAfter holds the moved drawing.
        toolbar.setTag("shown");
        final RelativeLayout finalToolbar = toolbar;
        toolbar.setOnClickListener(new OnClickListener(){
	        @Override public void onClick( View v ) {
	    		if (finalToolbar.getTag().equals("shown")) {
	    			TranslateAnimation anim = new TranslateAnimation( 0, toolbarWidth*75/100, 0, 0 );
	    		    anim.setDuration( 500 );
	    		    finalToolbar.startAnimation(anim);
	    		    anim.setFillAfter(true);
	    			finalToolbar.setTag("hidden");
	    		} else {
	    			TranslateAnimation anim = new TranslateAnimation( toolbarWidth*75/100, 0, 0, 0 );
	    		    anim.setDuration( 500 );
	    		    finalToolbar.startAnimation(anim);
	    		    anim.setFillAfter(true);
	    			finalToolbar.setTag("shown");
	    		}
	        }
	    });
	    
	    // The three toggles sit in the toolbar's right 75%, so they slide off screen when it is
	    // hidden while the left 25% stays visible.
	    addMusicSetting(toolbar);
	    addSoundSetting(toolbar);
	    addTimerSetting(toolbar);
	    addFlagButtonm(layout);
	}
	
	/**
	 * Called after a language change; only the title image is swapped.
	 */
	private void updateMainMenue() {
		Integer titleThumbId = m_languageService.getImageThumbId("app_tittle");
		m_title.setBackgroundResource(titleThumbId);
	}
	
	/**
	 * The flag button is 120 wide on a 1280-wide screen and sits at the bottom left. Its top is
	 * height - size - margin, so the gap below it equals the left margin. Each tap moves to the
	 * next language and refreshes the flag and the title.
	 */
	private void addFlagButtonm(RelativeLayout layout){
	 		        int displayWidth = m_displayService.getWidth();
        int displayHeight = m_displayService.getHeight();
		        
		        int settingOrFlagWidth = 120*displayWidth/1280;
		        Integer thumbId = m_languageService.getCurrentLanguageFlagIcon();
		        
		        int flagLeftMargin = m_displayService.getRegularSideMargin();
		        int flagTopMargin = displayHeight - settingOrFlagWidth - flagLeftMargin;
		        final ImageView languageFlag = CImageService.addImageWithWidthToLayout(thumbId,settingOrFlagWidth,layout,flagLeftMargin,flagTopMargin,0,0,-1,null);
		        languageFlag.setId(13);
		        languageFlag.setOnClickListener(new OnClickListener() {
					@Override public void onClick(View v) {
		        		m_languageService.changeToNextLanguage();
		        		Integer newFlagIcon = m_languageService.getCurrentLanguageFlagIcon();
		        		languageFlag.setBackgroundResource(newFlagIcon);
		        		updateMainMenue();
					}
		        });
	}
	
	/**
	 * A single fixed menu background, also used as the reference for sizing the title, play and
	 * back images.
	 */
	private int getBackgroundImage() {
		 int bg = R.drawable.math_school_bg;
		 return bg;
	}
	
	/**
	 * Each toggle is 55% of the toolbar width, centred in the toolbar's right 75% and in one
	 * quarter of the display height; music uses the first quarter. With a 200-wide toolbar on a
	 * 768-high screen the icon is 110 wide, at left 50 + (150 - 110) / 2 = 70 and top (192 - 110)
	 * / 2 = 41.
	 */
	private void addMusicSetting(RelativeLayout toolbar) {
		int displayHeight = m_displayService.getHeight();
		int toolbarWidth = toolbar.getLayoutParams().width;
		int width = toolbarWidth * 55 / 100;
		int topMargin = (displayHeight/4-width)/2;
		int leftMargin = toolbarWidth*25/100 + (toolbarWidth*75/100-width)/2;
		final Integer onThumbId = R.drawable.music;
		final Integer offThumbId = R.drawable.music_off;
		Integer thumbId;
		if (m_applicationController.isMusicOn()) {
			thumbId = onThumbId;
		} else {
			thumbId = offThumbId;
		};
		ImageView music = CImageService.addImageWithWidthToLayout(thumbId, width, toolbar, leftMargin, topMargin, 0, 0, -1, null);
		music.setOnClickListener(new OnClickListener() {
			// The icon is chosen after the toggle from the controller's reported state, so it
			// shows what the controller holds rather than assuming the flip worked.
			@Override public void onClick( View view ) {
        		m_examAudioPlayer.playSimpleClickSound();
        		revertMusicSetting();
        		Integer thumbId;
        		if (m_applicationController.isMusicOn()) {
        			thumbId = onThumbId;
        		} else {
        			thumbId = offThumbId;
        		}
        		view.setBackgroundResource(thumbId);
        	}
			private void revertMusicSetting() {
				if (m_applicationController.isMusicOn()) {
					FlurryAgent.logEvent("turned_music_off");
					m_applicationController.turnMusicOff();
				} else {
					FlurryAgent.logEvent("turned_music_on");
					m_applicationController.turnMusicOn(true);
				}
			}
		});
	}
	/**
	 * Second quarter: with the same 200 by 768 figures the top is 192 + 41 = 233. The sound state
	 * is held statically in CExamAudioPlayer, not in the controller.
	 */
	private void addSoundSetting(RelativeLayout toolbar) {
		int displayHeight = m_displayService.getHeight();
		int toolbarWidth = toolbar.getLayoutParams().width;
		int width = toolbarWidth * 55 / 100;
		int topMargin = displayHeight/4+(displayHeight/4-width)/2;
		int leftMargin = toolbarWidth*25/100 + (toolbarWidth*75/100-width)/2;
		final Integer onThumbId = R.drawable.sound;
		final Integer OffThumbId = R.drawable.sound_off;
		Integer thumbId;
		if (CExamAudioPlayer.isSoundOn()) {
			thumbId = onThumbId;
		} else {
			thumbId = OffThumbId;
		};
		ImageView sound = CImageService.addImageWithWidthToLayout(thumbId, width, toolbar, leftMargin, topMargin, 0, 0, -1, null);
		sound.setOnClickListener(new OnClickListener() {
			@Override public void onClick( View view ) {
        		m_examAudioPlayer.playSimpleClickSound();
        		revertSoundSetting();
        		Integer thumbId;
        		if (CExamAudioPlayer.isSoundOn()) {
        			thumbId = onThumbId;
        		} else {
        			thumbId = OffThumbId;
        		}
        		view.setBackgroundResource(thumbId);
        	}
			private void revertSoundSetting() {
				if (CExamAudioPlayer.isSoundOn()) {
					CExamAudioPlayer.turnSoundOff();
				} else {
					CExamAudioPlayer.turnSoundOn();
				}
			}
		});
	}
	
	/**
	 * Third quarter, with top 384 + 41 = 425 in the same example. The question timer setting is
	 * kept in the controller.
	 */
	private void addTimerSetting(RelativeLayout toolbar) {
		int displayHeight = m_displayService.getHeight();
		int toolbarWidth = toolbar.getLayoutParams().width;
		int width = toolbarWidth * 55 / 100;
		int topMargin = displayHeight*2/4+(displayHeight/4-width)/2;
		int leftMargin = toolbarWidth*25/100 + (toolbarWidth*75/100-width)/2;
		final Integer onThumbId = R.drawable.timer;
		final Integer offThumbId = R.drawable.timer_off;
		Integer thumbId;
		if (m_applicationController.isQuestionTimerEnabled()) {
			thumbId = onThumbId;
		} else {
			thumbId = offThumbId;
		};
		ImageView timer = CImageService.addImageWithWidthToLayout(thumbId, width, toolbar, leftMargin, topMargin, 0, 0, -1, null);
		timer.setOnClickListener(new OnClickListener() {
			@Override public void onClick( View view ) {
        		m_examAudioPlayer.playSimpleClickSound();
        		revertTimerSetting();
        		Integer thumbId;
        		if (m_applicationController.isQuestionTimerEnabled()) {
        			thumbId = onThumbId;
        		} else {
        			thumbId = offThumbId;
        		}
        		view.setBackgroundResource(thumbId);
    		}
			private void revertTimerSetting() {
				if (m_applicationController.isQuestionTimerEnabled()) {
					FlurryAgent.logEvent("turned_timer_off");
					m_applicationController.turnQuestionTimer(false);
				} else {
					FlurryAgent.logEvent("turned_timer_on");
					m_applicationController.turnQuestionTimer(true);
				}
			}
		});
	}
	
	/**
	 * Uses the same third-quarter slot as the timer toggle and opens the app's store page.
	 */
	private void addRateUsSetting(RelativeLayout toolbar) {
		int displayHeight = m_displayService.getHeight();
		int toolbarWidth = toolbar.getLayoutParams().width;
		int width = toolbarWidth * 55 / 100;
		int topMargin = displayHeight*2/4+(displayHeight/4-width)/2;
		int leftMargin = toolbarWidth*25/100 + (toolbarWidth*75/100-width)/2;
		Integer thumbId = R.drawable.rate_us;
		ImageView rateUs = CImageService.addImageWithWidthToLayout(thumbId, width, toolbar, leftMargin, topMargin, 0, 0, -1, null);
		rateUs.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View view) {
				m_applicationController.showAppAtMarket("com.obdavik.tech.mathschool");
			}
		});
	}
	
	//--------------------------------------------------------------------------------------------------------------------
	public void purchaseFullVersion(){
		// The controller drives the purchase with this activity, and its result returns through
		// onActivityResult to handleBillingActivityResult.
		m_applicationController.purchaseFullVersion(this);
 	}
	//--------------------------------------------------------------------------------------------------------------------
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Matched on the result code alone. The big cup, 500 wide on a 1280-wide screen, is
		// centred and waits 2 s. Over the next 2 s it shrinks to 0.28 of its size, which is 140 /
		// 500, the small cup's width ratio, while moving toward the small cup. Scaling keeps the
		// centre fixed, since a view's pivot defaults to its centre.
		if (resultCode == CUP_RESULT_CODE) {
			final RelativeLayout layout = (RelativeLayout)findViewById(R.id.main_layout);
			int thumbId = getCurrentBigCup();
			int displayWidth = m_displayService.getWidth();
			int displayHeight = m_displayService.getHeight();
			int imageWidth = displayWidth * 500/1280;
			
			
			
			final ImageView cup = CImageService.addImageWithWidthToLayout(thumbId,imageWidth,layout,0,0,0,0,RelativeLayout.CENTER_IN_PARENT,null);
			int fromX = 0;
			// After shrinking, the cup's left edge sits at (width - 140 * imageWidth / 500) / 2,
			// so this move lands it on m_cupLeftMargin. On a 1280-wide screen with the small cup
			// at 1130 that is 1130 - (1280 - 140) / 2 = 560. The vertical move uses the same
			// shrunken width: with a 768-high screen and top 30 it is 30 - 314 = -284.
			int toX = m_cupLeftMargin-(displayWidth-imageWidth*140/500)/2;
			int fromY = 0;
			int toY = m_cupTopMargin-(displayHeight-imageWidth*140/500)/2;
			/* Translate & Smaller */
			ObjectAnimator translateAnim = ObjectAnimator.ofPropertyValuesHolder(cup, PropertyValuesHolder.ofFloat("translationX", fromX, toX), PropertyValuesHolder.ofFloat("translationY", fromY, toY));
	        translateAnim.setDuration(2000);
	        
	        ObjectAnimator smallerAnim = ObjectAnimator.ofPropertyValuesHolder(cup, PropertyValuesHolder.ofFloat("scaleX", 1.f,0.28f), PropertyValuesHolder.ofFloat("scaleY", 1.f, 0.28f));
	        smallerAnim.setDuration(2000);
	        
	        AnimatorSet animatorSet = new AnimatorSet();
	        // after(2000L) delays both animators together, so the full-size cup shows for 2 s
	        // first.
	        animatorSet.play(smallerAnim).with(translateAnim).after(2000L);
	        animatorSet.start();
	        
	        // 4000 ms covers the 2 s wait plus the 2 s animation. Then the big cup is removed and
	        // the small cup is redrawn from the new lesson count.
	        Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					CMemoryManagement.removeView(cup);
					updateCup();
				}
	        }, 4000);
		} else {
			// Every other result, including the billing flow's, goes to the controller.
			Log.i("CShapesInMotion","onActivityResult(" + requestCode + "," + resultCode + "," + data);
			m_applicationController.handleBillingActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Fourth quarter of the toolbar, with top at three quarters of the height plus centring. Opens
	 * the full version's store page and logs purchase_click.
	 */
	private void addPurchaseSetting(RelativeLayout toolbar) {
		int displayHeight = m_displayService.getHeight();
		int toolbarWidth = toolbar.getLayoutParams().width;
		int width = toolbarWidth * 55 / 100;
		int topMargin = displayHeight*3/4+(displayHeight/4-width)/2;
		int leftMargin = toolbarWidth*25/100 + (toolbarWidth*75/100-width)/2;
		Integer thumbId = R.drawable.purchase;
		ImageView purchase = CImageService.addImageWithWidthToLayout(thumbId, width, toolbar, leftMargin, topMargin, 0, 0, -1, null);
		purchase.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View view) {
				m_examAudioPlayer.playSimpleClickSound();
				FlurryAgent.logEvent("purchase_click");
				m_applicationController.showAppAtMarket("com.obdavik.tech.mathschool.full");
			}
		});
	}
	
	/**
	 * 10% of the display height, 76 on a 768-high screen.
	 */
	private int getBackLayoutHeight() {
		int displayHeight = m_displayService.getHeight();
		return displayHeight * 10/100;
	}
	
	
	/**
	 * Back button for the sections screen, sized from the background ratio and cut to 85%. It sits
	 * half the regular margin in from the left and a quarter of it from the top, and returns to
	 * the title screen.
	 */
	private void addHeaderBackImage(RelativeLayout header) {
		Context context = header.getContext();
		ImageView backButton = new ImageView(context);
		int backThumbId = m_languageService.getImageThumbId("back");
		backButton.setImageResource(backThumbId);
        int sideMargin = m_displayService.getRegularSideMargin()/2;
        int displayWidth = m_displayService.getWidth();
        Integer bg = getBackgroundImage();
        int backWidth = CImageService.getImageWidthOnBackground(context, backThumbId, bg, displayWidth);
        backWidth = 85*backWidth/100;
        int backHeight = CImageService.getScalledHeight(context,backThumbId,backWidth);
        RelativeLayout.LayoutParams backButtonParams = new RelativeLayout.LayoutParams(backWidth, backHeight);
        backButtonParams.setMargins(sideMargin, sideMargin/2, 0, 0);
        header.addView(backButton,backButtonParams);
        backButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
        		m_examAudioPlayer.playSimpleClickSound();
        		loadMainMenu();
			}
        });
	}
	
	/**
	 * KDG_AD maps to the KDG package, and every other type to the KDU package.
	 */
	private String getAppId(CApplicationController.TSectionType sectionType) {
		 return sectionType == CApplicationController.TSectionType.KDG_AD ? KDG_APP_ID : KDU_APP_ID;
	}
	
	/**
	 * Only the two ad types count; their tiles open the store instead of a lesson.
	 */
	private boolean isAdSection(CApplicationController.TSectionType sectionType) {
		return sectionType == CApplicationController.TSectionType.KDG_AD || sectionType == CApplicationController.TSectionType.KDU_AD;
	}
}
