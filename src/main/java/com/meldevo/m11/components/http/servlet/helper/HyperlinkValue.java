package com.meldevo.m11.components.http.servlet.helper;

import com.meldevo.m11.components.http.servlet.LocaleData;

/**
 * Represents a hyperlink value
 */
public class HyperlinkValue extends Value {

	/**
	 * Value href
	 */
	private String href = null;

	/**
	 * Public constructor
	 * @param value the display value
	 */
	public HyperlinkValue(String value) {
		super(value);
	}

	/**
	 * Public constructor
	 */
	public HyperlinkValue() {}

	/**
	 * Gets the href.
	 * @return the href
	 */
	public String getHref() {
		// Null until setHref is called.
		return href;
	}
	
	/**
	 * Sets the href from the locale property for the given key,
	 * falling back to the "ValueNotFound" property.
	 * @param locale the locale data
	 * @param key the property key
	 */
	public void setHref(LocaleData locale, String key) {
		// An empty or missing property falls back to the "ValueNotFound" text, so after this call
		// href is that fallback rather than blank.
		href = locale.getProperty(key);
		if (null == href || href.equals("")) {
			href = locale.getProperty("ValueNotFound");
		}
	}

	/**
	 * Determines if the value if a hyperlink based value.
	 * @return true
	 */
	@Override
	public boolean isHyperlinkValue() {
		// Always true, letting renderers treat this value as a link without a type check.
		return true;
	}

}
