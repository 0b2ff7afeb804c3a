/*
 * Plays the addition lesson the way a child would. Each test reads the two hand images around the
 * "?" to get the sum, finds the card whose tag matches the numeral image of that sum, taps the
 * card and drops it on the "?" as a drag event. The assertions then check the stars kept in
 * preferences and the tick or cross animation. Fixed amounts of looper time separate the question,
 * answer and next-question phases.
 */
package com.obdavik.tech.mathschool.lib;

import static com.obdavik.tech.mathschool.lib.AppHost.find;
import static com.obdavik.tech.mathschool.lib.CShapesIntersectionLessonTest.tap;
import static com.obdavik.tech.mathschool.lib.AppHost.withBackground;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.obdavik.tech.utils.CApplicationController;
import com.obdavik.tech.utils.CApplicationController.TSectionType;
import com.obdavik.tech.utils.CImageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.DISPLAY)
public class CAdditionLessonTest
{
	private CAdditionLesson m_lesson;

	private ViewGroup layout()
	{
		return (ViewGroup) m_lesson.findViewById(R.id.addition_layout);
	}

	/**
	 * Parses the drawable's entry name after the "add_" prefix; for example, "add_4" gives 4, and
	 * a name without a number there throws NumberFormatException.
	 */
	private int shown(View hand)
	{
		int resource = shadowOf(hand.getBackground()).getCreatedFromResId();
		return Integer.parseInt(m_lesson.getResources().getResourceEntryName(resource).substring("add_".length()));
	}

	/** Drags the card with the sum of the hands shown (or another card) onto the "?", as Android delivers it. */
	private int answer(boolean right)
	{
		View question = find(layout(), withBackground(R.drawable.add_question));
		ViewGroup equation = (ViewGroup) question.getParent();
		// The whole "?" lies inside the equation area, the hands of any size included.
		assertTrue(equation.getLeft() >= 0 && equation.getLeft() + question.getRight() <= ((View) equation.getParent()).getWidth());
		// Children 0 and 2 of the equation are taken as the two hands, so the sum relies on that
		// child order.
		int sum = shown(equation.getChildAt(0)) + shown(equation.getChildAt(2));
		Integer answer = CImageService.getImageThumbId(m_lesson, "b_cnt_num_" + sum);
		GridView cards = (GridView) find(layout(), GridView.class::isInstance);
		View card = null;
		// Scans the cards from index 0 and stops at the first one whose tag does or does not equal
		// the answer's image id, as right asks.
		for (int i = 0; card == null || answer.equals(card.getTag()) != right; i++)
			card = cards.getChildAt(i);
		tap(card);
		// The card is the drag's local state, which the "?" compares; the clip data is empty.
		question.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DROP, 0, 0, 0, 0, 0, card,
				null, ClipData.newPlainText("", ""), null, null, true));
		return sum;
	}

	@Test
	public void playsFromFirstQuestionToFinish()
	{
		m_lesson = AppHost.startLesson(TSectionType.ADDITION, CAdditionLesson.class);
		// Twenty questions are played; the 4000 ms before each answer let the question appear.
		for (int q = 1; q <= 20; q++)
		{
			AppHost.run(4000);
			int sum = answer(true);
			// The sum's allowed range grows with the question; for example, question 7 accepts 3
			// to 10 and question 15 accepts 7 to 20.
			assertTrue(sum >= q / 2 && sum <= (q <= 5 ? 5 : q <= 10 ? 10 : 20));
			AppHost.run(1000);
			assertEquals(3, AppHost.stars(TSectionType.ADDITION, q));
			assertNotNull(find(layout(), withBackground(R.drawable.v_animation)));
			// After a right answer, 15000 ms bring the next question; after the twentieth, 6000 ms
			// bring the finish dialog.
			AppHost.run(q < 20 ? 15000 : 6000);
		}
		Dialog finish = ShadowDialog.getLatestDialog();
		assertTrue(finish.isShowing());
		// Tapping the dialog's decor view ends the lesson, and the lesson's result code and its
		// mFinished field are then checked.
		tap(finish.getWindow().getDecorView());
		assertEquals(12456, shadowOf(m_lesson).getResultCode());
		assertTrue(ReflectionHelpers.<Boolean>getField(m_lesson, "mFinished"));
	}

	@Test
	public void wrongCardShowsTheXAndTheSameSumStaysToBeSolved()
	{
		m_lesson = AppHost.startLesson(TSectionType.ADDITION, CAdditionLesson.class);
		AppHost.run(4000);
		int sum = answer(false);
		AppHost.run(600);
		assertNotNull(find(layout(), withBackground(R.drawable.x_animation)));
		// A value of -1 means nothing has been stored for question 1 yet, so a wrong drop records
		// no stars.
		assertEquals(-1, AppHost.stars(TSectionType.ADDITION, 1));
		AppHost.run(3500);
		// After 3500 ms the same hands are still shown, so the right card matches the sum from
		// before.
		assertEquals(sum, answer(true));
		AppHost.run(1000);
		assertEquals(3, AppHost.stars(TSectionType.ADDITION, 1));
	}

	@Test
	public void aSecondRightDropWhileTheFirstIsHandledCountsOnce()
	{
		m_lesson = AppHost.startLesson(TSectionType.ADDITION, CAdditionLesson.class);
		AppHost.run(4000);
		View question = find(layout(), withBackground(R.drawable.add_question));
		answer(true);
		View again = new View(m_lesson);
		// The extra view is tagged with the id of the "?" drawable and dropped while the first
		// right drop is still being handled.
		again.setTag(AppHost.background(question));
		question.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DROP, 0, 0, 0, 0, 0, again,
				null, ClipData.newPlainText("", ""), null, null, true));
		AppHost.run(15000);
		answer(true);
		AppHost.run(1000);
		// Three stars for question 2 show that the lesson moved on exactly once, even with the
		// extra drop.
		assertEquals(3, AppHost.stars(TSectionType.ADDITION, 2));
	}

	@Test
	public void theQuestionTimerSettingDoesNotStopTheLesson() throws InterruptedException
	{
		// The timer is turned on through the application controller before the lesson is built, so
		// the lesson starts with it on.
		CApplicationController.instance(Robolectric.buildActivity(Activity.class).get()).turnQuestionTimer(true);
		m_lesson = AppHost.startLesson(TSectionType.ADDITION, CAdditionLesson.class);
		Thread.sleep(100);
		AppHost.run(6000);
		answer(true);
		AppHost.run(1000);
		assertEquals(3, AppHost.stars(TSectionType.ADDITION, 1));
	}
}
