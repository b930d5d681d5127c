package com.meldevo.m11.components.Shutdownerlets.SQLShutdownerlet.Formatters;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.debug.M11Debug;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Formatter that returns the SQL Shutdownerlet's display name, read from the
 * "SQLShutdownerletNames" resource bundle under the configured location.
 */
public class SQLShutdownerletNameFormatter implements IFormatter
{
   //
   // Private Constant Members
   //
   private static final String kResourceBundle             = "SQLShutdownerletNames";
   private static final String kSQLShutdownerletNameKey    = "name";

   //
   // Public Constructors
   //
   public SQLShutdownerletNameFormatter(String theResourceFileLocation)
   {
      if(M11Debug.Invocations) M11Debug.enter(this);

      // Save the resource file name
      this.theResourceFileLocation = theResourceFileLocation;

      if(M11Debug.Invocations) M11Debug.exit(this);
   }

    /**
     * Function to format into the default locale
     * @param theObject Object to format
     * @return Is the string representation of theObject in the default Locale
     */
    public String format(Object theObject)
    {
       if(M11Debug.Invocations) M11Debug.enter(this);

       // Get the default locale
       Locale theDefaultLocale = Locale.getDefault();

       // Create the formatted string
       try {
          // The returned name depends only on the locale; theObject is not used in the lookup.
          return format(theObject, theDefaultLocale);
       }
       catch(Exception theException) {
          // Print a debug message if possible
          if(M11Debug.Development)
             M11Debug.log(M11Debug.kSeverityDevelopment, "Default locale not supported");
                          
          // On success the two-argument format has already logged the exit, so exit is logged here
          // only on the failure path. Any exception from the lookup, including a missing bundle or
          // key, yields null.
          if(M11Debug.Invocations) M11Debug.exit(this);
          return(null);
       }
    }

    /**
     * Function to format into the specified locale
     * @param theObject Object to format
     * @param theLocale Locale to format into
     * @return The string representation of theObject in the specified Locale
     */
    public String format(Object theObject, Locale theLocale)
       throws UnsupportedLocaleException
    {
       if(M11Debug.Invocations) M11Debug.enter(this);

       // Create the resource bundle path
       StringBuffer theResourceBundlePath = new StringBuffer();
       // With location "res", the base name becomes
       // "res/SQLShutdownerletNames"; platform separators in the location become '/'.
       theResourceBundlePath.append(theResourceFileLocation);
       theResourceBundlePath.append('/');
       theResourceBundlePath.append(kResourceBundle);

       // Create the resource bundle
       ResourceBundle theResourceBundle = ResourceBundle.getBundle(theResourceBundlePath.toString().replace(File.separatorChar, '/'), theLocale);

       // Exit is logged before the key lookup, so a missing "name" key throws after the exit has
       // been recorded.
       if(M11Debug.Invocations) M11Debug.exit(this);

       // Get the name
       return theResourceBundle.getString(kSQLShutdownerletNameKey);
    }
    //
    // Private Members
    //
    private String theResourceFileLocation;
    private final String kSQLShutdownerletName = "SQL Shutdownerlet";
}
