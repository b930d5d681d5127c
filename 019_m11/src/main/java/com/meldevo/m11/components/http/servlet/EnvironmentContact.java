/*
 * Builds and handles a settings page for four contact zones, each with an editable name and an
 * alarm-enable checkbox. doGet writes the HTML: a client-side validation script, the secure page
 * and form headers, optional inline help, column titles, and then one row per zone. AnswerCells
 * builds each row from the values that get returns for a zone's name id and enable id. Inputs are
 * named "new." plus the object id, and hidden fields keyed by the bare id carry the current
 * values. doPost passes the submitted name and flag values to processQueryData and
 * processCheckbox, then redirects to /environmentcontact.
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
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EnvironmentContact extends M11Servlet
{
  /**
   * Name returned by getResourceFilename; the k-prefixed keys below are looked up in it through
   * locale.getProperty.
   */
  private final String theResourceFile =
  "com.meldevo.m11.components.http.servlet.I18N.EnvironmentContact";

  private static final String kTitleOfPage = "TitleOfPage";
  private static final String kEnvironmentalSettingsHeader =
                              "EnvironmentalSettingsHeader";
  private static final String kConfigureSettingsSubHeader =
                              "ConfigureSettingsSubHeader";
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
  /**
   * The value of this key serves twice: as the encoding of the response writer and as the encoding
   * passed to WebSpec.Generator.
   */
  private static final String kCharSet = "CharacterSet";

  /**
   * Handed out by getResourceKeys as the list of localized strings this page uses.
   */
  protected static final String[] theResourceKeys =
  {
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


  public EnvironmentContact()
  {
    setServletSecurityType(2);
  }

  /**
   * Starts a new outer row whose second cell spans five columns and opens a nested white table
   * inside it. It then writes the grey title row, split 25%, 35% and the rest, followed by a
   * one-pixel spacer row. The nested table, its cell and the outer row are left open here; doGet
   * closes them after the apply button, so this call must come before the zone rows.
   */
  public static void GrayChartTitles(
    String zoneTitle, String nameTitle, String enableTitle, PrintWriter out)
  {
        out.println("<tr>");
        out.println("  <td bgcolor=\"#FFFFFF\" nowrap><IMG SRC=\"/images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></td>");
        out.println("  <td colspan=\"5\">");
        out.println("    <table border=\"0\" cellspacing=\"3\" cellpadding=\"0\" width=\"100%\" bgcolor=\"#FFFFFF\">");
        out.println("      <tr bgcolor=\"#CCCCCC\">");
        out.print(  "        <td width=\"25%\" align=\"left\" class =\"apccontentlabel\">");
        out.print(zoneTitle);
        out.println("</td>");
        out.print(  "        <td width=\"35%\" nowrap align=\"left\" class =\"apccontentlabel\">");
        out.print(nameTitle);
        out.println("</td>");
        out.print(  "        <td colspan=\"4\" nowrap align=\"left\" class =\"apccontentlabel\">");
        out.print(enableTitle);
        out.println("</td>");
        out.println("      </tr>");
        out.println("      <tr bgcolor=\"#F7F3F7\">");
        out.println("        <td colspan=\"3\"><IMG SRC=\"/images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></td>");
        out.println("      </tr>");
  }

  // Escapes text for use inside an HTML attribute value.
  private static String escapeHtml(String text)
  {
    // The buffer starts at the input length, and each of the five markup characters grows the
    // output. For example, a"b becomes a&quot;b, which is 8 characters. A null text throws at
    // text.length().
    StringBuffer escaped = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      switch (c)
      {
        case '&': escaped.append("&amp;"); break;
        case '<': escaped.append("&lt;"); break;
        case '>': escaped.append("&gt;"); break;
        case '"': escaped.append("&quot;"); break;
        case '\'': escaped.append("&#39;"); break;
        default: escaped.append(c);
      }
    }
    return escaped.toString();
  }

  /**
   * Writes one table row for a zone, with the label in the first cell. The text box gets maxlength
   * fieldLength and size fieldLength+2, so the 8 that doGet passes gives size="10" maxlength="8".
   */
  private void AnswerCells(
      String label, int fieldLength, ObjectId nameOid,
      ObjectId enableOid, PrintWriter out)
  {

    // A null name sends control to the placeholder row, which has no inputs at all for this zone.
    Object nameAnswer = get(nameOid);

    if (null != nameAnswer)
    {
        out.println("<tr bgcolor=\"#F7F3F7\">");
        out.print(  "  <td width=\"25%\" nowrap class=\"apccontentlabel\">");
        out.print(label);
        out.println("</td>");
        out.println("  <td width=\"35%\">&nbsp;&nbsp;");
        out.print(  "    <input type=\"text\" name=\"new.");
        out.print(nameOid.toString());
        out.print(  "\" size=\"");
        out.print(Integer.toString(fieldLength+2));
        out.print(  "\" maxlength=\"");	
        out.print(Integer.toString(fieldLength));	
        out.print(  "\" value=\""); 
        // The stored name is escaped so that quotes or angle brackets in it cannot end the value
        // attribute early.
        out.print(escapeHtml(nameAnswer.toString()));
        out.println("\">");
        out.println("  </td>");
	   
        // The hidden field named with the bare id carries the current name next to the
        // "new."-prefixed edited one.
        WebSpec.makeHiddenField(nameOid.toString(), nameAnswer.toString(), out);

        Object enableAnswer = get(enableOid);

        out.println("  <td colspan=\"4\">&nbsp;&nbsp;");
        out.print(  "    <input type=\"checkbox\" name=\"new.");
        out.print(enableOid.toString());
        out.print("\"value=\"");
        // The enable value is cast to Boolean. When it is true, the box is rendered checked with
        // value true and a hidden field with the current value follows the row. When it is false,
        // the box is unchecked and no hidden field is written, so a browser, which posts nothing
        // for an unchecked box, sends neither key for that zone.
        if ( ((Boolean)enableAnswer).booleanValue() ) 
        {
            out.println("true\" checked>");
            out.println("  </td>");
            out.println("</tr>");   
        
            WebSpec.makeHiddenField(enableOid.toString(), enableAnswer.toString(), out);
        } 
        else 
        {
            out.println("false\">");
            out.println("  </td>");
            out.println("</tr>");   

        }        
    }
    else
    {
        // Placeholder row: the label, a literal NO VALUE! text and an empty third cell, so the
        // column layout still matches the other rows.
        out.println("<tr bgcolor=\"#F7F3F7\">");
        out.print(  "  <td width=\"25%\" nowrap class=\"apccontentlabel\">");
        out.print(label);
        out.println("</td>");
        out.print(  "  <td width=\"35%\">&nbsp;&nbsp;");
        out.print("NO VALUE!");
        out.println("</td>");
        out.println("  <td colspan=\"4\">&nbsp;&nbsp;</td>");
        out.println("</tr>");
    }    
  }

  protected void doGet(
      HttpServletRequest request, HttpServletResponse response,
      Hashtable queryKeyValues, LocaleData locale)
      throws ServletException, IOException
  {
      final boolean doHelp = parameterHelp();
      // All page output goes through this writer in the locale's character set; out.close at the
      // end flushes it to the response.
      final PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), locale.getProperty(kCharSet)));

      out.print("<html lang=\"");
      out.print(locale.getLocale().toString());
      out.println("\">");

      String mime_encoding = locale.getProperty(kCharSet);
      WebSpec.Generator(locale.getProperty(kTitleOfPage), out, mime_encoding);

      // to_exclude picks the blacklist form of the validation script. It is true only when the JVM
      // default locale is ja_JP and the browser and the server agree on being Windows. For
      // example, a Windows browser against a non-Windows server gives 1 versus 0, so the whitelist
      // is used even under ja_JP.
      boolean to_exclude = false;
      
      int user_agent_win = 0;
      int locale_ja_jp = 0;
      int os_win = 0;
    
      // Case-insensitive substring test: any User-Agent containing "wind" counts as Windows.
      if ( request.getHeader( "User-Agent" ).toLowerCase().indexOf( "wind" ) >= 0 )
      user_agent_win = 1;      
    
      if ( Locale.getDefault().toString().compareToIgnoreCase( "JA_JP" ) == 0 )
      locale_ja_jp = 1;
    
      if ( System.getProperty( "os.name" ).toLowerCase().indexOf( "wind" ) >= 0 )
      os_win = 1;

      if( locale_ja_jp == 1 && ( user_agent_win == os_win ) )
          to_exclude = true;      

      // The script has to be written before the form, because the apply button's onClick calls
      // validateInput.
      printValidatingScript(locale, out, to_exclude);      
      // The page header is fetched for the current session id, and the form header for this
      // servlet's own path.
      out.println((String)get(SecurePageHeader.kOid, getSessionID()));
      final String theServletName = request.getServletPath();
      out.println((String)get(SecureFormHeader.kOid, theServletName));
    
      WebSpec.HeaderBar(
          locale.getProperty(kEnvironmentalSettingsHeader),
          "/contexthelp?page=Environment.htm#ContactSettings", 
          out);

      WebSpec.SubHeaderBar(locale.getProperty(kConfigureSettingsSubHeader), 
                           out);    
      // The three help rows appear only when parameterHelp is true: a spacer, the localized zone
      // help text, and another spacer.
      if (doHelp)
      {
          out.println("<TR BGCOLOR=\"#F7F3F7\">");
          out.println("  <TD BGCOLOR=\"#FFFFFF\" HEIGHT=\"6\">&nbsp;</TD>");
          out.println("  <TD BGCOLOR=\"#F7F3F7\">&nbsp;</TD>");
          out.println("  <TD colspan=\"4\" nowrap><IMG SRC=\"/images/invis.gif\"></TD>");
          out.println("</TR>");

          out.println("<TR BGCOLOR=\"#F7F3F7\">");
          out.println("  <TD BGCOLOR=\"#FFFFFF\" HEIGHT=\"6\">&nbsp;</TD>");
          out.println("  <TD colspan=\"5\">");
          out.println("    <table border=\"0\" cellspacing=\"3\" cellpadding=\"0\" width=\"100%\" bgcolor=\"#F7F3F7\">");
          out.println("      <tr bgcolor=\"#F7F3F7\">");
          out.print(  "        <td class=\"apccontentinlinehelp\">");
          out.print(locale.getProperty(kContactZoneHelp));
          out.println("</td>");
          out.println("      </tr>");
          out.println("    </table>");
          out.println("  </TD>");
          out.println("</TR>");

          out.println("<TR BGCOLOR=\"#F7F3F7\">");
          out.println("  <TD BGCOLOR=\"#FFFFFF\" HEIGHT=\"6\">&nbsp;</TD>");
          out.println("  <TD BGCOLOR=\"#F7F3F7\">&nbsp;</TD>");
          out.println("  <TD colspan=\"4\" nowrap><IMG SRC=\"/images/invis.gif\"></TD>");
          out.println("</TR>");
      }
      // Opens the nested table that the closing tags after the apply button end.
      GrayChartTitles(locale.getProperty(kContactZoneColTitle), 
                      locale.getProperty(kNameColTitle), 
                      locale.getProperty(kEnableAlarmColTitle), 
                      out);      

      // Each zone pairs a name id with its violation-enable id, and all four zones use the same
      // field length.
      ObjectId oid = ContactName1.kOid;
      ObjectId oid2 = ContactViolationEnable1.kOid;
      AnswerCells(locale.getProperty(kContactZOne), 8,  // set max to 8
                  oid, oid2, out);   // pass in oid and oid2 
    
      oid = ContactName2.kOid;
      oid2 = ContactViolationEnable2.kOid;
      AnswerCells(locale.getProperty(kContactZTwo), 8,  // set max to 8
          oid, oid2, out);   // pass in oid and oid2 

      oid = ContactName3.kOid;
      oid2 = ContactViolationEnable3.kOid;
      AnswerCells(locale.getProperty(kContactZThree), 8, // set max to 8
          oid, oid2, out);   // pass in oid and oid2 

      oid = ContactName4.kOid;
      oid2 = ContactViolationEnable4.kOid;  
      AnswerCells(locale.getProperty(kContactZFour), 8,  // set max to 8
          oid, oid2, out);   // pass in oid and oid2 


      // The submit proceeds only when validateInput returns true; a false result from the script
      // cancels it.
      out.println("<TR BGCOLOR=\"#F7F3F7\">");
      out.println("  <TD nowrap colspan=\"6\" align=\"center\">");
      out.print(  "    <input type=\"submit\" colspan = \"3\" value=\""); 
      out.print(locale.getProperty(kApplyButton));
      out.println("\" onClick=\"return validateInput(this.form)\">");
      out.println("  </TD>");
      out.println("</TR>");

      // Closes the nested table, its cell and its row opened by GrayChartTitles, then the outer
      // table and the form.
      out.println("</table>");
      out.println("</td>");
      out.println("</tr>");

      out.println("</table>");
      out.println("</form>");

      out.println("</body>");
      out.println("</html>");
      out.close();
  }


  protected void doPost(
      HttpServletRequest request, HttpServletResponse response,
      Hashtable queryKeyValues, LocaleData locale)
      throws ServletException, IOException
  {
    // All four names are processed first, then all four enable flags, each by its object id from
    // the submitted key/values.
    processQueryData(queryKeyValues, ContactName1.kOid);
    processQueryData(queryKeyValues, ContactName2.kOid);
    processQueryData(queryKeyValues, ContactName3.kOid);
    processQueryData(queryKeyValues, ContactName4.kOid);
    processCheckbox(queryKeyValues, ContactViolationEnable1.kOid);
    processCheckbox(queryKeyValues, ContactViolationEnable2.kOid);
    processCheckbox(queryKeyValues, ContactViolationEnable3.kOid);
    processCheckbox(queryKeyValues, ContactViolationEnable4.kOid);

    // Build the authentication query string for the redirect.
    String username =  (String)get(AuthenticationFieldName.kOid);
    // The redirect query has the form name=value, with the authentication field name as the key
    // and the session id as the value.
    String pwd = getSessionID();
    String authQueryString = new StringBuffer().append(username)
        .append("=").append(pwd).toString();

    // The redirect makes the browser issue a GET, so doGet redraws the page with the values just
    // stored.
    response.sendRedirect(new StringBuffer().append
                          ("/environmentcontact?").
                          append(authQueryString).toString());
  }

  /**
   * Emits charInRange and validateInput. validateInput joins the four name inputs into one string
   * and tests every character with charInRange, alerting the localized invalid-character message
   * and returning false at the first character that fails. charInRange comes in two forms: with
   * to_exclude it rejects characters found in a list, and otherwise it accepts only characters
   * found in a list.
   */
  private void printValidatingScript(LocaleData locale, PrintWriter out, boolean to_exclude)
  {

    out.println("<SCRIPT Language=\"JavaScript\"><!--");
    out.println("function charInRange(aChar) {");

    if ( to_exclude )
    {

    // Blacklist form: a character passes unless indexOf finds it in this list.
    out.println("    var testString=\":;<=>?+,'/&[]{}\\\"\\\\\\x00\\x01\\x02\\x03\\x04\\x05\\x06\\x07\\x08\\x09\\x0A\\x0B\\x0C\\x0D\\x0E\\x0F\\x10\\x11\\x12\\x13\\x14\\x15\\x16\\x17\\x18\\x19\\x1A\\x1B\\x1C\\x1D\\x1E\\x1F\\x7E\\x7F\\u2015\\uff0d\"");
    out.println("    return (testString.indexOf(aChar)==-1)");
    
    } else {
        
    // Whitelist form: only ASCII letters, digits, space and the listed punctuation pass.
    out.println("    var testString=\"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@#$%^*().-_ \"");
    out.println("    return (testString.indexOf(aChar)!=-1)");

    }

    out.println("}");

    out.println("function validateInput(aForm) {");
    // Each field name must match the "new." plus id naming used by AnswerCells, so the script
    // reads the same inputs the rows create.
    out.println(new StringBuffer().append("    var fieldName=\"new.").
                append(ContactName1.kOid.toString()).append("\"").toString());

    out.println("    var anID = aForm[fieldName].value");
    out.println(new StringBuffer().append("    fieldName=\"new.").
                append(ContactName2.kOid.toString()).append("\"").toString());
    
    out.println("    anID = anID + aForm[fieldName].value");
    out.println(new StringBuffer().append("    fieldName=\"new.").
                append(ContactName3.kOid.toString()).append("\"").toString());

    out.println("    anID = anID + aForm[fieldName].value");
    out.println(new StringBuffer().append("    fieldName=\"new.").
                append(ContactName4.kOid.toString()).append("\"").toString());

    out.println("    anID = anID + aForm[fieldName].value");
    out.println("    for (i=0;i<anID.length;i++) {");
    out.println("        if (!charInRange(anID.charAt(i))){");
    // The localized message is placed inside a single-quoted JavaScript string in alert.
    out.println(new StringBuffer().append("            alert(\'").
                append(locale.getProperty(kInvalidCharacter)).
                append("\')").toString());

    out.println("            return false");
    out.println("        }");
    out.println("    }");
    out.println("    return true");
    out.println("}");
    out.println("--></SCRIPT>");
    
  }

  /**
   * Returns the shared static array itself, not a copy.
   */
  protected String[] getResourceKeys()
  {
    return theResourceKeys;
  }

  protected java.lang.String getResourceFilename()
  {
    return theResourceFile;
  }
}
