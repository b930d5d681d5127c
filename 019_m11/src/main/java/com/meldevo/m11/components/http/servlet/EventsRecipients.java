/*
 * Renders a page listing two kinds of event recipients, e-mail users from RegisteredUserList and
 * broadcast addresses from BroadcastAddressList, and handles requests to remove them. A GET writes
 * both lists as table rows, each with a delete link that calls the page's deleteAddress script.
 * That script fills two hidden inputs with the action name and the address, then submits the form.
 * The POST handler reads those two fields, issues the matching unregister set call, and redirects
 * back to the GET page with the session parameter appended, so the list is shown again.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.components.http.Utils;
import com.meldevo.m11.ds.services.SMTPMailer.RegisteredUserList;
import com.meldevo.m11.ds.services.SMTPMailer.UnregisterUser;
import com.meldevo.m11.ds.services.Security.http.AuthenticationFieldName;
import com.meldevo.m11.ds.services.Security.http.SecureFormHeader;
import com.meldevo.m11.ds.services.Security.http.SecurePageHeader;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.BroadcastAddressList;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.UnregisterBroadcastAddress;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EventsRecipients extends M11Servlet {
	private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.EventsRecipients";
	private static final String kTitleOfPage = "TitleOfPage";
	private static final String kHeader = "Header";
	private static final String kEmailSubHeader = "EmailSubHeader";
	private static final String kAddEmailLabel = "AddEmailLabel";
	private static final String kConfirmEmailDeleteTemplate = "ConfirmEmailDeleteTemplate";
	private static final String kBroadcastSubHeader = "BroadcastSubHeader";
	private static final String kAddBroadcastLabel = "AddBroadcastLabel";
	private static final String kConfirmBroadcastDeleteTemplate = "ConfirmBroadcastDeleteTemplate";
	private static final String kDeleteLabel = "DeleteLabel";
	private static final String kCharSet = "CharacterSet";
	/**
	 * Keys looked up in the resource file named by theResourceFile and returned from
	 * getResourceKeys; each k-constant used with getProperty in this class is listed here.
	 */
	protected static final String[] theResourceKeys = {kTitleOfPage, kHeader, kEmailSubHeader, kAddEmailLabel, kConfirmEmailDeleteTemplate, kBroadcastSubHeader, kAddBroadcastLabel, kConfirmBroadcastDeleteTemplate, kDeleteLabel, kCharSet};
	/**
	 * Action names sent through the hidden address_type field; checkForDeletions compares against
	 * exactly these strings, so the two must match.
	 */
	private static final String kDeleteBroadcastAction = "DeleteBroadcast";
	private static final String kDeleteEmailAction = "DeleteEmail";
	public EventsRecipients() {
		super();
		setServletSecurityType(2);
	}
/**
 * Writes a centred link row spanning all six columns, with the session parameter appended as a
 * query string, e.g. "/newemailrecipient?" followed by that parameter's name, "=", and the session
 * ID.
 */
public void printLink(String aName, String aLink, PrintWriter out) {
	String theOidName = (String)get(AuthenticationFieldName.kOid );
	String theLink = theOidName + "=" + getSessionID();

	out.println("<tr>");
	out.println("  <TD BGCOLOR=\"#FFFFFF\" HEIGHT=\"6\" class=\"apclink\" colspan=\"6\">");
	out.print("    <p align=\"center\"><a href=\"");
	out.print( aLink );
	out.print( "?" );
	out.print( theLink );
	out.print( "\">" );
	out.print( aName );
	out.println("</a></TD>");
	out.println("</tr>");
}
public static void whiteLine(PrintWriter out) {
	out.println("<tr>");
	out.println("  <TD BGCOLOR=\"#FFFFFF\" colspan=\"6\"><img src=\"/images/invis.gif\" height=\"6\"></TD>");
	out.println("</tr>");
}
/**
 * Writes one two-cell row: the HTML-escaped address, then a delete anchor whose empty href is
 * never followed, because onclick returns the script's false result.
 */
