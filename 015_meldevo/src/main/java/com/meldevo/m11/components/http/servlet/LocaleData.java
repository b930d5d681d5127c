/*
 * Holds the localized strings for one page together with the requested locale, the actual locale
 * and the locale used for resources. setLocale sets both the requested and the resources locale. A
 * later setActualLocale may then switch the resources locale, so it must come after a non-null
 * setLocale.
 */
package com.meldevo.m11.components.http.servlet;

import java.util.Locale;
import java.util.Properties;

/**
 * The LocaleData class stores localized strings together with the locales used to
 * resolve them. This represents most of the locale data for a given textual context.
 */
public class LocaleData
{
   private Properties theProperties = new Properties();
   private Locale theLocale = null;
   private Locale theActualLocale = null;
   private Locale theResourcesLocale = null;

   public LocaleData()
   {
      super();
   }


   public void setProperty(String theKey, String theValue)
   {
      theProperties.setProperty(theKey, theValue);
   }


   public String getProperty(String theKey)
   {
      return (null != theKey) ? theProperties.getProperty(theKey) : null;
   }


   public Properties getProperties()
   {
      // Returns the live table, so edits made through it change what getProperty returns.
      return theProperties;
   }


   public Locale getLocale()
   {
      return theLocale;
   }
   
   public void setLocale(Locale theLocale)
   {
      this.theLocale = theLocale;
      theResourcesLocale = theLocale;
   }
   
   public Locale getActualLocale()
   {
      return theActualLocale;
   }
   
   public void setActualLocale(Locale theActualLocale)
   {
      this.theActualLocale = theActualLocale;
      initResourcesLocale();
   }
   
   private void initResourcesLocale()
   {
      // Example: locale en_US and actual de_DE differ and de_DE is non-empty, so resources use
      // de_DE; an actual locale with empty language and country keeps en_US.
      if (!theLocale.equals(theActualLocale) && 
          (theActualLocale.getCountry().length() > 0 || theActualLocale.getLanguage().length() > 0))
         theResourcesLocale = theActualLocale;

      else
         theResourcesLocale = theLocale;
   }

   public Locale getResourcesLocale()
   {
      return theResourcesLocale;
   }
}
