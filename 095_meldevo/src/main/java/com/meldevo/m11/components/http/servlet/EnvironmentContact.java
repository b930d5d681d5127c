/*
 * Renders and processes a form that configures four environmental contacts, each with a name text
 * field and an alarm-enable checkbox. doGet writes the HTML page in the locale's character set: a
 * client-side validation script, the security and form headers fetched through get(), column
 * titles, then one row per contact built by AnswerCells from the current values read by ObjectId.
 * Each input is named "new." plus its ObjectId string, and hidden fields under the bare ObjectId
 * carry current values. doPost passes every name and enable id to processQueryData or
 * processCheckbox, then redirects back to this page with the session id appended.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.ds.environment.contacts.ContactName1;
import com.meldevo.m11.ds.environment.contacts.ContactName2;
import com.meldevo.m11.ds.environment.contacts.ContactName3;
import com.meldevo.m11.ds.environment.contacts.ContactName4;
import com.meldevo.m11.ds.environment.contacts.ContactViolationEnable1;
import com.meldevo.m11.ds.environment.contacts.ContactViolationEnable2;
import com.meldevo.m11.ds.environment.contacts.ContactViolationEnable3;
import com.meldevo.m11.ds.environment.contacts.ContactViolationEnable4;
import com.meldevo.m11.ds.services.Security.http.AuthenticationFieldName;
import com.meldevo.m11.ds.services.Security.http.SecureFormHeader;
import com.meldevo.m11.ds.services.Security.http.SecurePageHeader;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** <p>
 * The Environment Contact Configuration web page provides the user the
 * ability to define four environmental contacts.  For each contact, a
 * 'name' string and an alarm enable flag are configured.
 */
public class EnvironmentContact extends M11Servlet {

	/**
	 * Base name of the localized resource bundle, returned by getResourceFilename.
	 */
	private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.EnvironmentContact";

    /* i18n Keys */
		private static final String kTitleOfPage = "TitleOfPage";
		private static final String kEnvironmentalSettingsHeader = "EnvironmentalSettingsHeader";
		private static final String kConfigureSettingsSubHeader = "ConfigureSettingsSubHeader";
		private static final String kContactZoneHelp = "ContactZoneHelp";
		private static final String kContactZoneColTitle = "ContactZoneColTitle";
		private static final String kNameColTitle = "NameColTitle";
		private static final String kEnableAlarmColTitle = "EnableAlarmColTitle";
		private static final String kContactZOne = "ContactZOne";
		private static final String kContactZTwo = "ContactZTwo";
		private static final String kContactZThree = "ContactZThree";
		private static final String kContactZFour = "ContactZFour";
		private static final String kApplyButton = "ApplyButton";
		private static final String kInvalidCharacter = "InvalidCharacter";
		private static final String kNoValue = "NoValue";
		private static final String kCharSet = "CharacterSet";

    /** Resource keys used by this page
     */
    protected static final String[] theResourceKeys = new String[] {
			    kEnvironmentalSettingsHeader,
			    kConfigureSettingsSubHeader,
			    kContactZoneHelp,
			    kContactZoneColTitle,
			    kNameColTitle,
			    kEnableAlarmColTitle,
			    kContactZOne,
			    kContactZTwo,
			    kContactZThree,
			    kContactZFour,
			    kApplyButton,
			    kInvalidCharacter,
			    kNoValue,
			    kCharSet
			}; 

	/**
	*  Constructor.
	*/
	public EnvironmentContact() { 
	    /* Set the security level for this form */
		setServletSecurityType(2);
	}

	/**
	 * Opens a row holding a nested table, writes the gray title row and a spacer row, and leaves
	 * the nested table open; the contact rows and the submit row go inside it, and doGet closes it
	 * with the closing table, cell and row tags after the submit row.
	 */
	public static void GrayChartTitles(String zone, String name, String enable, PrintWriter out) {
		out.println("<tr>");
		out.println("  <td bgcolor=\"#FFFFFF\" nowrap><IMG SRC=\"/images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></td>");	
		out.println("  <td colspan=\"5\">");
		out.println("    <table border=\"0\" cellspacing=\"3\" cellpadding=\"0\" width=\"100%\" bgcolor=\"#FFFFFF\">");
		out.println("      <tr bgcolor=\"#CCCCCC\">");
		out.print  ("        <td width=\"25%\" align=\"left\" class =\"apccontentlabel\">");
		out.print(zone);
		out.println("</td>");
		out.print  ("        <td width=\"35%\" nowrap align=\"left\" class =\"apccontentlabel\">");
		out.print(name);
		out.println("</td>");
		out.print  ("        <td colspan=\"4\" nowrap align=\"left\" class =\"apccontentlabel\">");
		out.print(enable);
		out.println("</td>");
		out.println("      </tr>");
		out.println("      <tr bgcolor=\"#F7F3F7\">");
		out.println("        <td colspan=\"3\"><IMG SRC=\"/images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></td>");
		out.println("      </tr>");
	
	
	}
	
