/*
 * Turns any object into the localized display name of the Exchange Shutdownerlet by loading a
 * resource bundle from a configured location and reading its "name" entry. The object argument is
 * never read, so the result depends only on the locale. The one-argument form supplies the JVM
 * default locale and, if lookup fails, logs and returns null. The two-argument form lets lookup
 * exceptions propagate.
 */
package com.meldevo.m11.components.Shutdownerlets.ExchangeShutdownerlet.Formatters;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.debug.M11Debug;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

public class ExchangeShutdownerletNameFormatter
   implements IFormatter
{
   // Constructors 

   public ExchangeShutdownerletNameFormatter(final String theResourceFileLocation)
   {
      if (M11Debug.Invocations)
         M11Debug.enter(this);
      
      // No check is made: a null location is concatenated as the text "null" into the bundle base
      // name.
      this.theResourceFileLocation = theResourceFileLocation;
      
      if (M11Debug.Invocations)
         M11Debug.exit(this);
   }

   //Methods

   public String format(final Object theObject)
   {
      if (M11Debug.Invocations)
         M11Debug.enter(this);

      // The default is read on each call, so a changed default locale applies to the next call.
      Locale theLocale = Locale.getDefault();
      
      try
      {
         // Any exception, such as a missing bundle or key, ends here and yields null rather than
         // propagating.
         return format(theObject, theLocale);
      }
      catch(Exception theException)
      {
         if (M11Debug.Development)
            M11Debug.log(M11Debug.kSeverityDevelopment,"Default locale not supported");
         
         if (M11Debug.Invocations)
            M11Debug.exit(this);
         
         return null;
      }
   }

   public String format(final Object theObject, final Locale theLocale)
      throws UnsupportedLocaleException
   {
      if (M11Debug.Invocations)
         M11Debug.enter(this);
      
      // The bundle base name joins the configured location with a platform file separator, each
      // separator then turned into the slash that ResourceBundle expects.
      ResourceBundle theResourceBundle = ResourceBundle.getBundle((theResourceFileLocation + File.separator + kResourceBundle).replace(File.separatorChar, '/'),theLocale); 

	  if (M11Debug.Invocations)
		  M11Debug.exit(this);

      // getString throws MissingResourceException when the bundle has no "name" entry.
      return (theResourceBundle.getString(kExchangeShutdownerletNameKey));	 
		
   }

   // Instance data

   private String theResourceFileLocation;
   
   /**
    * Bundle base name, placed after the configured location.
    */
   private static final String kResourceBundle = "ExchangeShutdownerletNames";
   
   private static final String kExchangeShutdownerletNameKey = "name";
   
   private final String kExchangeShutdownerletName ="Exchange Shutdownerlet";
}
