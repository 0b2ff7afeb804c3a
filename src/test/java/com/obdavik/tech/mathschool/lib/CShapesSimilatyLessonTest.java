/*
 * Robolectric tests for the shapes lesson, which opens only after the full version is bought.
 * Setup reads the private PURCHASE_REQUEST_CODE by reflection, makes BillingStandIn answer paid
 * and feeds a purchase result to the controller before starting the lesson. tearDown clears the
 * paid answer. rightCardOfShownQuestion() uses the shown shape's resource name to find the card
 * from the same set. Tests check recorded progress, the X after a wrong card, and the dialogs up
 * to the finish.
 */
package com.obdavik.tech.mathschool.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.obdavik.tech.utils.CApplicationController;
import com.obdavik.tech.utils.CApplicationController.TSectionType;

import java.lang.reflect.Field;

import billing.BillingStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.DISPLAY)
public class CShapesSimilatyLessonTest
{
	private CApplicationController m_controller;
	private CShapesSimilatyLesson m_lesson;

	@Before
	public void payTheFullVersionAndOpenShapes() throws Exception
	{
		// The field can't be reached from this package, so reflection reads the code that
		// handleBillingActivityResult is then given.
		Field purchaseCode = CApplicationController.class.getDeclaredField("PURCHASE_REQUEST_CODE");
		purchaseCode.setAccessible(true);
		Activity home = Robolectric.buildActivity(Activity.class).create().get();
		m_controller = CApplicationController.instance(home);
		// The paid answer must be set before purchaseFullVersion and the result call, or the full
		// version stays locked.
		BillingStandIn.answerPaidForTest(true);
		m_controller.purchaseFullVersion(home);
		m_controller.handleBillingActivityResult(purchaseCode.getInt(null), Activity.RESULT_OK, null);
		m_lesson = AppHost.startLesson(TSectionType.SHAPES, CShapesSimilatyLesson.class);
		AppHost.run(1000);
	}

	@After
	public void tearDown()
	{
		// This is cleared so that later tests don't start with a paid answer.
		BillingStandIn.answerPaidForTest(false);
	}

	private String name(int id)
	{
		return m_lesson.getResources().getResourceEntryName(id);
	}

	private int drawable(String name)
	{
		return m_lesson.getResources().getIdentifier(name, "drawable", m_lesson.getPackageName());
	}

	// The shape shown on top is shN_1; the right card is shN_2 and the others shN_3..5.
	private View rightCardOfShownQuestion()
	{
		// The background of view 32's first child is the shown shape. A name like sh2_1 gives the
		// set prefix sh2_.
		String shape = name(AppHost.background(((ViewGroup) m_lesson.findViewById(32)).getChildAt(0)));
		// Any digit count is allowed, so sh35_1 gives sh35_. The assert message is the name that
		// was found.
		assertTrue(shape, shape.matches("sh\\d+_1"));
		String set = shape.substring(0, shape.length() - 1);
		for (int n = 2; n <= 5; n++)
		{
			// Cards 2 through 5 of the set must all be present, found by their drawable id used as
			// view id.
			assertNotNull(set + n, m_lesson.findViewById(drawable(set + n)));
		}
		return m_lesson.findViewById(drawable(set + "2"));
	}

	private boolean showsX()
	{
		ViewGroup layout = m_lesson.findViewById(R.id.shapes_layout);
		for (int i = 0; i < layout.getChildCount(); i++)
		{
			View child = layout.getChildAt(i);
			// Only direct children are checked, for one with the x_animation background.
			if (child.getBackground() != null && AppHost.background(child) == R.drawable.x_animation)
			{
				return true;
			}
		}
		return false;
	}

	@Test
	public void aTapOnTheSameShapeIsRecordedAndTheNextQuestionLoads()
	{
		rightCardOfShownQuestion().performClick();
		// Question 2 becoming open is how the right tap shows up as recorded.
		assertTrue(m_controller.isOpenQuestion(TSectionType.SHAPES, 0, 2));
		assertFalse(m_controller.isFirstTimeToPlaySection(TSectionType.SHAPES));

		AppHost.run(15000);
		// After 15 s the second question is shown, and its right card is sh35_2.
		assertEquals(R.drawable.sh35_2, rightCardOfShownQuestion().getId());
	}

	@Test
	public void aWrongCardShowsTheXAndTheChildTriesAgain()
	{
		// sh2_3 is a wrong card for the first question, whose set is sh2.
		m_lesson.findViewById(R.drawable.sh2_3).performClick();
		AppHost.run(600);
		assertTrue(showsX());
		rightCardOfShownQuestion().performClick();
		// While the X shows, the right card doesn't count. The same tap after 3 s does open
		// question 2.
		assertFalse(m_controller.isOpenQuestion(TSectionType.SHAPES, 0, 2));

		AppHost.run(3000);
		rightCardOfShownQuestion().performClick();
		assertTrue(m_controller.isOpenQuestion(TSectionType.SHAPES, 0, 2));
	}

	@Test
	public void allFortyFourQuestionsPlayToTheFinishDialog()
	{
		// Questions 1 to 43 each get 25 s for the next question and any gift. The 44th is tapped
		// after the loop and gets 6 s for the finish dialog.
		for (int question = 1; question < 44; question++)
		{
			rightCardOfShownQuestion().performClick();
			AppHost.run(25000);
		}
		rightCardOfShownQuestion().performClick();
		AppHost.run(6000);
		// Eleven dialogs: gifts after questions 4 through 40, and the finish after 44.
		assertEquals("a gift every 4th question, then the finish", 11, ShadowDialog.getShownDialogs().size());
		AppHost.touchFinishDialog();
		assertEquals(12456, shadowOf(m_lesson).getResultCode());
	}
}
