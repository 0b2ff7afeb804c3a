/*
 * Robolectric tests for the shapes-intersection lesson and its question service. The lesson shows
 * a grid whose adapter is a CShapesIntersectionQuestion. answer() reads that question's combined
 * shapes and taps grid cells through the window with tap(), so the lesson's own touch handling
 * runs. Play-through tests check progress keys saved in the math_school preferences and that each
 * question gets a new adapter. Service tests build questions directly and run assertWellMade() on
 * their colours, types, filling order and overlap. A last test checks the CQuestionScore star
 * rule.
 */
package com.obdavik.tech.mathschool.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.obdavik.tech.utils.CApplicationController.TSectionType;
import com.obdavik.tech.utils.CQuestionScore;
import com.obdavik.tech.utils.CShapeOnBoard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.DISPLAY)
public class CShapesIntersectionLessonTest
{
	private CShapesIntersectionLesson m_lesson;

	@Before
	public void start()
	{
		m_lesson = AppHost.startLesson(TSectionType.SHAPES_INTERSECTION, CShapesIntersectionLesson.class);
		AppHost.run(100);
	}

	private GridView grid()
	{
		// The layout tree is searched for the first GridView instead of looking one up by id.
		return (GridView) AppHost.find(m_lesson.findViewById(R.id.shapes_in_motion_layout), GridView.class::isInstance);
	}

	/** A finger's tap on the view, delivered to its window. */
	static void tap(View view)
	{
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// The tap aims at the view's centre in window coordinates, because the events go to the
		// root view and must hit-test back down to this view.
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// Down and up share one point, with the up 50 ms later, so they read as a tap. The 200 ms
		// run lets posted click handling finish.
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		AppHost.run(200);
	}

	/** Taps the book's shapes in its order, or as many shapes that are not in it. */
	private CShapesIntersectionQuestion answer(boolean right)
	{
		GridView grid = grid();
		CShapesIntersectionQuestion question = (CShapesIntersectionQuestion) grid.getAdapter();
		// The book is the question's combined shapes. choices holds each cell's shape in adapter
		// order, so a shape's index there is its grid position.
		List<Integer> book = Arrays.asList(question.getCombinedThumbIds());
		List<Integer> choices = new ArrayList<>();
		for (int i = 0; i < question.getCount(); i++)
			choices.add(question.getAnswersThumbId(i));
		// A wrong answer taps up to as many non-book shapes as the book has, so the tap count
		// matches a right answer but none of the taps is right.
		List<Integer> picks = right ? book : choices.stream().filter(s -> !book.contains(s)).limit(book.size()).toList();
		for (Integer shape : picks)
			tap(grid.getChildAt(choices.indexOf(shape)));
		return question;
	}

	@Test
	public void playsFromFirstQuestionToFinish()
	{
		SharedPreferences saved = m_lesson.getSharedPreferences("math_school", Context.MODE_PRIVATE);
		for (int q = 1; q <= 36; q++)
		{
			// Questions 1–2 are level 1, 3–12 level 2 and 13–36 level 3. A level-L question
			// combines L+1 shapes, so question 5 has three.
			int level = q <= 2 ? 1 : q <= 12 ? 2 : 3;
			CShapesIntersectionQuestion question = answer(true);
			assertEquals(level + 1, question.getCombinedThumbIds().length);
			// Progress for the question just answered is saved as
			// question_SHAPES_INTERSECTION_<level>_<q>, for example
			// question_SHAPES_INTERSECTION_2_5.
			assertTrue(saved.contains("question_SHAPES_INTERSECTION_" + level + "_" + q));
			// a gift follows every fourth; the finish dialog shows 2 s after the last, 3 s before the lesson closes
			AppHost.run(q == 36 ? 4000 : q % 4 == 0 ? 20000 : 6000);
			// Every question except the last must be followed by a new adapter object.
			if (q < 36)
				assertNotSame(question, grid().getAdapter());
		}
		Dialog finish = ShadowDialog.getLatestDialog();
		assertTrue(finish.isShowing());
		// Tapping the dialog's decor view makes the lesson set the expected result code and
		// finish.
		tap(finish.getWindow().getDecorView());
		assertEquals(12456, shadowOf(m_lesson).getResultCode());
		assertTrue(m_lesson.isFinishing());
	}

	@Test
	public void wrongShapesShowTheXAndANewQuestionAtTheSameNumber()
	{
		CShapesIntersectionQuestion question = answer(false);
		AppHost.run(600);
		assertNotNull(AppHost.find(m_lesson.findViewById(R.id.shapes_in_motion_layout), AppHost.withBackground(R.drawable.x_animation)));
		AppHost.run(4500);
		assertNotSame(question, grid().getAdapter());
		answer(true);
		AppHost.run(20000);
		SharedPreferences saved = m_lesson.getSharedPreferences("math_school", Context.MODE_PRIVATE);
		// The wrong try keeps the lesson at question 1, so even after the right answer no key for
		// question 2 exists.
		assertFalse(saved.contains("question_SHAPES_INTERSECTION_1_2"));
	}

	@Test
	public void theBooksShapesPickedInAnotherOrderAreRight()
	{
		GridView grid = grid();
		CShapesIntersectionQuestion question = (CShapesIntersectionQuestion) grid.getAdapter();
		Integer[] book = question.getCombinedThumbIds();
		// The book's shapes are tapped from last to first. Question 2 is reached only if any order
		// counts as right.
		for (int b = book.length - 1; b >= 0; b--)
			for (int i = 0; i < question.getCount(); i++)
				if (question.getAnswersThumbId(i).equals(book[b]))
					tap(grid.getChildAt(i));
		AppHost.run(6000);
		answer(true);
		SharedPreferences saved = m_lesson.getSharedPreferences("math_school", Context.MODE_PRIVATE);
		// This key exists only if the reversed answer was accepted and question 2 was then
		// answered.
		assertTrue(saved.contains("question_SHAPES_INTERSECTION_1_2"));
	}

