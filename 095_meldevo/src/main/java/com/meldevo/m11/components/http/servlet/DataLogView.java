package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.ds.services.Security.http.AuthenticationFieldName;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This JavaBean will display the contents of the data log.
 *
 */
public class DataLogView extends M11Servlet {

public DataLogView()
{
    super();
    setServletSecurityType(1);
}

/******************************************************************************
 * doGet receives an HTTP GET command from the client, processes it, and
 * sends back the HTTP response.
 * @param req a request object containing the query and other information from
 * the client about the client computer.
 * @param resp a response object containing the client's output stream.
 * @param query a Hashtable, possibly null, based on a comprehensive parsing of all
 * WWW Form Encoding fields in the GET query string, both in the URL itself and in
 * any "searchPart" string sent in the request body.
 * @param userLoc a localeData object providing locale-specific resources
 * requested by servlet for this locale
 *
 * @exception Throws ServletException for Servlet-specific errors
 * @exception IOException if there's an error writing to the client
 ****************************************************************************/
protected void doGet(HttpServletRequest req, HttpServletResponse resp,
                                Hashtable query, LocaleData userLoc)
    throws ServletException, IOException
{
	PrintWriter out = new PrintWriter(resp.getOutputStream());
    String authStr = (String)get(AuthenticationFieldName.kOid);
    // For example, field name "auth" and session 1234 give "auth=1234", appended after "?" in each
    // frame source.
    String suffix = (String)(authStr + "=" + getSessionID());

	/* Generate header information */
	out.print("<html lang=\"");
    out.print(userLoc.getLocale().toString());
	out.println("\">");
    out.println("<head>");
    // The charset here is fixed, while the header and footer frames take theirs from the
    // CharacterSet resource.
    out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1252\">");
    out.println("<meta name=\"GENERATOR\" content=\"Microsoft FrontPage 4.0\">");
    out.println("<meta name=\"ProgId\" content=\"FrontPage.Editor.Document\">");
    out.println("<title>Data Log</title>");
    out.println("</head>");

    /* Frameset start: header, body and footer frames */
    out.println("<FRAMESET frameborder=\"0\" border=\"0\" framespacing=\"0\" rows=\"90,*,75\">");
    out.println("<noframes>");
    out.println("<body></body>");
    out.println("</noframes>");
    // Each frame URL carries the same field=session pair, so all three requests stay in the
    // caller's session.
    out.println("<FRAME name=\"header\" SRC=" + "\"/datalogheader" + "?" + suffix + "\"" + " marginwidth=\"0\" marginheight=\"0\" scrolling=\"no\" noresize>");
    out.println("<FRAME name=\"body\" SRC=" + "\"/datalogbody" + "?" + suffix + "\"" + " marginwidth=\"0\" marginheight=\"0\" scrolling=\"auto\" noresize>");
    // The footer's POST reload returns to /datalogview, which writes this frameset again.
    out.println("<FRAME name=\"footer\" SRC=" + "\"/datalogfooter" + "?" + suffix + "\"" + " marginwidth=\"0\" marginheight=\"0\" scrolling=\"no\" noresize>");


    /* Frameset end */
    out.println("</frameset>");
	out.println("</html>");
	// Closing flushes the frameset to the client.
	out.close();
}

/******************************************************************************
 * doPost receives an HTTP POST command from the client, processes it, and
 * sends back the HTTP response.
 * @param req a request object containing the query and other information from
 * the client about the client computer.
 * @param resp a response object containing the client's output stream.
 * @param query a Hashtable, possibly null, based on a comprehensive parsing of all
 * WWW Form Encoding fields in the POST query string, both in the URL itself and in
 * any "searchPart" string sent in the request body.
 * @param userLoc a localeData object providing locale-specific resources
 * requested by servlet for this locale
 *
 * @exception Throws ServletException for Servlet-specific errors
 * @exception IOException if there's an error writing to the client
 ****************************************************************************/
protected void doPost(HttpServletRequest req, HttpServletResponse resp,
                                 Hashtable query, LocaleData userLoc)
    throws ServletException, IOException
{
    // POST renders the same frameset as GET.
    doGet(req, resp, query, userLoc);
}

/**
 * Return an array of the keys used to retrieve a resource
 * 
 * @return an array of strings containing the keys used in this class.
 */
protected String[] getResourceKeys() {
    // No resource keys are used: every string on this page is fixed text.
    return null;
}

/**
 * Return the name of a property file.
 * 
 * @return the name of the class's property file in package notation.
 */
protected String getResourceFilename() {
    // No property file is used, matching the null key list above.
    return null;
}
}