public void printUserName(String aUserName, String aLabel, String aLink, String aDeleteMessage, PrintWriter out) {
	String theOidName = (String)get(AuthenticationFieldName.kOid );
	String theLink = theOidName + "=" + getSessionID();

	out.println("<tr bgcolor=\"#F7F3F7\">");
	out.print("  <td align=\"left\" nowrap class=\"apccontentlabel\" width=\"75%\">");
	out.print(Utils.toHTML(aUserName));
	out.println("</td>");
	out.println("  <td align=\"left\" nowrap class=\"apccontentlabel\" width=\"25%\">");
	// The script receives three single-quoted arguments: the action name, the URL-encoded address
	// and the confirmation text.
	out.print("    <a href=\"\" onclick=\"return deleteAddress('");
	out.print(aLink);
	out.print("','");
	// Encoding keeps quotes and other special characters out of the script argument; with UTF-8,
	// "a b@c" becomes "a+b%40c". If encoding throws, the address argument is left empty and the
	// row is still written.
	try {
		out.print( URLEncoder.encode( aUserName, kEncodingParam ) );
	} catch ( Exception e ) {
	}
	out.print("','");
	// The message sits inside a single-quoted script string, so it is HTML-escaped and then run
	// through escapeChar for the quote character.
	out.print(Utils.escapeChar(Utils.toHTML(aDeleteMessage), '\''));
	
	out.print("')\">");
	out.print(aLabel);
	out.println("</a>");
	out.println("  </td>");
	out.println("</tr>");
}
private static final String kEncodingParam = "UTF-8";
protected void doGet(HttpServletRequest req, HttpServletResponse res, Hashtable topParams, LocaleData defaultLocaleData) throws ServletException, IOException {
	String aPageCharSet = defaultLocaleData.getProperty(kCharSet);
	// With no CharacterSet property, the writer uses the platform default encoding; otherwise the
	// response bytes are encoded in the named charset.
	PrintWriter out = (null == aPageCharSet) ? new PrintWriter(res.getOutputStream()) : new PrintWriter(new OutputStreamWriter(res.getOutputStream(), aPageCharSet));

	out.print("<html lang=\"");
	out.print( defaultLocaleData.getLocale().toString() );
	out.println("\">");
	
	String aCharacterSet = defaultLocaleData.getProperty(this.kCharSet);
	WebSpec.Generator(defaultLocaleData.getProperty(kTitleOfPage), out, aCharacterSet);
	out.println((String)get(SecurePageHeader.kOid,getSessionID()));

	String aSvlPath = req.getServletPath();
	out.println((String)get(SecureFormHeader.kOid,aSvlPath));
	// Hidden inputs that deleteAddress fills in; their names must match the keys that
	// checkForDeletions reads from topParams.
	out.println("<INPUT type=hidden name=address></INPUT><INPUT type=hidden name=address_type></INPUT>");
	out.println("</form>");		
	out.println("<Script Language=JavaScript> <!--");
	out.println("function deleteAddress(action, address, message) {");
	out.println("    if (confirm(message)) {");
	// The script writes into document.forms[1], the second form in the page, so the hidden inputs
	// must belong to that form; adding another form earlier in the page would change which form it
	// fills and submits.
	out.println("	    document.forms[1].address.value = address");
	out.println("	    document.forms[1].address_type.value = action");
	// authenticate_form is called with the servlet path just before submit, so the post goes back
	// to this servlet's doPost.
	out.println("	    authenticate_form(\"" + aSvlPath + "\")");
	out.println("	    document.forms[1].submit()");
	out.println("    }");
	out.println("	 return false");
	out.println("}");
	out.println("-->");
	out.println("</SCRIPT>");

	WebSpec.HeaderBar(defaultLocaleData.getProperty(kHeader), "/contexthelp?page=Events.htm#Recipients", out);
	
	// E-mail recipients come first, then broadcast recipients; each section writes its own
	// sub-header, list and add link.
	setupEmailUsers(defaultLocaleData, out);
	setupNotificationUsers(defaultLocaleData, out);

	out.println("</table>");
	out.println("</html>");
	
	// Closing the writer flushes the buffered page; without this the response could be cut short.
	out.close();
	
}
/**
 * Removes the address posted by the page's deleteAddress script.
 */
private void checkForDeletions(Hashtable topParams) {
	if (null != topParams) {
		// Each parameter value is a String array and only its first element is used, URL-decoded.
		String anAddress = Utils.urlDecoder(((String[])topParams.get("address"))[0]);
		String anAddressType = Utils.urlDecoder(((String[])topParams.get("address_type"))[0]);

		// Any address_type other than the two action names leaves both lists unchanged.
		if (anAddressType.equals(kDeleteEmailAction)) {
			set(UnregisterUser.kOid, anAddress);
		} else if (anAddressType.equals(kDeleteBroadcastAction)) {
			set(UnregisterBroadcastAddress.kOid, anAddress);
		}
	}
}
/**
 * Writes the e-mail sub-header and then a nested table of addresses. The spacer cell spans 2
 * columns and the list cell spans 4, filling the same 6 columns that printLink uses.
 */
