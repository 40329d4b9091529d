package com.fennevel.ads;

import java.util.List;

import app.core.ActivityHolder;

/**
 * The priority rotation for the orientation the activity has when it is built.
 */
public class AdPriorityOptimizer extends AdSingletonPriorityOptimizer {

	public AdPriorityOptimizer(List<AdRequester> requesters, AdRequester fallbackRequester) {
		super(requesters, fallbackRequester, ActivityHolder.getActivity().getResources().getConfiguration().orientation);
	}
}
