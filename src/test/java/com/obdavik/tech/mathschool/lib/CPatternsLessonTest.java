/*
 * Robolectric tests for the patterns lesson. A row of three cards and a question mark is completed
 * by dragging the right card onto the mark. shownPattern() reads the view ids in view 34 to learn
 * the current card prefix. dragOntoQuestionMark() finds a card by its drawable name and delivers a
 * drop to the mark. Tests check stars for question 1, the X after a wrong card, and that forty
 * distinct patterns reach the finish dialog.
 */
package com.obdavik.tech.mathschool.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;

import com.obdavik.tech.utils.CApplicationController.TSectionType;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.DISPLAY)
public class CPatternsLessonTest
{
	private CPatternsLesson m_lesson;

	@Before
	public void openPatterns()
	{
		m_lesson = AppHost.startLesson(TSectionType.PATTERNS, CPatternsLesson.class);
		AppHost.run(1500);
	}

	private String name(int id)
	{
		// Views here use drawable resource ids as view ids, so the entry name names the card.
		return m_lesson.getResources().getResourceEntryName(id);
	}

	// The row shows ptK_1..3 and "?"; the card that continues it is ptK_4, the others ptK_5..7.
	private String shownPattern()
	{
		ViewGroup row = m_lesson.findViewById(34);
		String first = name(row.getChildAt(0).getId());
		// The last character is dropped, so ptK_1 gives the prefix ptK_. The card number must
		// therefore be a single character.
		String pattern = first.substring(0, first.length() - 1);
		for (int n = 1; n <= 3; n++)
		{
			assertEquals(pattern + n, name(row.getChildAt(n - 1).getId()));
		}
		// The fourth child must be the question mark, whose view id is the qm drawable id.
		assertEquals(R.drawable.qm, row.getChildAt(3).getId());
		return pattern;
	}

	// Drags a card as Android does: the card's touch starts the drag, "?" gets the drop.
	private void dragOntoQuestionMark(String card)
	{
		View dragged = m_lesson.findViewById(m_lesson.getResources().getIdentifier(card, "drawable", m_lesson.getPackageName()));
		// The touch comes first so the lesson starts its drag from the card. The drop event then
		// carries the dragged view so the mark can tell which card arrived.
		AppHost.touch(dragged);
		m_lesson.findViewById(R.drawable.qm).dispatchDragEvent(
				DragEvent.obtain(DragEvent.ACTION_DROP, 1, 1, 0, 0, 0, dragged, null, null, null, null, false));
	}

	@Test
	public void theCardThatContinuesThePatternIsRecordedAndTheNextQuestionLoads()
	{
		String first = shownPattern();
		dragOntoQuestionMark(first + "4");
		// No run happens between the drop and this check, so the stars are recorded synchronously
		// on drop.
		assertEquals(3, AppHost.stars(TSectionType.PATTERNS, 1));

		AppHost.run(4000);
		// After 4 s the row belongs to a new question, shown by a different prefix.
		assertFalse(first.equals(shownPattern()));
	}

	@Test
	public void aWrongCardShowsTheXAndEachTryCostsAStar()
	{
		String pattern = shownPattern();
		dragOntoQuestionMark(pattern + "5");
		AppHost.run(600);
		boolean showsX = false;
		ViewGroup layout = m_lesson.findViewById(R.id.patterns_layout);
		for (int i = 0; i < layout.getChildCount(); i++)
		{
			View child = layout.getChildAt(i);
			// Only direct children of the patterns layout are scanned. Any one whose background
			// was created from x_animation counts.
			showsX |= child.getBackground() != null && shadowOf(child.getBackground()).getCreatedFromResId() == R.drawable.x_animation;
		}
		assertTrue(showsX);

		// This waits out the X before the second wrong card. Two misses followed by the right card
		// leave one star.
		AppHost.run(3000);
		dragOntoQuestionMark(pattern + "6");
		AppHost.run(3400);
		dragOntoQuestionMark(pattern + "4");
		assertEquals(1, AppHost.stars(TSectionType.PATTERNS, 1));
	}

	@Test
	public void fortyDifferentPatternsPlayToTheFinishDialog()
	{
		Set<String> shown = new HashSet<String>();
		for (int question = 1; question <= 40; question++)
		{
			String pattern = shownPattern();
			shown.add(pattern);
			dragOntoQuestionMark(pattern + "4");
			// Twenty-five seconds covers the gift dialog after every fourth question. The last
			// question needs only enough time for the finish dialog.
			AppHost.run(question < 40 ? 25000 : 4000);
		}
		assertEquals(40, shown.size());
		// Forty questions give ten dialogs: gifts after questions 4 through 36, and the finish
		// after 40.
		assertEquals("a gift every 4th question, then the finish", 10, ShadowDialog.getShownDialogs().size());
		AppHost.touchFinishDialog();
		assertEquals(12456, shadowOf(m_lesson).getResultCode());
	}
}
