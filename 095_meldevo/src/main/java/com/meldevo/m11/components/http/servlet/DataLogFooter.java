package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.ds.services.Security.http.AuthenticationFieldName;
import com.meldevo.m11.ds.services.Security.http.SecureFormHeader;
import com.meldevo.m11.ds.services.Security.http.SecurePageHeader;
import com.meldevo.m11.ds.services.dataLoggingGroup.EraseLogFile;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This JavaBean will allow a user to clear the data log.
 * 
 */
public class DataLogFooter extends M11Servlet {
    /**
     * This resource file is the same one DataLogHeader uses.
     */
    private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.DataLogView";

    // Page title
    private static final String kTitleOfPage = "TitleOfPage";
    private static final String kClearLogButton = "ClearLogButton";
    private static final String kRefreshLogButton = "RefreshLogButton";

    // Confirmation message resource
    private static final String kConfirmClear = "ClearLogConfirmation";

    // Character set resource, if it differs from the default.
    private static final String kCharSet = "CharacterSet";

    // Keys for fields in hashtables
    protected static final String[] theResourceKeys = {
    	kTitleOfPage,
    	kClearLogButton,
    	kRefreshLogButton,
        kConfirmClear,
        kCharSet
    };

public DataLogFooter()
{
    super();
    setServletSecurityType(2);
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
	PrintWriter out = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), userLoc.getProperty(kCharSet)));

	/* Generate header information */
	out.print("<html lang=\"");
    out.print(userLoc.getLocale().toString());
	out.println("\">");

    // Script for the buttons: both set the hidden "action" field of the
    // secure form and submit it; clearing asks for confirmation first.
    out.println("<SCRIPT LANGUAGE=\"JavaScript\">");
    out.println("<!--");
    out.println("function confirmAction() {");
    // The confirmation text is inserted inside a double-quoted script string, so the resource text
    // must not contain an unescaped double quote.
    out.println("return confirm(\"" + userLoc.getProperty(kConfirmClear) +
                   "\")}");

    out.println("function clearLog() {");
    out.println("\tif (confirmAction()) {");
    // The script expects index 1 to be the form written from the SecureFormHeader output, whose
    // hidden "action" field is set here. Adding a form earlier in the page shifts this index.
    out.println("\t\tdocument.forms[1].action.value =\"clear\"");
    // The handler is called by hand because a scripted submit() does not fire onsubmit. Keep this
    // call before submit().
    out.println("\t\tdocument.forms[1].onsubmit()");
    out.println("\t\tdocument.forms[1].submit()");
    out.println("\t}");
    out.println("}");

    out.println("function refreshLog() {");
    out.println("\tdocument.forms[1].action.value =\"refresh\"");
    out.println("\tdocument.forms[1].onsubmit()");
    out.println("\tdocument.forms[1].submit()");
    out.println("}");

    out.println("//-->");
    out.println("</SCRIPT>");

	// Page header output from the security service. It comes before the secure form, so the form
	// order the scripts rely on depends on it.
	out.println((String) get(SecurePageHeader.kOid, getSessionID()));

    // Using the request object, we can get the servlet path, which will
    // ensure that we use the action path straight back into this servlet.
    String sfOid = req.getServletPath();
    // The form posts back to this servlet's own path, so the submit reaches doPost below.
    out.println((String) get(SecureFormHeader.kOid, sfOid));

    // Both scripts fill this field, and doPost reads it as "action".
    out.println("   <INPUT type=hidden name=action></INPUT>");
    out.println("   </FORM>");

    // Which character set are we using?
    String charSetStr = userLoc.getProperty(kCharSet);

    // Generate the page contents.
    WebSpec.Generator(userLoc.getProperty(kTitleOfPage), out, charSetStr);

    out.println("   <table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
    out.println("      <tr>");
    out.println("           <td nowrap align=\"left\" bgcolor=\"#FFFFFF\"><hr width=\"100%\"></td>");
    out.println("      </tr>");
    out.println("      <tr>");
    out.println("           <td align=\"center\" width=\"100%\" bgcolor=\"#FFFFFF\">");
    out.println("               <table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
    out.println("                   <tr>");
    out.println("                       <td align=\"center\" width=\"50%\">");
    out.println("                           <form>");
    out.println("<font face=\"Verdana\" size=\"2\"><input type=\"button\" value=\"" + userLoc.getProperty(kClearLogButton) + "\" onclick=clearLog()></font>");
    out.println("                           </form>");
    out.println("                       </td>");
    out.println("                       <td align=\"center\" width=\"50%\">");
    out.println("                           <form>");
    out.println("<font face=\"Verdana\" size=\"2\"><input type=\"button\" value=\"" + userLoc.getProperty(kRefreshLogButton) + "\" onclick=refreshLog()></font>");
    out.println("                           </form>");
    out.println("                       </td>");
    out.println("                   </tr>");
    out.println("               </table>");
    out.println("           </td>");
    out.println("       </tr>");
    out.println("   </table>");
    out.println("</body>");
    out.println("</html>");

	// Closing flushes the page; nothing reaches the client until then.
	out.close();
}

/******************************************************************************
 * doPost receives an HTTP POST command from the client, processes it, and
 * sends back the HTTP response.
 * @param req a request object containing the query and other information from
 * the client about the client computer.
 * @param resp a response object containing the client's output stream.
 * @param query a Hashtable based on a comprehensive parsing of all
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
    // Form fields arrive as String arrays, and only the first value is checked.
    String[] action = (String[]) query.get("action");

    // Only "clear" erases the log. "refresh", any other value or a missing field skips straight to
    // the reload.
    if ((action != null) && (action[0].equals("clear")))
    {
	    set(EraseLogFile.kOid, new Object());
	}

    String authStr = (String)get(AuthenticationFieldName.kOid);
    // Builds the session query for the reload. For example, field name "auth" and session 1234
    // give "auth=1234".
    String reloadHref = authStr + "=" + getSessionID();

    // The erase above is requested before any output is written.
    PrintWriter out = new PrintWriter(resp.getOutputStream());

	/* Generate header information */
	out.print("<html lang=\"");
    out.print(userLoc.getLocale().toString());
	out.println("\">");
    out.println("<body>");

    // Reload the whole data log view so the current log contents are shown.
    out.println("<SCRIPT language=\"JavaScript\">");
    out.println("<!--");
    out.print("    ");
    // This replaces the parent frameset, so header, body and footer are all fetched again and the
    // body shows the log after any erase.
    out.println("parent.location=\"/datalogview?" + reloadHref + "\";");
    out.println("//-->");
    out.println("</SCRIPT>");
    out.println("</body></html>");

    out.close();
}

/**
 * Return an array of the keys used to retrieve a resource
 * 
 * @return an array of strings containing the keys used in this class.
 */
protected String[] getResourceKeys() {
    // The same static array is returned on every call.
    return theResourceKeys;
}

/**
 * Return the name of a property file.
 * 
 * @return the name of the class's property file in package notation.
 */
protected String getResourceFilename() {
    return theResourceFile;
}
}
