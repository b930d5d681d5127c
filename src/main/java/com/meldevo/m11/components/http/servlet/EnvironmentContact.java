/*
 * Renders a settings page with four contact-zone rows, each holding an editable name and an
 * alarm-enable checkbox, and applies the values posted back. doGet writes the document head and a
 * client-side validation script, then the header bars, optional inline help and column titles, and
 * finally one row per zone from AnswerCells, which reads current values through get. Every
 * editable field is named "new." plus the zone's ObjectId string, and the script's validateInput
 * looks fields up by that same name. doPost hands each name to processQueryData and each enable to
 * processCheckbox with the session table, then redirects to /environmentcontact so the browser
 * fetches the page again with GET.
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

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Shows and sets the names and alarm enables of the environmental contact zones.
 */
public class EnvironmentContact extends M11Servlet {
   /**
    * Resource bundle name handed to the base class through getResourceFilename.
    */
   private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.EnvironmentContact";
    /**
     * Read in doGet as the page title passed to WebSpec.Generator.
     */
    private static final String kTitleOfPage = "TitleOfPage";
    private static final String kEnvironmentalSettingsHeader  = "EnvironmentalSettingsHeader";
    private static final String kConfigureSettingsSubHeader  = "ConfigureSettingsSubHeader";
    private static final String kContactZoneHelp = "ContactZoneHelp";
    private static final String kContactZoneColTitle = "ContactZoneColTitle";
    private static final String kNameColTitle = "NameColTitle";
    private static final String kEnableAlarmColTitle = "EnableAlarmColTitle";
    private static final String kContactZOne = "ContactZOne";
    private static final String kContactZTwo = "ContactZTwo";
    private static final String kContactZThree = "ContactZThree";
    private static final String kContactZFour = "ContactZFour";
    private static final String kApplyButton = "ApplyButton";
    private static final String kInvalidCharacter = 
       "InvalidCharacter";
    private static final String kNoValue = "NoValue";
    private static final String kCharSet = "CharacterSet";
    
    /**
     * Returned by getResourceKeys; most entries are looked up through rscM11.getProperty in doGet
     * or printValidatingScript.
     */
    protected static final String [] theResourceKeys = {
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

      public EnvironmentContact ()
    {
        // Sets the base-class security type when the servlet is constructed, before any request
        // reaches doGet or doPost.
        setServletSecurityType(2);
    }



   /**
    * Writes the gray title row, then opens a full-width cell with a nested table that it leaves
    * open. AnswerCells adds its rows to that nested table, and doGet closes the table, cell and
    * row after the Apply button. The titles are printed without escaping.
    */
   public static void GrayChartTitles(String ContactZoneColTitle, 
                    String NameColTitle, String EnableAlarmColTitle,
                    PrintWriter out) {

    out.println("<tr>");
    out.println("  <td bgcolor=\"#FFFFFF\" nowrap><IMG SRC=\"/images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></td>");
    out.println("  <td colspan=\"5\">");
    out.println("    <table border=\"0\" cellspacing=\"3\" cellpadding=\"0\" width=\"100%\" bgcolor=\"#FFFFFF\">");
    out.println("      <tr bgcolor=\"#CCCCCC\">");
    out.print("        <td width=\"25%\" align=\"left\" class =\"apccontentlabel\">");
    out.print(ContactZoneColTitle);
    out.println("</td>");
    out.print("        <td width=\"35%\" nowrap align=\"left\" class =\"apccontentlabel\">");
    out.print(NameColTitle);
    out.println("</td>");
    out.print("        <td colspan=\"4\" nowrap align=\"left\" class =\"apccontentlabel\">");
    out.print(EnableAlarmColTitle);
    out.println("</td>");
    out.println("      </tr>");
    out.println("      <tr bgcolor=\"#FFFFFF\">");
    // A one-pixel spacer row separating the titles from the zone rows.
    out.println("        <td colspan=\"3\"><IMG SRC=\"/images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></td>");
    out.println("      </tr>");
   }


   // Escapes text for use inside an HTML attribute value
   private static String htmlEscape(String text) {
    // The input length is only a starting capacity; the buffer grows as entities expand, so a"b
    // becomes a&quot;b.
    StringBuffer buf = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
        char c = text.charAt(i);
        switch (c) {
        case '&': buf.append("&amp;"); break;
        case '<': buf.append("&lt;"); break;
        case '>': buf.append("&gt;"); break;
        case '"': buf.append("&quot;"); break;
        case '\'': buf.append("&#39;"); break;
        default: buf.append(c);
        }
    }
    return buf.toString();
   }


