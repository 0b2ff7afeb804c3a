/*
 * Builds ad tiles in a weighted rotation. Each getAppAd call picks an ad by credit, then makes a
 * tile of the given size with the ad's drawable as its background and the badge near the bottom. A
 * tap on the tile sends the ad's package to ObdavikAdsServices.showAppAtMarket. The credit array
 * is the only state kept between calls.
 */
package com.obdavik.tech.adsutils;

import android.app.Activity;
import android.util.Pair;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * Gives a tile for each call of getAppAd, taking the ads in turn. Each ad comes up as often as its
 * weight says, spread evenly; equal weights keep the list order. A tap on a tile opens the ad's
 * store page.
 */
public class AppAdsProvider
{
	private ArrayList<Pair<AppAd,Integer>> m_appAds;
	private int[] m_credits;
	private int m_width;
	private int m_height;
	private int m_badgeId;
	private Activity m_activity;
	private ObdavikAdsServices m_services;

	public AppAdsProvider(ArrayList<Pair<AppAd,Integer>> appAds, int width, int height, int badgeId, Activity activity, boolean isFullVersion)
	{
		m_appAds = appAds;
		// The credits are sized once, so the ad list must keep its size after construction.
		m_credits = new int[appAds.size()];
		m_width = width;
		m_height = height;
		m_badgeId = badgeId;
		m_activity = activity;
		m_services = new ObdavikAdsServices(activity);
	}

	public View getAppAd()
	{
		// Every ad earns its weight; the one with most credit is shown and pays the total back.
		int next = 0;
		int totalWeight = 0;
		for (int i = 0; i < m_appAds.size(); i++)
		{
			m_credits[i] += m_appAds.get(i).second;
			totalWeight += m_appAds.get(i).second;
			if (m_credits[i] > m_credits[next])
				next = i;
		}
		// The credits sum to zero after this line, so they stay bounded. With weights 10 and 5,
		// the credits go (10,5), pick a, giving (-5,5); then (5,10), pick b, giving (5,-5); then
		// (15,0), pick a, giving (0,0), and the cycle repeats. An empty list fails here, because
		// m_credits[0] does not exist.
		m_credits[next] -= totalWeight;
		final AppAd appAd = m_appAds.get(next).first;

		RelativeLayout layout = new RelativeLayout(m_activity);
		layout.setLayoutParams(new RelativeLayout.LayoutParams(m_width, m_height));
		layout.setBackgroundResource(appAd.m_appAdIcon);
		// (m_width - badgeWidth) / 2 is the side gap that centres a half-width badge. A 400-wide
		// tile gets a 200-wide badge with 100 on each side.
		int badgeWidth = m_width / 2;
		ImageService.addImageWithWidthToLayout(m_badgeId, badgeWidth, layout, (m_width - badgeWidth) / 2, 0, 0, m_height / 20, RelativeLayout.ALIGN_PARENT_BOTTOM, null);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// appAd is captured per tile, so each tile opens its own ad even after later calls
				// pick other ads.
				m_services.showAppAtMarket(appAd.m_appPackageName);
			}
		});
		return layout;
	}
}
