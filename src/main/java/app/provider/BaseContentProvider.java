/*
 * Abstract ContentProvider base exposing two process-wide statics through getters: a config built
 * once at class load and an atomic debug flag that starts false.
 */
package app.provider;

import android.content.ContentProvider;

import java.util.concurrent.atomic.AtomicBoolean;

import app.config.AppConfig;

public abstract class BaseContentProvider extends ContentProvider
{
  private static	AppConfig		  sConfig = AppConfig.create();
  private static	AtomicBoolean	sDebugEnabled = new AtomicBoolean(false);

  public static AppConfig getConfig() {
    return sConfig;
  }

  public static boolean isDebugEnabled() {
    return sDebugEnabled.get();
  }
}
