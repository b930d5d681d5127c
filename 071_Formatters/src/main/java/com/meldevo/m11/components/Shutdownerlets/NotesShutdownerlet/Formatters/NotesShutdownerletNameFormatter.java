/*
 * Returns a localized display name read from a resource bundle whose base name is built from a
 * location given at construction. The formatted object is ignored: both format methods return the
 * bundle's "name" entry, the one-argument form for the default locale and with failures turned
 * into null.
 */
package com.meldevo.m11.components.Shutdownerlets.NotesShutdownerlet.Formatters;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.debug.M11Debug;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

public class NotesShutdownerletNameFormatter implements IFormatter {
	public NotesShutdownerletNameFormatter(String theResourceFileLocation) {
		if (M11Debug.Invocations) M11Debug.enter(this);
		
		this.theResourceFileLocation = theResourceFileLocation;
			
		if (M11Debug.Invocations) M11Debug.exit(this);
	}
	public String format(Object o) {
		if (M11Debug.Invocations) M11Debug.enter(this);
		Locale locale = Locale.getDefault();
		try {
			// Any exception from the lookup, such as a missing bundle or key, is caught here, so
			// callers see null rather than an exception.
			return format(o, locale);
		} catch (Exception e) {
			if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment, "Default locale not supported");
		}  //  end-catch
		if (M11Debug.Invocations) M11Debug.exit(this);
		return null;
	}
	public String format(Object o, Locale locale) throws UnsupportedLocaleException {
		if (M11Debug.Invocations) M11Debug.enter(this);
		// The bundle base name is the location joined to "NotesShutdownerletNames" with "/", and
		// each platform separator in it turned into "/", so it resolves alike on every platform.
		ResourceBundle bundle = ResourceBundle.getBundle((theResourceFileLocation+"/"+kResourceBundle).replace(File.separatorChar, '/'), locale);
		if (M11Debug.Invocations) M11Debug.exit(this);
		// Throws MissingResourceException when no bundle or no "name" key is found for this
		// locale.
		return bundle.getString(kNotesShutdownerletNameKey);
	}
	private final String kNotesShutdownerletName = "Notes Shutdownerlet";
	private static final String kResourceBundle = "NotesShutdownerletNames";
	private static final String kNotesShutdownerletNameKey = "name";
	/**
	 * For example, location "com/x" gives the base name "com/x/NotesShutdownerletNames".
	 */
	private String theResourceFileLocation;
}
