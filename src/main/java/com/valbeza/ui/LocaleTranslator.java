package com.valbeza.ui;

import com.valbeza.io.LineEndingInputFilter;
import com.valbeza.io.Log;
import com.valbeza.runtime.JRE;
import com.valbeza.util.DataFinder;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;

/**
 * LocaleTranslator is a class that fetches properties values for the user's
 * native language.
 *
 * The localized resources are read from a file named by the language and the
 * resourceExtension, e.g. language spanish and extension .resources give
 * spanish.resources. If no file is found for the user's language, the
 * defaultLanguage is tried, and finally English.
 *
 * Values missing from the localized resources are looked up in the English
 * resources.
 */
public class LocaleTranslator {

	/** English resources name */
	public static final String EnglishResources = "english";
	/** Spanish resources name */
	public static final String SpanishResources = "spanish";
	/** German resources name */
	public static final String GermanResources = "german";
	/** French resources name */
	public static final String FrenchResources = "french";
	/** Polish resources name */
	public static final String PolishResources = "polish";
	/** Japanese resources name */
	public static final String JapaneseResources = "japanese";
	/** Portugese resources name */
	public static final String PortugueseResources = "portuguese";
	/** Italian resources name */
	public static final String ItalianResources = "italian";
	/** Dutch resources name */
	public static final String DutchResources = "dutch";
	/** Default resources extension */
	public static final String DefaultExtension = ".resources";
	/** Name of the Locale log */
	public static final String LocaleLog = "locale";

	String resourceExtension = ".resources";
	String defaultLanguage = EnglishResources;
	/**
	 * Always this; used only for getClass() when loading class resources.
	 */
	LocaleTranslator localeTranslator;
	PropertyResourceBundle localizedBundle;
	PropertyResourceBundle defaultBundle;
	boolean inited = false;
	Log localeLog;

	private void init() {
		setResourceBundle();
		inited = true;
		log("inited LocaleTranslator");
	}

	/**
	 * Tries DataFinder, then the class resource stream, then the resource URL; each failure is
	 * logged and the next tried. Returns null if none works, including the NullPointerException
	 * when getResource finds nothing.
	 */
	private InputStream getResourceAsStream(final String resourceName) {
		InputStream stream = null;
		try {
			stream = DataFinder.getStream(resourceName);
		} catch (Exception e) {
			log(e);
		}
		if (stream == null) {
			try {
				stream = localeTranslator.getClass().getResourceAsStream(resourceName);
			} catch (Exception e) {
				log(e);
			}
		}
		if (stream == null) {
			try {
				final URL url = localeTranslator.getClass().getResource(resourceName);
				final InputStream in = url.openStream();
				stream = in;
			} catch (Exception e) {
				log(e);
			}
		}
		return stream;
	}

	/**
	 * Sets the font of a label.
	 */
	public static void setFont(javax.swing.JComponent component, java.awt.Font font) {
		component.setFont(font);
	}

