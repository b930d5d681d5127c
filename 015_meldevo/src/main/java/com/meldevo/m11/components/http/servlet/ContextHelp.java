package com.meldevo.m11.components.http.servlet;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Redirects to a context-sensitive help page.
 *
 * @see <a href="M11Servlet.html#theResourceKeys" target="_m11doc">Keys Used by Base Class</a>
 */

public class ContextHelp extends M11Servlet {

	/**
	 * Resource Filename
	 */
	private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.ContextHelp";

	/**
	 * Key to get path and directory of help pages
	 */
	private static final String kHelpDirectory = "HelpDirectory";

	/**
	 * Key to get character set for help pages
	 */
	private static final String kCharSet = "CharacterSet";

	/**
	 * A list of all "self-provided" resource keys used by this class.
	 *
	 * @see #kHelpDirectory
	 * @see #kCharSet
	 * @see #getResourceKeys()
	 */
	protected static final String[] theResourceKeys = {kHelpDirectory, kCharSet};

	/**
	 * Constructor: sets the servlet security type
	 */
	public ContextHelp() {
		// This servlet uses security type 0, unlike the console pages, which use 2.
		setServletSecurityType(0);
	}

	/**
	 * Process a GET
	 *
	 * @param myRequest  servlet request object
	 * @param myResponse servlet response object
	 * @param thePageParameters hashtable of page parameters
	 * @param theData    localized resources
	 * @throws ServletException If an error occurs getting data or resources
	 * @throws IOException      If an error occurs getting data
	 */
	protected void doGet(HttpServletRequest myRequest, HttpServletResponse myResponse, Hashtable thePageParameters, LocaleData theData)
		throws ServletException, IOException {

		/*
		 * Set the nohelp flag in the session.
		 */
		myRequest.getSession().setAttribute("nohelp", true);

		/*
		 * Get the directory for the help files.
		 */
		String theDirectory = theData.getProperty(kHelpDirectory);

		/*
		 * get the help page
		 */
		String pageName = ((String[])thePageParameters.get("page"))[0];
		// The page name is checked before it is joined to the help directory, so a rejected name
		// never reaches the redirect.
		if (!isPageInHelpDirectory(pageName)) {
			myResponse.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		// A null page name passes the check and is joined as the text "null".
		String theNewPage = theDirectory + "/" + pageName;

		// cut the page at the first line break so nothing after it reaches the redirect
		if(theNewPage != null && theNewPage.indexOf((char)10) != -1)
		{
			// Text after a line feed is dropped so it cannot reach the redirect header; e.g.
			// "a.htm\nX" becomes "a.htm".
			theNewPage = theNewPage.substring(0, theNewPage.indexOf((char)10));
		}
		if(theNewPage != null && theNewPage.indexOf((char)13) != -1)
		{
			// Carriage returns are cut in the same way, after line feeds.
			theNewPage = theNewPage.substring(0, theNewPage.indexOf((char)13));
		}

		/*
		 * Redirect to this page
		 */
		myResponse.sendRedirect(myResponse.encodeRedirectURL(theNewPage));

	}

	/**
	 * Process a POST
	 *
	 * @param request  servlet request object
	 * @param response servlet response object
	 * @param current_page_data hashtable of output information
	 * @param data    localized resources
	 * @throws ServletException If an error occurs getting data or resources
	 * @throws IOException      If an error occurs getting data
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response, Hashtable current_page_data, LocaleData data)
		throws ServletException, IOException {
		// POST is served exactly like GET.
		doGet(request, response, current_page_data, data);
	}

	/**
	 * Checks that a page name is a relative path that stays inside the help directory
	 *
	 * @param pageName requested help page
	 * @return true if the page lies below the help directory
	 */
	private static boolean isPageInHelpDirectory(String pageName) {
		// A null name is accepted.
		if (pageName == null) {
			return true;
		}
		// Absolute paths and backslash separators are refused.
		if (pageName.startsWith("/") || pageName.indexOf('\\') != -1) {
			return false;
		}
		// Only the path part is checked; the query or anchor, whichever comes first, is cut off,
		// e.g. "a/b.htm?x#y" is checked as "a/b.htm".
		int end = pageName.length();
		int query = pageName.indexOf('?');
		if (query != -1 && query < end) {
			end = query;
		}
		int anchor = pageName.indexOf('#');
		if (anchor != -1 && anchor < end) {
			end = anchor;
		}
		String path = pageName.substring(0, end);
		// Any colon is refused, which rules out names that carry a scheme.
		if (path.indexOf(':') != -1) {
			return false;
		}
		// The limit -1 keeps trailing empty segments so every segment is checked.
		String[] segments = path.split("/", -1);
		for (int i = 0; i < segments.length; i++) {
			// Percent-encoded dots are decoded before the comparison, so "%2e%2E" is caught as
			// "..".
			String segment = segments[i].replace("%2e", ".").replace("%2E", ".");
			if (segment.equals("..")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Access to resource keys
	 * @return resource keys
	 */
	protected String[] getResourceKeys() {
		return theResourceKeys;
	}

	/**
	 * Access to resource file
	 * @return resource file
	 */
	protected String getResourceFilename() {
		return theResourceFile;
	}
}