   /**
    * Writes one zone row whose text box has size maxChars+2 and maxlength maxChars. With the 8
    * that doGet passes, that gives size 10 and maxlength 8. If get returns null for the name, the
    * else branch writes "NO VALUE!" and the row has no inputs at all.
    */
   private void AnswerCells(String prompt, int maxChars, ObjectId questionNum,
                            ObjectId enableNum, PrintWriter out) {

    Object value = null;
    value = this.get(questionNum);
    if (null != value) {
    out.println("<tr bgcolor=\"#FFFFFF\">");
    out.print("  <td width=\"25%\" nowrap class=\"apccontentlabel\">");
    out.print(prompt);
    out.println("</td>");
    out.println("  <td width=\"35%\">&nbsp;&nbsp;");
    out.print("    <input type=\"text\" name=\"new.");
    out.print(questionNum.toString());
    out.print("\" size=\"");
    out.print(Integer.toString(maxChars+2));
    out.print("\" maxlength=\"");
    out.print(Integer.toString(maxChars));
    out.print("\" value=\"");
    out.print(htmlEscape(value.toString()));
    out.println("\">");
    out.println("  </td>");
    // Stores the value shown at load time under the bare ObjectId name, next to the editable
    // new.<id> field.
    WebSpec.makeHiddenField(questionNum.toString(),
                                        value.toString(), out);
    // get the next field
    value = this.get(enableNum);
    out.println("  <td colspan=\"4\">&nbsp;&nbsp;");
    out.print("    <input type=\"checkbox\" name=\"new.");
    out.print(enableNum.toString());
    out.print("\"value=\"");
    // The enable value must be a non-null Boolean. A null would throw NullPointerException here,
    // and any other type would throw ClassCastException.
    if (( (Boolean) value ).booleanValue() ) {
        out.println("true\" checked>");
        out.println("  </td>");
        out.println("</tr>");
        // add the hidden field
        WebSpec.makeHiddenField(enableNum.toString(),
                                        value.toString(), out);
    }
    else {
        // No hidden field is written for an unchecked box, and browsers omit unchecked checkboxes
        // from the submitted form.
        out.println("false\">");
        out.println("  </td>");
        out.println("</tr>");
    }
    }
    else {
    out.println("<tr bgcolor=\"#FFFFFF\">");
    out.print("  <td width=\"25%\" nowrap class=\"apccontentlabel\">");
    out.print(prompt);
    out.println("</td>");
    out.print("  <td width=\"35%\">&nbsp;&nbsp;");
    out.print("NO VALUE!");
    out.println("</td>");
    out.println("  <td colspan=\"4\">&nbsp;&nbsp;</td>");
    out.println("</tr>");
    }
  }


