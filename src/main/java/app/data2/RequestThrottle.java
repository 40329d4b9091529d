package app.data2;

import app.core.DateUtils;

import java.util.Date;

/**
 * Tracks request cadence so callers can respect a minimum interval.
 */
public class RequestThrottle {

  private long interval;
  private Date lastRequest;

  /**
   * Creates a throttle with the default interval.
   */
  public RequestThrottle() {
    super();
    // isTooSoon passes this value to secondsFromNow, so the interval is in seconds.
    setInterval(4);
  }

  /**
   * Returns the timestamp of the last checked request, if any.
   */
  public Date getLastRequest() {
    return lastRequest;
  }

  /**
   * Returns the configured interval.
   */
  public long getInterval() {
    return interval;
  }

  /**
   * Returns {@code true} when the previous check happened within the interval,
   * then records the current time as the last check.
   */
  public boolean isTooSoon() {
    boolean hasLast = getLastRequest() != null;
    boolean tooSoon = false;
    if (hasLast) {
      Date cutoff = DateUtils.secondsFromNow(-getInterval());
      // True when the previous check was less than interval seconds ago. Example: with interval 4
      // and a previous check 2 s ago, the cutoff (4 s ago) lies before it, so true.
      tooSoon = cutoff.before(getLastRequest());
    }
    // Recorded on every call, including ones that return true. The first call always returns
    // false.
    setLastRequest(new Date());
    return tooSoon;
  }

  /**
   * Updates the last request timestamp.
   */
  public void setLastRequest(Date lastRequest) {
    this.lastRequest = lastRequest;
  }

  /**
   * Sets the minimum interval between requests.
   */
  public void setInterval(long interval) {
    this.interval = interval;
  }
}
