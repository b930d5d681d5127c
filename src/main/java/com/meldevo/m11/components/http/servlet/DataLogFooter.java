/*
 * Renders the bottom frame of the data log page and handles its two buttons. The GET page writes
 * one form that carries a hidden "action" field and posts to this servlet's own path, plus script
 * functions that set that field to "clear" or "refresh" and submit it. Clear asks the user to
 * confirm first. On POST, only "clear" erases the log, by writing to EraseLogFile.kOid. Either
 * action then answers with a script that points the parent window at /datalogview, so the header,
 * body and footer frames are all built again.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.ds.services.dataLoggingGroup.EraseLogFile;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class provides the buttons to refresh the log and to clear the log
 */
public class DataLogFooter extends M11Servlet
{

    /**
     * DataLogHeader names the same resource file, so both frames read their strings from one
     * bundle.
     */
    private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.DataLogView";

    //===================  I18N resource keys  ==============================
    private static final String kTitleOfPage         = "TitleOfPage";
    private static final String kClearLogButton      = "ClearLogButton";
    private static final String kRefreshLogButton    = "RefreshLogButton";
    private static final String kConfirmClear        = "ClearLogConfirmation";
    private static final String kCharSet             = "CharacterSet";

    //======================= NON-OID RESOURCE KEYS ===========================
    /**
     * Resource keys that do not correspond to object ids.
     */
    protected static final String[] theResourceKeys =
    {
        kTitleOfPage,
        kClearLogButton,
        kRefreshLogButton,
        kConfirmClear,
        kCharSet
    };

    public DataLogFooter()
    {
        // The security type passed here differs from the value DataLogView passes for the
        // frameset.
        setServletSecurityType(2);
    }