    protected void doGet(HttpServletRequest req,
                         HttpServletResponse res,
                         Hashtable session,
                         LocaleData rscM11)
                          throws ServletException, IOException
    {
	// Clears the session's "nohelp" flag before parameterHelp decides whether the inline help rows
	// are shown.
	req.getSession().setAttribute("nohelp",false);
	boolean bHelpOn = parameterHelp();

        PrintWriter out = res.getWriter();
        WebSpec.Doctype(out);
        out.print("<html lang=\"");
	out.print(rscM11.getResourcesLocale().toString());
	out.println("\">");
        WebSpec.Generator(rscM11.getProperty(kTitleOfPage), 
	  out, getCharacterEncoding(req));

        // Multibyte validation is chosen only when the client's User-Agent and the server's
        // os.name agree on containing "wind", and the server's default locale is exactly ja_JP or
        // zh_CN. For example, a Windows browser gives iwindow 1 while a Linux server gives
        // iwindow1 0, so the result stays false even under a Japanese locale.
        int iscjkgcmsos = 0;    // For multibyte usage
        boolean bIscjkGCMSOS = false;
        int iwindow = 0;
        int iwindow1 = 0;
        String userAgent = req.getHeader("User-Agent");
        // A missing User-Agent header counts as non-Windows.
        if (userAgent != null && userAgent.toLowerCase().indexOf("wind") >= 0)
          iwindow = 1;

        if (System.getProperty("os.name").toLowerCase().indexOf("wind") >= 0)
          iwindow1 = 1;
        if (iwindow == iwindow1) {
          // equals needs an exact match, so a bare "ja" locale without a country does not qualify.
          if(Locale.getDefault().equals(Locale.JAPAN) )
             iscjkgcmsos = 1;
          if(Locale.getDefault().equals(Locale.CHINA) )
             iscjkgcmsos = 1;
          }
        if (iscjkgcmsos == 1)
           bIscjkGCMSOS = true;

        // The script comes before the form because the Apply button's onClick calls validateInput.
        printValidatingScript(rscM11,out,bIscjkGCMSOS);

	printFormHeader(res, req.getServletPath(), out);

        WebSpec.HeaderBar(rscM11.getProperty(kEnvironmentalSettingsHeader),
          "/contexthelp?page=Environment.htm#ContactSettings", out);

	WebSpec.SubHeaderBar(
	    rscM11.getProperty(kConfigureSettingsSubHeader), out);

        // Help adds three rows: a spacer, the localized help text in a nested table, and another
        // spacer.
        if ( bHelpOn ) {
            out.println("<TR BGCOLOR=\"#FFFFFF\">");
            out.println("  <TD BGCOLOR=\"#FFFFFF\" HEIGHT=\"6\">&nbsp;</TD>");
            out.println("  <TD BGCOLOR=\"#FFFFFF\">&nbsp;</TD>");
            out.println("  <TD colspan=\"4\" nowrap><IMG SRC=\"/images/invis.gif\"></TD>");
            out.println("</TR>");

            out.println("<TR BGCOLOR=\"#FFFFFF\">");
            out.println("  <TD BGCOLOR=\"#FFFFFF\" HEIGHT=\"6\">&nbsp;</TD>");
            out.println("  <TD colspan=\"5\">");
            out.println("    <table border=\"0\" cellspacing=\"3\" cellpadding=\"0\" width=\"100%\" bgcolor=\"#FFFFFF\">");
            out.println("      <tr bgcolor=\"#FFFFFF\">");
            out.print("        <td class=\"apccontentinlinehelp\">");
            out.print(rscM11.getProperty(kContactZoneHelp));
            out.println("</td>");
            out.println("      </tr>");
            out.println("    </table>");
            out.println("  </TD>");
            out.println("</TR>");

            out.println("<TR BGCOLOR=\"#FFFFFF\">");
            out.println("  <TD BGCOLOR=\"#FFFFFF\" HEIGHT=\"6\">&nbsp;</TD>");
            out.println("  <TD BGCOLOR=\"#FFFFFF\">&nbsp;</TD>");
            out.println("  <TD colspan=\"4\" nowrap><IMG SRC=\"/images/invis.gif\"></TD>");
            out.println("</TR>");
          }

	GrayChartTitles(rscM11.getProperty(kContactZoneColTitle), 
	                        rscM11.getProperty(kNameColTitle),
                                rscM11.getProperty(kEnableAlarmColTitle),out);

        // All four zones use the same 8-character limit and differ only in their prompt key and
        // ObjectIds.
        ObjectId questionNum = ContactName1.kOid;
        ObjectId enableNum = ContactViolationEnable1.kOid;
        AnswerCells(rscM11.getProperty(kContactZOne), 8,
                                                 questionNum, enableNum, out);
        questionNum = ContactName2.kOid;
        enableNum = ContactViolationEnable2.kOid;
        AnswerCells(rscM11.getProperty(kContactZTwo), 8,
                                                   questionNum, enableNum, out);
        questionNum = ContactName3.kOid;
        enableNum = ContactViolationEnable3.kOid;
        AnswerCells(rscM11.getProperty(kContactZThree), 8,
                                                 questionNum, enableNum, out);
        questionNum = ContactName4.kOid;
        enableNum = ContactViolationEnable4.kOid;
        AnswerCells(rscM11.getProperty(kContactZFour), 8,
                                                   questionNum, enableNum, out);

	out.println("<TR BGCOLOR=\"#FFFFFF\">");
        out.println("  <TD nowrap colspan=\"6\" align=\"center\">");
        out.print("    <input type=\"submit\" colspan = \"3\" value=\"");
        out.print(rscM11.getProperty(kApplyButton));
        // onClick returns validateInput's result, and a false result cancels the submission.
        out.println("\" onClick=\"return validateInput(this.form)\">");
	out.println("  </TD>");
	out.println("</TR>");
	// Closes the nested table opened by GrayChartTitles, then its cell and row, then the enclosing
	// table and form.
	out.println("</table>");
        out.println("</td>");
        out.println("</tr>");
        out.println("</table>");
        out.println("</form>");

        out.println("</body>");
        out.println("</html>");
        // Closing the writer ends the response body.
        out.close();

    }