	/**
	 * sets the resource bundle based on locale, resources extension, and default locale
	 *
	 */
	private void setResourceBundle() {
		final String native_es_lang = "es";
		final String native_pl_lang = "pl";
		final String native_pt_lang = "pt";
		final String native_se_lang = "se";
		final String native_nl_lang = "nl";
		log("setting resource bundle");
		boolean resources_found = false;
		InputStream stream = null;
		String resources_filename = null;
		String resources_default = null;
		final String native_language = Locale.getDefault().getLanguage();
		log("user's native language "+native_language);
		// Normalizes the extension, e.g. null becomes ".resources" and "res" becomes ".res".
		if (resourceExtension == null) {
			resourceExtension = DefaultExtension;
			log("using default resources");
		}
		if (!resourceExtension.startsWith(".")) {
			resourceExtension = "."+resourceExtension;
			log("added . to resourceExtension "+resourceExtension);
		}

		// English
		if (native_language.equals(Locale.ENGLISH.getLanguage())) {
			resources_filename = EnglishResources + resourceExtension;
			log("looking for resource filename "+resources_filename);
			stream = getResourceAsStream(resources_filename);
			if (stream != null) {
				resources_found = true;
			}
		}

		// Spanish
		if (!resources_found && native_language.equals(native_es_lang)) {
			resources_filename = SpanishResources + resourceExtension;
			log("looking for resource filename "+resources_filename);
			stream = getResourceAsStream(resources_filename);
			if (stream != null) {
				resources_found = true;
			}
		}

		// German
		if (!resources_found && native_language.equals(Locale.GERMAN.getLanguage())) {
			resources_filename = GermanResources + resourceExtension;
			log("looking for resource filename "+resources_filename);
			stream = getResourceAsStream(resources_filename);
			if (stream != null) {
				resources_found = true;
			}
		}

		// French
		if (!resources_found && native_language.equals(Locale.FRENCH.getLanguage())) {
			resources_filename = FrenchResources + resourceExtension;
			log("looking for resource filename "+resources_filename);
			stream = getResourceAsStream(resources_filename);
			if (stream != null) {
				resources_found = true;
			}
		}

		// Polish
		if (!resources_found && native_language.equals(native_pl_lang)) {
			resources_filename = PolishResources + resourceExtension;
			log("looking for resource filename "+resources_filename);
			stream = getResourceAsStream(resources_filename);
			if (stream != null) {
				resources_found = true;
			}
		}

		// Italian
		if (!resources_found && native_language.equals(Locale.ITALIAN.getLanguage())) {
			resources_filename = ItalianResources + resourceExtension;
			log("looking for resource filename "+resources_filename);
			stream = getResourceAsStream(resources_filename);
			if (stream != null) {
				resources_found = true;
			}
		}

		// Portuguese
		if (!resources_found && native_language.equals(native_pt_lang)) {
			resources_filename = PortugueseResources + resourceExtension;
			log("looking for resource filename "+resources_filename);
			stream = getResourceAsStream(resources_filename);
			if (stream != null) {
				resources_found = true;
			}
		}

		// Dutch
		if (!resources_found && native_language.equals(native_nl_lang)) {
			resources_filename = DutchResources + resourceExtension;
			log("looking for resource filename "+resources_filename);
			stream = getResourceAsStream(resources_filename);
			if (stream != null) {
				resources_found = true;
			}
		}

		// Japanese
		if (!resources_found && native_language.equals(Locale.JAPANESE.getLanguage())) {
			resources_filename = JapaneseResources + resourceExtension;
			log("looking for resource filename "+resources_filename);
			stream = getResourceAsStream(resources_filename);
			// Japanese counts only if font.properties.ja exists under the Java home's lib;
			// otherwise the default is tried. The home path is joined directly to "lib", so it
			// must end with a separator.
			if (stream != null) {
				// Try looking for a Japanese font
				String font_filename = "font.properties."+Locale.JAPANESE.getLanguage();
				File font_props = new File(JRE.getActiveJavaHome()+"lib", font_filename);
				if (font_props.exists()) {
					resources_found = true;
				} else {
					log("Japanese font *not* found");
				}
			}
		}

		// Default
		if (!resources_found) {
			resources_filename = defaultLanguage + resourceExtension;
			log("looking for default resource filename "+resources_filename);
			stream = getResourceAsStream(resources_filename);
			if (stream != null) {
				resources_found = true;
			}
		}

		// English ('cause we don't have any of the other languages)
		if (!resources_found) {
			resources_filename = EnglishResources + resourceExtension;
			log("looking for English resource filename "+resources_filename);
			stream = getResourceAsStream(resources_filename);
			if (stream != null) {
				resources_found = true;
			}
		}

		// Every failure below shows a note and exits the VM with status 0, so after init
		// localizedBundle is never null.
		if (resources_found) {
			if (resources_filename != null)
				log("found resources "+resources_filename);

			try {
				LineEndingInputFilter inputFilter = new LineEndingInputFilter(stream);
				inputFilter.setIsText(true);
				localizedBundle = new PropertyResourceBundle(inputFilter);
				log("returned from PropertyResourceBunde instantiation");
			} catch (Throwable e) { // catches errors also
				log("Exception getting local resources");
				UiUtilities.note("Exception getting local resources: "+e);
				System.exit(0);
			}

			// The English bundle is loaded even when it is also the localized one. If it is
			// absent, defaultBundle stays null and getString falls back to a blank.
			try {
				resources_default = EnglishResources + resourceExtension;
				InputStream in = getResourceAsStream(resources_default);
				if (in != null) {
					LineEndingInputFilter inputFilter = new LineEndingInputFilter(in);
					inputFilter.setIsText(true);
					defaultBundle = new PropertyResourceBundle(inputFilter);
					log("found default resources "+resources_default);
				}
			} catch (Exception e) {
				resources_default = EnglishResources + resourceExtension;
				log("Exception getting default resources "+resources_default);
				UiUtilities.note("Exception getting default resources "+resources_default+": "+e);
				System.exit(0);
			}
		} else {
			log("Unable to find any resources");
			UiUtilities.note("Unable to find any resources");
			System.exit(0);
		}
	}

