/*
 * Page model that a servlet fills before rendering: title, header, label/value rows, CSS and
 * script lists, menus and an optional banner. The locale-aware constructor treats title and header
 * as keys to look up and adds a locale-specific message script. The add methods keep the CSS and
 * script-source lists free of duplicates while preserving the order in which entries were added.
 */
package com.meldevo.m11.components.http.servlet.helper;

import com.meldevo.m11.components.http.servlet.LocaleData;

import java.util.ArrayList;
import java.util.Locale;

public class SimplePage {

	private ArrayList<LabelValuePair> labelValuePairs = new ArrayList<LabelValuePair>();
	private ArrayList<String> css = new ArrayList<String>();
	private ArrayList<String> script = new ArrayList<String>();
	private ArrayList<String> scriptSource = new ArrayList<String>();
	private String title = "";
	private String header = "";
	private Banner banner = null;
	
	private ArrayList<NewMenu> menus = new ArrayList<NewMenu>();
	
	public SimplePage(String title, String header) {
		this.title = title;
		this.header = header;
	}
	
	public SimplePage(LocaleData localeData, String title, String header) {
		// Here title and header are lookup keys, not display text.
		this(localeData.getProperty(title), localeData.getProperty(header));

		// Load the message script for Simplified Chinese and Japanese
		Locale locale = localeData.getResourcesLocale();
		// Chinese matches only with country CN, so a zh locale with another country gets no
		// script, while Japanese matches on language alone.
		if (locale.getLanguage().equals("zh") && locale.getCountry().equals("CN")) {
			addScriptSource("/js/messages_cn.js");
		}
		else if (locale.getLanguage().equals("ja")) {
			addScriptSource("/js/messages_ja.js");
		}
	}

	/**
	 * @return the header
	 */
	public String getHeader() {
		return header;
	}

	/**
	 * @param header the header to set
	 */
	public void setHeader(String header) {
		this.header = header;
	}
	
	public void setHeader(LocaleData localeData, String key) {
		setHeader(localeData.getProperty(key));
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setTitle(LocaleData localeData, String key) {
		setTitle(localeData.getProperty(key));
	}

	public ArrayList<LabelValuePair> getLabelValuePairs() {
		return labelValuePairs;
	}

	public void setLabelValuePairs(ArrayList<LabelValuePair> labelValuePairs) {
		this.labelValuePairs = labelValuePairs;
	}

	public ArrayList<String> getScript() {
		return script;
	}

	public void setScript(ArrayList<String> script) {
		this.script = script;
	}

	/**
	 * The duplicate check uses String equality, so adding the same path again is ignored and the
	 * first position is kept.
	 */
	public void addScriptSource(String scriptSource) {
		if (!this.scriptSource.contains(scriptSource)) {
			this.scriptSource.add(scriptSource);
		}
	}
	public ArrayList<String> getScriptSource() {
		return scriptSource;
	}

	/**
	 * Replaces the list reference, so later addScriptSource calls add to the list passed in here.
	 */
	public void setScriptSource(ArrayList<String> scriptSource) {
		this.scriptSource = scriptSource;
	}
	
	public void addCSS(String css) {
		if (!this.css.contains(css)) {
			this.css.add(css);
		}
	}
	
	public ArrayList<String> getCss() {
		return css;
	}

	public void setCss(ArrayList<String> css) {
		this.css = css;
	}
	
	/**
	 * A new page starts with an empty list, so this stays false until setMenus supplies a
	 * non-empty one.
	 */
	public boolean isMenuExists() {
		return menus.size() > 0;
	}
	
	public ArrayList<NewMenu> getMenus() {
		return menus;
	}

	public void setMenus(ArrayList<NewMenu> newMenus) {
		this.menus = newMenus;
	}
	
	/**
	 * The banner starts as null and stays optional, so renderers should test this before calling
	 * getBanner.
	 */
	public boolean isBannerExists() {
		return (null != banner);
	}
	
	public Banner getBanner() {
		return banner;
	}

	public void setBanner(Banner banner) {
		this.banner = banner;
	}
}
