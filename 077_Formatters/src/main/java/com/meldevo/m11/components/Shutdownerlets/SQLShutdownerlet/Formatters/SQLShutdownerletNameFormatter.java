/*
 * Looks up a localized SQL Shutdownerlet name in a resource bundle found under a configured
 * location, reading the "name" key. The one-argument format uses the default locale and turns any
 * failure into null, while the two-argument form lets lookup exceptions reach its caller.
 */
package com.meldevo.m11.components.Shutdownerlets.SQLShutdownerlet.Formatters;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.debug.M11Debug;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

public
class SQLShutdownerletNameFormatter implements IFormatter {

  /**
   * The location is stored unchecked and becomes the prefix of the bundle base name on each format
   * call.
   */
  public SQLShutdownerletNameFormatter(String theResourceFileLocation) {
    if (M11Debug.Invocations) {M11Debug.enter(this);}
    this.theResourceFileLocation = theResourceFileLocation;
    if (M11Debug.Invocations) {M11Debug.exit(this);}
  }

  public String format(Object data) {
    if (M11Debug.Invocations) {M11Debug.enter(this);}
    Locale loc = Locale.getDefault();
    try {
      return format(data, loc);
    } catch(Exception e) {
      if (M11Debug.Development) {M11Debug.log(M11Debug.kSeverityDevelopment, "Default locale not supported");}
      if (M11Debug.Invocations) {M11Debug.exit(this);}
      return null;
    }
  }

  public String format (Object data, Locale loc)
    throws UnsupportedLocaleException {
      if (M11Debug.Invocations) {M11Debug.enter(this);}
      // The bundle base name joins the location and "SQLShutdownerletNames" with a forward
      // slash, and platform separators in the location become forward slashes too, so the lookup
      // path is the same on every operating system.
      ResourceBundle resourceBundle = 
        ResourceBundle.getBundle((theResourceFileLocation + "/" + kResourceBundle).replace(File.separatorChar, '/'), loc);
      if (M11Debug.Invocations) {M11Debug.exit(this);}
      return resourceBundle.getString(kSQLShutdownerletNameKey);
  }

  private String theResourceFileLocation;

  private final String kSQLShutdownerletName = "SQL Shutdownerlet";

  /**
   * With location "res" the base name becomes "res/SQLShutdownerletNames".
   */
  private static final String kResourceBundle = "SQLShutdownerletNames";

  private static final String kSQLShutdownerletNameKey = "name";
}
