/*
 * An event bus listener that posts a RefreshRunnable to the UI thread. This repositions the
 * owner's book value line using the source captured when the listener was built.
 */
package com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes;

import app.core.ActivityHolder;
import app.core.Event;
import app.core.Listener;
import app.feed.ChartSource;

class TradesChangedListener implements Listener {

	final BookValueLineOverlayType owner;
	final ChartSource source;

	TradesChangedListener(BookValueLineOverlayType owner, ChartSource source) {
		this.owner = owner;
		this.source = source;
	}

	@Override public void onEvent(Event evt) {
		ActivityHolder.getActivity().runOnUiThread(new RefreshRunnable(this));
	}


}
