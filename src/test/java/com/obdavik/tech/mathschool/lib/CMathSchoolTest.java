/*
 * Tests the main menu activity, its toolbar, the sections page, the cup, GCM registration and the
 * rating prompt. A local HTTP server acting as a proxy records every request the app makes to its
 * backend and answers with a status the test can change. AsyncTasks run on the calling thread, so
 * each request has finished when the call that triggers it returns. The menu is built only after
 * the server and the media-player listener are in place; restart destroys it and builds a new one
 * while preferences stay.
 */
package com.obdavik.tech.mathschool.lib;

import static com.obdavik.tech.mathschool.lib.AppHost.background;
import static com.obdavik.tech.mathschool.lib.AppHost.find;
import static com.obdavik.tech.mathschool.lib.AppHost.withBackground;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.obdavik.tech.utils.CApplicationController;
import com.obdavik.tech.utils.CApplicationController.TSectionType;
import com.obdavik.tech.utils.CExamAudioPlayer;
import com.obdavik.tech.utils.CHorizontalPageScrollView;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.DISPLAY, instrumentedPackages = "com.tjeannin.apprate")
public class CMathSchoolTest
{
	private final List<ShadowMediaPlayer> m_sounds = new ArrayList<ShadowMediaPlayer>();
	/**
	 * Each entry is the request URI, a space, then the body; a thread-safe list is used because
	 * the server handler adds entries on its own thread.
	 */
	private final List<String> m_backend = new CopyOnWriteArrayList<String>();
	private HttpServer m_server;
	/**
	 * Volatile because the server thread reads it while the test changes it.
	 */
	private volatile int m_backendStatus = 200;
	private ActivityController<CMathSchool> m_controller;
	private CMathSchool m_menu;

