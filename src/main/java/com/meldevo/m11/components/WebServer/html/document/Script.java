/*
 * Models a SCRIPT element whose language option is set at construction, to JavaScript unless a
 * language is passed; setSource adds the src option.
 */
package com.meldevo.m11.components.WebServer.html.document;

import com.meldevo.m11.components.webserver.html.HTMLTagWithOptions;

public class Script extends HTMLTagWithOptions
{
	private static final String kTag = "SCRIPT";
	
	private static final String kJavaScript = "JavaScript";
	
	private static final String kLanguageOption = "language";
	private static final String kSourceOption = "src";
	
	// ########## Constructors
	
	public Script()
	{
		setTag(Script.kTag);
		setLanguage(Script.kJavaScript);
	}
	
	public Script(String language)
	{
		setTag(Script.kTag);
		setLanguage(language);
	}
	
	// ********** Public Methods >>>>>>>>>>
	
	public void setLanguage(String language)
	{
		// Stored under the key language; both constructors call this, so it is set before any
		// caller can change it.
		setOption(Script.kLanguageOption, language);
	}
	
	public void setSource(String source)
	{
		setOption(Script.kSourceOption, source);
	}
}
