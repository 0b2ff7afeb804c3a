/*
 * Loads the app ads page and gathers the image views from the newest dialog's window. It checks
 * how many thumbnails show and which ones, then taps one and checks that the tap sets the jobs
 * flag in SHOWN_ADS and opens that package's market page.
 */
package com.obdavik.tech.adsutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.example.forqanadslib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ObdavikAppAddsPageTest
{
	@Test
	public void loadShowsTheFifteenHighestAndTapMarksAndOpensStorePage()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new ObdavikAppAddsPage(activity).Load(com.obdavik.tech.mathschool.lib.R.layout.main_menu, activity);

		HashMap<Integer, ImageView> thumbnails = new HashMap<Integer, ImageView>();
		collectThumbnails(ShadowDialog.getLatestDialog().getWindow().getDecorView(), thumbnails);
		// Fifteen distinct drawable ids are expected. Two views with the same drawable would count
		// once, because the map is keyed by resource id.
		assertEquals(15, thumbnails.size());
		// Priorities 62..13 all show; the last two places go to ads of priority 12, none lower.
		for (int icon : new int[] { R.drawable.kdg_ad, R.drawable.kdu_ad, R.drawable.cars_memory_ad, R.drawable.jobs_ad,
				R.drawable.animals_memory_ad, R.drawable.owiss_ad, R.drawable.psad1_ad, R.drawable.pre_school_puzzles_ad,
				R.drawable.kbt_ad, R.drawable.fruits_memory_ad, R.drawable.memory_princess_ad, R.drawable.math_school_ad,
				R.drawable.memory_dino_ad })
			assertTrue(thumbnails.containsKey(icon));
		for (int icon : new int[] { R.drawable.back_to_school_ad, R.drawable.mbt_ad, R.drawable.memory_math_ad, R.drawable.basic_skills_ad })
			assertTrue(!thumbnails.containsKey(icon));

		thumbnails.get(R.drawable.jobs_ad).performClick();
		// Read from the same preferences file that setAppAdShow writes, with the package name as
		// the key.
		assertTrue(activity.getSharedPreferences(ObdavikAdsServices.SHOWN_ADS, Context.MODE_PRIVATE).getBoolean(ObdavikAppAddsPage.JOBS, false));
		assertEquals("market://details?id=" + ObdavikAppAddsPage.JOBS,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
	}

	private static void collectThumbnails(View view, HashMap<Integer, ImageView> thumbnails)
	{
		// Only ImageViews with a drawable count, so views drawn by their background alone are
		// skipped. Groups are walked depth first.
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null)
			thumbnails.put(shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId(), (ImageView) view);
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectThumbnails(((ViewGroup) view).getChildAt(i), thumbnails);
	}
}
