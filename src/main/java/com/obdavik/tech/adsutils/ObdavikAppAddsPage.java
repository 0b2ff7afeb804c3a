/*
 * Builds and shows in-app promotion dialogs for a fixed list of apps, sizing every view from the
 * display size read in the constructor. The constructor creates the ObdavikAdsServices helper and
 * fills m_appAds with AppAd entries; for some entries the target package is picked through the
 * Get...Ad methods, which depend on locale checks in that helper. ShowPopUpAd shows a single ad
 * image with a close icon and a store badge. Load reorders m_appAds in place and shows its first
 * fifteen entries as a 3 by 5 grid, so the list order carries over between calls. Clicks log a
 * Flurry event and open the package through m_services.
 */
package com.obdavik.tech.adsutils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.example.forqanadslib.R;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class ObdavikAppAddsPage {
	/**
	 * Package names that reach showAppAtMarket through AppAd entries; where a plain name and an
	 * _ADS name are paired, a Get...Ad method picks between them using ShallShowAdd.
	 */
	public static final String PRE2_ADS = "com.obdavik.tech.families2.ads";
	public static final String OWISS_ADS = "com.obdavik.tech.OwisPuzzles.free";
	public static final String KIDSUNI_ADS = "obdavik.tech.iq_brain_trainer_ads";
	public static final String PRE1_ADS = "com.obdavik.tech.families1.ads";
	public static final String PRE3_ADS = "com.obdavik.tech.families3.ads";
	public static final String PRE2 = "obdavik.tech.families2";
	public static final String MBT = "com.obdavik.tech.memory";
	public static final String JOBS = "com.obdavik.tech.Jobs";
	public static final String OWISS_PRE_PUZZLES = "com.obdavik.tech.OwisPuzzles";
	public static final String KIDSUNI = "obdavik.tech.iq_brain_trainer";
	public static final String KIDSUNI_SEC = "obdavik.tech.iq_brain_trainer_sec";
	public static final String KIDSBRAIN = "brilliant.sari";
	public static final String PRE1 = "obdavik.tech.families1";
	public static final String PRE3 = "com.obdavik.tech.families3";
	public static final String KDG = "obdavik.tech.shadow.ads";
	public static final String KDG_ADS = "obdavik.tech.shadow.ads";
	public static final String SHADOWPRO = "obdavik.tech.shadow.full";
	public static final String DINO_COLORING = "com.obdavik.tech.DinoColoring";
	public static final String DINO_PUZZLES = "com.obdavik.tech.DinoPuzzles";
	public static final String PRINCESS_PUZZLES = "com.obdavik.tech.PrincessPuzzles";
	public static final String PRINCESS_PUZZLES_FREE = "com.obdavik.tech.PrincessPuzzles.free";
	public static final String CARS_PUZZLES = "com.obdavik.tech.CarsPuzzles";
	public static final String KIDS_PUZZLES = "com.obdavik.tech.KidsPuzzles";
	public static final String ANIMALS_COLORING = "com.obdavik.tech.AnimalsColoring";
	public static final String CARS_COLORING = "com.obdavik.tech.CarsColoring";
	public static final String KIDS_COLORING = "com.obdavik.tech.KidsColoring";
	public static final String PRINCESS_COLORING = "com.obdavik.tech.PrincessColoring";
	public static final String DINO_PUZZLES_2 = "com.obdavik.tech.Dino2Puzzles";
	public static final String PRINCESS_PRE_PUZZLES = "air.com.obdavik.tech.princesspreschoolpuzzles";
	public static final String ANIMALS_MEMORY = "air.com.obdavik.tech.AnimalsMemory";
	public static final String SPACE_MEMORY = "com.obdavik.tech.SpaceMemory";
	public static final String MEMORY_CARS = "com.obdavik.tech.CarsMemory";
	public static final String FRUITS_MEMORY = "com.obdavik.tech.FruitsMemory";
	public static final String DINO_MEMORY = "com.obdavik.tech.DinoMemory";
	public static final String PRINCESS_MEMORY = "com.obdavik.tech.PrincessMemory";
	public static final String FOOTBALL_MEMORY = "com.obdavik.tech.FootballMemory";
	public static final String CANDIES_MEMORY = "com.obdavik.tech.CandiesMemory";
	public static final String BALLOONS = "com.obdavik.tech.BalloonPop";
	public static final String BACK_SCHOOL_MEMORY = "com.obdavik.tech.BackToSchoolMemory";
	public static final String SUPER_MATH = "com.obdavik.tech.KidsSuperMath";
	public static final String MATH_MEMORY = "com.obdavik.tech.math_memory";
	public static final String BASIC_SKILLS = "com.obdavik.tech.BasicSkills";
	public static final String CAVE1 = "com.obdavik.tech.CaveMan1";
	public static final String CAVE2 = "com.obdavik.tech.CaveMan2";
	public static final String CAVE3 = "com.obdavik.tech.CaveMan3";
	public static final String MATH_SCHOOL = "com.obdavik.tech.mathschool";
	public static final String PUZZLES99 = "com.obdavik.tech.A99puzzles";
	public static final String PUZZLES99_FREE = "com.obdavik.tech.A99puzzles.free";
	public static final String PUZZLES1 = "air.com.obdavik.tech.puzzles.free";
	/**
	 * Display size in pixels, read once in the constructor and never refreshed, so every later
	 * size calculation uses the values from construction time.
	 */
	private int m_displayWidth;
	private int m_displayHeight;
	/**
	 * Reordered in place by Load (shuffle, sort, then a shuffle of the first fifteen), so each
	 * call starts from the order the previous call left behind.
	 */
	ArrayList<AppAd> m_appAds;

	private ObdavikAdsServices m_services;

	public ObdavikAppAddsPage(Activity context)
	{
		// Must be created before the ad list is filled, because GetUniAd, GetOwisAd and the
		// GetPre...Ad calls below go through ShallShowAdd, which reads m_services.
		m_services = new ObdavikAdsServices(context);
		m_appAds = new ArrayList<AppAd>();
		DisplayService displayService = new DisplayService(context);
		m_displayWidth = displayService.getWidth();
		m_displayHeight = displayService.getHeight();	
		// Thirty-one entries are added here; Load takes subList(0,15), so the list must keep at
		// least fifteen entries or that call throws.
		m_appAds.add(new AppAd("mbt",  R.drawable.mbt_ad,MBT,9,context));
		m_appAds.add(new AppAd("kbt",  R.drawable.kbt_ad,KIDSBRAIN,14,context));
		m_appAds.add(new AppAd("kdu",  R.drawable.kdu_ad,GetUniAd(),20,context));
		m_appAds.add(new AppAd("jobs",R.drawable.jobs_ad,JOBS,16,context));
		m_appAds.add(new AppAd("owiss",  R.drawable.owiss_ad,GetOwisAd(),15,context));
		m_appAds.add(new AppAd("kdg",R.drawable.kdg_ad,GetKdgAd(),62,context));
		m_appAds.add(new AppAd("pre1",R.drawable.psad1_ad,GetPre1Ad(),15,context));
		m_appAds.add(new AppAd("pre2",R.drawable.psad2_ad,GetPre2Ad(),12,context));
		m_appAds.add(new AppAd("pre3",R.drawable.psad3_ad,GetPre3Ad(),12,context));
		m_appAds.add(new AppAd("princess_pre_puz", R.drawable.princess_puzzles_ad,PRINCESS_PRE_PUZZLES,12,context));
		m_appAds.add(new AppAd("pre_puz", R.drawable.pre_school_puzzles_ad,PUZZLES1,15,context));
		m_appAds.add(new AppAd("math_school", R.drawable.math_school_ad,MATH_SCHOOL,13,context));
		m_appAds.add(new AppAd("animal_mem", R.drawable.animals_memory_ad,ANIMALS_MEMORY,16,context));
		m_appAds.add(new AppAd("back_to_school_mem", R.drawable.back_to_school_ad,BACK_SCHOOL_MEMORY,11,context));
		m_appAds.add(new AppAd("cars_mem", R.drawable.cars_memory_ad,MEMORY_CARS,17,context));
		m_appAds.add(new AppAd("fruits_mem", R.drawable.fruits_memory_ad,FRUITS_MEMORY,14,context));
		m_appAds.add(new AppAd("dino_mem", R.drawable.memory_dino_ad,DINO_MEMORY,13,context));
		m_appAds.add(new AppAd("princess_mem", R.drawable.memory_princess_ad,PRINCESS_MEMORY,14,context));
		m_appAds.add(new AppAd("math_mem", R.drawable.memory_math_ad,MATH_MEMORY,7,context));
		m_appAds.add(new AppAd("basic_skills", R.drawable.basic_skills_ad,BASIC_SKILLS,7,context));
		m_appAds.add(new AppAd("princess_coloring", R.drawable.princess_color,PRINCESS_COLORING,12,context));
		m_appAds.add(new AppAd("super_math", R.drawable.super_math,SUPER_MATH,12,context));
		m_appAds.add(new AppAd("dino_coloring", R.drawable.dino_colors,DINO_COLORING,12,context));
		m_appAds.add(new AppAd("kids_coloring", R.drawable.kids_color,KIDS_COLORING,12,context));
		m_appAds.add(new AppAd("cars_coloring", R.drawable.cars_color,CARS_COLORING,12,context));
		m_appAds.add(new AppAd("animals_coloring", R.drawable.animals_color,ANIMALS_COLORING,12,context));
		m_appAds.add(new AppAd("balloons", R.drawable.balloon_ad,BALLOONS,12,context));
		m_appAds.add(new AppAd("cave1", R.drawable.cave1_ad,CAVE1,12,context));
		m_appAds.add(new AppAd("cave2", R.drawable.caveman2_ad,CAVE2,12,context));
		m_appAds.add(new AppAd("cave3", R.drawable.caveman3_ad,CAVE3,12,context));
		m_appAds.add(new AppAd("space", R.drawable.space_mem_ad,SPACE_MEMORY,12,context));
	}

	/**
	 * Builds a dialog whose RelativeLayout uses the ad's own drawable as its background, adds a
	 * close icon and a store badge scaled from the display width, then shows the dialog and starts
	 * a fly-in animation.
	 */
	public void ShowPopUpAd(int contentLayoutId,final AppAd appAd)
	{
		//maximum ad width is 580 and height 900 determined in propotion in the designer
		final Dialog dialog = new Dialog(appAd.m_context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(contentLayoutId);
		// Scaled from a reference width of 768: on a 768 px wide display ad_width is 580 * 768 /
		// 768 = 580.
		final int ad_width = 580 * m_displayWidth / 768;
		// Derived from ad_width, not the display height, so the panel keeps a 900:600 shape; for
		// ad_width 580 this gives 900 * 580 / 600 = 870.
		final int ad_height = 900 * ad_width / 600;
		final RelativeLayout layout = new RelativeLayout(appAd.m_context);
		final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ad_width, ad_height);
		layout.setBackgroundResource(appAd.m_appAdIcon);

		int closeIconWidth= 63 * m_displayWidth /768;
		//appending the closeIcon to be at the top right and adding a listeners to close the popUp on click
		ImageView closeIcon = ImageService.addImageWithWidthToLayout(R.drawable.exit, closeIconWidth, layout, 0, 0, 0, 0, RelativeLayout.ALIGN_PARENT_RIGHT, null);
		closeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		//clicking on the window will take the user to the play store link of the app
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("popup_ad_" + appAd.m_appName);
				m_services.showAppAtMarket(appAd.m_appPackageName);
			}
		});
		//resizing and adding the play badge
		int badgeWidth = 30 * m_displayWidth / 100;
		// Height follows the badge drawable's aspect ratio; at 768 px badgeWidth is 30 * 768 / 100
		// = 230.
		int badgeHeight = ImageService.getScalledHeight(appAd.m_context,R.drawable.google_play_badge,badgeWidth);
		// Places the badge's left edge one tenth of the panel width short of the badge's width
		// from the right edge, and its top edge so that the badge bottom meets the panel bottom;
		// at ad_width 580 the left margin is 580 - 230 - 58 = 292.
		int leftMargin = ad_width - badgeWidth- (ad_width/10);
		int topMargin = ad_height - badgeHeight;
		ImageService.addImageWithWidthToLayout(R.drawable.google_play_badge, badgeWidth, layout, leftMargin, topMargin, 0, 0, RelativeLayout.ALIGN_PARENT_RIGHT, null);

		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// A transparent window background leaves only the ad image visible, while FLAG_DIM_BEHIND
		// darkens the activity beneath it.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.addContentView(layout, layoutParams);

		dialog.show();



		//added an animation
		Animation flyInAnim = AnimationUtils.loadAnimation(appAd.m_context,R.anim.flyin_from_top_with_overshoot);
		// Started after show so the layout is attached to the visible window when the animation
		// runs.
		layout.startAnimation(flyInAnim);
	}

	public void Load(int contentLayoutId, Context context)
	{
		//sorting according to priority all applications we have because we will load the highest
		//application's thumbnails and only those
		//randomize our list first
		//time is used as the seed to generate different results
		long time = System.nanoTime();
		// Collections.sort is stable, so entries that compare equal under AppAd's ordering keep
		// the random order from this shuffle instead of a fixed one.
		Collections.shuffle(m_appAds,new Random(time));
		Collections.sort(m_appAds);
		for(int i =0 ;i<m_appAds.size();i++)
		{
			// Logs the sorted order with an empty tag, one line per entry.
			Log.i("","m_appAds["+i+"] = "+m_appAds.get(i).m_appName);
		}

		//setting the whole ad variables according to the given margins changed by designer
		int ad_width = 722 * m_displayWidth/768;
		int ad_height = 1203 * m_displayHeight/1280;


		//creating our main alertDialog popUp
		final Dialog alert = new Dialog(context);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alert.setCanceledOnTouchOutside(true);
		alert.setContentView(contentLayoutId);
		//creating the main relative layout
		//this layout is the whole layout all width and height adjusted acording to the given margins
		RelativeLayout layout = new RelativeLayout(context);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ad_width,ad_height);
		layout.setBackgroundResource(R.drawable.all_apps_pop_up_bg);



		//appending the top for the advertisemnt promoting application page
		int titleWidth = 444 * m_displayWidth/768;
		// Centred in the panel, ad_width wide. At 768 px this is (722 - 444) / 2 = 139.
		int leftTitleMargin = (ad_width-titleWidth) /2;
		// One percent of the display height; the close icon below reuses it as both its top and
		// right margin.
		int topTitleMargin = m_displayHeight * 1 / 100;

		ImageService.addImageWithWidthToLayout(R.drawable.all_apps_pop_up_title, titleWidth, layout, leftTitleMargin, topTitleMargin, 0, 0, -1, null);


		//appending the close icon of the pop up to be at the top right corner
		//adding a listener to close the popUp if clicked on the close icon
		int closeIconWidth = m_displayWidth * 63 /768;
		ImageView closeIcon = ImageService.addImageWithWidthToLayout(R.drawable.exit, closeIconWidth, layout, 0, topTitleMargin, topTitleMargin, 0, RelativeLayout.ALIGN_PARENT_RIGHT, null);

		closeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alert.dismiss();
			}
		});



		// The top ten percent of the panel is left for the title and close icon; at a height of
		// 1203 this is 120.
		int topMargin = ad_height*10/100;
		//getting relative layout parameters to manually specify layout parameters on the new layout
		//creating a second relative layout to contain the flags thumbnails in the alertDialog
		RelativeLayout flagsLayout = new RelativeLayout(context);
		// Fills the rest of the panel below that band and holds the five row containers.
		RelativeLayout.LayoutParams flagsParams = new RelativeLayout.LayoutParams(ad_width, ad_height - topMargin);
		flagsParams.setMargins(0, topMargin, 0, 0);
		layout.addView(flagsLayout, flagsParams);


		int squareSize;
		int positionPadding;

		int columnsNumber = 3;
		int rowsNumber = 5;
		//calculating the largest square size which can hold the new layout
		//creating rows and adding linear layout containers for each one

		int linearLayoutWidth = 96 * ad_width /100;
		int linearLayoutHeight = 98 * (ad_height -topMargin)/100;


		// Picks the largest square that fits three across and five down. At 768 by 1280 the grid
		// area is 693 by 1061, so the result is min(231, 212) = 212.
		squareSize = Math.min(linearLayoutWidth/columnsNumber,linearLayoutHeight/rowsNumber);

		// subList is a view backed by m_appAds, so the shuffle below also reorders the first
		// fifteen entries of the main list.
		List<AppAd> firstFifteenAppAds =  m_appAds.subList(0,15);

		// Reuses the same seed, so the fifteen entries taken after the sort are shown in a random
		// order rather than in sort order.
		Collections.shuffle(firstFifteenAppAds,new Random(time));

		LinearLayout tmpLayout = null;
		for (int rowNumber = 0; rowNumber<rowsNumber ; rowNumber++)
		{
			LinearLayout linearLayout = new LinearLayout(context);
			// Gives rows the ids 100 to 104 so the next row can refer to the previous one through
			// a BELOW rule.
			linearLayout.setId(rowNumber+100);
			//measuring free white space and distributing it as padding between the thumbnails
			
			int layoutHeight = linearLayoutHeight / rowsNumber;
			RelativeLayout.LayoutParams linearLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,layoutHeight);
			// Splits the leftover width into four equal gaps: one left margin before each of the
			// three squares plus this right padding. At 693 wide and square size 212, each gap is
			// (693 - 636) / 4 = 14.
			int padding = (linearLayoutWidth-(columnsNumber * squareSize))/4;
			linearLayout.setPadding(0, 0, padding, 0);

			//create the thumbnails for each column
			positionPadding = (layoutHeight - squareSize )/2;
			for(int i =0 ; i< columnsNumber ; i++)
			{
				// Fills the grid row by row; row 2, column 1 reads entry 2 * 3 + 1 = 7, and the
				// last cell reads entry 14.
				int index = rowNumber * columnsNumber +i;
				final AppAd appAd = firstFifteenAppAds.get(index);
				Integer flagThumbId = appAd.m_appAdIcon;

				RelativeLayout layoutBG = new RelativeLayout(context);

				LinearLayout.LayoutParams layoutParamsBG = new LinearLayout.LayoutParams(squareSize,squareSize);
				layoutParamsBG.setMargins(padding, positionPadding, 0, positionPadding);


				final ImageView flagThumbImage = new ImageView(context);
				flagThumbImage.setImageResource(flagThumbId);

				flagThumbImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// when any app ad in the all advertisement page is clicked it is marked
						// through setAppAdShow and the app will open at the play store
						FlurryAgent.logEvent("ad_page_" + appAd.m_appName);
						// Unlike the single popup, a grid click also records the package through
						// setAppAdShow before opening the store.
						m_services.setAppAdShow(appAd.m_appPackageName);
						m_services.showAppAtMarket(appAd.m_appPackageName);
					}
				});
				//adding required margins for placing the thumbnails in the central of the bg
				int paddingSquar = squareSize * 4 / 100;
				RelativeLayout.LayoutParams flagParams  = new RelativeLayout.LayoutParams(squareSize-paddingSquar*2,squareSize-paddingSquar*2);
				flagParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				layoutBG.addView(flagThumbImage,flagParams);
				//append the thumbnail at the location
				linearLayout.addView(layoutBG,layoutParamsBG);
			}

			// The first row has no previous row and so sits at the top of flagsLayout; each later
			// row is placed below the one added before it.
			if(tmpLayout != null)
			{
				linearLayoutParams.addRule(RelativeLayout.BELOW,tmpLayout.getId());
			}
			linearLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			flagsLayout.addView(linearLayout, linearLayoutParams);
			tmpLayout = linearLayout;
		}


		alert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		alert.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		alert.addContentView(layout, layoutParams);

		alert.show();


		Animation growAnim = AnimationUtils.loadAnimation(context,R.anim.grow_from_center_with_bounce);
		layout.startAnimation(growAnim);
	}

	/**
	 * True when any one of the four locale checks on m_services holds.
	 */
	private boolean ShallShowAdd() 
	{
		return m_services.isArabic() || m_services.isTurkish() || m_services.isSpanish() || m_services.isPortoguese() ;
	}

	public String GetKdgAd()
	{
		if (ShallShowAdd())
			return KDG_ADS;
		return KDG_ADS;
	}
	/**
	 * Returns the _ADS package when ShallShowAdd is true and the plain package otherwise;
	 * GetUniAd, GetPre3Ad, GetPre2Ad and GetPre1Ad follow the same pattern and are all called from
	 * the constructor.
	 */
	public String GetOwisAd()
	{
		if (ShallShowAdd())
			return OWISS_ADS;
		return OWISS_PRE_PUZZLES;
	}
	public String GetUniAd()
	{
		if (ShallShowAdd())
			return KIDSUNI_ADS;
		return KIDSUNI;
	}
	public String GetPre3Ad()
	{
		if (ShallShowAdd())
			return PRE3_ADS;
		return PRE3;
	}
	public String GetPre2Ad()
	{
		if (ShallShowAdd())
			return PRE2_ADS;
		return PRE2;
	}
	public String GetPre1Ad()
	{
		if (ShallShowAdd())
			return PRE1_ADS;
		return PRE1;
	}
}
