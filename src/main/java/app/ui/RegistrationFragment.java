/*
 * Shows an email, password and confirmation form that registers a cloud account. Submit hides the
 * keyboard and checks each field in turn, then checks that both passwords match. Valid input is
 * stored in AppProperties, a progress dialog appears, and a CloudSession registers with this
 * fragment as its listener. Success starts cloud polling, shows a confirmation and pops the back
 * stack. Failure logs out and shows the session's own message.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.fennevel.custom.BaseFragment;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.cloudsync.CloudSession;
import app.cloudsync.CloudSync;
import app.cloudsync.LoginListener;
import app.core.ActivityHolder;
import app.feed.AppProperties;
import app.text.StringUtil;

public class RegistrationFragment extends BaseFragment implements LoginListener {

    /**
     * Created when a valid submit shows the spinner; both callbacks cancel it on the UI thread.
     */
    protected ProgressDialog progressDialog;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutResources.registration_fragment, container, false);

        Button b = (Button) rootView.findViewById(AlertResIds.register_submit_button);

        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                attemptRegistration();
            }
        });

        Button lb = (Button) rootView.findViewById(AlertResIds.register_login_button);
        lb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                // Returns to the previous screen by popping the back stack.
                getParentFragmentManager().popBackStack();
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Show the keyboard for the email field after a short delay.
        Runnable setFocusTask = new Runnable() {
            @Override
            public void run() {
                // A fragment detached during the 600 ms delay has no activity, so the focus step
                // is skipped.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // rootView is the view inflated in onCreateView; this lookup runs on the
                        // UI thread.
                        final EditText e = (EditText) rootView.findViewById(AlertResIds.register_email_input);
                        InputMethodManager mgr = (InputMethodManager) ActivityHolder
                                .getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);

                        mgr.showSoftInput(e, InputMethodManager.SHOW_FORCED);
                    }
                });
            }
        };

        final ScheduledExecutorService service = Executors
                .newSingleThreadScheduledExecutor();

        // Delay in milliseconds; the shutdown below still lets this one delayed task run before
        // the executor's thread ends.
        service.schedule(setFocusTask, (long) 600, TimeUnit.MILLISECONDS);
        service.shutdown();

    }

    public void attemptRegistration() {
        EditText un = (EditText) rootView.findViewById(AlertResIds.register_email_input);
        EditText up = (EditText) rootView.findViewById(AlertResIds.register_password_input);
        EditText upc = (EditText) rootView.findViewById(AlertResIds.register_confirm_password_input);

        String name = un.getText().toString();
        String pw = up.getText().toString();
        String pwc = upc.getText().toString();

        // Checks run as email, password, confirmation, then match; the first failure shows its
        // dialog and nothing is stored. For example, a password of abc with a confirmation of abd
        // passes the three emptiness checks and reaches the mismatch dialog.
        if (name != null && StringUtil.length(name) != 0) {
            if (pw != null && StringUtil.length(pw) != 0) {
                if (pwc != null && StringUtil.length(pwc) != 0) {
                    // check that both passwords match
                    if (!pw.equals(pwc)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Registration Failed")
                                .setMessage("Your passwords did not match. Please confirm you have typed your password correctly.")
                                .setPositiveButton("OK", null).show();
                        // Returning here leaves AppProperties and any session untouched.
                        return;
                    }
                    // Show a progress spinner, and kick off a background task to
                    // perform the registration.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The click runs on the UI thread, where runOnUiThread executes at
                            // once, so the dialog is set before register is called.
                            progressDialog = ProgressDialog.show(getActivity(), "", "Registering Account...", true);
                        }
                    });

                    // Stored under the same sscloud keys as the login form uses, before register
                    // starts.
                    AppProperties.setString("sscloud.username", name);
                    AppProperties.setString("sscloud.password", pw);
                    CloudSession c = new CloudSession();
                    c.setListener(this);
                    // The outcome arrives through the LoginListener callbacks below.
                    c.register();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Verify password")
                            .setMessage("Verify your password to confirm you have typed it correctly.")
                            .setPositiveButton("OK", null).show();
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Password Required").setPositiveButton("OK", null).show();
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Email Required").setPositiveButton("OK", null).show();
        }
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }

    @Override
    public void onLoginSucceeded(CloudSession session) {
        // A successful registration is reported through the login success callback.
        ActivityHolder.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onRegistered();
            }
        });
    }

    public void onRegistered() {
        // Polling starts on the calling thread before the UI work is posted.
        CloudSync.getInstance().startPollingAsync();
        ActivityHolder.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.cancel();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Registered!")
                        .setPositiveButton("OK", null)
                        .show();
                // The back stack is popped right after the dialog is shown, without waiting for
                // OK.
                getParentFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public void onLoginFailed(CloudSession session) {
        // Logout runs on the callback thread before the error is posted.
        CloudSync.getInstance().logout();
        ActivityHolder.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.cancel();
                AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                // The dialog text is the failing session's own message.
                b.setTitle("Oops").setMessage(session.getMessage()).setPositiveButton("OK", null).show();
            }
        });
    }


}
