// Stand-in for androidx.appcompat.app.AlertDialog (AndroidX AppCompat): the platform AlertDialog, built by
// a Builder with the members the app calls.
package androidx.appcompat.app;

import android.content.Context;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private View view;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        /**
         * Builds a platform dialog with no theme argument, where AndroidX resolves the
         * alertDialogTheme attribute.
         */
        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(context);
            dialog.setTitle(title);
            if (view != null) {
                dialog.setView(view);
            }
            return dialog;
        }
    }
}
