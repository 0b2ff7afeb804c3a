/*
 * Checks CMemoryManagement's two view-tree helpers on small trees built by hand: unbindDrawables
 * on a layout holding an image and a grid, and removeView called twice on one view.
 */
package com.obdavik.tech.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CMemoryManagementTest
{
	@Test
	public void unbindDrawablesEmptiesTheTreeButLeavesAGridViewAlone()
	{
		Context context = RuntimeEnvironment.getApplication();
		RelativeLayout root = new RelativeLayout(context);
		LinearLayout row = new LinearLayout(context);
		ImageView image = new ImageView(context);
		GridView grid = new GridView(context);
		// Two adapter rows give a count to read back after the unbind.
		grid.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new String[] {"1", "2"}));
		row.addView(image);
		row.addView(grid);
		root.addView(row);

		CMemoryManagement.unbindDrawables(root);

		// Both layouts end with no children, the grid included, yet the grid's adapter still
		// counts its two rows.
		assertEquals(0, root.getChildCount());
		assertEquals(0, row.getChildCount());
		assertEquals(2, grid.getAdapter().getCount());
	}

	@Test
	public void removeViewDetachesAndToleratesADetachedView()
	{
		Context context = RuntimeEnvironment.getApplication();
		RelativeLayout root = new RelativeLayout(context);
		ImageView image = new ImageView(context);
		root.addView(image);

		CMemoryManagement.removeView(image);
		// The second call gets a view that has no parent and must neither throw nor change
		// anything.
		CMemoryManagement.removeView(image);

		assertNull(image.getParent());
		assertEquals(0, root.getChildCount());
	}
}
