/*
 * Loads a form for an Activity, reporting failure through LoadCallback with a FormError.
 */
package consent;

import android.app.Activity;

public interface ConsentFormLoader {

  void loadForm(Activity activity, LoadCallback callback);

  interface LoadCallback {
	void onFormLoadFailure(FormError error);
  }
}
