/*
 * Robolectric test of the splash screen's timed sequence. The splash shows a present whose last
 * child swaps pictures, plays a click, and then starts the main menu and finishes. A
 * ShadowMediaPlayer create listener records every player made, so the newest one shows which sound
 * played. AppHost.run advances time in steps to observe each stage.
 */
package com.obdavik.tech.mathschool.lib;

import static com.obdavik.tech.mathschool.lib.AppHost.background;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.DISPLAY)
public class CSplashScreenTest
{
	@Test
	public void presentClicksOpenThenHandsOverToTheMainMenu() throws Exception
	{
		final List<ShadowMediaPlayer> sounds = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
		Activity splash = AppHost.launchApp();
		assertTrue(splash instanceof CSplashScreen);
		ViewGroup layout = splash.findViewById(R.id.splash_layout);
		// The animated picture is the layout's last child.
		View tiger = layout.getChildAt(layout.getChildCount() - 1);
		assertEquals(R.drawable.present, background(layout));
		assertEquals(R.drawable.present_1, background(tiger));

		AppHost.run(1000);
		assertEquals(R.drawable.present_2, background(tiger));
		// The click sound must be the newest player's source at the same moment the picture
		// changes.
		assertEquals(R.raw.button_click_4, sounds.get(sounds.size() - 1).getSourceResId());
		AppHost.run(400);
		assertEquals(R.drawable.present_1, background(tiger));
		// At about 1.4 s nothing has started yet and the splash is still open.
		assertNull(shadowOf(splash).peekNextStartedActivity());
		assertFalse(splash.isFinishing());

		AppHost.run(1100);
		// By about 2.5 s the main menu has been started and the splash is finishing.
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(CMathSchool.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}
}
