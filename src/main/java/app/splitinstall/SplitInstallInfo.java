/*
 * Holds the app Context and its package name, both captured once at construction. The constructor
 * is package-private, so instances are made inside app.splitinstall, for example by
 * SplitInstallInfoFactory.
 */
package app.splitinstall;

import android.content.Context;

import common.CurrencyPreferences;

public final class SplitInstallInfo 
{

  private final Context context;
  private final String packageName;


  private static final CurrencyPreferences logger = new CurrencyPreferences("SplitInstallInfoProvider");

  SplitInstallInfo(Context context) 
  {
    this.context = context;
    this.packageName = context.getPackageName();
  }

}
