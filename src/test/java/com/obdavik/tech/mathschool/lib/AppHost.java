/*
 * Stands in for the Android host in Robolectric tests. It gives every sound media info, launches
 * activities from the manifest's launcher entry or from intents an activity has started, and
 * advances the paused main looper's clock. Its view helpers search a tree depth-first and match
 * views by the resource their background was created from, so tests can reach widgets that have no
 * id. Call giveMediaInfo before any activity is built; launchApp and startLesson already do so.
 */
package com.obdavik.tech.mathschool.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.obdavik.tech.utils.CApplicationController.TSectionType;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * The host's part, as Android does it: media info for the app's sounds, the launcher activity
 * resolved from the manifest, started activities launched, and time let run.
 */
public final class AppHost
{
	/** The display the app is made for: landscape 1280x768 mdpi. */
	public static final String DISPLAY = "w1280dp-h768dp-land-mdpi";

	private AppHost()
	{
	}

	/** Every sound opens with a short length, as a device knows its files. */
	public static void giveMediaInfo()
	{
		// Each data source gets a MediaInfo with a 600 ms duration and a 0 ms preparation delay,
		// so a sound prepares at once and completes after 600 ms of looper time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600, 0));
	}

	public static Activity launchApp() throws ClassNotFoundException
	{
		giveMediaInfo();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Takes the first activity that answers a launcher intent inside the app's package; if
		// there is none, get(0) throws.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		return launch(main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name));
	}

	/** Starts the lesson as the sections page does: its section type first, then the activity. */
	public static <T extends Activity> T startLesson(TSectionType type, Class<T> lessonClass)
	{
		giveMediaInfo();
		// The section type is set before setup, so it is already in place while setup takes the
		// activity through create, start and resume.
		CMultiLevelsLessonData.setCurrentSectionType(type);
		return Robolectric.buildActivity(lessonClass).setup().get();
	}

	/** Launches the activity that the given one asked Android to start, or null. */
	public static Activity launchStarted(Activity from) throws ClassNotFoundException
	{
		// Removes the intent from the shadow's queue of started activities, so a second call
		// returns the next intent or null.
		Intent next = shadowOf(from).getNextStartedActivity();
		return next == null ? null : launch(next);
	}

	public static void run(long millis)
	{
		// Moves the main looper's clock forward by millis and runs every task that falls due;
		// run(0) runs only the tasks already due.
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	/** The stars kept for a question of the section's level 0, or -1 when none was kept. */
	public static int stars(TSectionType section, int question)
	{
		// Key example: section ADDITION and question 3 read "question_ADDITION_0_3".
		return RuntimeEnvironment.getApplication().getSharedPreferences("math_school", Context.MODE_PRIVATE)
				.getInt("question_" + section.name() + "_0_" + question, -1);
	}

	/** A finger put down on the view. */
	public static void touch(View view)
	{
		long now = SystemClock.uptimeMillis();
		// Only ACTION_DOWN at (1, 1) is sent and no ACTION_UP follows, so listeners that act on
		// the press fire but no click happens.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	public static int background(View view)
	{
		// A view without a background throws here; withBackground checks for null before calling
		// this.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	public static Predicate<View> withBackground(int drawable)
	{
		return view -> view.getBackground() != null && background(view) == drawable;
	}

	/** The view, or the first one within it, that is wanted; or null. */
	public static View find(View view, Predicate<View> wanted)
	{
		if (wanted.test(view))
		{
			return view;
		}
		// The instanceof test sits in the loop condition, so a leaf view runs no iterations;
		// children are searched in index order.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			View found = find(((ViewGroup) view).getChildAt(i), wanted);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	/** A touch on the lesson's finish dialog, the one now shown: its image is the last view added. */
	public static void touchFinishDialog()
	{
		Dialog finish = ShadowDialog.getLatestDialog();
		assertTrue(finish.isShowing());
		ViewGroup content = finish.findViewById(android.R.id.content);
		touch(content.getChildAt(content.getChildCount() - 1));
	}

	@SuppressWarnings("unchecked")
	private static Activity launch(Intent intent) throws ClassNotFoundException
	{
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
		return controller.setup().get();
	}
}
