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

/**
 * M11 Event Recipients servlet (list of notification addresses).<P>
 */
public class EventsRecipients extends M11Servlet {

	private final String theResourceFile = 
		"com.meldevo.m11.components.http.servlet.I18N.EventsRecipients";

	// Page title.
	private static final String kTitleOfPage = "TitleOfPage";

	// Header.
	private static final String kHeader = "Header";

	// Email Sub-Header
	private static final String kEmailSubHeader = "EmailSubHeader";

	private static final String kAddEmailLabel = "AddEmailLabel";

	private static final String kConfirmEmailDeleteTemplate = 
		"ConfirmEmailDeleteTemplate";

	private static final String kBroadcastSubHeader = "BroadcastSubHeader";
	private static final String kAddBroadcastLabel = "AddBroadcastLabel";

	private static final String kConfirmBroadcastDeleteTemplate = 
		"ConfirmBroadcastDeleteTemplate";

	private static final String kDeleteLabel = "DeleteLabel";

	private static final String kCharSet = "CharacterSet";

	// Setup our resource keys.
	protected static final String [] theResourceKeys = {

		kTitleOfPage,
		kHeader,	
		kEmailSubHeader,
		kAddEmailLabel,
		kConfirmEmailDeleteTemplate,
		kBroadcastSubHeader,
		kAddBroadcastLabel,
		kConfirmBroadcastDeleteTemplate,
		kDeleteLabel,
		kCharSet
	};

	/**
	 * These values are written into each delete link and compared in checkForDeletions; both
	 * places must use the same constants.
	 */
	private static final String kDeleteBroadcastAction = "DeleteBroadcast";
	private static final String kDeleteEmailAction = "DeleteEmail";

	/**
	 * Constructor.
	 */
	public EventsRecipients() {
		// Security type 2 is passed on to the base servlet, which decides how requests are
		// checked.
		setServletSecurityType( 2 );
	}

	/**
	 * Utility routine to print out a hyperlink.
	 *
	 * @param label Name of hyperlink.
	 * @param link Link to follow.
	 * @param p Output stream.
	 *
	 */
	public void printLink(final String label, 
					   final String link,
					   final PrintWriter p )
	{
		String oid = (String) get( AuthenticationFieldName.kOid );
		// The session is passed as a query parameter named by the authentication field, so each
		// link carries it in the form "name=session".
		String encodedSession = oid + "=" + getSessionID();

		p.println("<tr>");
		p.println("  <TD BGCOLOR=\"#FFFFFF\" HEIGHT=\"6\" class=\"apclink\" colspan=\"6\">");
		p.print("    <p align=\"center\"><a href=\""); 
		p.print(link); p.print("?"); p.print(encodedSession);
		p.print("\">");
		p.print(label);
		p.println("</a></TD>");
		p.println("</tr>");
	}

	/**
	 * Print a blank white line in the table.
	 * 
	 * @param p Output stream.
	 *
	 */
	public static void whiteLine(PrintWriter p ) {
		p.println("<tr>");
		p.println("  <TD BGCOLOR=\"#FFFFFF\" colspan=\"6\"><img src=\"/images/invis.gif\" height=\"6\"></TD>");
		p.println("</tr>");
	}	

	/**
	 * Print username row.
	 *
	 * @param email recipient email address.
	 * @param deleteLabel delete label.
	 * @param action delete action sent back with the form.
	 * @param confirm confirmation message shown before deleting.
	 * @param p Output stream.
	 *
	 */
	public void printUserName(
		final String email, 
		final String deleteLabel,
		final String action,
		final String confirm, 
		final PrintWriter p )
	{
		String oid = (String) get( AuthenticationFieldName.kOid );
		String encodedSession = oid + "=" + getSessionID();

		p.println("<tr bgcolor=\"#F7F3F7\">");
		// Email followed by the delete link
		p.print("  <td align=\"left\" nowrap class=\"apccontentlabel\" width=\"75%\">");
		p.print(Utils.toHTML(email)); 
		p.println("</td>");
		p.println("  <td align=\"left\" nowrap class=\"apccontentlabel\" width=\"25%\">");
		p.print("    <a href=\"");
		// The href is left empty; the onclick handler returns false, so the link never navigates
		// and only the hidden form is submitted.
		p.print("\" onclick=\"return deleteAddress('");
		p.print(action); p.print("','");
		// The address is URL-encoded so quotes or other special characters in it cannot end the
		// JavaScript string argument; checkForDeletions decodes it again on post.
		p.print(URLEncoder.encode(email));
		p.print("','");
		// The confirm text is HTML-escaped first and then has its single quotes escaped, because
		// it sits inside a single-quoted JavaScript string inside a double-quoted onclick
		// attribute.
		String safeConfirm = Utils.toHTML(confirm);
		p.print(Utils.escapeChar( safeConfirm, '\'' ));
		p.print("')\">");
		p.print(deleteLabel);
		p.println("</a>");
		p.println("  </td>");
		p.println("</tr>");
	}

