/*
 * Runs on the UI thread and repositions the owner's book value line from the source captured by
 * the listener, doing nothing when that source is null.
 */
package com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes;

class RefreshRunnable implements Runnable {

	final TradesChangedListener listener;

	RefreshRunnable(TradesChangedListener listener) {
		this.listener = listener;
	}

	@Override public void run() {

		if (this.listener.source != null) {
			this.listener.owner.findLinePosition(this.listener.source.getSelection());		
		}						
	}		

}
