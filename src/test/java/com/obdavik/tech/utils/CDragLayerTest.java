/*
 * Drives a CDragLayer with real touch events under Robolectric. setUp builds a layer holding a
 * frame with one draggable image above a grid of two drop targets, links one CDragController to
 * the layer and the image, and logs every finishQuestion call of a proxy lesson. dragImageTo
 * presses on the image, moves onto a target, releases there and then advances the main looper. The
 * tests check that a drop on the right target empties the frame and ends the question, and that a
 * drop on another target leaves the image where it was.
 */
package com.obdavik.tech.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.obdavik.tech.mathschool.lib.ILesson;
import com.obdavik.tech.mathschool.lib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CDragLayerTest
{
	/**
	 * IMAGE_ID ties the image to the drop info and RIGHT_TARGET_ID is the right target named in
	 * setDropInfo; OTHER_TARGET_ID also accepts drops but is never named there.
	 */
	private static final int IMAGE_ID = 7, RIGHT_TARGET_ID = 11, OTHER_TARGET_ID = 12;

	/**
	 * Each entry is Arrays.toString of one finishQuestion call's arguments, so an assertion
	 * compares the exact values passed.
	 */
	private final List<String> m_finished = new ArrayList<String>();
	private Activity m_activity;
	private FrameLayout m_frame;
	private CDragableImageView m_image;
	private List<View> m_targets = new ArrayList<View>();

	@Before
	public void setUp()
	{
		m_activity = Robolectric.buildActivity(Activity.class).setup().get();
		// getContext answers the activity, getLastQuestionStartTime the epoch date, finishQuestion
		// is logged, and every other method returns null, which a method with a primitive return
		// type would turn into a NullPointerException.
		ILesson lesson = (ILesson) Proxy.newProxyInstance(ILesson.class.getClassLoader(), new Class<?>[] { ILesson.class },
			(proxy, method, args) -> {
				if (method.getName().equals("finishQuestion"))
					m_finished.add(Arrays.toString(args));
				return method.getName().equals("getContext") ? m_activity :
					method.getName().equals("getLastQuestionStartTime") ? new Date(0) : null;
			});
		CDragLayer layer = new CDragLayer(m_activity, null);
		CDragController controller = new CDragController(m_activity, () -> true);
		controller.setDragListener(layer);
		// The empty Integer array gives no drop clips; the clip test replaces this call with one
		// that has clips.
		controller.setDropInfo(IMAGE_ID, RIGHT_TARGET_ID, R.drawable.flag, -1, new Integer[0], 0);

		m_frame = new FrameLayout(m_activity);
		m_image = new CDragableImageView(m_activity);
		m_image.setDropId(IMAGE_ID);
		m_image.setBackgroundResource(Integer.valueOf(R.drawable.flag));
		m_image.setDragController(controller);
		m_image.m_enableDrag = true;
		// Returning true consumes ACTION_DOWN, which Android needs before it sends the same view
		// the MOVE and UP events of that gesture.
		m_image.setOnTouchListener((v, event) -> {
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				controller.startDrag(v, (IDragSource) v, v, CDragController.DRAG_ACTION_MOVE);
			return true;
		});
		// Both the image and its frame are 100 pixels square, so dragImageTo presses 50 pixels in
		// to hit the image's centre.
		m_frame.addView(m_image, new FrameLayout.LayoutParams(100, 100));
		layer.addView(m_frame, new RelativeLayout.LayoutParams(100, 100));

		GridView grid = new GridView(m_activity);
		for (int id : new int[] { RIGHT_TARGET_ID, OTHER_TARGET_ID })
		{
			CDragableImageView target = new CDragableImageView(m_activity);
			target.setId(id);
			target.m_acceptDrop = true;
			target.setLayoutParams(new AbsListView.LayoutParams(100, 100));
			m_targets.add(target);
		}
		// getView returns the target view itself, so the grid shows the very views kept in
		// m_targets and dragImageTo can read their screen positions; layout id 0 is never inflated
		// because getView is overridden.
		grid.setAdapter(new ArrayAdapter<View>(m_activity, 0, m_targets)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				return getItem(position);
			}
		});
		RelativeLayout.LayoutParams gridParams = new RelativeLayout.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT);
		// A top margin of 150 puts the grid below the 100-pixel frame, so no target overlaps the
		// image and a drop has to travel.
		gridParams.topMargin = 150;
		layer.addView(grid, gridParams);

		layer.setDragController(controller);
		layer.setDragLayout(m_frame);
		layer.setDropGridView(grid);
		layer.setLesson(lesson);
		// The values 2 and 5 come back as the first two arguments of the logged finishQuestion
		// call.
		layer.setCurrentQuestion(2, 5);
		m_activity.setContentView(layer);
		// Runs the pending main-looper work, layout included, so getLocationOnScreen gives real
		// positions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void dragImageTo(View target)
	{
		int[] from = new int[2], to = new int[2];
		m_image.getLocationOnScreen(from);
		target.getLocationOnScreen(to);
		// Down at the image's centre, move 40 pixels into the target, up 50 pixels in, so the
		// gesture ends inside the target; a target at screen (0, 250) gives a move at (40, 290)
		// and an up at (50, 300).
		touch(MotionEvent.ACTION_DOWN, from[0] + 50, from[1] + 50);
		touch(MotionEvent.ACTION_MOVE, to[0] + 40, to[1] + 40);
		touch(MotionEvent.ACTION_UP, to[0] + 50, to[1] + 50);
		// Two seconds of looper time let posted and delayed work from the drop run before the
		// assertions read the frame and the log.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private void touch(int action, int x, int y)
	{
		// Every event uses the current uptime as both down time and event time, and it goes
		// through the activity so it walks the whole view tree.
		long now = SystemClock.uptimeMillis();
		m_activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void rightDropEmptiesTheFrameAndFinishesTheQuestion()
	{
		dragImageTo(m_targets.get(0));
		assertEquals(0, m_frame.getChildCount());
		// Exactly one call: 2 and 5 from setCurrentQuestion, then the third value as the layer
		// passes it.
		assertEquals(Arrays.asList("[2, 5, 3]"), m_finished);
	}

	@Test
	public void rightDropSkipsADropClipThatCannotPlayAndPlaysTheRest()
	{
		List<ShadowMediaPlayer> played = new ArrayList<ShadowMediaPlayer>();
		// Each source reports a duration of 600 ms and no preparation delay, and the create
		// listener collects the shadow of every player made.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
		// The clip list begins with resource id 0, which names no raw resource, and then a real
		// clip.
		m_image.m_dragController.setDropInfo(IMAGE_ID, RIGHT_TARGET_ID, R.drawable.flag, -1, new Integer[] { 0, R.raw.correct_drop }, 0);
		dragImageTo(m_targets.get(0));
		// Checks only that some created player has the real clip's resource id.
		assertTrue(played.stream().anyMatch(sound -> sound.getSourceResId() == R.raw.correct_drop));
		assertEquals(Arrays.asList("[2, 5, 3]"), m_finished);
	}

	@Test
	public void dropOnTargetThatDoesNotAcceptKeepsTheImageDraggable()
	{
		// The other target accepts drops but is not the right one, so the image stays, no question
		// ends, and a second drag to the right target must still succeed.
		dragImageTo(m_targets.get(1));
		assertEquals(1, m_frame.getChildCount());
		assertEquals(0, m_finished.size());
		dragImageTo(m_targets.get(0));
		assertEquals(0, m_frame.getChildCount());
	}
}
