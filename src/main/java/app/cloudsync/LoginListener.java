/*
 * Receives the outcome of a CloudSession login or registration attempt.
 */
package app.cloudsync;

public interface LoginListener {

    public void onLoginSucceeded(CloudSession cloudSession);

    public void onLoginFailed(CloudSession cloudSession);
}
