/*
 * Plays the basic counting lesson by counting the objects in the count area and tapping the
 * numeral drawn for that count. The numerals and the tick and cross animations are found through
 * drawn, which walks the view tree by background entry name; CINeedLessonTest reuses drawn and
 * shown. A MediaPlayer create listener, installed before the lesson starts, records every player
 * so tests can ask which raw sounds have begun. The timer test changes the lesson's data object
 * through reflection.
 */
package com.obdavik.tech.mathschool.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.obdavik.tech.utils.CApplicationController;
import com.obdavik.tech.utils.CApplicationController.TSectionType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.DISPLAY)
public class CBasicCountLessonTest
{
	private CBasicCountLesson m_lesson;
	private final List<ShadowMediaPlayer> m_players = new ArrayList<>();

	@Before
	public void start()
	{
		// The listener is registered before startLesson, so every player the lesson creates is
		// captured.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> m_players.add(shadow));
		m_lesson = AppHost.startLesson(TSectionType.SIMPLE_COUNT, CBasicCountLesson.class);
		AppHost.run(1000);
	}

	/** The objects shown in the count area (layout id 34, one line per row). */
	private int objects()
	{
		// View 34's first child holds one group per line, and the count is the total number of
		// children across all lines.
		ViewGroup lines = (ViewGroup) ((ViewGroup) m_lesson.findViewById(34)).getChildAt(0);
		int count = 0;
		for (int i = 0; i < lines.getChildCount(); i++)
			count += ((ViewGroup) lines.getChildAt(i)).getChildCount();
		return count;
	}

	/** Collects the views under the group drawn from a drawable whose name starts with the prefix, and their names. */
	static List<View> drawn(ViewGroup group, String prefix, List<String> names, List<View> views)
	{
		for (int i = 0; i < group.getChildCount(); i++)
		{
			View child = group.getChildAt(i);
			// A background with resource id 0 was not created from a resource and is skipped.
			if (child.getBackground() != null && shadowOf(child.getBackground()).getCreatedFromResId() != 0)
			{
				String name = child.getResources().getResourceEntryName(shadowOf(child.getBackground()).getCreatedFromResId());
				if (name.startsWith(prefix))
				{
					names.add(name);
					views.add(child);
				}
			}
			// The walk also descends into views that matched, so nested matches are collected as
			// well, in pre-order.
			if (child instanceof ViewGroup)
				drawn((ViewGroup) child, prefix, names, views);
		}
		return views;
	}

	/** How many views under the group show the named drawable. */
	static int shown(ViewGroup group, String name)
	{
		List<String> names = new ArrayList<>();
		drawn(group, name, names, new ArrayList<>());
		// drawn matches by prefix, so the count keeps only exact matches; prefix "v_animation"
		// would also match a longer name, which is not counted.
		return Collections.frequency(names, name);
	}

	/** True once a player of the raw sound has been started (it plays, or has played some of it). */
	private boolean played(int sound)
	{
		// Also counts a player that has already stopped or paused after playing part of its sound.
		return m_players.stream().anyMatch(p -> p.getSourceResId() == sound
				&& (p.getState() == ShadowMediaPlayer.State.STARTED || p.getCurrentPositionRaw() > 0));
	}

	/** Taps the numeral of the count shown, or the one after it when right is false. */
	private void tap(boolean right)
	{
		int n = objects();
		List<String> names = new ArrayList<>();
		List<View> numerals = drawn((ViewGroup) m_lesson.findViewById(R.id.b_count_layout), "b_cnt_num_", names, new ArrayList<>());
		int index = names.indexOf("b_cnt_num_" + n);
		// A wrong tap takes the next numeral in the block of five and wraps around; for example,
		// index 4 gives index 0.
		numerals.get(right ? index : (index + 1) % 5).performClick();
	}

	/** Numerals: the block of five that holds the count; counts 1-5, 6-10, 11-20 come in turn; a gift every 3rd. */
	@Test
	public void countsEveryQuestionToTheFinish()
	{
		for (int question = 1; question <= 20; question++)
		{
			int n = objects();
			// Questions 1-5 must show at most 5 objects, 6-10 between 6 and 10, and later
			// questions more than 10.
			assertTrue(question + ": " + n, question <= 5 ? n <= 5 : question <= 10 ? n > 5 && n <= 10 : n > 10);
			List<String> names = new ArrayList<>();
			drawn((ViewGroup) m_lesson.findViewById(R.id.b_count_layout), "b_cnt_num_", names, new ArrayList<>());
			// For example, 7 objects give first = 6, so the numerals 6 to 10 are expected in that
			// order.
			int first = (n - 1) / 5 * 5 + 1;
			assertEquals(List.of("b_cnt_num_" + first, "b_cnt_num_" + (first + 1), "b_cnt_num_" + (first + 2),
					"b_cnt_num_" + (first + 3), "b_cnt_num_" + (first + 4)), names);
			// The latest dialog is noted before the answer, so a gift is recognised as a newer
			// dialog.
			Dialog last = ShadowDialog.getLatestDialog();
			tap(true);
			AppHost.run(400);
			assertEquals(1, shown(m_lesson.findViewById(R.id.b_count_layout), "v_animation"));
			assertEquals(3, AppHost.stars(TSectionType.SIMPLE_COUNT, question));
			AppHost.run(9000);
			// A gift dialog is expected on every third question and on the last one.
			assertEquals("gift " + question, question % 3 == 0 || question == 20, ShadowDialog.getLatestDialog() != last);
			AppHost.run(question == 20 ? 0 : 21000);
		}
		AppHost.touchFinishDialog();
		assertEquals(12456, shadowOf(m_lesson).getResultCode());
	}

	@Test
	public void wrongNumeralShowsTheXCountsAloudAndCostsAStar()
	{
		tap(false);
		assertEquals(1, shown(m_lesson.findViewById(R.id.b_count_layout), "x_animation"));
		AppHost.run(30000);
		// After 30000 ms the wrong answer must have led to counting aloud (sound one) and a
		// try-again sound.
		assertTrue(played(R.raw.one) && played(R.raw.try_again));
		tap(true);
		AppHost.run(400);
		assertEquals(2, AppHost.stars(TSectionType.SIMPLE_COUNT, 1));
	}

	@Test
	public void timerClockReplacesTheHelpAndTheAlarmSoundsBeforeItComesRound() throws InterruptedException
	{
		CApplicationController.instance(m_lesson).turnQuestionTimer(true);
		CMultiLevelsLessonData data = ReflectionHelpers.getField(m_lesson, "m_data");
		// The timeout is set on the lesson's own data object before the first answer, so the next
		// question uses it.
		data.m_timeOut = 4;
		tap(true);
		AppHost.run(9500);
		// Polls in 10 ms steps of real time, at most 4000 ms, and runs due main-looper tasks after
		// each step until the alarm player has started.
		for (int wait = 0; !played(R.raw.time_out_alarm) && wait < 4000; wait += 10)
		{
			Thread.sleep(10);
			AppHost.run(0);
		}
		// The timer is stopped before the assertions so it does not keep running after the test.
		data.endTimer();
		assertTrue(played(R.raw.time_out_alarm));
		String clock = m_lesson.getResources().getResourceEntryName(shadowOf(data.m_currentQuestionHelpImage.getBackground()).getCreatedFromResId());
		// The help image must now show a clock frame other than tmr_0.
		assertTrue(clock, clock.startsWith("tmr_") && !clock.equals("tmr_0"));
	}
}
