/*
 * Robolectric tests for the mix-count lesson. Each question shows a board of tagged pictures and
 * three posters, and the test must find the one poster whose "picture = count" lines match the
 * board. start() opens the lesson and waits for the posters to appear. posterCounts() walks a
 * fixed view nesting under view 33, and count() tallies picture tags under view 32. isRight() and
 * poster() compare the two. Tests tap a poster and read the stars recorded through AppHost,
 * advancing the scheduler with AppHost.run between steps.
 */
package com.obdavik.tech.mathschool.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import com.obdavik.tech.utils.CApplicationController.TSectionType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.DISPLAY)
public class CMixCountLessonTest
{
	private CMixCountLesson m_lesson;

	@Before
	public void start()
	{
		m_lesson = AppHost.startLesson(TSectionType.MIX_COUNT, CMixCountLesson.class);
		showPosters();
	}

	// The board's pictures pop in one by one, then the posters' counts appear.
	private void showPosters()
	{
		// Only the third poster (index 2) is checked. The loop rebuilds the poster list and
		// advances the clock a second at a time until that poster is visible.
		while (posterCounts().get(2).getVisibility() != View.VISIBLE)
			AppHost.run(1000);
	}

	// How many of each picture the board shows.
	private static void count(View view, Map<Integer, Integer> counts)
	{
		// Only Integer tags count, and the tag is the map key, so pictures with tags 5, 5, 7 give
		// {5=2, 7=1}.
		if (view.getTag() instanceof Integer)
			counts.merge((Integer) view.getTag(), 1, Integer::sum);
		// Recursion reaches pictures nested at any depth under the board.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				count(((ViewGroup) view).getChildAt(i), counts);
	}

	// The tappable "picture = count" area of each of the three posters.
	private List<ViewGroup> posterCounts()
	{
		// This walks a fixed nesting: view 33's first child is the row of posters, and each
		// poster's count area is the first child of its first child. The casts hold only for that
		// layout.
		ViewGroup row = (ViewGroup) ((ViewGroup) m_lesson.findViewById(33)).getChildAt(0);
		List<ViewGroup> result = new ArrayList<>();
		for (int i = 0; i < row.getChildCount(); i++)
			result.add((ViewGroup) ((ViewGroup) ((ViewGroup) row.getChildAt(i)).getChildAt(0)).getChildAt(0));
		return result;
	}

	/**
	 * Each line's child 0 background is a picture's drawable and serves as the board key. Child
	 * 2's background resource name carries the count after the mix_cnt_no_ prefix, so mix_cnt_no_3
	 * must equal a board tally of 3.
	 */
	private boolean isRight(ViewGroup counts)
	{
		Map<Integer, Integer> board = new HashMap<>();
		count(m_lesson.findViewById(32), board);
		for (int i = 0; i < counts.getChildCount(); i++)
		{
			ViewGroup line = (ViewGroup) counts.getChildAt(i);
			String number = m_lesson.getResources().getResourceEntryName(AppHost.background(line.getChildAt(2)));
			if (!board.get(AppHost.background(line.getChildAt(0))).equals(Integer.valueOf(number.substring("mix_cnt_no_".length()))))
				return false;
		}
		// The loop alone would pass a poster that leaves out one of the board's kinds, so the
		// number of lines must also equal the number of distinct tags.
		return counts.getChildCount() == board.size();
	}

	private ViewGroup poster(boolean right)
	{
		List<ViewGroup> matching = new ArrayList<>();
		for (ViewGroup counts : posterCounts())
			if (isRight(counts) == right)
				matching.add(counts);
		// This asserts the lesson's rule of exactly one matching poster and two non-matching ones
		// before returning the first match.
		assertEquals(right ? 1 : 2, matching.size());
		return matching.get(0);
	}

	@Test
	public void exactlyOnePosterMatchesTheBoardInEveryQuestionUpToTheFinish()
	{
		// Twenty-four questions are played. Each right tap gets 3.3 s before three stars are
		// expected for that question number.
		for (int question = 1; question <= 24; question++)
		{
			View board = m_lesson.findViewById(32);
			poster(true).performClick();
			AppHost.run(3300);
			assertEquals(3, AppHost.stars(TSectionType.MIX_COUNT, question));
			// The last question brings no new board, so the loop stops here and the finish dialog
			// is touched instead.
			if (question == 24)
				break;
			// A new question is detected by view 32 being replaced with a different object, not by
			// its content changing.
			while (m_lesson.findViewById(32) == board)
				AppHost.run(1000);
			assertNotSame(board, m_lesson.findViewById(32));
			showPosters();
		}
		AppHost.touchFinishDialog();
		assertEquals(12456, shadowOf(m_lesson).getResultCode());
	}

	@Test
	public void aWrongPosterShowsTheXAndLocksTapsUntilTheFamiliesAreWalkedThrough()
	{
		ViewGroup wrong = poster(false);
		ViewGroup wrongPoster = (ViewGroup) wrong.getParent();
		wrong.performClick();
		// The X is the last child of the tapped poster's parent, recognised by its x_animation
		// background.
		assertEquals(R.drawable.x_animation, AppHost.background(wrongPoster.getChildAt(wrongPoster.getChildCount() - 1)));
		poster(true).performClick();
		// Right after the wrong tap, the right poster is ignored: 4 s later question 1 still
		// reports -1 stars.
		AppHost.run(4000);
		assertEquals(-1, AppHost.stars(TSectionType.MIX_COUNT, 1));
		// Once a minute has passed, the same tap scores three stars after only 100 ms.
		AppHost.run(60000);
		poster(true).performClick();
		AppHost.run(100);
		assertEquals(3, AppHost.stars(TSectionType.MIX_COUNT, 1));
	}
}