    protected void doPost(HttpServletRequest req,
                         HttpServletResponse res,
			 Hashtable session,
                         LocaleData rscM11)
                          throws ServletException, IOException
    {

	// Names and enables go through separate calls. A browser omits an unchecked checkbox from the
	// posted form, so the checkboxes cannot be read the same way as the text fields.
	processQueryData(session, ContactName1.kOid);
	processQueryData(session, ContactName2.kOid);
	processQueryData(session, ContactName3.kOid);
	processQueryData(session, ContactName4.kOid);
	processCheckbox(session, ContactViolationEnable1.kOid);
	processCheckbox(session, ContactViolationEnable2.kOid);
	processCheckbox(session, ContactViolationEnable3.kOid);
	processCheckbox(session, ContactViolationEnable4.kOid);

	// encodeRedirectURL may add the session id to the URL when the client does not keep cookies.
	String strRedirect = 
	    res.encodeRedirectURL("/environmentcontact");

        res.sendRedirect(strRedirect);
    }



   /**
    * Writes charInRange and validateInput as page script, choosing how characters are checked from
    * bIscjkGCMSOS.
    */
   private void printValidatingScript( 
	LocaleData rscM11,
	PrintWriter out,
	boolean bIscjkGCMSOS ) {

    out.println("<SCRIPT Language=\"JavaScript\"><!--");

    //test string function
    out.println("function charInRange(aChar) {");
    // Multibyte mode uses a deny-list: a character passes unless it is one of the listed
    // punctuation or escaped characters, so "é" passes. The default mode uses an allow-list of
    // ASCII letters, digits, space and the listed symbols, so "Zone-1" passes and "é" is rejected.
    if ( bIscjkGCMSOS ) {

	// Backslashes are doubled in the Java literal so that the script source receives single
	// escapes such as \x00, \" and \\.
	out.println("    var testString=\":;<=>?+,'/&[]{}\\\"\\\\\\x00\\x01\\x02\\x03\\x04\\x05\\x06\\x07\\x08\\x09\\x0A\\x0B\\x0C\\x0D\\x0E\\x0F\\x10\\x11\\x12\\x13\\x14\\x15\\x16\\x17\\x18\\x19\\x1A\\x1B\\x1C\\x1D\\x1E\\x1F\\x7E\\x7F\\u2015\\uff0d\"");
        out.println("    return (testString.indexOf(aChar)==-1)");

    } 
    else {

	out.println("    var testString=\"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@#$%^*().-_ \"");
    	out.println("    return (testString.indexOf(aChar)!=-1)");
    }
    out.println("}");


    // Joins the four name fields into one string and checks it character by character. The first
    // rejected character shows the localized alert and returns false. Four empty names give an
    // empty string, the loop never runs, and the function returns true.
    out.println(
     "function validateInput(aForm) {");
    out.println(
     "    var fieldName=\"new." + ContactName1.kOid.toString() + "\"");
    out.println("    var anID = aForm[fieldName].value");

    out.println(
     "    fieldName=\"new." + ContactName2.kOid.toString() + "\"");
    out.println("    anID = anID + aForm[fieldName].value");

    out.println(
     "    fieldName=\"new." + ContactName3.kOid.toString() + "\"");
    out.println("    anID = anID + aForm[fieldName].value");

    out.println(
     "    fieldName=\"new." + ContactName4.kOid.toString() + "\"");
    out.println("    anID = anID + aForm[fieldName].value");


    out.println(
     "    for (i=0;i<anID.length;i++) {");
    out.println(
     "        if (!charInRange(anID.charAt(i))){");
    out.println(
      "            alert('" + rscM11.getProperty(kInvalidCharacter) + "')");
    out.println("            return false");
    out.println("        }");
    out.println(
     "    }");
    out.println(
       "    return true");
    out.println("}");


    out.println(
       "--></SCRIPT>");
   }

    /**
     * Base-class hook that supplies the keys defined above.
     */
    protected String [] getResourceKeys() {
        return theResourceKeys;
    }

    /**
     * Base-class hook that supplies the bundle name held in theResourceFile.
     */
    protected String getResourceFilename() { return theResourceFile; }
}
