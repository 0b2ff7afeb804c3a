/*
 * Runs one provider through five tiles, checking each tile's width and the store page its tap
 * opens.
 */
package com.obdavik.tech.adsutils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Pair;
import android.view.View;

import com.example.forqanadslib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AppAdsProviderTest
{
	@Test
	public void getAppAdRotatesByWeightAndTapOpensStorePage()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayList<Pair<AppAd,Integer>> ads = new ArrayList<Pair<AppAd,Integer>>();
		ads.add(Pair.create(new AppAd("a", R.drawable.kdg_ad, "pkg.a", activity), 10));
		ads.add(Pair.create(new AppAd("b", R.drawable.jobs_ad, "pkg.b", activity), 5));
		AppAdsProvider provider = new AppAdsProvider(ads, 400, 300, R.drawable.google_play_badge, activity, false);
		// With weights 10 and 5, the credits go (10,5), pick a, giving (-5,5); then (5,10), pick
		// b, giving (5,-5); then (15,0), pick a, giving (0,0). The cycle then starts again.
		for (String expected : new String[] { "pkg.a", "pkg.b", "pkg.a", "pkg.a", "pkg.b" })
		{
			View ad = provider.getAppAd();
			assertEquals(400, ad.getLayoutParams().width);
			ad.performClick();
			// The installer name is null here, so showAppAtMarket takes the market branch, and
			// Robolectric records the started Intent without throwing.
			assertEquals("market://details?id=" + expected,
					shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		}
	}
}