	/**
	* Prints one contact row: the name input field and the alarm enable checkbox.
	*/
	private void AnswerCells(String title, int size, ObjectId nameID, ObjectId enableID, PrintWriter o) {
		// A null name value means the contact cannot be shown, so the else branch writes a
		// placeholder row with no inputs and nothing is posted for that contact.
		Object value = get(nameID);
		if (null != value) { // value exists
			o.println("<tr bgcolor=\"#F7F3F7\">");
			o.print  ("  <td width=\"25%\" nowrap class=\"apccontentlabel\">");
			o.print(title);
			o.println("</td>");
			o.println("  <td width=\"35%\">&nbsp;&nbsp;");
			// The editable field is named "new." plus the id, while the hidden field written below
			// uses the bare id with the current value, so both the new and the current value are
			// submitted together.
			o.print  ("    <input type=\"text\" name=\"new.");
			o.print(nameID.toString());
			o.print("\" size=\"");
			// The box is two characters wider than the input limit; with the size of 8 used in
			// doGet, it is 10 wide and accepts at most 8 characters.
			o.print(Integer.toString(size+2));
			o.print("\" maxlength=\"");
			o.print(Integer.toString(size));
			o.print("\" value=\"");
			// The stored name is escaped because it sits inside a double-quoted attribute; a name
			// such as a"b is written as a&quot;b and cannot end the attribute early.
			o.print(escapeAttribute(value.toString()));
			o.println("\">");
			o.println("  </td>");
			WebSpec.makeHiddenField(nameID.toString(), value.toString(), o);
			value = get(enableID);
			o.println("  <td colspan=\"4\">&nbsp;&nbsp;");
			o.print  ("    <input type=\"checkbox\" name=\"new.");
			o.print(enableID.toString());
			o.print(  "\"value=\"");
			// The enable value must be a Boolean: a null here throws NullPointerException at
			// booleanValue, and any other type throws ClassCastException.
			Boolean checked = (Boolean)value;
			if (checked.booleanValue()) {
				o.println("true\" checked>");
				o.println("  </td>");
				o.println("</tr>");
				// Only a checked box gets a hidden field with its current value; an unchecked row
				// writes none.
				WebSpec.makeHiddenField(enableID.toString(), value.toString(), o);
			} else {
				o.println("false\">");
				o.println("  </td>");
				o.println("</tr>");
			}
		} else { // value does not exist
			o.println("<tr bgcolor=\"#F7F3F7\">");
			o.print  ("  <td width=\"25%\" nowrap class=\"apccontentlabel\">");
			o.print(title);
			o.println("</td>");
			o.print  ("  <td width=\"35%\">&nbsp;&nbsp;");
			o.print("NO VALUE!");
			o.println("</td>");
			o.println("  <td colspan=\"4\">&nbsp;&nbsp;</td>");
			o.println("</tr>");
		}
	}