	/**
	 * overrides the default language to a particular language and country
	 *
	 */
	public void setLocale(String lang, String cntry) {
		// Changes the JVM-wide default; bundles are chosen once in the constructor, so this does
		// not reload them.
		Locale.setDefault(new Locale(lang, cntry));
		log("setLocale to "+lang+" "+cntry);
	}

	/**
	 * gets the user language
	 *
	 */
	public String getLanguage() {
		log("getLanguage "+Locale.getDefault().getLanguage());
		return Locale.getDefault().getLanguage();
	}

	/**
	 * gets the user country
	 *
	 */
	public String getCountry() {
		log("getCountry "+Locale.getDefault().getCountry());
		return Locale.getDefault().getCountry();
	}

	/**
	 * sets the default language
	 *
	 */
	public void setDefaultLanguage(String language) {
		// Read only while the constructor runs init, so setting it afterwards changes nothing
		// loaded.
		defaultLanguage = language;
		log("setDefaultLanguage to "+defaultLanguage);
	}

	/**
	 * returns the default language
	 *
	 */
	public String getDefaultLanguage() {
		return defaultLanguage;
	}

	/**
	 * sets the localized resources extension
	 *
	 */
	public void setLanguageExtension(String extension) {
		log("setLanguageExtension from "+resourceExtension+" to "+extension);
		// Like the default language, this has no effect on bundles already loaded.
		resourceExtension = extension;
	}

	/**
	 * gets the localized resources extension
	 *
	 */
	public String getLanguageExtension() {
		log("getLanguageExtension "+resourceExtension);
		return resourceExtension;
	}

	/**
	 * returns the string for the given key.  If it is not in the language-specific resources,
	 * it checks the default resources.  If it is not there, it sets it to blank.
	 *
	 */
	public String getString(String key) {
		log("getString for "+key);
		// The constructor already runs init, so this only guards against a missing bundle.
		if (!inited) {
			log("! inited");
			init();
		}
		String value = null;
		try {
			value = localizedBundle.getString(key);
		} catch (MissingResourceException e) {
			value = null;
			log("value missing in locale file");
		}
		// A key present with an empty localized value returns "" unchanged; only a missing key
		// falls back to English.
		if (value == null) {
			// Look for default value
			try {
				if (defaultBundle != null)
					value = defaultBundle.getString(key);
			} catch (MissingResourceException e) {
				value = null;
				log("value missing in default file");
			}
			// A missing or empty English value becomes a single space, so callers never get null
			// here.
			if (value == null || value.length() == 0) {
				// Just return a blank
				value = " ";
				log("value set to blank");
			}
		}
		// Return the value
		log("value /"+value+"/");
		return value;
	}

	private void log(String s) {
		startLog();
		localeLog.write(s);
	}

	private void log(Exception e) {
		startLog();
		localeLog.write(e);
	}

	private void startLog() {
		// Created on first message, so logging works from the constructor onward.
		if (localeLog == null)
			localeLog = new Log(LocaleLog);
	}

	/**
	 * constructor for the Locale Translator
	 *
	 */
	public LocaleTranslator(String extension) {
		// Set before init, because resource loading calls getClass() on it.
		localeTranslator = this;
		resourceExtension = extension;
		init();
		log("LocaleTranslator instantiated with "+extension);
		log("resourceExtension is "+resourceExtension);
	}
}
