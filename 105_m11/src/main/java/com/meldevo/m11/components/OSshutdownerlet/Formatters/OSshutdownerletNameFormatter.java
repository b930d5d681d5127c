package com.meldevo.m11.components.OSshutdownerlet.Formatters;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.debug.DEBUG;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 *A formatter that returns the name of the OS Shutdownerlet in the Locale
 *specified.
 */
public class OSshutdownerletNameFormatter implements IFormatter
{

  //******************************************************
  //Constructor
  /**
   *
   *
   * @param filelocation type String
   */
  public OSshutdownerletNameFormatter(String filelocation)
  {
    this.theResourceFileLocation = filelocation;
  }


  /**
   * @see com.meldevo.m11.arch.IFormatter#format
   *(java.lang.Object, java.util.Locale)
   *
   * @param os type Object
   * @param l type Locale
   * @return java.lang.String
   */
  public String format(Object os, Locale l) throws UnsupportedLocaleException
  {
    ResourceBundle lb;

    // The bundle base name is the directory, a forward slash and OSshutdownerletNames, each
    // platform separator in the directory also turned into a forward slash; if
    // no bundle is found, getBundle throws MissingResourceException.
    lb = ResourceBundle.getBundle(
        (theResourceFileLocation + "/" + kResourceBundle).replace(File.separatorChar, '/'), l);
    // @todo The string format should be:
    // kOSshutdownerletNameKey + l.getLanguage() + l.getCountry()
    return lb.getString(kOSshutdownerletNameKey);
  }

  //******************************************************

  /**
   * Locale is defaulted to the User's default language.
   *
   *
   * @param os type Object
   * @return java.lang.String
   */
  public String format(Object os)
  {
    String returnValue;
    Locale l = Locale.getDefault();

    try
    {
      // Any failure, including a missing bundle or key, gives a null name instead of an exception.
      returnValue = format(os, l);
    }
    catch(Exception e)
    {
      DEBUG.Log("OS Shutdownerlet", "format: Default locale not supported");
      returnValue = null;
    }
    return returnValue;
  }


  //*****************************************************
  //Private member variables
  private String theResourceFileLocation;
  private static final String kResourceBundle = "OSshutdownerletNames";
  private static final String kOSshutdownerletNameKey = "name";

  private final String kOSshutdonwerletName =
      "OS Shutdownerlet";
}
