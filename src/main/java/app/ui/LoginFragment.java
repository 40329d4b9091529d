/*
 * Shows an email and password form that starts a cloud session login. A submit click hides the
 * keyboard and validates the fields. Valid input is stored in AppProperties, a progress dialog
 * appears, and a CloudSession logs in with this fragment as its listener. Success starts cloud
 * polling and shows a confirmation whose OK pops the back stack. Failure logs out and shows an
 * error, and both outcomes cancel the shared progressDialog.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class LoginFragment extends BaseFragment implements LoginListener {

  /**
   * Assigned when a valid submit shows the spinner; both login callbacks cancel it.
   */
  private ProgressDialog progressDialog;

  private View rootView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    rootView = inflater.inflate(LayoutResources.login_fragment, container, false);

    Button b = (Button) rootView.findViewById(AlertResIds.login_submit_button);
    b.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        hideKeyboard();
        attemptLogin();
      }
    });

    Button registerButton = (Button) rootView.findViewById(AlertResIds.login_register_button);
    registerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        hideKeyboard();
        // Leaves the form by popping the back stack; no registration starts here.
        getParentFragmentManager().popBackStack();
      }
    });

    return this.rootView;
  }

  @Override
  public void onStart() {
    super.onStart();

    // Show the keyboard for the email field after a short delay.
    Runnable setFocusTask = new Runnable() {
      @Override
      public void run() {
        // The fragment may have been detached during the delay, so a missing activity skips the
        // keyboard step.
        Activity activity = getActivity();
        if (activity == null) {
          return;
        }
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Posted to the UI thread because the view lookup and the input method call are made
            // there.
            final EditText e = (EditText) rootView.findViewById(AlertResIds.login_email_input);
            InputMethodManager mgr = (InputMethodManager) ActivityHolder
                    .getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            mgr.showSoftInput(e, InputMethodManager.SHOW_FORCED);
          }
        });
      }
    };

    // Calling shutdown right after schedule still lets the delayed task run, under the executor's
    // default policy, and then lets its thread end.
    final ScheduledExecutorService service = Executors
        .newSingleThreadScheduledExecutor();

    service.schedule(setFocusTask, (long) 600, TimeUnit.MILLISECONDS);
    service.shutdown();

  }

  protected void attemptLogin() {
    EditText un = (EditText) rootView.findViewById(AlertResIds.login_email_input);
    EditText up = (EditText) rootView.findViewById(AlertResIds.login_password_input);

    String name = un.getText().toString();
    String pw = up.getText().toString();

    // Email is checked before password, so with both empty only Email Required is shown.
    if ((name != null && StringUtil.length(name) != 0)) {
      if ((pw != null && StringUtil.length(pw) != 0)) {
        // Show a progress spinner, and kick off a background task to
        // perform the user login attempt.

        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // The click runs on the UI thread, where runOnUiThread executes at once, so this
            // dialog exists before login is called.
            progressDialog = ProgressDialog.show(getActivity(), "",
                "Logging In...", true);
          }
        });

        // The credentials are saved before the session starts; the result comes back through the
        // LoginListener methods.
        AppProperties.setString("sscloud.username", name);
        AppProperties.setString("sscloud.password", pw);
        CloudSession c = new CloudSession();
        c.setListener(this);
        c.login();
      } else {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Password Required").setPositiveButton("OK", null)
            .show();
      }
    } else {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle("Email Required").setPositiveButton("OK", null).show();
    }
  }

  protected void hideKeyboard() {
    InputMethodManager imm = (InputMethodManager) getActivity()
            .getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
  }

  @Override
  public void onLoginSucceeded(CloudSession session) {
    // The listener may be called off the UI thread, so the completion steps are posted to it.
    ActivityHolder.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        onLoginComplete();
      }
    });
  }

  public void onLoginComplete() {
    // Polling starts on whichever thread runs this method, before the confirmation is posted.
    CloudSync.getInstance().startPollingAsync();
    progressDialog.cancel();
    ActivityHolder.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Logged In").setPositiveButton("OK",
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // The fragment leaves the back stack only when the user confirms.
                getParentFragmentManager().popBackStack();
              }
            }).show();
      }
    });
  }

  @Override
  public void onLoginFailed(CloudSession session) {
    progressDialog.cancel();
    ActivityHolder.getActivity().runOnUiThread(() -> showLoginFailure());
  }

  private void showLoginFailure() {
    // Logs out of cloud sync before the failure dialog is shown.
    CloudSync.getInstance().logout();
    progressDialog.cancel();
    AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
    b.setTitle("Login Failed")
            .setPositiveButton("OK", null)
            .show();
  }

}
