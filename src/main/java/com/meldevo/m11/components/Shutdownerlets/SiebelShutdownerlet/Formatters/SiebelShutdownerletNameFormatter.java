package com.meldevo.m11.components.Shutdownerlets.SiebelShutdownerlet.Formatters;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.debug.M11Debug;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 *
 *  The Siebel Shutdownerlet name formatter.
 */

public class SiebelShutdownerletNameFormatter implements IFormatter {



    private static final String kResourceBundle = "SiebelShutdownerletNames";


    private static final String kSiebelShutdownerletNameKey = "name";




    private final String kSiebelShutdownerletName = "Siebel Shutdownerlet";


    /*---------------------------------------------------------------------
     *  Instance Variables
     *---------------------------------------------------------------------
     */

    private String theResourceFileLocation;


  //-------------------------------------------------------------------
  //  Constructors
  //-------------------------------------------------------------------

    public SiebelShutdownerletNameFormatter(String aResourceFileLocation) {

        if (M11Debug.Invocations)
            M11Debug.enter(this);

           // The location is stored as given and is only combined with the bundle name when format
           // is called.
           theResourceFileLocation =
              aResourceFileLocation;
      if (M11Debug.Invocations)
            M11Debug.exit(this);
    }


  //-------------------------------------------------------------------
  //  Public Methods
  //-------------------------------------------------------------------

  /**
   *  Pass-thru to the format(Object, Locale) method using the
   *  current default Locale.
   */

    public String format(Object anObject) {

        if (M11Debug.Invocations)
            M11Debug.enter(this);

        // Any exception from the two-argument format is caught here and turned into a null return.
        // Callers of this overload must therefore handle null rather than an exception.
        try {

            Locale theLocale = Locale.getDefault();
            return this.format(anObject, theLocale);
        }
        catch(Exception e) {

            if (M11Debug.Development)
                M11Debug.log(M11Debug.kSeverityDevelopment,
                             "Default locale not supported");

            if (M11Debug.Invocations)
                M11Debug.exit(this);

            return null;
        }
    }


  /**
   *  Returns the name for the given Locale that is appropriate for
   *  use in context.
   */

    public String format(Object anObject, Locale aLocale)
                        throws UnsupportedLocaleException {

        if (M11Debug.Invocations)
            M11Debug.enter(this);

        // The bundle base name is the location joined to "SiebelShutdownerletNames" with
        // File.separator, each separator then turned into the slash that ResourceBundle expects.
        // ResourceBundle.getBundle throws MissingResourceException when no bundle
        // matches, and that unchecked exception propagates to the caller.
        ResourceBundle theResourceBundle =
            ResourceBundle.getBundle((
                theResourceFileLocation +
                File.separator + kResourceBundle).replace(File.separatorChar, '/'), aLocale);

        if (M11Debug.Invocations)
            M11Debug.exit(this);

        // getString throws MissingResourceException when the bundle has no "name" key. In that
        // case the exit trace above has already been logged.
        return theResourceBundle.getString(kSiebelShutdownerletNameKey);

     }


}
