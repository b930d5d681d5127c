/*
 * Serves the footer frame of the event log view. A GET writes a page with two buttons whose
 * scripts put "clear" or "refresh" into a hidden action field of the secure form and submit it. A
 * POST erases the log file only when action is "clear". It then answers with a script that reloads
 * the parent frameset from /eventlogview, carrying the authentication field and session ID in the
 * query. All visible text comes from the EventsLog resource bundle through the keys this class
 * declares.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.ds.services.Security.http.AuthenticationFieldName;
import com.meldevo.m11.ds.services.Security.http.SecureFormHeader;
import com.meldevo.m11.ds.services.Security.http.SecurePageHeader;
import com.meldevo.m11.ds.services.eventLoggingGroup.EraseLogFile;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is the event log frame footer. 
 * It has 2 buttons: Erase event log file and refresh event log.
 */

public class EventLogFooter extends M11Servlet
{
    // name of the ResourceBundle file
    private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.EventsLog";

    // resource keys for ResourceBundle
    private static final String kTitleOfPage  = "TitleOfPage";
    private static final String kClearLogButton    = "ClearLogButton";
    private static final String kRefreshLogButton    = "RefreshLogButton";
    private static final String kConfirmClear     = "ClearLogConfirmation";
    /**
     * This key supplies both the encoding of the GET writer and the character set passed to the
     * page generator.
     */
    private static final String kCharSet      = "CharacterSet";

    // array for adding resource keys
    protected static final String[] theResourceKeys =
        {
        kTitleOfPage,
        kClearLogButton,
        kRefreshLogButton,
        kConfirmClear,
        kCharSet,
        };

    public EventLogFooter()
    {
        setServletSecurityType(2);
    }

    /**
     * Prints the clear event log button and the refresh event log button.
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @param params Hashtable
     * @param locale LocaleData
     * @exception IOException
     */
    protected void doGet(
        HttpServletRequest request,
        HttpServletResponse response,
        Hashtable params,
        LocaleData locale)
        throws ServletException, IOException
    {
        //output reply page using servlet writer

        PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), locale.getProperty(kCharSet)));

        // output page header
        out.print("<html lang=\"");
        out.print(locale.getLocale().toString());
        out.println("\">");

        out.println("<SCRIPT LANGUAGE=\"JavaScript\">");
        out.println("<!--");
        out.println("function confirmAction() {");
        // confirmAction returns the browser's confirm result, so clearLog submits only when the
        // user accepts the localized confirmation text.
        out.println("return confirm(\"" + locale.getProperty(kConfirmClear) + "\")}");

        // clear event log file
        out.println("function clearLog() {");
        out.println("\tif (confirmAction()) {");
        // document.forms[1] is the second form in the page, so the form holding the hidden action
        // input must keep that position; adding a form ahead of it would make both functions write
        // to the wrong form.
        out.println("\t\tdocument.forms[1].action.value =\"clear\"");
        // onsubmit is called by hand because form.submit() does not fire the form's onsubmit
        // handler, so any handler on the secure form still runs before the post.
        out.println("\t\tdocument.forms[1].onsubmit()");
        out.println("\t\tdocument.forms[1].submit()");
        out.println("\t}");
        out.println("}");

        // refresh event log
        out.println("function refreshLog() {");
        out.println("\tdocument.forms[1].action.value =\"refresh\"");
        out.println("\tdocument.forms[1].onsubmit()");
        out.println("\tdocument.forms[1].submit()");
        out.println("}");

        out.println("//-->");
        out.println("</SCRIPT>");

        // The secure page header is fetched by the current session ID and printed as returned.
        String tmp = (String) get(SecurePageHeader.kOid, getSessionID());
        out.println(tmp);
        String servletpath = request.getServletPath();
        // The secure form header is keyed by this servlet's path; the hidden action input and
        // closing FORM tag below complete that form.
        tmp = (String) get(SecureFormHeader.kOid, servletpath);
        out.println(tmp);
        out.println("   <INPUT type=hidden name=action></INPUT>");
        out.println("   </FORM>");

        // Get the character set for the page
        String cset = locale.getProperty(kCharSet);

        WebSpec.Generator(locale.getProperty(kTitleOfPage), out, cset);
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
        // These button forms have no action of their own; they only hold buttons whose onclick
        // calls the scripts above.
        out.println("<font face=\"Verdana\" size=\"2\"><input type=\"button\" value=\"" + locale.getProperty(kClearLogButton) + "\" onclick=clearLog()></font>");
        out.println("                           </form>");
        out.println("                       </td>");
        out.println("                       <td align=\"center\" width=\"50%\">");
        out.println("                           <form>");
        out.println("<font face=\"Verdana\" size=\"2\"><input type=\"button\" value=\"" + locale.getProperty(kRefreshLogButton) + "\" onclick=refreshLog()></font>");
        out.println("                           </form>");
        out.println("                       </td>");
        out.println("                   </tr>");
        out.println("               </table>");
        out.println("           </td>");
        out.println("       </tr>");
        out.println("   </table>");

        out.println("</body>");
        out.println("</html>");
        // Closing flushes the buffered writer so the encoded page reaches the response.
        out.close();
    }

    protected void doPost(
        HttpServletRequest request,
        HttpServletResponse response,
        Hashtable params,
        LocaleData locale)
        throws ServletException, IOException
    {
        // erase log file and refresh event log page
        String[] result = (String[]) params.get("action");
        // Only the first value of action is checked; "refresh", any other value or a missing
        // action skips the erase and just reloads the view.
        if (result != null && result[0].equals("clear"))
            set(EraseLogFile.kOid, new Object());

        // The authentication field name and session ID make one name=value query pair; with field
        // auth and session abc the pair is auth=abc, so the reloaded view stays in this session.
        String authField = (String) get(AuthenticationFieldName.kOid);
        String clientField = authField + "=" + getSessionID();

        //output reply page using servlet writer
        PrintWriter out = new PrintWriter(response.getOutputStream());

        // output page header
        out.print("<html lang=\"");
        out.print(locale.getLocale().toString());
        out.println("\">");

        out.println("<body>");
        out.println("<SCRIPT language=\"JavaScript\">");
        out.println("<!--");
        out.print("    ");
        // Setting parent.location reloads the whole frameset rather than this footer alone, so the
        // other frames show the log as it is after any erase.
        out.println("parent.location=\"/eventlogview?" + clientField + "\";");
        out.println("//-->");
        out.println("</SCRIPT>");

        out.println("</body></html>");
        out.close();
    }

    protected String[] getResourceKeys()
    {
        return theResourceKeys;
    }

    protected String getResourceFilename()
    {
        return theResourceFile;
    }
}
