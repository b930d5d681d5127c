/*
 * Renders the footer of the event log page with Clear and Refresh buttons, and handles what they
 * submit. doGet writes JavaScript helpers, the secure page and form headers, a hidden action field
 * and two button forms; a button's script fills in the action field and submits the form. doPost
 * erases the log when the action is clear. It then answers with a script that points the parent
 * window at /eventlogview, so the whole log page is rebuilt with the current entries. Localized
 * text comes from the EventsLog resource bundle through LocaleData.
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

public class EventLogFooter extends M11Servlet
{
	// Do not forget to set this appropriately if you fork this code
	private final String theResourceFile = 
	"com.meldevo.m11.components.http.servlet.I18N.EventsLog";
	
	private static final String kTitleOfPage       = "TitleOfPage";
	private static final String kClearLogButton    = "ClearLogButton";
	private static final String kRefreshLogButton  = "RefreshLogButton";
	private static final String kConfirmClear      = "ClearLogConfirmation";
	private static final String kCharSet           = "CharacterSet";
	
	
    /**
     * Holds every key this servlet reads through locdata.getProperty; getResourceKeys hands this
     * array out.
     */
    protected static final String[] theResourceKeys = {
		kTitleOfPage,
		kClearLogButton,
		kRefreshLogButton,
		kConfirmClear,
    	kCharSet	
    };		
	
	public EventLogFooter()
	{
		setServletSecurityType(2);
	}

	protected void doGet(
		HttpServletRequest request, 
		HttpServletResponse response,
		Hashtable http_parameters,
		LocaleData locdata)
		throws ServletException, IOException
	{			
		// Response bytes are encoded with the charset named by the CharacterSet resource, the same
		// value later handed to WebSpec.Generator.
		PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), locdata.getProperty(kCharSet)));
		
		out.print("<html lang=\"");
		out.print(locdata.getLocale().toString());
		out.println("\">");
		
		out.println("<SCRIPT LANGUAGE=\"JavaScript\">");
		out.println("<!--");
		out.println("function confirmAction() {");
		// The confirmation text goes unescaped inside a double-quoted JavaScript string, so its
		// translations must not contain a double quote or a line break.
		out.println("return confirm(\"" + locdata.getProperty(kConfirmClear) + "\")}");
		
		// setup the form based on what button is pressed		
		out.println("function clearLog() {");
		out.println("	if (confirmAction()) {");
		// The scripts reach the form by position as document.forms[1], so adding or removing a
		// form earlier in the output changes which form they fill in and submit.
		out.println("		document.forms[1].action.value =\"clear\"");
		// submit() does not fire the form's submit event, so onsubmit() is called explicitly first
		// to run the handler the form carries.
		out.println("		document.forms[1].onsubmit()");					
		out.println("		document.forms[1].submit()");	
		out.println("	}");
		out.println("}");
		
		out.println("function refreshLog() {");
		out.println("	document.forms[1].action.value =\"refresh\"");
		out.println("	document.forms[1].onsubmit()");					
		out.println("	document.forms[1].submit()");		
		out.println("}");		
		
		out.println("//-->");
		out.println("</SCRIPT>");
			
		// write out the secure page header
		out.println((String)get(SecurePageHeader.kOid,getSessionID()));
				
		// write out the start of the form
		String servletpath = request.getServletPath();	
		// Passes this request's servlet path to the secure form header lookup; the form it returns
		// is the one the hidden action field below belongs to.
		out.println((String)get(SecureFormHeader.kOid,servletpath));
				
		
		// write the action field that will control the logic in the doPost
		out.println("   <INPUT type=hidden name=action></INPUT>");					
		
		// The posting form ends right after the hidden field; the two button forms below hold no
		// fields and only call the scripts.
		out.println("   </FORM>");
		String charSet = locdata.getProperty(kCharSet);		
		WebSpec.Generator(locdata.getProperty(kTitleOfPage),out,charSet);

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
		out.println("<font face=\"Verdana\" size=\"2\"><input type=\"button\" value=\""+
		            locdata.getProperty(kClearLogButton)+"\" onclick=clearLog()></font>");
		out.println("                           </form>");
		out.println("                       </td>");
		out.println("                       <td align=\"center\" width=\"50%\">");
		out.println("                           <form>");
		out.println("<font face=\"Verdana\" size=\"2\"><input type=\"button\" value=\""+
		            locdata.getProperty(kRefreshLogButton)+"\" onclick=refreshLog()></font>");
		out.println("                           </form>");
		out.println("                       </td>");
		out.println("                   </tr>");
		out.println("               </table>");
		out.println("           </td>");
		out.println("       </tr>");
		out.println("   </table>");
		out.println("</body>");
		out.println("</html>"); 
		out.close();
	}
	
	protected void doPost(
		HttpServletRequest request, 
		HttpServletResponse response,
		Hashtable http_parameters,
		LocaleData locdata)
		throws ServletException, IOException
	{				
		String[] actionFields = (String[])http_parameters.get("action");
		// A missing action parameter, or any value other than clear such as refresh, skips erasing
		// and only sends the reload script.
		if (actionFields != null && actionFields[0].equals("clear")) {
			set(EraseLogFile.kOid,new Object());			
		}						
				
		// The reload URL carries the authentication field name and the session ID as one query
		// pair, e.g. name=id, so the new frameset request presents the same session ID.
		String authid = (String)get(AuthenticationFieldName.kOid);
		String nv = authid + "=" + getSessionID();		
		PrintWriter out = new PrintWriter(response.getOutputStream());
		
		out.print("<html lang=\"");
		out.print(locdata.getLocale().toString());
		out.println("\">");				
		out.println("<body>");
		out.println("<SCRIPT language=\"JavaScript\">");
		out.println("<!--");
		
		out.print("    ");
		// Setting parent.location replaces the whole frameset rather than just this footer frame,
		// so header, body and footer are all requested again.
		out.println("parent.location=\"/eventlogview?"+nv+"\";");
						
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
