package com.meldevo.m11.components.webserver.html;

import java.util.Locale;

/**
 * Interface to manage localization support in HTML element.
 *
 */
public interface I18n {
	/**
	 * Called during a locale change. A change of locale forces a new resource
	 * bundle to be used.
	 * 
	 * @param aNewLocale New locale.
	 */
	public void changeLanguage(Locale aNewLocale);
}
