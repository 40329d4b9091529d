/*
 * Holds one value with an optional expiry time and optional positive offsets that push the expiry
 * later; updateValue replaces value and expiry and reports whether the value changed.
 */
package app.feed;

import android.util.Log;

import app.core.DateUtils;

import java.util.Date;
import java.util.Objects;

public class TimedCache {

  private Object value;
  private Date expiry = null;
  private int secondsOffset = 0;
  private int millisOffset = 0;
  private int minutesOffset = 0;
  private int hoursOffset = 0;

  public TimedCache(Object value) {
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  public Date getExpiry() {
    return expiry;
  }

  public boolean isExpired() {
    if (expiry == null) {
      return true;
    }

    return isExpiredAt(new Date());
  }

  /**
   * Expired when expiry or date is null, or when date is strictly after expiry plus the positive
   * offsets: expiry T with secondsOffset 30 and minutesOffset 1 expires only after T plus 90
   * seconds.
   */
  public boolean isExpiredAt(Date date) {

    if (expiry == null || date == null) {
      return true;
    }

    long expiryMillis = expiry.getTime();

    if (secondsOffset > 0) {
      expiryMillis += secondsOffset * 1000;
    }
    if (millisOffset > 0) {
      expiryMillis += millisOffset;
    }
    if (minutesOffset > 0) {
      expiryMillis += minutesOffset * 60 * 1000;
    }
    if (hoursOffset > 0) {
      expiryMillis += hoursOffset * 60 * 60 * 1000;
    }

    long ts = date.getTime();
    return ts > expiryMillis;
  }

  public TimedCache setMillisOffset(int ms) {
    millisOffset = ms;

    return this;
  }

  public TimedCache setSecondsOffset(int offset) {
    secondsOffset = offset;

    return this;
  }

  /**
   * Resets only the offsets; the expiry itself stays until clearExpiry or updateValue.
   */
  public TimedCache clearOffsets() {
    secondsOffset = 0;
    millisOffset = 0;

    minutesOffset = 0;
    hoursOffset = 0;

    return this;
  }

  public TimedCache clearExpiry() {
    expiry = null;

    return this;
  }

  public boolean updateValue(Object value, Date expiry) {

    // an expiry more than a week ahead is replaced by now
    if (expiry != null && DateUtils.secondsFromNow(604800.0).before(expiry)) {
      Log.i("problem", "TimeCached bad date!");
      expiry = new Date();
    }

    // Objects.equals handles null on either side; offsets set earlier still apply to the new
    // expiry.
    boolean equal = Objects.equals(this.value, value);

    this.value = value;
    this.expiry = expiry;

    return !equal;
  }
}