    protected void doGet(HttpServletRequest request,
                         HttpServletResponse response,
                         Hashtable thePostData,
                         LocaleData theLocaleData)
                                    throws ServletException, IOException
    {
        // The response is written in order: script, hidden form, generated page head, then the
        // button table. The script depends on that order, because it reaches the hidden field
        // through document.forms[0].
        PrintWriter anOut = response.getWriter();
        WebSpec.Doctype(anOut);
        anOut.print("<html lang=\"");
        anOut.print(theLocaleData.getResourcesLocale().toString());
        anOut.println("\">");

        anOut.println("<SCRIPT LANGUAGE=\"JavaScript\">");
        anOut.println("<!--");
        // confirm returns false when the user cancels, so clearLog then submits nothing and the
        // log is kept.
        anOut.println("function confirmAction() {");
        anOut.println("return confirm(\"" +
                      theLocaleData.getProperty(kConfirmClear) +
                      "\")}");

        anOut.println("function clearLog() {");
        anOut.println("\tif (confirmAction()) {");
        // document.forms[0] is the form printed by printFormHeader, because it comes before the
        // two button forms. If the button forms were printed first, forms[0] would have no action
        // field and the script would fail.
        anOut.println("\t\tdocument.forms[0].action.value =\"clear\";");
        anOut.println("\t\tdocument.forms[0].submit();");
        anOut.println("\t}");
        anOut.println("}");

        anOut.println("function refreshLog() {");
        anOut.println("\tdocument.forms[0].action.value =\"refresh\";");
        anOut.println("\tdocument.forms[0].submit();");
        anOut.println("}");
        anOut.println("//-->");
        anOut.println("</SCRIPT>");

        // The servlet path makes the form target this servlet, which is how doPost receives the
        // action field.
        printFormHeader(response,
                        request.getServletPath(),
                        anOut);
        anOut.println("   <INPUT type=hidden name=action></INPUT>");
        // The form holds only the hidden field and closes at once. The visible buttons sit in
        // separate forms and reach it only through the script.
        anOut.println("   </FORM>");

        WebSpec.Generator(theLocaleData.getProperty(kTitleOfPage),
                          anOut,
                          getCharacterEncoding(request));

        // Page layout

        anOut.println("   <table border=\"0\" width=\"100%\" " +
                      "cellspacing=\"0\" cellpadding=\"0\">");
        anOut.println("      <tr>");
        anOut.println("           <td nowrap align=\"left\" " +
                      "bgcolor=\"#FFFFFF\"><hr width=\"100%\"></td>");
        anOut.println("      </tr>");
        anOut.println("      <tr>");
        anOut.println("           <td align=\"center\" width=\"100%\" " +
                      "bgcolor=\"#FFFFFF\">");
        anOut.println("               <table border=\"0\" " +
                      "width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
        anOut.println("                   <tr>");
        anOut.println("                       <td align=\"center\" " +
                                               "width=\"50%\">");
        // This bare form exists only to hold the button. It is never submitted itself; onclick
        // calls clearLog instead.
        anOut.println("                           <form>");
        anOut.println("<font face=\"Verdana\" size=\"2\"><input type=\"button\" " +
                      "value=\"" +
                      theLocaleData.getProperty(kClearLogButton) +
                      "\" onclick=clearLog()></font>");
        anOut.println("                           </form>");
        anOut.println("                       </td>");
        anOut.println("                       <td align=\"center\" " +
                                               "width=\"50%\">");
        anOut.println("                           <form>");
        anOut.println("<font face=\"Verdana\" size=\"2\"><input type=\"button\" " +
                      "value=\"" +
                      theLocaleData.getProperty(kRefreshLogButton) +
                      "\" onclick=refreshLog()></font>");
        anOut.println("                           </form>");
        anOut.println("                       </td>");
        anOut.println("                   </tr>");
        anOut.println("               </table>");
        anOut.println("           </td>");
        anOut.println("       </tr>");
        anOut.println("   </table>");

        anOut.println("</body>");
        anOut.println("</html>");
        // The writer is closed after the page is complete, which ends the response.
        anOut.close();
    }

    protected void doPost(HttpServletRequest request,
                          HttpServletResponse response,
                          Hashtable thePostData,
                          LocaleData theLocaleData)
                                            throws ServletException, IOException
    {
        // Both the "Clear Log" and "Refresh Log" buttons post back here.
        // Only the "clear" action erases the data log.

        String[] action = (String[])thePostData.get("action");
        // The null check covers a post that has no action field. Any value other than "clear",
        // including "refresh", skips the erase and only reloads the frames. Only the first value
        // of the field is examined.
        if(action != null && action[0].equals("clear")){
            set(EraseLogFile.kOid, new Object());
        }

        // Update the other frames
        PrintWriter anOut = response.getWriter();
        // The reply has no visible content. Its script replaces the whole frameset rather than
        // just this frame, so the header and body show the state after the erase.
        WebSpec.Doctype(anOut);
        anOut.print("<html lang=\"");
        anOut.print(theLocaleData.getResourcesLocale().toString());
        anOut.println("\">");
        anOut.println("<body>");
        anOut.println("<SCRIPT language=\"JavaScript\">");
        anOut.println("<!--");
        anOut.print("    ");
        anOut.print("parent.location=\"");
        // encodeURL adds the session id when the container needs it, so the reload keeps the same
        // session.
        anOut.print(response.encodeURL("/datalogview"));
        anOut.println("\";");
        anOut.println("//-->");
        anOut.println("</SCRIPT>");
        anOut.println("</body></html>");
        anOut.close();
    }

    /**
     * Return the resource keys for language specific data
     * @return resource keys for non-OID related resources
     */
    protected String[] getResourceKeys()
    {
        // The footer's keys are the page title, both button labels, the clear confirmation and the
        // character set.
        return theResourceKeys;
    }

    /**
     * Return the name of this servlet's static resource file.
     * @return resource filename
     */
    protected String getResourceFilename()
    {
        // The same resource file name is returned for every request.
        return theResourceFile;
    }

}
