/*
 * Per-URL monitor whose result holds the leader's body, or null, for waiting threads.
 */
package app.core;

class InflightRequest {

  String result;
}
