/*
 * Solves the background-count lesson by dragging digit cards from the drag row onto the odd cells
 * of the drop grid. The expected image for each cell is read by reflection from the drop grid's
 * adapter. That value matches both the tag of the right digit card and the drawable the cell shows
 * once it is filled. Other tests cover a refused digit, the star cost of extra drops, and adapter
 * view recycling.
 */
package com.obdavik.tech.mathschool.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.obdavik.tech.utils.CApplicationController.TSectionType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.DISPLAY)
public class CBackgroundCountLessonTest
{
	private CBackgroundCountLesson m_lesson;

	@Before
	public void start()
	{
		m_lesson = AppHost.startLesson(TSectionType.BG_COUNT, CBackgroundCountLesson.class);
		// 500 ms of looper time let the first scene be built before any test looks for the grids.
		AppHost.run(500);
	}

	private GridView dropGrid()
	{
		return (GridView) m_lesson.findViewById(42);
	}

	// The drag row: the other grid on the page.
	private GridView dragGrid()
	{
		// The drag row is the first child of the third child of patterns_layout; this depends on
		// that layout's order.
		ViewGroup dragLayout = (ViewGroup) ((ViewGroup) m_lesson.findViewById(R.id.patterns_layout)).getChildAt(2);
		return (GridView) dragLayout.getChildAt(0);
	}

	private int expected(int cell) throws Exception
	{
		Field answers = CQuestionDropGrid.class.getDeclaredField("m_dragCorrespondingImages");
		answers.setAccessible(true);
		// The array is indexed by drop-cell position; its entries are drawable ids, which are also
		// the digit cards' tags.
		return ((Integer[]) answers.get(dropGrid().getAdapter()))[cell];
	}

	private ImageView digit(int digitImage)
	{
		GridView row = dragGrid();
		// Returns the first card in the row whose tag equals the image id, or null if none does.
		for (int i = 0; i < row.getChildCount(); i++)
			if (row.getChildAt(i).getTag().equals(digitImage))
				return (ImageView) row.getChildAt(i);
		return null;
	}

	private ImageView wrongDigit() throws Exception
	{
		GridView row = dragGrid();
		for (int i = 0; i < row.getChildCount(); i++)
			if (!row.getChildAt(i).getTag().equals(expected(1)))
				return (ImageView) row.getChildAt(i);
		return null;
	}

	// The child touches the digit (its own touch listener starts the drag) and Android drops it on the cell.
	private void drag(ImageView digit, int cell)
	{
		long now = SystemClock.uptimeMillis();
		// The press lets the card's own touch listener start the drag before the drop arrives with
		// the card as its local state.
		digit.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		dropGrid().getChildAt(cell).dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setLocalState(digit).build());
	}

	private int shown(int cell)
	{
		// The cell's ImageView drawable, not its background, shows what has been placed in it.
		return shadowOf(((ImageView) dropGrid().getChildAt(cell)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void everySceneIsSolvedByDraggingTheCountsUpToTheFinish() throws Exception
	{
		for (int question = 1; question <= 23; question++)
		{
			GridView grid = dropGrid();
			Set<Object> offered = new HashSet<>();
			// The five cards offered must carry five different tags.
			for (int i = 0; i < 5; i++)
				offered.add(dragGrid().getChildAt(i).getTag());
			assertEquals(5, offered.size());
			// Only cells 1, 3 and 5 are filled; the other cells take no drop.
			for (int cell = 1; cell < 6; cell += 2)
			{
				int count = expected(cell);
				assertTrue(offered.contains(count));
				drag(digit(count), cell);
				assertEquals(count, shown(cell));
			}
			AppHost.run(2400);
			assertEquals(3, AppHost.stars(TSectionType.BG_COUNT, question));
			// After the twenty-third question no new grid follows, so the loop leaves before
			// waiting for one.
			if (question == 23)
				break;
			// Waits one second at a time until the adapter has built a new drop grid for the next
			// scene; the old instance compared by reference marks the switch.
			while (dropGrid() == grid)
				AppHost.run(1000);
			assertNotSame(grid, dropGrid());
		}
		AppHost.touchFinishDialog();
		assertEquals(12456, shadowOf(m_lesson).getResultCode());
	}

	@Test
	public void aWrongDigitIsRefusedAndEachExtraDropCostsAStar() throws Exception
	{
		drag(wrongDigit(), 1);
		// A refused digit leaves the cell showing the qm drawable.
		assertEquals(R.drawable.qm, shown(1));
		drag(digit(expected(1)), 1);
		drag(digit(expected(3)), 3);
		AppHost.run(2400);
		// With cell 5 still empty, no stars are stored even after 2400 ms.
		assertEquals(-1, AppHost.stars(TSectionType.BG_COUNT, 1));
		drag(digit(expected(5)), 5);
		AppHost.run(2400);
		// One extra drop lowers the result from 3 stars to 2.
		assertEquals(2, AppHost.stars(TSectionType.BG_COUNT, 1));
	}

	/** As a grid recycles: the view of position 0 comes back for position 1 and is shown and judged as cell 1. */
	@Test
	public void aRecycledCellShowsAndTakesTheItemOfItsNewPosition() throws Exception
	{
		CQuestionDragGrid digits = (CQuestionDragGrid) dragGrid().getAdapter();
		// Position 0's view is passed back as convertView for position 1, as a grid does when it
		// recycles a view.
		View card = digits.getView(1, digits.getView(0, null, dragGrid()), dragGrid());
		assertEquals(dragGrid().getChildAt(1).getTag(), card.getTag());
		CQuestionDropGrid cells = (CQuestionDropGrid) dropGrid().getAdapter();
		ImageView cell = (ImageView) cells.getView(1, cells.getView(0, null, dropGrid()), dropGrid());
		// The recycled cell must lose position 0's background and show qm again.
		assertNull(cell.getBackground());
		assertEquals(R.drawable.qm, shadowOf(cell.getDrawable()).getCreatedFromResId());
		((ViewGroup) m_lesson.findViewById(R.id.patterns_layout)).addView(cell);
		// The cell is attached to the page and then given the right digit for cell 1; the shown
		// drawable proves it is judged as position 1.
		cell.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setLocalState(digit(expected(1))).build());
		assertEquals(expected(1), shadowOf(cell.getDrawable()).getCreatedFromResId());
	}
}
