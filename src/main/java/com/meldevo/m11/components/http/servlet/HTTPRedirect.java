/*
 * Answers every GET and POST with a redirect to the URL given to the constructor. The URL goes
 * through encodeRedirectURL first, so a session id can be added when cookies are not in use.
 */
package com.meldevo.m11.components.http.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("serial")
public class HTTPRedirect extends HttpServlet {

	private String theRedirectURL = null;
	
	public HTTPRedirect(String inRedirectURL){
		theRedirectURL = inRedirectURL;
	}
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		
		resp.sendRedirect(resp.encodeRedirectURL(theRedirectURL));
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		
		doGet(req, resp);
	}
}