	/**
	 * Handler for the HTTP GET method.
	 *
	 * @param request Servlet request.
	 * @param response Servlet response.
	 * @param data Request data.
	 * @param locale Locale information.
	 *
	 */
	protected void doGet(		
		final HttpServletRequest request, 
		final HttpServletResponse response, 
		final Hashtable data,
		final LocaleData locale ) 
		throws ServletException, IOException 
	{
		PrintWriter p;

		p = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), locale.getProperty(kCharSet)));

		// The page language is taken from the request locale, such as "en_US".
		p.print("<html lang=\""); p.print(locale.getLocale().toString());
		p.println("\">");

		String charset = locale.getProperty(kCharSet);
		WebSpec.Generator(locale.getProperty(kTitleOfPage), p, charset);

		String sessionID = getSessionID();

		// <style> sheets & java script are here
		p.println( (String) get(SecurePageHeader.kOid, sessionID) );
		
		String formAction = request.getServletPath();
		p.println( (String) get(SecureFormHeader.kOid, formAction ));

		// These hidden fields carry the address and the delete action into doPost, where
		// checkForDeletions reads them as "address" and "address_type".
		p.println("<INPUT type=hidden name=address></INPUT><INPUT type=hidden name=address_type></INPUT>");

		// end of post form
		p.println("</form>");

		// JavaScript
		p.println("<Script Language=JavaScript> <!--");
		p.println("function deleteAddress(action, address, message) {");
		p.println("    if (confirm(message)) {");
		// document.forms[1] is the form written by the secure form header above, which holds the
		// two hidden fields; it assumes exactly one earlier form on the page.
		p.println("\t    document.forms[1].address.value = address");
		p.println("\t    document.forms[1].address_type.value = action");
		// The form is authenticated against the same servlet path it posts to, so the post reaches
		// doPost here.
		p.println("\t    authenticate_form(\"" + formAction + "\")");
		p.println("\t    document.forms[1].submit()");
		p.println("    }");
		p.println("\t return false");
		p.println("}");
		p.println("-->");
		p.println("</SCRIPT>");

		String helpLink = "/contexthelp?page=Events.htm#Recipients";
		WebSpec.HeaderBar(locale.getProperty(kHeader),helpLink, p);

		setupEmailUsers(locale, p);
		setupNotificationUsers(locale, p);

		// This closes the table that the header bar opened; both sections only add rows to it.
		p.println("</table>");
		p.println("</html>");
		// Closing the writer flushes the buffered page to the response stream; without it output
		// could be lost.
		p.close();    // Forces a flush
	}

	private void checkForDeletions( Hashtable postData ) {
		if ( null != postData ) {
			// Assumes that a non-null post always carries both "address" and "address_type"; a
			// missing field throws here. The value is URL-decoded because printUserName
			// URL-encodes the address before placing it in the JavaScript call.
			String address = Utils.urlDecoder( ((String [])postData.get("address"))[0] );
			String action = Utils.urlDecoder(((String [])postData.get("address_type"))[0]);
			// Only the two delete actions are acted on; any other address_type leaves both lists
			// unchanged, and the redirect still happens.
			if ( action.equals( kDeleteEmailAction ) ) {
				set( UnregisterUser.kOid, address );
			} else if ( action.equals( kDeleteBroadcastAction ) ) {
				set( UnregisterBroadcastAddress.kOid, address );
			}
		}
	}

	private void setupEmailUsers( final LocaleData locale, final PrintWriter p ) {

		// get our user names.
		Enumeration users = (Enumeration) get(RegisteredUserList.kOid);

		// fill the table with recipient rows.
		WebSpec.SubHeaderBar(locale.getProperty(kEmailSubHeader), p);
		p.println("<tr>");
		p.println("  <TD colspan=\"2\" BGCOLOR=\"#FFFFFF\" HEIGHT=\"6\"><IMG SRC=\"/images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></TD>");
		p.println("  <td colspan=\"4\" width=\"100%\">");
		p.println("    <table border=\"0\" width=\"100%\" cellspacing=\"3\" bgcolor=\"#FFFFFF\" cellpadding=\"2\">");

		// Write out the registered email addresses
		if ( null != users ) {
			String message = locale.getProperty(kConfirmEmailDeleteTemplate);
			// One argument array is reused for every row, since each format call finishes with it
			// before the next address is set.
			Object [] temp = new Object[1];
			while ( users.hasMoreElements() ) {
				String user =(String) users.nextElement();
				temp[0] = user;
				// The template takes the address as argument {0}, for example a template "Delete
				// {0}?" with "a@b" gives "Delete a@b?".
				String confirm = MessageFormat.format(message, temp);
				printUserName(user, 
					locale.getProperty(kDeleteLabel), kDeleteEmailAction, confirm, p);
			}
		}

		p.println("    </table>");
		p.println("  </td>");
		p.println("</tr>");

		// White space in the table.
		whiteLine(p);
		whiteLine(p);
		printLink(locale.getProperty(kAddEmailLabel),
			"/newemailrecipient", p);
		whiteLine(p);
		whiteLine(p);
	}
	
	private void setupNotificationUsers( final LocaleData locale, final PrintWriter p ) {

		// get user names for broadcast addresses
		Iterator users = getNotificationUsers();

		// fill the table with recipient rows.
		WebSpec.SubHeaderBar(locale.getProperty(kBroadcastSubHeader), p);
		p.println("<tr>");
		p.println("  <TD colspan=\"2\" BGCOLOR=\"#FFFFFF\" HEIGHT=\"6\"><IMG SRC=\"/images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></TD>");
		p.println("  <td colspan=\"4\" width=\"100%\">");
		p.println("    <table border=\"0\" width=\"100%\" cellspacing=\"3\" bgcolor=\"#FFFFFF\" cellpadding=\"2\">");

		// Write out the registered broadcast addresses
		if ( null != users ) {
			String message = locale.getProperty(kConfirmBroadcastDeleteTemplate);
			Object [] temp = new Object[1];
			while ( users.hasNext() ) {
				String user = (String) users.next();
				temp[0] = user;
				String confirm = MessageFormat.format(message, temp );
				printUserName(user, locale.getProperty(kDeleteLabel), kDeleteBroadcastAction, confirm, p);
			}
		}

		p.println("    </table>");
		p.println("  </td>");
		p.println("</tr>");

		// White space in the table.
		whiteLine(p);
		whiteLine(p);
		printLink( locale.getProperty(kAddBroadcastLabel),
			"/newbroadcastrecipient", p);
		whiteLine(p);
		whiteLine(p);
	}

	/**
	 * The broadcast list comes back as an Iterator, unlike the email list, which is an
	 * Enumeration.
	 */
	private Iterator getNotificationUsers() {
		return (Iterator) get( BroadcastAddressList.kOid );
	}

	protected void doPost(HttpServletRequest request, 
		              HttpServletResponse response, 
			      Hashtable data, LocaleData locale ) 
		throws ServletException, IOException {

		checkForDeletions( data );

		String oid = (String) get( AuthenticationFieldName.kOid );
		String encodedSession = oid + "=" + getSessionID();

		// Redirecting after the post makes the browser reload the list with a GET, so a refresh
		// does not resend the delete.
		response.sendRedirect("/eventsrecipients?" + encodedSession);
	}

	/**
	 * Return a resource file keys.
	 *
	 * @return an array of keys.
	 */
	protected String[] getResourceKeys() {
		return theResourceKeys;
	}

	/**
	 * Return the fully qualified resource filename.
	 *
	 * @return a fully qualified filename.
	 *
	 */
	protected String getResourceFilename() {
		return theResourceFile;
	}
}
