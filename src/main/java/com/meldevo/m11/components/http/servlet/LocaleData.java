/*
 * Holds localized strings as Properties along with four locales: the set locale, the actual
 * locale, the web browser locale, and a resources locale derived from the first two.
 */
package com.meldevo.m11.components.http.servlet;

import java.util.Locale;
import java.util.Properties;

public class LocaleData {
	private Properties theProperties = new Properties();
	private Locale theLocale = null;
	private Locale theActualLocale = null;
	private Locale theResourcesLocale = null;
	private Locale theWebBrowserLocale = null;

	public LocaleData() {
	}
	
	public void setProperty(String key, String value) {
		theProperties.setProperty(key, value);
	}
	
	public String getProperty(String key) {
		// A null key returns null instead of reaching Properties.
		return (key == null ? null : theProperties.getProperty(key));
	}
	
	public Properties getProperties() {
		return theProperties;
	}
	
	public Locale getLocale() {
		return theLocale;
	}
	
	/**
	 * This also resets the resources locale, so setActualLocale must be called afterwards for the
	 * actual locale to take effect.
	 */
	public void setLocale(Locale locale) {
		theLocale = locale;
		theResourcesLocale = locale;
	}
	
	public Locale getActualLocale() {
		return theActualLocale;
	}
	
	public void setActualLocale(Locale locale) {
		theActualLocale = locale;
		initResourcesLocale();
	}
	
	private void initResourcesLocale() {
		// Needs non-null set and actual locales. Example: set en and actual de give de. An actual
		// locale equal to the set one, or one with empty language and country, gives the set
		// locale.
		if (!theLocale.equals(theActualLocale) && (theActualLocale.getCountry().length() > 0 || theActualLocale.getLanguage().length() > 0)) {		
			theResourcesLocale = theActualLocale;
		} else {
			theResourcesLocale = theLocale;
		}
	}
	
	public Locale getResourcesLocale() {
		return theResourcesLocale;
	}
	
	public Locale getWebBrowserLocale() {
		return theWebBrowserLocale;
	}
	
	public void setWebBrowserLocale(Locale locale) {
		theWebBrowserLocale = locale;
	}
}
