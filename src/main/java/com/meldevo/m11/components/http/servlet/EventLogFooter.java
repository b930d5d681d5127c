/*
 * Renders the bottom frame of the event log frameset that EventLogView builds. The GET page shows
 * localized Clear and Refresh buttons, and their scripts submit a separate hidden form. The
 * buttons sit in their own empty forms, so both scripts reach the hidden input through
 * document.forms[0], the first form on the page, which printFormHeader opens. On POST, an "action"
 * value of "clear" triggers the set call keyed by EraseLogFile.kOid, and any other value only
 * reloads. Either way the reply sends the parent window back to /eventlogview.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.ds.services.eventLoggingGroup.EraseLogFile;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EventLogFooter extends M11Servlet {
/**
 * Same bundle name as EventLogHeader, so the header and footer frames read their labels from one
 * set of properties.
 */
private final String theResourceFile = 
"com.meldevo.m11.components.http.servlet.I18N.EventsLog"; 
   private static final String kTitleOfPage = "TitleOfPage";
   private static final String kClearLogButton = "ClearLogButton";
   private static final String kRefreshLogButton = "RefreshLogButton";
   private static final String kConfirmClear = "ClearLogConfirmation";
   private static final String kCharSet = "CharacterSet";

   /**
    * Keys this servlet reads through localeData.getProperty in doGet; getResourceKeys hands this
    * array out.
    */
   protected static final String[] theResourceKeys =
               new String[] {kTitleOfPage, kClearLogButton,
               kRefreshLogButton, kConfirmClear, kCharSet};


	public EventLogFooter() {
		setServletSecurityType( 2) ;
	}

	protected void doGet( HttpServletRequest req, HttpServletResponse resp, 
						Hashtable paramInfo, LocaleData localeData) 
			throws javax.servlet.ServletException, java.io.IOException {

		PrintWriter extraOut = resp.getWriter();

      WebSpec.Doctype(extraOut);    // Outputs <!Doctype...>
      extraOut.print("<html lang=\"");
      // The lang attribute uses the locale the resources were loaded for, not the raw request
      // locale.
      extraOut.print(localeData.getResourcesLocale().toString());
      extraOut.println("\">");

      // Do all the JavaScript button stuff
      extraOut.println("<SCRIPT LANGUAGE=\"JavaScript\">");
      extraOut.println("<!--");
      // Open the javascript for the clear button of the log
      extraOut.println("function confirmAction() {");
      // The localized text is placed inside a JavaScript string literal; confirm returns true only
      // when the user accepts, and that result gates the clear submission.
      extraOut.println("return confirm(\"" +
                                    localeData.getProperty(kConfirmClear) +
                                    "\")}");
      extraOut.println("function clearLog() {");
      extraOut.println("\tif (confirmAction()) {");
      // Inside a form, a control named action shadows the form's own action attribute, so this
      // line sets the hidden field's value to "clear", the value doPost tests for.
      extraOut.println("\t\tdocument.forms[0].action.value =\"clear\";");
      extraOut.println("\t\tdocument.forms[0].submit();");
      extraOut.println("\t}");
      extraOut.println("}");  // End javascript for clear button
      extraOut.println("function refreshLog() {");
      // Same submission with "refresh"; doPost treats any value other than "clear" as a plain
      // reload.
      extraOut.println("\tdocument.forms[0].action.value =\"refresh\";");
      extraOut.println("\tdocument.forms[0].submit();");
      extraOut.println("}");  // End javascript for refresh button
      extraOut.println("//-->");
      extraOut.println("</SCRIPT>");

      printFormHeader(resp, req.getServletPath(), extraOut);
      // The hidden field is the only input written into this form, so a submit sends just
      // action=clear or action=refresh.
      extraOut.println("   <INPUT type=hidden name=action></INPUT>");
      // Closed at once because the visible buttons live in separate forms below; this form exists
      // only to carry the hidden field.
      extraOut.println("   </FORM>");

      // Add the <BODY> tag into the <HEAD>
      // Write in HTML
      WebSpec.Generator(localeData.getProperty(kTitleOfPage), extraOut,
                        getCharacterEncoding(req));

      // Draw the button row
      extraOut.println("   <table border=\"0\" width=\"100%\" " +
                                    "cellspacing=\"0\" cellpadding=\"0\">");
      extraOut.println("      <tr>");
      extraOut.println("           <td nowrap align=\"left\" bgcolor=\"#FFFFFF\">" + 
                                                        "<hr width=\"100%\"></td>");
      extraOut.println("      </tr>");
      extraOut.println("      <tr>");
      extraOut.println("           <td align=\"center\" width=\"100%\" bgcolor=\"#FFFFFF\">");
      extraOut.println("               <table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
      extraOut.println("                   <tr>");
      extraOut.println("                       <td align=\"center\" width=\"50%\">");
      // Each button gets its own form wrapper with no action attribute; clicking runs the script
      // rather than submitting this wrapper.
      extraOut.println("                           <form>");
      extraOut.println("<font face=\"Verdana\" size=\"2\">" +
                                    "<input type=\"button\" value=\"" +
                                    localeData.getProperty(kClearLogButton) + 
                                    "\" onclick=clearLog()></font>");
      extraOut.println("                           </form>");
      extraOut.println("                       </td>");
      extraOut.println("                       <td align=\"center\" width=\"50%\">");
      extraOut.println("                           <form>");
      extraOut.println("<font face=\"Verdana\" size=\"2\">" +
                                    "<input type=\"button\" value=\"" +
                                    localeData.getProperty(kRefreshLogButton) +
                                    "\" onclick=refreshLog()></font>");
      extraOut.println("                           </form>");
      extraOut.println("                       </td>");
      extraOut.println("                   </tr>");
      extraOut.println("               </table>");
      extraOut.println("           </td>");

		extraOut.println("       </tr>");
		extraOut.println("   </table>");
		extraOut.println("</body>");
		extraOut.println("</html>");



      // Closing the writer ends the response, so nothing may be written after this.
      extraOut.close();

	}

   protected void doPost(HttpServletRequest req, HttpServletResponse resp,
                            Hashtable paramInfo ,LocaleData localeData) 
            throws javax.servlet.ServletException, java.io.IOException {

      // paramInfo maps parameter names to String arrays; only the first value is checked, and a
      // missing parameter skips the erase.
      String[] action = (String[])paramInfo.get("action");

      // The comparison is case-sensitive, so only the exact "clear" sent by clearLog reaches the
      // set call, which is passed a new empty Object as its value.
      if ( action != null && action[0].equals("clear")) {
         set(EraseLogFile.kOid, new Object());
      }
      // The writer is taken after the set call, so the page is written only once the clear request
      // has been issued.
      PrintWriter extraOut = resp.getWriter();
                // Output the HTML to complete the page.
      WebSpec.Doctype(extraOut);    // Outputs <!Doctype...>
      extraOut.print("<html lang=\"");
      extraOut.print(localeData.getResourcesLocale().toString());
      extraOut.println("\">");
      extraOut.println("<body>");

	   extraOut.println("<SCRIPT language=\"JavaScript\">");
			extraOut.println("<!--");
			extraOut.print("    ");
			// parent.location targets the frameset window, not this footer frame, so the whole
			// /eventlogview page with all three frames is loaded again.
			extraOut.print("parent.location=\"");
			// encodeURL appends the session id only when the container needs it, so the session
			// survives the reload.
			extraOut.print(resp.encodeURL("/eventlogview"));
			extraOut.println("\";");
			extraOut.println("//-->");
		extraOut.println("</SCRIPT>");

		extraOut.println("</body></html>");
		extraOut.close();
	}

	
   // Remember the current set of resource keys that we have made available.
   protected String[] getResourceKeys() {
      // Returns the shared static array itself, not a copy.
      return theResourceKeys;
   }
	// Overridden from M11Servlet
   protected String getResourceFilename() {
      return theResourceFile;
   }
}
