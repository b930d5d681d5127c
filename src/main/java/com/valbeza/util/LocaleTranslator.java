/*
 * Loads localized text from property files named for a language plus an extension, such as
 * "spanish.resources", and returns strings by key with %VARIABLE% placeholders filled in. The
 * constructor picks the file matching the default Locale's language, falls back to the configured
 * default language and then to English, and parses it into the localized bundle. When that file is
 * not the English one, the English file is also loaded as a fallback bundle for missing keys.
 * Files are looked up through DataFinder first and class resource lookup second. If no file can be
 * found or parsed, the user is shown an error and the process exits.
 */
package com.valbeza.util;

import com.valbeza.io.LineEndingInputFilter;
import com.valbeza.io.Log;
import com.valbeza.runtime.JRE;
import com.valbeza.ui.UserNotices;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;

public class LocaleTranslator {

   /**
    * Two-letter ISO codes for languages that java.util.Locale has no constant for.
    */
   static final String Spanish = "es";
   static final String Polish = "pl";
   static final String Portuguese = "pt";
   static final String Dutch = "nl";
   
   public static final String EnglishResources = "english";
   public static final String SpanishResources = "spanish";
   public static final String GermanResources = "german";
   public static final String FrenchResources = "french";
   public static final String PolishResources = "polish";
   public static final String JapaneseResources = "japanese";
   public static final String PortugueseResources = "portuguese";
   public static final String ItalianResources = "italian";
   public static final String DutchResources = "dutch";
   public static final String ChineseResources = "chinese";
   public static final String SimplifiedChineseResources = "simplified-chinese";
   public static final String TraditionalChineseResources = "traditional-chinese";
   
   /** The default file extension used for resources */
   public static final String DefaultExtension = ".resources";

   public static final String LocaleLog = "locale";

   /**
    * Shared by every instance and created on the first log call, so every message goes to the
    * single "locale" log.
    */
   private static Log localeLog;

   /**
    * Replaced by the constructor argument. A null value is later turned into DefaultExtension by
    * getResourceExtension.
    */
   private String 						resourceExtension = DefaultExtension;
   /**
    * Still "english" while the constructor runs, so only this value can act as the fallback during
    * loading.
    */
   private String                         defaultLanguage = EnglishResources;
   private PropertyResourceBundle 		localizedBundle;
   private PropertyResourceBundle 		defaultBundle;
   private boolean                        inited = false;
   private String                         activeLanguage = null;
   /**
    * Resource lookups use this object's runtime class, so relative names resolve against that
    * class's package.
    */
   private LocaleTranslator				localeTranslator = this;

   public LocaleTranslator (String resourceExtension) {
      super();
      this.resourceExtension = resourceExtension;
      // The bundles are loaded here, so calling setDefaultLanguage or setLanguageExtension
      // afterwards does not change which file is loaded.
      init();
      log("LocaleTranslator instantiated with " + resourceExtension);
      log("resourceExtension is " + this.resourceExtension);
   }
   
   private static void log (String message) {
      startLog ();
      localeLog.write (message);
   }

   private static void log (Exception exception) {
      startLog ();
      localeLog.write (exception);
   }

   private static void startLog () {

      if (localeLog == null) {
         localeLog = new Log(LocaleLog);
      }
   }

   private void init() {
   	setResourceBundle();
   	inited = true;
   	log("inited LocaleTranslator");
   }

   /**
    * Tries three lookups in turn, each only while nothing has been found: DataFinder.getStream,
    * then Class.getResourceAsStream, then opening the URL from Class.getResource. Exceptions from
    * each are logged, not thrown.
    */
   private InputStream getResourceAsStream(String path) {
   
   	  InputStream inputStream = null;
   
   	  try {
   		inputStream = DataFinder.getStream(path);
   	  } catch (RuntimeException e) {
		log(e);
   	  }
   
   	  Class theClass = null;
   	
   	  if (localeTranslator != null) {
		theClass = localeTranslator.getClass();
   	  }
   
   	  if (theClass != null && inputStream == null) {
      	try {
      		inputStream = theClass.getResourceAsStream(path);
      	} catch (Exception e) {
			log(e);
      	}
   	  }
   
   	  if (theClass != null && inputStream == null) {
      	try {
     	  	URL url = theClass.getResource(path);
     	  	if (url != null) {
     	    	inputStream = url.openStream();
     	  	} else {
     	    	log("unable to get url for " + path);
     	  	}
      	} catch (Exception e) {
			log(e);
      	}
   	  } else {
   	  	if (theClass == null) {
			log("unable to getClass");
   	  	} else {
			if (inputStream != null) {
				log("got stream, but still unable to get resource");
			} else {
				log("unknown error while getting resource as stream");
			}
   	  	}
   	  }
   
   	  return inputStream;    
   }

   public void setLocale(String language, String country) {
   	// Changes the JVM-wide default locale. Bundles that are already loaded are not reloaded.
   	Locale.setDefault(new Locale(language, country));
	log("setLocale to " + language + " " + country);
   }

