/*
 * Looks up a localized display name from a resource bundle whose base name starts with a location
 * given at construction. The one-argument format uses the JVM default locale and delegates to the
 * two-argument form, which loads the bundle and returns its "name" entry. The object passed in
 * plays no part in the result.
 */
package com.meldevo.m11.components.Shutdownerlets.NotesShutdownerlet.Formatters;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.debug.M11Debug;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

public class NotesShutdownerletNameFormatter implements IFormatter {

   private static final String kResourceBundle = "NotesShutdownerletNames";

   private static final String kNotesShutdownerletNameKey = "name";
   private final String kNotesShutdownerletName = "Notes Shutdownerlet";
   /**
    * Directory-style prefix for the bundle base name, set only by the constructor.
    */
   private String theResourceFileLocation;
      
   public NotesShutdownerletNameFormatter(String theResourceFileLocation) {
      if (M11Debug.Invocations)
         M11Debug.enter(this);
      this.theResourceFileLocation = theResourceFileLocation;
      if (M11Debug.Invocations)
         M11Debug.exit(this);
   }

   public String format( Object obj ) {
      if (M11Debug.Invocations)
         M11Debug.enter(this);

      Locale aLocale = Locale.getDefault();

      // Catching Exception also covers the unchecked MissingResourceException from the bundle
      // lookup, so lookup failures end in null rather than propagating.
      try {
         return format(obj, aLocale);
      } catch (Exception e) {
         if (M11Debug.Development)
            M11Debug.log(M11Debug.kSeverityDevelopment, "Default locale not supported");
      }
      
      if (M11Debug.Invocations)
         M11Debug.exit(this);

      return null;
   }


   public String format( Object obj, Locale lcl ) throws UnsupportedLocaleException {
      if (M11Debug.Invocations)
         M11Debug.enter(this);
      
      // The bundle base name is the location joined to "NotesShutdownerletNames" with the platform
      // file separator, and every separator is then turned into the slash that ResourceBundle expects.
      ResourceBundle bundle = ResourceBundle.getBundle((theResourceFileLocation+File.separator+kResourceBundle).replace(File.separatorChar, '/'), lcl);

      if (M11Debug.Invocations)
         M11Debug.exit(this );
      // getString throws MissingResourceException if the loaded bundle has no "name" key.
      return bundle.getString(kNotesShutdownerletNameKey);
   }

}
