/*
 * Watches a fragment back stack and runs a callback once the entry named by a tag, and everything
 * above it, has been popped. installPopListener finds the tag's current index, or waits for the
 * tag to be pushed. A back-stack listener then compares the entry count with that index and
 * removes itself after firing.
 */
package com.fennevel;

import android.os.Handler;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

public abstract class FragmentPopListener {
	public static void installPopListener(final PopCallback callback, final FragmentManager manager, final String tag) {
		// -1 means the tag is not on the stack yet; the listener then checks each new top entry
		// for it.
		int startIndex = -1;
		int i = 0;
		while (i < manager.getBackStackEntryCount()) {
			FragmentManager.BackStackEntry entry = manager.getBackStackEntryAt(i);
			if (entry != null && tag != null && entry.getName() != null && entry.getName().equals(tag)) {
				startIndex = i;
				break;
			}
			++i;
		}
		final int finalStartIndex = startIndex;
		final FragmentManager.OnBackStackChangedListener listener = new FragmentManager.OnBackStackChangedListener() {
			int savedIndex;

			{
				this.savedIndex = finalStartIndex;
			}

			@Override
			public void onBackStackChanged() {
				// Index of the top entry, or -1 when the stack is empty. Example: the tag sits at
				// index 2 and the stack shrinks to 2 entries, so the top index is 1, which is
				// below 2, and onCleanup runs.
				final int currentEntryCount = manager.getBackStackEntryCount() - 1;
				if (this.savedIndex == -1) {
					if (currentEntryCount > -1) {
						String name = manager.getBackStackEntryAt(currentEntryCount).getName();
						if (name != null && name.equals(tag)) {
							this.savedIndex = currentEntryCount;
						}
					}
				} else if (currentEntryCount < this.savedIndex) {
					callback.onCleanup();
					if (Log.isLoggable("FragmentPopListener", Log.INFO)) {
						Log.i("FragmentPopListener", "Popped");
					}
					final FragmentManager.OnBackStackChangedListener currentListener = this;
					// Removal is posted to the current thread's looper, so it runs after this
					// callback has returned.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							if (Log.isLoggable("FragmentPopListener", Log.INFO)) {
								Log.i("FragmentPopListener", "Listener removed");
							}
							manager.removeOnBackStackChangedListener(currentListener);
						}
					});
				}
			}
		};
		manager.addOnBackStackChangedListener(listener);
	}

	public interface PopCallback {
		public void onCleanup();
	}
}