   public String getLanguage() {
   	String value = Locale.getDefault().getLanguage();
	log("getLanguage " + value);
   	return value;
   }

   public String getCountry() {
   	String value = Locale.getDefault().getCountry();
	log("getCountry " + value);
   	return value;	
   }

   public void setDefaultLanguage(String language) {
      this.defaultLanguage = language;
      log("setDefaultLanguage to " + this.defaultLanguage);
   }

   public String getDefaultLanguage() {
      return defaultLanguage;
   }

   /**
    * Strips the resource extension from the file that was loaded. For example, "spanish.resources"
    * becomes "spanish". If no file was recorded, the default language is used instead.
    */
   public String getActiveLanguage() {
      String value;
      int i;
      value = activeLanguage;
      if (value == null) {
      	    value = defaultLanguage;
			log("using default language: " + value);
      }
      i = value.indexOf(resourceExtension);
      if (i != -1) {
         value = value.substring(0, i);
      }
      log("activeLanguage " + value);
      return value;
   }

   /**
    * Only later calls to getActiveLanguage and getLanguageExtension see the new extension; the
    * loaded bundles stay as they are.
    */
   public void setLanguageExtension(String extension) {
   	log("setLanguageExtension from " + resourceExtension + " to " + extension);
      resourceExtension = extension;
   }

   public String getLanguageExtension() {
   	log("getLanguageExtension " + resourceExtension);
      return resourceExtension;
   }

   // These little calls will let me set local keys with variables
   public String getString (String key) {
      // Passes a single space as the only variable, so every placeholder in the text becomes a
      // space.
      return getString (key, " ");
   }

   public String getString (String key, String variable) {
      return getString (key, new String [] {variable});
   }

   /**
    * Replaces each %VARIABLE% from left to right with the next variable. Once the variables run
    * out, the last one is reused. For "Copy %VARIABLE% to %VARIABLE%", {"a","b"} gives "Copy a to
    * b" and {"a"} gives "Copy a to a". A null array returns the raw text unchanged.
    */
   public String getString (String key, String [] variables) {
      StringArray value;
      String token;
      int i;
      int variableCount;

      value = null;

      String result = getRawString (key);
      if (result != null && variables != null) {
         value = new StringArray();
         value.setStrings(variables);
         i = 0;
         variableCount = value.getCount();
         int variableIndex = result.indexOf("%VARIABLE%");
         while (variableIndex != -1) {
         	token = value.getItem(i);
            // A null entry in the array is replaced by a single space.
            if (token == null) token = " ";
            result = result.substring(0, variableIndex) + token + result.substring(variableIndex + "%VARIABLE%".length());
            log("   new value /" + result + "/");
            variableIndex = result.indexOf("%VARIABLE%");
            // The index stops at the last variable, which is what makes the last variable repeat.
            if (i < (variableCount - 1)) i++;
         }
      }

      log("value /" + result + "/");

      return result;
   }

   /**
    * Looks in the localized bundle first, then in the English fallback bundle. A key missing from
    * both, or an empty fallback value, yields a single space. An empty value found in the
    * localized bundle is returned as it is.
    */
   private String getRawString (String key) {
      boolean found;
      String value;

      value = null;
      found = false;

      log("getString for " + key);

      if (!inited) {
         log("! inited");
         init();
      }

      try {
         value = localizedBundle.getString (key);
         found = true;
      } catch (MissingResourceException e) {
         found = false;
         log("value missing in locale file");
      }

      if (!found) {
         try {
            // defaultBundle stays null when the loaded file is the English one or the English file
            // was not found. A missing key then becomes a space.
            if (defaultBundle != null) {
               value = defaultBundle.getString (key);
               found = true;
            }
         } catch (MissingResourceException e) {
            found = false;
            log("value missing in default file");
         }

         if (!found || value == null || value.length() == 0) {
            value = " ";
            log("value set to blank");
         }
      }

      log("raw value /" + value + "/");

      return value;
   }

