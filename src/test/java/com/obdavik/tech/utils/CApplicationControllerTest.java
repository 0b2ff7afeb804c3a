/*
 * Robolectric tests for CApplicationController, a singleton obtained through instance(Activity)
 * that holds settings, progress, purchase state and music control. newInstance() clears the
 * private m_instance field so the next instance() call builds a fresh controller. This shows what
 * is kept in saved state rather than only in memory. Tests cover default and saved settings, the
 * purchase flow with BillingStandIn's answer, and the service intents sent for music.
 */
package com.obdavik.tech.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.obdavik.tech.utils.CApplicationController.TSectionType;

import java.lang.reflect.Field;

import billing.BillingStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CApplicationControllerTest
{
	private Activity m_activity;
	private CApplicationController m_controller;

	@Before
	public void setUp()
	{
		// A plain created Activity serves as the controller's context.
		m_activity = Robolectric.buildActivity(Activity.class).create().get();
		m_controller = CApplicationController.instance(m_activity);
	}

	@After
	public void tearDown()
	{
		// This is reset so that a paid answer set in one test doesn't carry into another.
		BillingStandIn.answerPaidForTest(false);
	}

	private CApplicationController newInstance() throws Exception
	{
		Field instance = CApplicationController.class.getDeclaredField("m_instance");
		instance.setAccessible(true);
		// The static field is set with a null target, which makes instance() construct again.
		instance.set(null, null);
		return CApplicationController.instance(m_activity);
	}

	@Test
	public void settingsAndProgressAreKeptAcrossANewInstance() throws Exception
	{
		assertTrue(m_controller.isMusicEnabled());
		assertFalse(m_controller.isQuestionTimerEnabled());
		assertTrue(m_controller.isFirstTimeToPlaySection(TSectionType.PATTERNS));
		// By default only question 1 of a section is open.
		assertTrue(m_controller.isOpenQuestion(TSectionType.PATTERNS, 0, 1));
		assertFalse(m_controller.isOpenQuestion(TSectionType.PATTERNS, 0, 2));

		m_controller.turnMusicOff();
		m_controller.turnQuestionTimer(true);
		assertTrue(m_controller.isQuestionTimerEnabled());
		// Finishing question 1 is what opens question 2 after the restart, while question 3 stays
		// closed.
		m_controller.finishQuestion(TSectionType.PATTERNS, 0, 1, 2);
		m_controller.finishLesson(TSectionType.PATTERNS);

		CApplicationController restarted = newInstance();
		assertFalse(restarted.isMusicEnabled());
		// Music turned off stays off after a restart, both as the setting and as the playing
		// state.
		assertFalse(restarted.isMusicOn());
		assertTrue(restarted.isQuestionTimerEnabled());
		// One finishLesson call counts as one finished lesson and ends PATTERNS' first time, while
		// SHAPES keeps its first time.
		assertEquals(1, restarted.getFinishedLessonsNumber());
		assertFalse(restarted.isFirstTimeToPlaySection(TSectionType.PATTERNS));
		assertTrue(restarted.isFirstTimeToPlaySection(TSectionType.SHAPES));
		assertTrue(restarted.isOpenQuestion(TSectionType.PATTERNS, 0, 2));
		assertFalse(restarted.isOpenQuestion(TSectionType.PATTERNS, 0, 3));
	}

	@Test
	public void shapesStayLockedUntilABillingAnswerIsPaid() throws Exception
	{
		assertFalse(m_controller.isProVersion());
		assertTrue(m_controller.isSectionForPurchase(TSectionType.SHAPES));
		assertTrue(m_controller.isQuestionForPurchase(TSectionType.SHAPES, 0, 1));
		assertFalse(m_controller.isSectionForPurchase(TSectionType.PATTERNS));

		m_controller.purchaseFullVersion(m_activity);
		// RESULT_OK alone doesn't unlock the full version while the billing answer is unpaid.
		m_controller.handleBillingActivityResult(CApplicationController.PURCHASE_REQUEST_CODE, Activity.RESULT_OK, null);
		assertFalse(m_controller.isFullVersion());

		BillingStandIn.answerPaidForTest(true);
		m_controller.purchaseFullVersion(m_activity);
		m_controller.handleBillingActivityResult(CApplicationController.PURCHASE_REQUEST_CODE, Activity.RESULT_OK, null);
		// Each newInstance() call rebuilds from saved state, so the purchase persists and SHAPES
		// is no longer for sale.
		assertTrue(newInstance().isFullVersion());
		assertFalse(newInstance().isSectionForPurchase(TSectionType.SHAPES));
	}

	@Test
	public void musicTogglesDriveTheMusicService()
	{
		m_controller.turnMusicOn(false);
		Intent started = shadowOf(m_activity.getApplication()).getNextStartedService();
		// turnMusicOn(false) starts the music service with the play action, read from the next
		// started service intent.
		assertEquals(CApplicationController.MUSIC_ACTION_PLAY, started.getAction());
		assertEquals("com.obdavik.tech.mathschool.lib.CMathSchoolBackgroundMusicService", started.getComponent().getClassName());

		m_controller.pauseMusic();
		assertEquals(CApplicationController.MUSIC_ACTION_PAUSE, shadowOf(m_activity.getApplication()).getNextStartedService().getAction());
		// Pausing sends the pause action, but music still counts as on.
		assertTrue(m_controller.isMusicOn());

		m_controller.turnMusicOff();
		assertFalse(m_controller.isMusicOn());
		assertTrue(shadowOf(m_activity.getApplication()).getNextStoppedService() != null);
		m_controller.pauseMusic();
		// After turnMusicOff, pauseMusic sends no service intent at all.
		assertNull(shadowOf(m_activity.getApplication()).getNextStartedService());
	}
}
