/*
 * Renders the main page from one ApcPage, built once in the constructor with a single
 * "Michelangelo" section, and wraps its output between begin and end HTML debug comments.
 */
package com.meldevo.m11.components.webserver.pages;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.apc.ApcPage;
import com.meldevo.pcns.ServiceManager;

import lombok.NonNull;

/**
 * The main page, made up of the Michelangelo section.
 */
public class OmahaMainPage implements HTML {

	private ApcPage thePage;
	
	public OmahaMainPage(@NonNull ServiceManager sm) {
		thePage = new ApcPage(sm);
		thePage.addSection("Michelangelo");
	}
	
	@Override
	public StringBuilder toHTML(PageContext state) {
		StringBuilder hret = new StringBuilder();

		HTMLDebug.htmlComment(hret, "Begin OmahaMainPage");

		hret.append(thePage.toHTML(state));
		
		HTMLDebug.htmlComment(hret, "End OmahaMainPage");

		// Drops unused capacity from the builder before it is returned.
		hret.trimToSize();
		return hret;
	}

}
