/*
 * Serves a page for adding one broadcast recipient address and stores the address that is
 * submitted. doGet writes an HTML page in the locale's character set: a page heading, a
 * client-side validation script, secure page and form headers fetched through get(), then a
 * labelled text box and an apply button whose handlers call that script. doPost reads the
 * submitted address, passes a non-empty value to set() under the RegisterBroadcastAddress key, and
 * redirects to the events recipients page. All visible text is looked up in locale data, using the
 * resource file and keys returned by the two getters.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.ds.services.Security.http.AuthenticationFieldName;
import com.meldevo.m11.ds.services.Security.http.SecureFormHeader;
import com.meldevo.m11.ds.services.Security.http.SecurePageHeader;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.RegisterBroadcastAddress;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NewBroadcastRecipient extends M11Servlet
{
   private final String theResourceFile =
      "com.meldevo.m11.components.http.servlet.I18N.NewBroadcastRecipient";
   private static final String kTitleOfPage    = "TitleOfPage";
   private static final String kHeader         = "Header";
   private static final String kSubHeader      = "SubHeader";
   private static final String kAddressLabel   = "AddressLabel";
   private static final String kAddressLabelHelp   = "AddressLabel.help";
   private static final String kInvalidCharacter   = "InvalidCharacter";
   private static final String kApplyButton    = "ApplyButton";
   private static final String kCharSet        = "CharacterSet";

   /**
    * Every key the page looks up in locale data; getResourceKeys returns this array.
    */
   protected static final String[] theResourceKeys = { kTitleOfPage,
                                                       kHeader,
                                                       kSubHeader,
                                                       kAddressLabel,
                                                       kAddressLabelHelp,
                                                       kInvalidCharacter,
                                                       kApplyButton,
                                                       kCharSet };

   private static final String kAddressControlName = "Address";
   /**
    * The text box accepts at most 128 characters but is drawn 56 characters wide.
    */
   private static final int kAddressMaxLength = 128;
   private static final int kDisplayedAddressLength =56;

   public NewBroadcastRecipient()
   {
      setServletSecurityType( 2 );
   }

   protected void doGet(HttpServletRequest request,
                        HttpServletResponse response,
                        Hashtable parameters, LocaleData localeData)
      throws ServletException, IOException
   {
      parameterHelp();

      // The response is encoded in the character set named by the locale's CharacterSet entry, and
      // the same value is passed to Generator below.
      PrintWriter writer = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), localeData.getProperty(kCharSet)));

      writer.print("<html lang=\"");
      writer.print(localeData.getLocale().toString());
      writer.println("\">");

      String charset = localeData.getProperty(kCharSet);
      WebSpec.Generator(localeData.getProperty(kTitleOfPage),
                        writer,
                        charset);
      printValidatingScript(localeData, writer);
      // The session ID and the servlet path are used as keys for get(), and the strings it returns
      // are written straight into the page.
      writer.println((String) get(SecurePageHeader.kOid, getSessionID()));
      String servletPath = request.getServletPath();
      writer.println((String) get(SecureFormHeader.kOid, servletPath));

      WebSpec.HeaderBar(localeData.getProperty(kHeader), "/contexthelp?page=Events.htm#Recipients", writer);
      WebSpec.SubHeaderBar(localeData.getProperty(kSubHeader),
                           writer);
      WebSpec.BlankRow(writer);

      // The literal name "Address" matches kAddressControlName, which the script and doPost look
      // up as "new.Address"; each key press runs enter_key_press.
      WebSpec.MakeLabelAndTextBoxWithKeyPressValidation(
                                      localeData.getProperty(kAddressLabel),
                                      null,
                                      "Address",
                                      kAddressMaxLength,
                                      kDisplayedAddressLength,
                                      null,
                                      false,
                                      writer,
                                      "enter_key_press(this.form)");
      WebSpec.BlankRow(writer);
      WebSpec.ValidatingButton(localeData.getProperty(kApplyButton),
                               "validateInput(this.form)", 
                               writer);
      WebSpec.BlankRow(writer);
      WebSpec.BlankRow(writer);
      writer.println("</table>");
      writer.println("</form>");

      // Puts the cursor in the address box when the page loads.
      WebSpec.SetFocus("/newbroadcastrecipient","new.Address",writer);
      writer.println("</body>");
      writer.println("</html>");
      writer.close();
   }

   protected void doPost(HttpServletRequest request,
                         HttpServletResponse response,
                         Hashtable parameters, LocaleData localeData)
      throws ServletException, IOException
   {
      // Each parameter maps to an array of values, and only the first value is used.
      String[] theAddress = (String[])parameters.get("new." + 
                                                     kAddressControlName);
      java.util.Locale loc = null;

      // A null or empty address registers nothing, but the redirect below still happens.
      if((theAddress[0] != null) && (theAddress[0].length() > 0))
      {
         String address = theAddress[0];

         set(RegisterBroadcastAddress.kOid, address);
      }

      String authField = (String) get(AuthenticationFieldName.kOid);

      // For example, an authentication field name "auth" and session ID "s1" redirect to
      // "/eventsrecipients?auth=s1".
      String parameter = authField + "=" + getSessionID();

      response.sendRedirect("/eventsrecipients?" + parameter);
   }

   /**
    * Writes validateInput, which returns false and shows the localized alert if the address holds
    * any character above code 127 or any space, and enter_key_press, which validates only when
    * Enter is pressed.
    */
   private void printValidatingScript(LocaleData localeData, PrintWriter writer)
   {
      writer.println("<SCRIPT Language=\"JavaScript\"><!--");
      writer.println("function validateInput(aForm) {");
      writer.println("    var fieldName=\"new." + kAddressControlName + "\"");
      writer.println("    var anID = aForm[fieldName].value");
      writer.println("    for (i=0;i<anID.length;i++) {");
      // For example, "a b" fails on the space, and "é" fails because its code is 233.
      writer.println("\t     if (anID.charCodeAt(i) > 127 || anID.charAt(i) == \" \" ) {");
      // The localized message is placed inside single quotes in the script.
      writer.println("            alert('" + 
                                  localeData.getProperty(kInvalidCharacter) + "')");
      writer.println("            return false");
      writer.println("        }");
      writer.println("    }");
      writer.println("    return true");
      writer.println("}");
      writer.println("function enter_key_press(aForm){");
      // Key code 13 is Enter; any other key returns true and is typed normally.
      writer.println("\tif (event.keyCode != 13) {");
      writer.println("\t\treturn true");
      writer.println("\t}");
      writer.println("\telse{");
      writer.println("          return validateInput(aForm)");
      writer.println("\t}");
      writer.println("}");
      writer.println("--></SCRIPT>");
   }

   protected String[] getResourceKeys()
   {
      return theResourceKeys;
   }

   /**
    * Names the resource bundle that the keys in theResourceKeys are read from.
    */
   protected String getResourceFilename()
   {
      return theResourceFile;
   }
}
