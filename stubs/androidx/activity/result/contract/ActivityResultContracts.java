// Stand-in for androidx.activity.result.contract.ActivityResultContracts (AndroidX Activity): the
// permission request contract.
package androidx.activity.result.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public final class ActivityResultContracts {

    private ActivityResultContracts() {
    }

    /**
     * Here only a holder of the action and extra names; in AndroidX this is itself a contract
     * whose result maps each permission to whether it was granted.
     */
    public static final class RequestMultiplePermissions {
        public static final String ACTION_REQUEST_PERMISSIONS =
                "androidx.activity.result.contract.action.REQUEST_PERMISSIONS";
        public static final String EXTRA_PERMISSIONS = "androidx.activity.result.contract.extra.PERMISSIONS";
        public static final String EXTRA_PERMISSION_GRANT_RESULTS =
                "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS";

        private RequestMultiplePermissions() {
        }
    }

    /** Asks for one permission; the result tells whether it was granted. */
    public static final class RequestPermission extends ActivityResultContract<String, Boolean> {

        @Override
        public Intent createIntent(Context context, String input) {
            return new Intent(RequestMultiplePermissions.ACTION_REQUEST_PERMISSIONS)
                    .putExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS, new String[] {input});
        }

        @Override
        public Boolean parseResult(int resultCode, Intent intent) {
            if (intent == null || resultCode != Activity.RESULT_OK) {
                return false;
            }
            int[] grantResults = intent.getIntArrayExtra(RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS);
            if (grantResults == null || grantResults.length == 0) {
                return false;
            }
            return grantResults[0] == PackageManager.PERMISSION_GRANTED;
        }
    }
}