	/**
	* Encodes text for use inside a quoted HTML attribute value.
	*/
	private static String escapeAttribute(String s) {
		// The buffer starts at the input length and grows as entities expand it; for example "a<b"
		// becomes "a&lt;b", six characters from three.
		StringBuffer b = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': b.append("&amp;"); break;
				case '<': b.append("&lt;"); break;
				case '>': b.append("&gt;"); break;
				case '"': b.append("&quot;"); break;
				// Single quotes use a numeric reference so the result is also safe inside
				// single-quoted attributes.
				case '\'': b.append("&#39;"); break;
				default: b.append(c);
			}
		}
		return b.toString();
	}

	/**
	* Prints the contact configuration form.
	*/
	protected void doGet(HttpServletRequest request, HttpServletResponse response, Hashtable theParms, LocaleData
	loc) throws ServletException, IOException {
		
		// Determine if help is enabled or not.
		boolean isHelp = parameterHelp();

		// Print the response as HTML.
		PrintWriter o = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), loc.getProperty(kCharSet)));

        // The lang attribute comes from the request locale, and the same kCharSet value encodes
        // the writer above and is passed to the page generator below.
        o.println("<html lang=\""+loc.getLocale().toString()+"\">");
        String charSet = loc.getProperty(kCharSet);
		WebSpec.Generator(loc.getProperty(kTitleOfPage), o, charSet);

        // Print Validating Script for User Input Forms
		printValidatingScript(loc, o);

		// Print Page Security Header
		String sid = getSessionID();
		// The security header is looked up with the session id and printed before the form header,
		// so it precedes the form in the page.
		o.println((String)get(SecurePageHeader.kOid, sid));

		// Print the form header
		String name = request.getServletPath();
		o.println((String)get(SecureFormHeader.kOid, name));

		// Print the main table headers.
		WebSpec.HeaderBar(loc.getProperty(kEnvironmentalSettingsHeader), "/contexthelp?page=Environment.htm#ContactSettings", o);
		WebSpec.SubHeaderBar(loc.getProperty(kConfigureSettingsSubHeader), o);

		// When help is enabled, three extra rows are written: a spacer, the localized help text,
		// and another spacer.
		if (isHelp) {
			o.println("<TR BGCOLOR=\"#F7F3F7\">");
			o.println("  <TD BGCOLOR=\"#FFFFFF\" HEIGHT=\"6\">&nbsp;</TD>");
			o.println("  <TD BGCOLOR=\"#F7F3F7\">&nbsp;</TD>");
			o.println("  <TD colspan=\"4\" nowrap><IMG SRC=\"/images/invis.gif\"></TD>");
			o.println("</TR>");
			o.println("<TR BGCOLOR=\"#F7F3F7\">");
			o.println("  <TD BGCOLOR=\"#FFFFFF\" HEIGHT=\"6\">&nbsp;</TD>");
			o.println("  <TD colspan=\"5\">");
			o.println("    <table border=\"0\" cellspacing=\"3\" cellpadding=\"0\" width=\"100%\" bgcolor=\"#F7F3F7\">");
			o.println("      <tr bgcolor=\"#F7F3F7\">");
			o.print  ("        <td class=\"apccontentinlinehelp\">");
			o.print(loc.getProperty(kContactZoneHelp));
			o.println("</td>");
			o.println("      </tr>");
			o.println("    </table>");
			o.println("  </TD>");
			o.println("</TR>");
			o.println("<TR BGCOLOR=\"#F7F3F7\">");
			o.println("  <TD BGCOLOR=\"#FFFFFF\" HEIGHT=\"6\">&nbsp;</TD>");
			o.println("  <TD BGCOLOR=\"#F7F3F7\">&nbsp;</TD>");
			o.println("  <TD colspan=\"4\" nowrap><IMG SRC=\"/images/invis.gif\"></TD>");
			o.println("</TR>");
		}
		
		// The forms portion now
		GrayChartTitles(	loc.getProperty(kContactZoneColTitle),
							loc.getProperty(kNameColTitle),
							loc.getProperty(kEnableAlarmColTitle),
							o);
				
		// Each call pairs a contact's name id with its enable id; the size of 8 caps the name at 8
		// characters through maxlength.
		ObjectId name1 = ContactName1.kOid;
		ObjectId enable1 = ContactViolationEnable1.kOid;
		AnswerCells(loc.getProperty(kContactZOne), 8, name1, enable1, o);

		ObjectId name2 = ContactName2.kOid;
		ObjectId enable2 = ContactViolationEnable2.kOid;
		AnswerCells(loc.getProperty(kContactZTwo), 8, name2, enable2, o);	
		
		ObjectId name3 = ContactName3.kOid;
		ObjectId enable3 = ContactViolationEnable3.kOid;
		AnswerCells(loc.getProperty(kContactZThree), 8, name3, enable3, o);	

		ObjectId name4 = ContactName4.kOid;
		ObjectId enable4 = ContactViolationEnable4.kOid;
		AnswerCells(loc.getProperty(kContactZFour), 8, name4, enable4, o);	

		o.println("<TR BGCOLOR=\"#F7F3F7\">");
		o.println("  <TD nowrap colspan=\"6\" align=\"center\">");
		o.print("    <input type=\"submit\" colspan = \"3\" value=\"");
		o.print(loc.getProperty(kApplyButton));
		// The click handler returns the result of validateInput, so a false result cancels the
		// submit and the form is not posted.
		o.println("\" onClick=\"return validateInput(this.form)\">");
		o.println("  </TD>");
		o.println("</TR>");
		o.println("</table>");
		o.println("</td>");
		o.println("</tr>");
		o.println("</table>");
		o.println("</form>");
		o.println("</body>");
		o.println("</html>");
		// Closing the writer flushes the encoded text to the response stream; without it buffered
		// output could be lost.
		o.close();
	}

	/**
	* Stores the submitted contact names and alarm enable flags, then
	* redirects back to this page.
	*/
	protected void doPost(HttpServletRequest request, HttpServletResponse response, 
					  Hashtable theParms, LocaleData loc) throws ServletException, IOException
	{
		// The names are processed first and the four checkbox states after them, each read from
		// the submitted parameter table by its ObjectId.
		processQueryData(theParms, ContactName1.kOid);
		processQueryData(theParms, ContactName2.kOid);
		processQueryData(theParms, ContactName3.kOid);
		processQueryData(theParms, ContactName4.kOid);
		processCheckbox(theParms, ContactViolationEnable1.kOid);
		processCheckbox(theParms, ContactViolationEnable2.kOid);
		processCheckbox(theParms, ContactViolationEnable3.kOid);
		processCheckbox(theParms, ContactViolationEnable4.kOid);

		// The redirect keeps the session in the query string; if the field name were sid and the
		// session id 42, the target would be /environmentcontact?sid=42.
		String authorizationVarName = (String)get(AuthenticationFieldName.kOid);
		String sidStr = new StringBuffer().append(authorizationVarName).append("=").append(getSessionID()).toString();
		response.sendRedirect(new StringBuffer().append("/environmentcontact?").append(sidStr).toString());
	}
	

	/**
	 * The generated script joins all four name values into one string and checks each character
	 * against the allowed set, showing the localized alert at the first bad one; all empty names
	 * give an empty string and pass.
	 */
	private void printValidatingScript(LocaleData loc, PrintWriter o) {
	    // Java Script
		o.println("<SCRIPT Language=\"JavaScript\"><!--");
		o.println("function validateInput(aForm) {");
		o.println("    var fieldName=\"new." + ContactName1.kOid.toString() + "\"");
		o.println("    var anID = aForm[fieldName].value");
		o.println("    fieldName=\"new." + ContactName2.kOid.toString() + "\"");
		o.println("    anID = anID + aForm[fieldName].value");
		o.println("    fieldName=\"new." + ContactName3.kOid.toString() + "\"");
		o.println("    anID = anID + aForm[fieldName].value");
		o.println("    fieldName=\"new." + ContactName4.kOid.toString() + "\"");
		o.println("    anID = anID + aForm[fieldName].value");

		// For example "Door#1" passes because # is in the allowed set, while "Door-1" fails
		// because the hyphen is not.
		o.println("    for (i=0;i<anID.length;i++) {");
		o.println("        if (!charInRange(anID.charAt(i))){");
		// The localized message is placed inside a single-quoted JavaScript string, so the text is
		// written into the script as it stands.
		o.println(      "            alert('"  + loc.getProperty(kInvalidCharacter) + "')");
		o.println("            return false");
		o.println("        }");
		o.println("    }");
		o.println("    return true");
		o.println("}");
	    o.println("function charInRange(aChar) {");
	    o.println("    var testString=\"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@#$%^&*()._ \"");
	    o.println("    return (testString.indexOf(aChar)!=-1)");
	    o.println("}");
		o.println("--></SCRIPT>");
	}

    /** Get resource keys used by this page
     */
    protected String[] getResourceKeys() {
        // Returns the shared static array itself rather than a copy, so one array serves every
        // instance.
        return theResourceKeys;
    }
    
    /** Get path to the resource file of this page
     */
    protected String getResourceFilename() {
        // Returns the bundle base name from the instance field.
        return theResourceFile;
    }

}
