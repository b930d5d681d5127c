package com.meldevo.m11.components.http.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Frameset page that joins the header, body and footer servlets into one event log view.
 */
public class EventLogView extends M11Servlet {

	public EventLogView() {
		super();
		// Security type 1, lower than the footer's 2; the footer's clear action is held to the
		// stricter level.
		setServletSecurityType( 1) ;
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp,
								Hashtable paramInfo, LocaleData localeData) 
				throws javax.servlet.ServletException, java.io.IOException {
		// Since this is just the frame, which acts more like a header 
		// file, prevent help from displaying. This will be the case for all
		// files that use frames. 
		req.getSession().setAttribute("nohelp" , true);
		
		PrintWriter ppout = resp.getWriter();

		WebSpec.Doctype(ppout);    // Outputs <!Doctype...>
		ppout.print("<html lang=\"");
		ppout.print(localeData.getResourcesLocale().toString());
		ppout.println("\">");
		ppout.println("<head>");
		// The charset is written into the page itself, since a frameset page has no Generator call
		// to do it.
		ppout.println("<meta http-equiv=\"Content-Type\" content=\"text/html; " +
								"charset=" + getCharacterEncoding(req) + "\">");
		ppout.println("<title>Event Log</title>");
		ppout.println("</head>");

      // Rows of 60 and 75 pixels give fixed header and footer heights; the body frame takes what
      // is left.
      ppout.println("<FRAMESET frameborder=\"0\" border=\"0\" " +
      								"framespacing=\"0\" rows=\"60,*,75\">");
      ppout.println("<noframes>");
      ppout.println("<body></body>");
      ppout.println("</noframes>");
      // These print statements need to have a  'response.encodeURL("...")'
      // around path so the encodeURL can detect whether or not it is needed
      // to encode the url with session ID appended and if it is needed, it 
      // will automatically add it.

      ppout.print("<FRAME name=\"header\" SRC=\"");
      ppout.print(resp.encodeURL("/eventlogheader"));
      ppout.println("\" marginwidth=\"0\" marginheight=\"0\" " +
                                    "scrolling=\"auto\" noresize>");
      // Body frame
      ppout.print("<FRAME name=\"body\" SRC=\"");
      ppout.print(resp.encodeURL("/eventlogbody"));
      ppout.println("\" marginwidth=\"0\" marginheight=\"0\" " +
                                          "scrolling=\"auto\" noresize>");
      // The frame name "footer" and the path "/eventlogfooter" lead to EventLogFooter, whose POST
      // reloads this frameset through "/eventlogview".
      ppout.print("<FRAME name=\"footer\" SRC=\"");
      ppout.print(resp.encodeURL("/eventlogfooter"));
      ppout.println("\" marginwidth=\"0\" marginheight=\"0\" " +
                                          "scrolling=\"auto\" noresize>");
      ppout.println("</frameset>");
		ppout.println("</html>");

		ppout.close();
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp,
									Hashtable paramInfo, LocaleData localeData)
				throws javax.servlet.ServletException, java.io.IOException {
		// During a POST, just display the GET form.
		doGet(req, resp, paramInfo, localeData);
	}

	// This page has no resource keys of its own.
	protected String[] getResourceKeys() {
		// A null key list and null file name mean nothing is loaded for this page, which is why
		// the title above is fixed text.
		return null;
	}

	protected String getResourceFilename() {
		return null;
	}

}