private void setupEmailUsers(LocaleData defaultLocaleData, PrintWriter out) {
	Enumeration theRegisteredUsers = (Enumeration)get(RegisteredUserList.kOid);
	WebSpec.SubHeaderBar(defaultLocaleData.getProperty(kEmailSubHeader), out);

	out.println("<tr>");
	out.println("  <TD colspan=\"2\" BGCOLOR=\"#FFFFFF\" HEIGHT=\"6\"><IMG SRC=\"/images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></TD>");
	out.println("  <td colspan=\"4\" width=\"100%\">");
	out.println("    <table border=\"0\" width=\"100%\" cellspacing=\"3\" bgcolor=\"#FFFFFF\" cellpadding=\"2\">");
	// A null list still produces the empty nested table and the add link.
	if (null != theRegisteredUsers) {
		String aConfirmEmailDeleteTemplate = defaultLocaleData.getProperty(kConfirmEmailDeleteTemplate);
		Object[] theArguments = new Object[1];
		String anEmailAddress = null;
		while (theRegisteredUsers.hasMoreElements()) {
			theArguments[0] = anEmailAddress = (String)theRegisteredUsers.nextElement();
			String theDeleteMessage = MessageFormat.format(aConfirmEmailDeleteTemplate, theArguments); 
			printUserName(anEmailAddress, defaultLocaleData.getProperty(kDeleteLabel), kDeleteEmailAction, theDeleteMessage, out);
		}
	}
	out.println("    </table>");
	out.println("  </td>");
	out.println("</tr>");
	whiteLine(out);
	whiteLine(out);
	printLink(defaultLocaleData.getProperty(kAddEmailLabel), "/newemailrecipient", out);
	whiteLine(out);
	whiteLine(out);
}
/**
 * Same layout as setupEmailUsers, but the list comes from an Iterator, and rows carry the
 * broadcast delete action and the broadcast confirmation template.
 */
private void setupNotificationUsers(LocaleData defaultLocaleData, PrintWriter out) {
	Iterator theRegisteredUsers = getNotificationUsers();
	WebSpec.SubHeaderBar(defaultLocaleData.getProperty(kBroadcastSubHeader), out);

	out.println("<tr>");
	out.println("  <TD colspan=\"2\" BGCOLOR=\"#FFFFFF\" HEIGHT=\"6\"><IMG SRC=\"/images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></TD>");
	out.println("  <td colspan=\"4\" width=\"100%\">");
	out.println("    <table border=\"0\" width=\"100%\" cellspacing=\"3\" bgcolor=\"#FFFFFF\" cellpadding=\"2\">");
	if (null != theRegisteredUsers) {
		String aConfirmBroadcastDeleteTemplate = defaultLocaleData.getProperty(kConfirmBroadcastDeleteTemplate);
		Object[] theArguments = new Object[1];
		String anEmailAddress = null;
		while (theRegisteredUsers.hasNext()) {
			theArguments[0] = anEmailAddress = (String)theRegisteredUsers.next();
			String theDeleteMessage = MessageFormat.format(aConfirmBroadcastDeleteTemplate, theArguments); 
			printUserName(anEmailAddress, defaultLocaleData.getProperty(kDeleteLabel), kDeleteBroadcastAction, theDeleteMessage, out);
		}
	}
	out.println("    </table>");
	out.println("  </td>");
	out.println("</tr>");
	whiteLine(out);
	whiteLine(out);
	printLink(defaultLocaleData.getProperty(kAddBroadcastLabel), "/newbroadcastrecipient", out);
	whiteLine(out);
	whiteLine(out);
}
private Iterator getNotificationUsers() {
	return (Iterator)get(BroadcastAddressList.kOid);
}
/**
 * Applies any deletion and then redirects to the GET page instead of writing HTML, so a browser
 * refresh repeats the GET and not the delete.
 */
protected void doPost(HttpServletRequest req, HttpServletResponse res, Hashtable topParams, LocaleData defaultLocaleData) throws ServletException, IOException {
	checkForDeletions(topParams);
	String theUserName = (String)get(AuthenticationFieldName.kOid);
	String theLink;

	// Builds the redirect query from the same AuthenticationFieldName value and session ID that
	// the page links use.
	theLink = "/eventsrecipients?" + theUserName + "=" + getSessionID();
	res.sendRedirect( theLink );
}
protected String[] getResourceKeys() {
		return theResourceKeys;
	}
protected String getResourceFilename() {
	return theResourceFile;
}
}
