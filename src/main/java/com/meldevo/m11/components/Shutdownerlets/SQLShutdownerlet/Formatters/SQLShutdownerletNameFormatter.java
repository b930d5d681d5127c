/*
 * Looks up a localized display name stored under the key "name" in a resource bundle kept under a
 * configured location. The one-argument format uses the JVM default locale and turns any lookup
 * failure into null. The two-argument form builds the bundle path and fetches the string.
 */
package com.meldevo.m11.components.Shutdownerlets.SQLShutdownerlet.Formatters;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.debug.M11Debug;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

public class SQLShutdownerletNameFormatter 
  implements IFormatter
{

  /**
   * Base name of the bundle, appended to the configured location to form the full bundle name.
   */
  private static final String kResourceBundle = "SQLShutdownerletNames";
  private static final String kSQLShutdownerletNameKey ="name";
  private final String kSQLShutdownerletName = "SQL Shutdownerlet";

  private String theResourceFileLocation;

  public
  SQLShutdownerletNameFormatter (String theResourceFileLocation)
  {
    if (M11Debug.Invocations)
      M11Debug.enter (this);

      this.theResourceFileLocation = theResourceFileLocation;

    if (M11Debug.Invocations)
      M11Debug.exit (this);
  }

  public String
  format (Object theSQLShutdownerletName)
  {
    if (M11Debug.Invocations)
      M11Debug.enter (this);

    Locale	theDefaultLocale = 	Locale.getDefault();

    try
    {
      // Any exception from the lookup, such as a missing bundle or key, is caught below and
      // becomes a null result.
      return format(theSQLShutdownerletName,theDefaultLocale);
    }
    catch (Exception e)
    {
      if (M11Debug.Development)
        M11Debug.log (M11Debug.kSeverityDevelopment,"Default locale not supported");

      if (M11Debug.Invocations)
        M11Debug.exit (this);

      return null;
    }
  }

  public String
  format (Object theSQLShutdownerletName,Locale theLocale)
    throws UnsupportedLocaleException
  {
    // The bundle name is location, platform separator, then base name, with separators turned into
    // '/'; on Windows "conf" gives "conf\SQLShutdownerletNames", which becomes
    // "conf/SQLShutdownerletNames".
    if (M11Debug.Invocations)
      M11Debug.enter (this);

    // Create the resource bundle object
    ResourceBundle myResources =
	    ResourceBundle.getBundle ((theResourceFileLocation + java.io.File.separator + kResourceBundle).replace (java.io.File.separatorChar, '/'), theLocale);

	if (M11Debug.Invocations)
      M11Debug.exit (this);

    // If no localized bundle defines the key, ResourceBundle looks for it in the parent bundles.
    return myResources.getString(kSQLShutdownerletNameKey);
  }
}