   private void setResourceBundle() {

      InputStream in;
      String language;
      String extension;

      log("setting resource bundle");

      in = null;

      // The language is taken from the JVM default locale at construction time.
      language = Locale.getDefault().getLanguage();
      log("user's native language " + language);
      extension = getResourceExtension();

      // Each test runs only while nothing has been found. Locale.SIMPLIFIED_CHINESE, CHINESE and
      // TRADITIONAL_CHINESE all share the code "zh", so for Chinese the simplified, plain and
      // traditional files are tried in that order.
      if (language.equals(Locale.ENGLISH.getLanguage())) in = findResources(EnglishResources + extension);
      if (in == null && language.equals(Spanish)) in = findResources(SpanishResources + extension);
      if (in == null && language.equals(Locale.GERMAN.getLanguage())) in = findResources(GermanResources + extension);
      if (in == null && language.equals(Locale.FRENCH.getLanguage())) in = findResources(FrenchResources + extension);
      if (in == null && language.equals(Polish)) in = findResources(PolishResources + extension);
      if (in == null && language.equals(Locale.ITALIAN.getLanguage())) in = findResources(ItalianResources + extension);
      if (in == null && language.equals(Portuguese)) in = findResources(PortugueseResources + extension);
      if (in == null && language.equals(Dutch)) in = findResources(DutchResources + extension);
      if (in == null && language.equals(Locale.JAPANESE.getLanguage())) {
      	InputStream japaneseIn = findResources(JapaneseResources + extension);
        if (japaneseIn != null) {
           // The Japanese file is used only if the active JRE has a matching font.properties file.
           // Otherwise the lookup falls through to the default language.
           if (fontFileExists(Locale.JAPANESE.getLanguage())) {
              in = japaneseIn;
           }
        }
      }
      if (in == null && language.equals(Locale.SIMPLIFIED_CHINESE.getLanguage())) in = findResources(SimplifiedChineseResources + extension);
      if (in == null && language.equals(Locale.CHINESE.getLanguage())) in = findResources(ChineseResources + extension);
      if (in == null && language.equals(Locale.TRADITIONAL_CHINESE.getLanguage())) in = findResources(TraditionalChineseResources + extension);


      if (in == null) {
      	// When defaultLanguage is "english", this repeats the English lookup.
      	log("looking for " + defaultLanguage + " resources");
         in = findResources(defaultLanguage + extension);
      }

      // This ensures we always have something
      if (in == null) {
      	log("looking for english resources");
         in = findResources(EnglishResources + extension);
         // Reached only when the default-language file is also missing. It resets the JVM default
         // locale to en_US so that it matches the English file.
         setLocale("en", "US");
      }

      if (in != null) {
         loadResources(in);
      } else {
         log("Unable to find any resources with extension: " + extension);
         (new UserNotices()).noteError ("Unable to find any resources with " + extension + " resources");
         // The process ends with status -1, so the constructor never returns without a localized
         // bundle.
         System.exit (-1);
      }

      return;
   }

   /** Check whether font file exists in the JRE we are using. */
   private boolean fontFileExists(String language) {
      // The path is built by plain concatenation, so the JRE home string must end with a
      // separator. For "ja", this checks <home>lib/font.properties.ja.
      File fontFile = new File(JRE.getActiveJavaHome() + "lib", "font.properties." + language);
      boolean result = fontFile.exists();
      log(fontFile.getName() + " exists: " + result);
      return result;
   }

   private InputStream findResources (String filename) {
      InputStream in;

      in = null;
      log("looking for resource filename " + filename);
      InputStream check = getResourceAsStream (filename);
      if (check != null) {
         // Records the file name with its extension, for example "german.resources".
         // getActiveLanguage strips the extension later.
         activeLanguage = filename;
         in = check;
         log("found resources " + activeLanguage);
      }

      return in;
   }

   /**
    * Parses the chosen stream into localizedBundle, showing an error and exiting if parsing fails.
    * Unless the chosen file is the English one, it then loads the English file into defaultBundle,
    * and finally closes every stream it opened.
    */
   private void loadResources (InputStream in) {

      LineEndingInputFilter rin;
      InputStream resourceStream;

      rin = null;
      resourceStream = null;

      try {
         try {
            rin = new LineEndingInputFilter (in);
            // Each stream is wrapped in a LineEndingInputFilter in text mode before
            // PropertyResourceBundle reads it.
            rin.setIsText(true);
            localizedBundle = new PropertyResourceBundle (rin);
            log("returned from PropertyResourceBunde instantiation");
         } catch (Exception e) {
            log("Exception getting local resources");
            (new UserNotices()).noteError ("Exception getting local resources: " + e);
            System.exit (-1);
         }
         if (rin != null) {
            rin.close ();
            rin = null;
         }

         try {
            String extension = EnglishResources + resourceExtension;
            // The English fallback is skipped when the loaded file is the English file itself.
            if (activeLanguage == null || !activeLanguage.equals(extension)) {
               resourceStream = getResourceAsStream (extension);
               if (resourceStream != null) {
                  rin = new LineEndingInputFilter(resourceStream);
                  rin.setIsText(true);
                  defaultBundle = new PropertyResourceBundle(rin);
                  log("found default resources " + extension);
               }
            }
         } catch (Exception e) {
         	String extension = EnglishResources + resourceExtension;
            log("Exception getting default resources " + extension);
         }

         if (rin != null) {
            rin.close ();
            rin = null;
         }

         if (resourceStream != null) {
            resourceStream.close ();
            resourceStream = null;
         }

         in.close();
      } catch (IOException e) {
         log(e);
      }

   }

   /**
    * Normalizes the extension and stores the result back in the field. For example, null becomes
    * ".resources" and "res" becomes ".res".
    */
   private String getResourceExtension() {

      if (resourceExtension == null) {
         resourceExtension = DefaultExtension;
			log("using default resources");
      }

      if (!resourceExtension.startsWith(".")) {
         resourceExtension = "." + resourceExtension;
			log("added . to resourceExtension " + resourceExtension);
      }

      return resourceExtension;
   }

}
