/*
 * Supplies ad displayers backed by AdMob. Every phone and symbol view gets one lazily built,
 * shared AdPriorityOptimizer, and each tablet request builds a fresh one. An optimizer is made
 * from one AdmobAdLoader per configured unit id plus a fallback loader, all at the size from
 * getAdSize.
 */
package com.fennevel.ads;

import com.google.android.gms.ads.AdSize;

import app.core.ActivityHolder;
import app.core.JsonConverter;

import java.util.ArrayList;
import java.util.List;

import app.feed.AppProperties;

public class AdmobPriorityAds extends AdPriorityOptimizer implements AdDisplayerFactory {
	
	private static AdPriorityOptimizer singleton;
	private AdPriorityOptimizer tabletOptimizer;
	/**
	 * SMART_BANNER on tablets or when the "bannerSizeOnly" property is set, BANNER otherwise.
	 */
	public static AdSize getAdSize() {
		boolean useLarge = ActivityHolder.getActivity().isTablet();
		useLarge = useLarge || AppProperties.getBoolean("AdmobPriorityAds.bannerSizeOnly", false);
		return useLarge ? AdSize.SMART_BANNER : AdSize.BANNER;
	}
	
	/**
	 * Built on first call and reused after that.
	 */
	public static AdPriorityOptimizer getSingleton() {
		if(singleton == null) {
			singleton = createOptimizer();
		}
		return singleton;
	}
	
	private static AdPriorityOptimizer createOptimizer() {
		String tunes = "[\"ca-app-pub-0000000000000000/0000000001\",\"ca-app-pub-0000000000000000/0000000002\",\"ca-app-pub-0000000000000000/0000000003\",\"ca-app-pub-0000000000000000/0000000004\",\"ca-app-pub-0000000000000000/0000000005\"]";
		// Unit ids come from a JSON array property, with the built-in list as default; list order
		// is the priority order.
		List<String> units = (List)JsonConverter.deserialize(AppProperties.getStringOrDefault("AdmobPriorityAds.units", tunes));
		List<AdRequester> requesters = new ArrayList<AdRequester>();
		AdSize adSize = getAdSize();
		for(String unit : units) {
			requesters.add(new AdmobAdLoader(ActivityHolder.getActivity(), unit, adSize));
		}
		String fallbackAdmobId = AdDisplayChooser.getFallbackAdmobId();
		AdmobAdLoader failRequester = new AdmobAdLoader(ActivityHolder.getActivity(), fallbackAdmobId, adSize);
		return new AdPriorityOptimizer(requesters, failRequester);
	}

	protected AdmobPriorityAds() {
		// The factory instance itself is built with no requesters and no fallback.
		super(null, null);
	}

	@Override
	public AdDisplayer createPhoneDisplayer(String cssLabel, Runnable revealDetail) {
		return getSingleton();
	}

	@Override
	public AdDisplayer createSymbolDetailsDisplayer(Runnable revealSymbolList) {
		return getSingleton();
	}

	@Override
	public AdDisplayer createSymbolListDisplayer(Runnable revealTableHeader) {
		return getSingleton();
	}

	@Override
	public AdDisplayer createTabletDisplayer(Runnable showPortfolios) {
		// Each call builds a new optimizer and replaces the previously stored one.
		this.tabletOptimizer = createOptimizer();
		return this.tabletOptimizer;
	}

	@Override
	public void disable() {
	}

}
