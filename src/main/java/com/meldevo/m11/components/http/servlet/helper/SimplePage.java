/*
 * Collects what a servlet needs to render one page: title, header, stylesheet and script lists,
 * label-value pairs, menus and an optional banner. The localized constructor resolves title and
 * header through LocaleData keys and may queue a language-specific message script. The add methods
 * skip entries already present, while the setters replace a whole list.
 */
package com.meldevo.m11.components.http.servlet.helper;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.m11.components.http.servlet.LocaleData;

import java.util.ArrayList;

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
		this.header = header		;
	}
	
	public SimplePage(LocaleData aLocale, String aTitleKey, String aHeaderKey){
		this(aLocale.getProperty(aTitleKey), aLocale.getProperty(aHeaderKey));
		// Language stays "en" unless the settings model supports the locale. Then "zh" becomes
		// "cn" and "pt" gets the "_BR" suffix, so Portuguese adds "/js/messages_pt_BR.js".
		// English, or any unsupported locale, adds no script.
		String language="en";
		String country = "";
		IPCBESettings lIPCBESettings = DataModelRegistry.getDataModel(IPCBESettings.class);
		if (lIPCBESettings.isLocaleSupported(aLocale.getResourcesLocale())){
		    language = aLocale.getResourcesLocale().getLanguage().toLowerCase();
		    if (language.equals("zh"))
			language="cn";
		    else if(language.equals("pt") )
		    country = "_BR";
		}
		if (!language.equals("en")){
		    	addScriptSource("/js/messages_"+language+country+".js");//Add messages for non English languages
		    
		}
		
	}
		  
	public String getHeader() {
		return header;
	}
	
	public void setHeader(String header) {
		this.header = header;
	}
	
	public void setHeader(LocaleData aLocale, String aKey) {
		setHeader(aLocale.getProperty(aKey));
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitle(LocaleData aLocale, String aKey) {
		setTitle(aLocale.getProperty(aKey));
	}

	public ArrayList<LabelValuePair> getLabelValuePairs() {
		return labelValuePairs;
	}

	public void setLabelValuePairs(ArrayList<LabelValuePair> aLabelValuePairs) {
		labelValuePairs = aLabelValuePairs;
	}

	public ArrayList<String> getScript() {
		return script;
	}

	public void setScript(ArrayList<String> aScript) {
		script = aScript;
	}
	
	/**
	 * Keeps insertion order and ignores a source already listed, so the constructor's message
	 * script is never added twice.
	 */
	public void addScriptSource(String aSource) {
		if (!scriptSource.contains(aSource)) {
			scriptSource.add(aSource);
		}
	}

	public ArrayList<String> getScriptSource() {
		return scriptSource;
	}

	/**
	 * Replaces the whole list, which drops the message script the localized constructor added.
	 */
	public void setScriptSource(ArrayList<String> scriptSource) {
		this.scriptSource = scriptSource;
	}

	/**
	 * Like addScriptSource, an exact duplicate string is added only once.
	 */
	public void addCSS(String aCSS) {
		if (!css.contains(aCSS)) {
			css.add(aCSS);
		}
	}

	public ArrayList<String> getCss() {
		return css;
	}

	public void setCss(ArrayList<String> css) {
		this.css = css;
	}
	
	/**
	 * True as soon as the list holds at least one menu; a list set to empty gives false.
	 */
	public boolean isMenuExists() {
		boolean exists = false;
		
		if (menus.size() > 0) {
			exists = true;
		}
		
		return exists;
	}
	
	
	public ArrayList<NewMenu> getMenus() {
		return menus;
	}

	public void setMenus(ArrayList<NewMenu> m) {
		menus = m;
	}
	
	/**
	 * The banner starts as null, so this stays false until setBanner gets a non-null value.
	 */
	public boolean isBannerExists(){
		return (null != banner);
	}
	public Banner getBanner(){
		return banner;
	}
	public void setBanner(Banner aBanner){
		banner=aBanner;
	}
}
