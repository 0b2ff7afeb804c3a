/*
 * Plays the I-need lesson by dragging objects from the tree into the basket and then dragging the
 * cover, sale_4, to close it. The number asked for is read by reflection from the current
 * question. Each drag is sent as a press to the dragged view and then a drag-started and a drop
 * event to the basket. The tests check the tick or cross, the stored stars, gift dialogs and the
 * numeral hint.
 */
package com.obdavik.tech.mathschool.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.obdavik.tech.utils.CApplicationController.TSectionType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.DISPLAY)
public class CINeedLessonTest
{
	private CINeedLesson m_lesson;

	@Before
	public void start()
	{
		// The tree's objects wobble without end; real view animations step only when drawn, as on a device.
		ShadowView.setUseRealViewAnimations(true);
		m_lesson = AppHost.startLesson(TSectionType.I_NEED, CINeedLesson.class);
		// 3000 ms let the first question and its tree appear before a test starts.
		AppHost.run(3000);
	}

	private ViewGroup layout()
	{
		return m_lesson.findViewById(R.id.i_need_layout);
	}

	/** The first view under the layout drawn from the named drawable. */
	private View drawn(String name)
	{
		List<String> names = new ArrayList<>();
		List<View> views = CBasicCountLessonTest.drawn(layout(), name, names, new ArrayList<>());
		// The prefix walk can return longer names, so the exact name is looked up; if it is
		// missing, indexOf gives -1 and get throws.
		return views.get(names.indexOf(name));
	}

	/** The number the instruction asks for ("i need" + number word + object). */
	private int asked()
	{
		return ReflectionHelpers.getField(ReflectionHelpers.getField(m_lesson, "m_currentQuestion"), "m_number");
	}

	/** As Android drags: the lesson's touch listener starts it; the basket's listener gets the start, then the drop. */
	private void drag(View view)
	{
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP})
			drawn("sale").dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(view).build());
	}

	/** Puts count objects from the tree into the basket, then closes it with the cover. */
	private void fill(int count)
	{
		ViewGroup tree = (ViewGroup) drawn("i_need_tree");
		for (int i = 0; i < count; i++)
			drag(tree.getChildAt(i));
		// Dragging the cover closes the basket, and that triggers the check of the count.
		drag(drawn("sale_4"));
	}

	/** Questions 1-5 ask for 1..5 and 6-10 for 6..10, each once; exactly the asked number is right; a gift every 3rd. */
	@Test
	public void fillsTheBasketToTheFinish()
	{
		Set<Integer> numbers = new HashSet<>();
		for (int question = 1; question <= 10; question++)
		{
			int n = asked();
			assertTrue(question + ": " + n, question <= 5 ? n <= 5 : n > 5);
			numbers.add(n);
			Dialog last = ShadowDialog.getLatestDialog();
			fill(n);
			// The tick is checked at once, with no looper time, so the check of the count must run
			// during the cover's drop.
			assertEquals(1, CBasicCountLessonTest.shown(layout(), "v_animation"));
			assertEquals(3, AppHost.stars(TSectionType.I_NEED, question));
			AppHost.run(3500);
			assertEquals("gift " + question, question % 3 == 0 || question == 10, ShadowDialog.getLatestDialog() != last);
			// Between questions 20000 ms let the next question appear; none follows the tenth.
			AppHost.run(question == 10 ? 0 : 20000);
		}
		// Ten different numbers in ten questions mean none was asked twice.
		assertEquals(10, numbers.size());
		AppHost.touchFinishDialog();
		assertEquals(12456, shadowOf(m_lesson).getResultCode());
	}

	@Test
	public void wrongCountShowsTheXAndTheSameQuestionAgain()
	{
		int n = asked();
		fill(n + 1);
		assertEquals(1, CBasicCountLessonTest.shown(layout(), "x_animation"));
		assertEquals(-1, AppHost.stars(TSectionType.I_NEED, 1));
		AppHost.run(6000);
		// After 6000 ms the same question is still asked.
		assertEquals(n, asked());
		fill(n);
		assertEquals(2, AppHost.stars(TSectionType.I_NEED, 1));
	}

	@Test
	public void afterTwoWrongCountsTheNumberIsShownAsAHint()
	{
		int n = asked();
		for (int wrong = 0; wrong < 2; wrong++)
		{
			// Before each wrong attempt the asked numeral must not be shown.
			assertEquals(0, CBasicCountLessonTest.shown(layout(), "b_cnt_num_" + n));
			fill(n + 1);
			AppHost.run(6000);
		}
		// After the second wrong attempt the numeral of the asked number appears once.
		assertEquals(1, CBasicCountLessonTest.shown(layout(), "b_cnt_num_" + n));
	}
}
