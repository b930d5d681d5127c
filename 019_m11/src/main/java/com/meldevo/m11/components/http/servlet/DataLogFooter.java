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
 *  Presentation frame for the multi-variable data log feature
 *
 *
 */
public class DataLogFooter extends M11Servlet {
    /**
     * The Servlet features its own resource file
     */
    private final String theResourceFile =
          "com.meldevo.m11.components.http.servlet.I18N.DataLogView";

    private static final String kTitleOfPage="TitleOfPage";
    private static final String kClearLogButton="ClearLogButton";
    private static final String kRefreshLogButton="RefreshLogButton";
    private static final String kConfirmClear="ClearLogConfirmation";
    private static final String kCharSet = "CharacterSet";



    public DataLogFooter() {
        // Security type 2 is kept apart from the frameset servlet's type 1, so this frame, which
        // can erase the log, is guarded at its own level.
        setServletSecurityType(2);
    }


    /**
     * Perform the task of handling an HTTP GET, writing the footer frame with
     * the clear and refresh buttons.
     */
    protected void doGet(HttpServletRequest inReq, HttpServletResponse inResp,
          Hashtable inArgs, LocaleData inLocaleData)
          throws ServletException, IOException {

        /**
         * Get a PrintWriter for the response on which we write the HTML text of
         * the response to the HTTP GET.
         */

        PrintWriter pw = new PrintWriter(new OutputStreamWriter(inResp.getOutputStream(), inLocaleData.getProperty(kCharSet)));

        String charSet;
        pw.print("<html lang=\"");
        pw.print(inLocaleData.getLocale().toString());
        pw.println("\">");
        pw.println("<SCRIPT LANGUAGE=\"JavaScript\">");
        pw.println("<!--");
        pw.println("function confirmAction() {");
        // The confirmation text goes inside a JavaScript string literal unescaped, so a
        // translation holding a double quote or a line break breaks the script.
        pw.println("return confirm(\"" + inLocaleData.getProperty(kConfirmClear) + "\")}");
        pw.println("function clearLog() {");
        pw.println("	if (confirmAction()) {");
        // forms[1] is the form written by the SecureFormHeader line below, since the secure page
        // header writes no form of its own; adding a form ahead of it would make these scripts
        // fill in and submit the wrong one.
        pw.println("		document.forms[1].action.value =\"clear\"");
        // The form's onsubmit handler is called by hand because submit() from script does not fire
        // it, so any work it does would otherwise be skipped.
        pw.println("		document.forms[1].onsubmit()");
        pw.println("		document.forms[1].submit()");
        pw.println("	}");
        pw.println("}");
        pw.println("function refreshLog() {");
        pw.println("	document.forms[1].action.value =\"refresh\"");
        pw.println("	document.forms[1].onsubmit()");
        pw.println("	document.forms[1].submit()");
        pw.println("}");
        pw.println("//-->");
        pw.println("</SCRIPT>");
        pw.println((String) get(SecurePageHeader.kOid, getSessionID()));

        /** Note: The 'action' value is set using JavaScript */
        String servletPath = inReq.getServletPath();
        // Opens the form that posts back to this same servlet path, which lets doPost below
        // receive the hidden action field set by clearLog() and refreshLog().
        pw.println((String) get(SecureFormHeader.kOid, servletPath));
        pw.println("   <INPUT type=hidden name=action></INPUT>");
        pw.println("   </FORM>");

        // The title and character set come from this servlet's resource file, so both keys must
        // appear in theResourceKeys.
        charSet = inLocaleData.getProperty(kCharSet);
        WebSpec.Generator(inLocaleData.getProperty(kTitleOfPage), pw,charSet);

        pw.println("   <table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
        pw.println("      <tr>");
        pw.println("           <td nowrap align=\"left\" bgcolor=\"#FFFFFF\"><hr width=\"100%\"></td>");
        pw.println("      </tr>");
        pw.println("      <tr>");
        pw.println("           <td align=\"center\" width=\"100%\" bgcolor=\"#FFFFFF\">");
        pw.println("               <table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
        pw.println("                   <tr>");
        pw.println("                       <td align=\"center\" width=\"50%\">");
        // The button forms carry no action and are never submitted; they only host the buttons
        // whose scripts submit the hidden form.
        pw.println("                           <form>");
        pw.println("<font face=\"Verdana\" size=\"2\"><input type=\"button\" value=\"" + inLocaleData.getProperty(kClearLogButton) +
            "\" onclick=clearLog()></font>");
        pw.println("                           </form>");
        pw.println("                       </td>");
        pw.println("                       <td align=\"center\" width=\"50%\">");
        pw.println("                           <form>");
        pw.println("<font face=\"Verdana\" size=\"2\"><input type=\"button\" value=\"" + inLocaleData.getProperty(kRefreshLogButton) +
            "\" onclick=refreshLog()></font>");
        pw.println("                           </form>");
        pw.println("                       </td>");
        pw.println("                   </tr>");
        pw.println("               </table>");
        pw.println("           </td>");
        pw.println("       </tr>");
        pw.println("   </table>");
        pw.println("</body>");
        pw.println("</html>");
        pw.close();
    }

    /**
     * Perform the task of handling an HTTP POST.
     */
    protected void doPost(HttpServletRequest inRequest,
          HttpServletResponse inResponse, Hashtable inArguments, LocaleData inLocaleData)
          throws ServletException, IOException {
        // if the ACTION parameter == clear, clear the data log
        String[] action = (String[]) inArguments.get("action");
        // A missing action means a plain refresh; only the first value counts, and anything other
        // than "clear" leaves the log untouched.
        if (action != null) {
            if (action[0].equals("clear")) {
                // send the erase command
                set(EraseLogFile.kOid, new Object());
            }
        }

        String authField = (String) get(AuthenticationFieldName.kOid);
        // The session is passed in the URL because the redirect reloads the whole frameset, and
        // every frame needs the session id to get past security.
        String authURL =  authField + "=" + getSessionID();
        /**
         * Get a PrintWriter for the response on which we write the HTML text of
         * the response to the HTTP POST.
         */
        PrintWriter pw = new PrintWriter(inResponse.getOutputStream());

        /**
         * The following 11 lines write HTML text to the HTTP POST response
         * reply to the web client.
         */

        pw.print("<html lang=\"");
        pw.print(inLocaleData.getLocale().toString());
        pw.println("\">");
        pw.println("<body>");
        pw.println("<SCRIPT language=\"JavaScript\">");
        pw.println("<!--");
        pw.print("    ");
        // Setting parent.location instead of this frame's location reloads header, body and footer
        // together, so all three show the log after the clear or refresh.
        pw.println("parent.location=\"/datalogview?"+ authURL +"\";");
        pw.println("//-->");
        pw.println("</SCRIPT>");
        pw.println("</body></html>");
        pw.close();
    }

    /**
     * Returns the static array of resource properties keys local to this class.
     *
     * @return array of keys to property names for the resource file local to
     *         this class.
     */
    @Override
    protected String[] getResourceKeys() {
       return theResourceKeys;
    }

    protected String getResourceFilename() {
        return theResourceFile;
    }
    /**
     * Every key read through getProperty in this class must be listed here.
     */
    protected static final String[] theResourceKeys = {
    kTitleOfPage,
    kClearLogButton,
    kRefreshLogButton,
    kConfirmClear,
    kCharSet
    };
}