	@Test
	public void aTapBeforeTheNextQuestionComesIsNotCarriedIntoIt()
	{
		CShapesIntersectionQuestion question = answer(true);
		// Two seconds after a right answer the old question is still shown, and a tap in that gap
		// must not count toward the next one.
		AppHost.run(2000);
		assertSame(question, grid().getAdapter());
		tap(grid().getChildAt(0));
		AppHost.run(6000);
		answer(true);
		AppHost.run(600);
		// No X after the next right answer shows that the early tap was dropped.
		assertNull(AppHost.find(m_lesson.findViewById(R.id.shapes_in_motion_layout), AppHost.withBackground(R.drawable.x_animation)));
	}

	@Test
	public void aRecycledCellShowsTheShapeOfItsNewPlace()
	{
		GridView grid = grid();
		CShapesIntersectionQuestion question = (CShapesIntersectionQuestion) grid.getAdapter();
		// Cell 0 is passed as the recycled view for position 1. The returned image must show
		// position 1's shape, not the one the cell held.
		ImageView cell = (ImageView) question.getView(1, grid.getChildAt(0), grid);
		assertEquals((int) question.getAnswersThumbId(1), shadowOf(cell.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void theBookOverlapsShapesOfOtherColoursAndTypesFullestFirst()
	{
		CShapesIntersectionQuestionService service = new CShapesIntersectionQuestionService(m_lesson, 145, 256);
		// Given 3 as its first argument, the service must return a book of four shapes and ten
		// answer cells.
		CShapesIntersectionQuestion question = service.createQuestion(3, 0);
		assertWellMade(service, question);
		assertEquals(10, question.getCount());
	}

	@Test
	public void questionsAskedWhileTheNextIsMadeInTheBackgroundAreWellMade()
	{
		CShapesIntersectionQuestionService service = new CShapesIntersectionQuestionService(m_lesson, 145, 256);
		List<CShapesIntersectionQuestion> questions = new ArrayList<>();
		// Fifty calls in a row mean some questions were built in the background while the next one
		// was prepared. Every one must still pass assertWellMade.
		for (int q = 0; q < 50; q++)
			questions.add(service.getQuestionFromPool(3, q, 3));
		for (CShapesIntersectionQuestion question : questions)
			assertWellMade(service, question);
	}

	@Test
	public void fourShapesFindTheirPlacesOnMostTries()
	{
		CShapesIntersectionQuestionService service = new CShapesIntersectionQuestionService(m_lesson, 145, 256);
		Set<Integer> book = new HashSet<>(Arrays.asList(R.drawable.sh_in_motion_cr_11, R.drawable.sh_in_motion_sq_22,
				R.drawable.sh_in_motion_bd_33, R.drawable.sh_in_motion_oc_44));
		int placed = 0;
		for (int i = 0; i < 40; i++)
		{
			try
			{
				// Placing these four fixed shapes can throw CComplexCombineException. Such tries
				// are simply not counted.
				assertWellMade(service, new CShapesIntersectionQuestion(m_lesson, service, book, book, 145, 256, false));
				placed++;
			}
			catch (CShapesIntersectionQuestion.CComplexCombineException e)
			{
			}
		}
		// More than 20 of the 40 tries must place all four shapes.
		assertTrue(placed > 20);
	}

	/**
	 * For every pair in the book, the shapes must differ in colour and type, and the earlier one
	 * must fill at least as much as the later one. Each later shape must overlap each earlier one
	 * by 20 to 70 percent. For example, fillings 60, 50, 50, 40 pass the order check.
	 */
	private void assertWellMade(CShapesIntersectionQuestionService service, CShapesIntersectionQuestion question)
	{
		Integer[] book = question.getCombinedThumbIds();
		assertEquals(4, book.length);
		for (int j = 0; j < book.length; j++)
		{
			CShapeOnBoard shape = board(question, book[j]);
			for (int i = 0; i < j; i++)
			{
				assertNotEquals(service.getShapeColorId(book[i]), service.getShapeColorId(book[j]));
				assertNotEquals(service.getShapeTypeId(book[i]), service.getShapeTypeId(book[j]));
				CShapeOnBoard before = board(question, book[i]);
				assertTrue(before.getFillingPercentage() >= shape.getFillingPercentage());
				float overlap = shape.getIntersectPercentage(before);
				assertTrue(overlap >= 20 && overlap <= 70);
			}
		}
	}

	private CShapeOnBoard board(CShapesIntersectionQuestion question, Integer shape)
	{
		// The shape is rebuilt at the margins the question gave it, so filling and overlap are
		// measured as placed.
		return new CShapeOnBoard(m_lesson, shape, 145, 145,
				question.getAnswerShapeLeftMargin(shape), question.getAnswerShapeTopMargin(shape));
	}

	@Test
	public void starsFallByOneForEachReferenceTimeTakenBeyondTheFirst() throws InterruptedException
	{
		CQuestionScore score = new CQuestionScore(2, 500);
		assertEquals(0, score.getStars());
		CQuestionScore quick = new CQuestionScore(2, 500);
		quick.finishQuestion();
		assertEquals(3, quick.getStars());
		Thread.sleep(1000);
		// The same score can be finished again. About 1 s after construction it still gives three
		// stars, and about 2 s after it gives two.
		score.finishQuestion();
		assertEquals(3, score.getStars());
		Thread.sleep(1000);
		score.finishQuestion();
		assertEquals(2, score.getStars());
	}
}
