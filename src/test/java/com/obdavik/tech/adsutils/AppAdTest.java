/*
 * Checks that Collections.sort on AppAd uses compareTo to put the highest priority first.
 */
package com.obdavik.tech.adsutils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AppAdTest
{
	@Test
	public void sortPutsHighestPriorityFirst()
	{
		// Null contexts are enough, because the constructor only stores them. The priorities are
		// given as 12, 7 and 62, so sorting must give 62, 12, 7.
		ArrayList<AppAd> ads = new ArrayList<AppAd>(Arrays.asList(new AppAd("mid", 0, "a", 12, null),
				new AppAd("low", 0, "b", 7, null), new AppAd("high", 0, "c", 62, null)));
		Collections.sort(ads);
		assertEquals("high", ads.get(0).m_appName);
		assertEquals("mid", ads.get(1).m_appName);
		assertEquals("low", ads.get(2).m_appName);
	}
}
