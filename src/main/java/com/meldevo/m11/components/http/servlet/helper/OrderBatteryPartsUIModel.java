/*
 * Holds the rbc URL and SKU values for display, with localized not-found text standing in for a
 * missing SKU.
 */
package com.meldevo.m11.components.http.servlet.helper;

import com.meldevo.m11.components.http.servlet.LocaleData;

import org.apache.log4j.Logger;

public class OrderBatteryPartsUIModel {
	private static Logger logger = Logger.getLogger(OrderBatteryPartsUIModel.class);
	private LocaleData locale = null;
	private String rbcURL;
	private String rbcSKU;

	public OrderBatteryPartsUIModel(LocaleData aLocale) {
		locale = aLocale;
	}

	public String getRbcURL() {
		return rbcURL;
	}

	public void setRbcURL(String rbcURL) {
		this.rbcURL = rbcURL;
	}

	public String getRbcSKU() {
		return rbcSKU;
	}

	public void setRbcSKU(String rbcSKU) {
		// A null or empty SKU is replaced using the locale given to the constructor, so that
		// locale must not be null in this case.
		if (null == rbcSKU || rbcSKU.equals("")) {
			rbcSKU = locale.getProperty("ValueNotFound");
		}
		this.rbcSKU = rbcSKU;
	}
	
	@Override
	public String toString() {
		return "rbcURL: " + rbcURL + ", rbcSKU: " + rbcSKU;
	}
}
