/*
 * A single callback that a paged scroller sends as it starts a page change.
 */
package com.obdavik.tech.utils;

public interface IPageScrollListener
{
	// Called before the scroll view scrolls to the page (one-based).
	void startScrollToPage(int pageNumber);
}