	// The GCM backend's host is reached through a loopback proxy (JVM setting); background tasks run at once.
	@Before
	public void setUp() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back for the proxy setting.
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_server.createContext("/", exchange -> {
			m_backend.add(exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// The request is recorded before the reply is sent, so failed requests are counted
			// too.
			exchange.sendResponseHeaders(m_backendStatus, -1);
			exchange.close();
		});
		m_server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(m_server.getAddress().getPort()));
		// AsyncTasks now run inline on the thread that executes them, so no background work
		// outlives the call.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowMediaPlayer.setCreateListener((player, shadow) -> m_sounds.add(shadow));
		start();
	}

	@After
	public void tearDown()
	{
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		m_server.stop(0);
		// Sound is switched back on because one test turns it off through CExamAudioPlayer's
		// static calls.
		CExamAudioPlayer.turnSoundOn();
	}

	private void start()
	{
		AppHost.giveMediaInfo();
		m_controller = Robolectric.buildActivity(CMathSchool.class).setup();
		m_menu = m_controller.get();
	}

	private void restart()
	{
		// The old activity is taken through pause, stop and destroy before a new one is built;
		// shared preferences persist across this.
		m_controller.pause().stop().destroy();
		start();
	}

	private boolean played(int raw)
	{
		for (ShadowMediaPlayer sound : m_sounds)
		{
			if (sound.getSourceResId() == raw)
			{
				return true;
			}
		}
		return false;
	}

	private ViewGroup main()
	{
		return m_menu.findViewById(R.id.main_layout);
	}

	/** Taps Play; gives the strip of the ten section slots. */
	private ViewGroup openSections()
	{
		// View 11 is the one the first test finds drawn with the play drawable.
		m_menu.findViewById(11).performClick();
		// The strip is the first child of the page's horizontal page scroll view.
		return (ViewGroup) ((ViewGroup) find(main(), view -> view instanceof CHorizontalPageScrollView)).getChildAt(0);
	}

	private static void touch(View view, int action, float x)
	{
		// The touch is always at y = 100; only x varies.
		view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 100, 0));
	}

	@Test
	public void mainMenuPlayRingsAndOpensTheSectionsPage()
	{
		assertNotNull(find(main(), withBackground(R.drawable.app_tittle)));
		View play = m_menu.findViewById(11);
		assertEquals(R.drawable.play, background(play));
		assertEquals(Animation.INFINITE, play.getAnimation().getRepeatCount());

		openSections();
		assertTrue(played(R.raw.bell_ring_02));
		assertTrue(played(R.raw.kids_playground_01));
		assertEquals(R.drawable.sections_bg_sky, background(main()));
		// Opening the sections page removes the play button from the layout.
		assertNull(m_menu.findViewById(11));
	}

	@Test
	public void toolbarFlipsMusicSoundAndTimerAndSlidesAwayAndBack()
	{
		// The toolbar is found by its "shown" tag; children 0, 1 and 2 are taken as the music,
		// sound and timer buttons.
		ViewGroup toolbar = (ViewGroup) find(main(), view -> "shown".equals(view.getTag()));
		View music = toolbar.getChildAt(0);
		assertEquals(R.drawable.music, background(music));
		music.performClick();
		assertEquals(R.drawable.music_off, background(music));
		ShadowApplication app = shadowOf(m_menu.getApplication());
		// Turning music off must stop the music service.
		assertEquals(CMathSchoolBackgroundMusicService.class.getName(), app.getNextStoppedService().getComponent().getClassName());

		toolbar.getChildAt(1).performClick();
		assertEquals(R.drawable.sound_off, background(toolbar.getChildAt(1)));
		assertFalse(CExamAudioPlayer.isSoundOn());
		assertEquals(R.drawable.timer_off, background(toolbar.getChildAt(2)));
		toolbar.getChildAt(2).performClick();
		assertEquals(R.drawable.timer, background(toolbar.getChildAt(2)));
		assertTrue(CApplicationController.instance(m_menu).isQuestionTimerEnabled());

		// Clicking the toolbar itself swaps its tag between "shown" and "hidden" and slides it
		// with a TranslateAnimation.
		toolbar.performClick();
		assertEquals("hidden", toolbar.getTag());
		assertTrue(toolbar.getAnimation() instanceof TranslateAnimation);
		toolbar.performClick();
		assertEquals("shown", toolbar.getTag());

		// Started services are cleared first, so only the intents sent by the new activity are
		// checked.
		app.clearStartedServices();
		restart();
		assertNotNull(find(main(), withBackground(R.drawable.music_off)));
		for (Intent started = app.getNextStartedService(); started != null; started = app.getNextStartedService())
		{
			assertFalse(CApplicationController.MUSIC_ACTION_PLAY.equals(started.getAction()));
		}
	}

	@Test
	public void languageFlagCyclesThroughTheEightFlagsAndTheTitleFollows()
	{
		int[] flags = { R.drawable.flag, R.drawable.flag_de, R.drawable.flag_es, R.drawable.flag_ru,
				R.drawable.flag_fr, R.drawable.flag_pl, R.drawable.flag_it, R.drawable.flag_nl };
		View flag = m_menu.findViewById(13);
		int at = 0;
		// Finds the current flag's index first; each click then moves one step. For example,
		// starting at flag_ru (3) the clicks show fr, pl, it, nl, flag, de, es and ru, ending back
		// at the start.
		while (flags[at] != background(flag))
		{
			at++;
		}
		for (int i = 0; i < flags.length; i++)
		{
			flag.performClick();
			at = (at + 1) % flags.length;
			assertEquals(flags[at], background(flag));
			assertNotNull(find(main(), withBackground(R.drawable.app_tittle)));
		}
	}

	@Test
	public void sectionsPageShowsTheTilesPagesByASwipeOpensLessonsAndGoesBack()
	{
		ViewGroup slots = openSections();
		int[] tiles = { R.drawable.sec_3, R.drawable.sec_6, R.drawable.sec_4, R.drawable.sec_2, R.drawable.sec_5, R.drawable.sec_7, R.drawable.sec_8, R.drawable.sec_1 };
		int[] titles = { R.drawable.sec_3_title, R.drawable.sec_6_title, R.drawable.sec_4_title, R.drawable.sec_2_title,
				R.drawable.sec_5_title, R.drawable.sec_7_title, R.drawable.sec_8_title, R.drawable.sec_1_title };
		// The arrays are parallel by slot; a null lesson means the tile starts no activity, as
		// happens for the locked shapes slot 2.
		Class<?>[] lessons = { CBasicCountLesson.class, CINeedLesson.class, null, CPatternsLesson.class,
				CBackgroundCountLesson.class, CMixCountLesson.class, CShapesIntersectionLesson.class, CAdditionLesson.class };
		assertEquals(10, slots.getChildCount());
		for (int i = 0; i < tiles.length; i++)
		{
			ViewGroup tile = (ViewGroup) slots.getChildAt(i);
			assertEquals(tiles[i], background(tile));
			assertEquals(titles[i], background(tile.getChildAt(0)));
			tile.performClick();
			IntentForResult started = shadowOf(m_menu).getNextStartedActivityForResult();
			// Tapping a tile must start exactly the slot's lesson, for a result with request code
			// CUP_RESULT.
			assertEquals(lessons[i] == null, started == null);
			if (started != null)
			{
				assertEquals(lessons[i].getName(), started.intent.getComponent().getClassName());
				assertEquals(CMathSchool.CUP_RESULT, started.requestCode);
			}
		}
		// Slots 8 and 9 have no lesson in the arrays; only their first child's click listener is
		// checked.
		assertTrue(((ViewGroup) slots.getChildAt(8)).getChildAt(0).hasOnClickListeners());
		assertTrue(((ViewGroup) slots.getChildAt(9)).getChildAt(0).hasOnClickListeners());

		View scroll = (View) slots.getParent();
		// a gesture cut short leaves no start point for the swipe that follows
		touch(scroll, MotionEvent.ACTION_DOWN, 300);
		touch(scroll, MotionEvent.ACTION_MOVE, 300);
		touch(scroll, MotionEvent.ACTION_CANCEL, 300);
		// The real swipe moves 600 px to the left, from x 900 to x 300.
		touch(scroll, MotionEvent.ACTION_DOWN, 900);
		touch(scroll, MotionEvent.ACTION_MOVE, 900);
		touch(scroll, MotionEvent.ACTION_MOVE, 300);
		touch(scroll, MotionEvent.ACTION_UP, 300);
		AppHost.run(1000);
		// After 1000 ms the page must rest two tiles on, at the left edge of slot 2.
		assertEquals(slots.getChildAt(2).getLeft() - slots.getChildAt(0).getLeft(), scroll.getScrollX());

		((ViewGroup) scroll.getParent()).getChildAt(0).performClick();
		assertNotNull(m_menu.findViewById(11));
	}

	@Test
	public void lockedShapesTileOpensThePurchasePopupAndStaysLockedUnpaid()
	{
		ViewGroup shapes = (ViewGroup) openSections().getChildAt(2);
		assertNotNull(find(shapes, withBackground(R.drawable.locked)));
		shapes.performClick();
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		find(popup.getWindow().getDecorView(), withBackground(R.drawable.buy_full_shapes_1)).performClick();
		assertFalse(popup.isShowing());
		// A result for request 10001 with no data is delivered; the shapes tile must still be
		// locked after a restart.
		m_menu.onActivityResult(10001, Activity.RESULT_OK, null);

		restart();
		assertNotNull(find(openSections().getChildAt(2), withBackground(R.drawable.locked)));
	}

	@Test
	public void cupBlinksTheNextCupAndAFinishedLessonsCupFliesIntoTheCorner()
	{
		ViewGroup slots = openSections();
		ImageView cup = (ImageView) find(main(), withBackground(R.drawable.cup_off_small));
		cup.performClick();
		assertTrue(played(R.raw.button_click_5));
		AnimationDrawable blink = (AnimationDrawable) cup.getDrawable();
		assertEquals(6, blink.getNumberOfFrames());
		// The blink alternates two frames: the l_1_small image first, then cup_off_small.
		assertEquals(R.drawable.l_1_small, shadowOf(blink.getFrame(0)).getCreatedFromResId());
		assertEquals(R.drawable.cup_off_small, shadowOf(blink.getFrame(1)).getCreatedFromResId());

		slots.getChildAt(0).performClick();
		Intent lesson = shadowOf(m_menu).getNextStartedActivityForResult().intent;
		// The lesson is marked finished in the controller before its result arrives, as the lesson
		// would have done.
		CApplicationController.instance(m_menu).finishLesson(TSectionType.SIMPLE_COUNT);
		shadowOf(m_menu).receiveResult(lesson, CMathSchool.CUP_RESULT_CODE, null);
		View bigCup = find(main(), withBackground(R.drawable.l_1));
		AppHost.run(3990);
		// At 3990 ms the big cup has shrunk to about 0.28 of its size, 20 ms before it is removed.
		assertEquals(0.28f, bigCup.getScaleX(), 0.01f);
		AppHost.run(20);
		assertNull(bigCup.getParent());
		assertEquals(R.drawable.l_1_small, background(cup));
		// The small cup keeps the won image as its background and loses the blink drawable.
		assertNull(cup.getDrawable());
	}

	@Test
	public void resumeRegistersWithGcmOnceAndSendsTheIdToTheBackend()
	{
		String id = m_menu.getSharedPreferences("Math_School_reg_ids", 0).getString("Math_School_registration_ids_222", "");
		assertFalse(id.isEmpty());
		// The first resume made exactly one request, carrying the stored id and the app name.
		assertEquals(1, m_backend.size());
		assertTrue(m_backend.get(0).startsWith("http://apps-backend.example/services/gcm_register.php "));
		assertTrue(m_backend.get(0).contains("regId=" + id));
		assertTrue(m_backend.get(0).contains("appName=Math_School"));

		m_controller.pause().resume();
		restart();
		// Another resume or a new launch sends nothing more while an id is stored.
		assertEquals(1, m_backend.size());

		m_menu.getSharedPreferences("Math_School_reg_ids", 0).edit().clear().commit();
		m_backendStatus = 500;
		m_controller.pause().resume();
		// With the preferences cleared and the backend answering 500, the second request is made
		// but no id is stored.
		assertEquals("", m_menu.getSharedPreferences("Math_School_reg_ids", 0).getString("Math_School_registration_ids_222", ""));
		m_backendStatus = 200;
		m_controller.pause().resume();
		// The third request, answered with 200, stores the id again.
		assertEquals(3, m_backend.size());
		assertFalse(m_menu.getSharedPreferences("Math_School_reg_ids", 0).getString("Math_School_registration_ids_222", "").isEmpty());
	}

	@Test
	public void appRateAsksForARatingPastOneDayAndTwoLaunches()
	{
		restart();
		// The second launch on the same day shows no rating dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		ShadowSystemClock.advanceBy(Duration.ofDays(1));
		// The third launch, one day later, shows the rating dialog.
		restart();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
