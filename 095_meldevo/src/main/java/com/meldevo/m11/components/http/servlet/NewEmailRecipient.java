package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.ds.services.SMTPMailer.RegisterUser;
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

/**
 * The NewEmailRecipient acts as the new Email Recipient wizard.  The wizard is 
 * found on the Events/Recipients page.  It is used to add to the group of email 
 * recipients.
 */

public class NewEmailRecipient extends M11Servlet {
    
    /**
     * Base name of the resource bundle for this page's localized strings, returned by
     * getResourceFilename.
     */
    private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.NewEmailRecipient";
    
    private static final String kTitleOfPage = "TitleOfPage";
    private static final String kHeader = "Header";
    private static final String kSubHeader = "SubHeader";
    private static final String kAddressLabel = "AddressLabel";
    private static final String kAddressLabelHelp = "AddressLabel.help";
    private static final String kInvalidCharacter = "InvalidCharacter";
    private static final String kApplyButton = "ApplyButton";
    private static final String kCharSet = "CharacterSet";
    
    /**
     * Lists every key read through localeData; a key used but not listed here is not returned by
     * getResourceKeys.
     */
    protected static final String[] theResourceKeys = {kTitleOfPage, kHeader, kSubHeader, kAddressLabel, kAddressLabelHelp, kInvalidCharacter, kApplyButton, kCharSet};
    
    /**
     * The field is posted as "new." plus this name; doGet, doPost and the script must agree on it.
     */
    private static final String kAddressControlName = "Address";
    /**
     * The box accepts at most 128 characters and shows 56 columns.
     */
    private static final int kAddressMaxLength = 128;
    private static final int kDisplayedAddressLength = 56;
    
    /**
     * Default Ctor.  Set the security type.
     */
    public NewEmailRecipient() {
        super();
        // Same security level as NewBroadcastRecipient; OriginalContentPane passes 1 instead.
        setServletSecurityType(2);
    }
    
    /**
     * Process an HTTP GET operation.
     *
     * @throws ServletException This is thrown if a fatal error preventing us 
     * from generating results is detected.
     *
     * @throws IOException Thrown if an unrecoverable IO error occours.
     *
     */
    protected void doGet(HttpServletRequest aRequest, 
                         HttpServletResponse aResponse,
                         Hashtable aNameValueHashtable,  
                         LocaleData localeData) 
    throws ServletException, IOException {

        // The returned flag is not used, because this page prints no per-field help.
        this.parameterHelp();         // See if we have to do this.
        
        // Output goes through the response byte stream wrapped in a PrintWriter, and is only
        // flushed by close at the end.
        PrintWriter outputStream = new PrintWriter(new OutputStreamWriter(aResponse.getOutputStream(), localeData.getProperty(kCharSet)));
        
        // The html tag with the locale's language goes out before the header that Generator
        // writes.
        outputStream.print("<html lang=\"");
        outputStream.print(localeData.getLocale().toString());
        outputStream.println("\">");
        String characterSet = localeData.getProperty(kCharSet);
        
        // Print out the Html header and opening body tag.
        WebSpec.Generator(localeData.getProperty(kTitleOfPage), outputStream, characterSet);

        // Print out the javascript used for validating user data.
        this.printValidatingScript(localeData, outputStream);
        
        // Print out the Security red hidden field that is used to prevent back browsing after a log out.
        outputStream.println((String)get(SecurePageHeader.kOid, getSessionID()));

        // Print out the Security red hidden field that is used to prevent spoofing by 
        // another page using link hrefs.
        String uri = aRequest.getServletPath();
        // The form header is keyed by this servlet path, tying the form to this page.
        outputStream.println((String)get(SecureFormHeader.kOid,uri));
        
        // Print out the Header Bar.
        WebSpec.HeaderBar(localeData.getProperty(kHeader),"/contexthelp?page=Events.htm#Recipients", outputStream);
        
        // Print out the Sub Header.
        WebSpec.SubHeaderBar(localeData.getProperty(kSubHeader), outputStream);
        
        // Print out a blank row in the table.
        WebSpec.BlankRow(outputStream);
        
        // Print out the Address label.
        WebSpec.MakeLabelAndTextBox(localeData.getProperty(kAddressLabel), 
                                    null, kAddressControlName, kAddressMaxLength,
                                    kDisplayedAddressLength, null, false,
                                    outputStream);    
        
        // Print out a blank row in the table.
        WebSpec.BlankRow(outputStream);

        // Print out the Apply Button
        WebSpec.ValidatingButton(localeData.getProperty(kApplyButton), 
                                 "validateInput(this.form)", outputStream);
        
        // Print out two blank rows in the table.
        WebSpec.BlankRow(outputStream);
        // Two blank rows pad the table below the Apply button.
        WebSpec.BlankRow(outputStream);
        
        // Close out the Html form and table tags
        outputStream.println("</table>");
        // The table and form tags opened inside the WebSpec calls are closed here, in this order.
        outputStream.println("</form>");
        // Focus goes to the field named "new.Address" after the form is closed.
        WebSpec.SetFocus("/newemailrecipient", "new."+kAddressControlName, outputStream);
        
        // Close out the Html body and html tags.
        outputStream.println("</body>");
        // Nothing may be written after this point, because the stream is closed next.
        outputStream.println("</html>");
        
        // Done
        outputStream.close();
    }
    
    /**
     * Process an HTTP POST operation.
     *
     * @throws ServletException This is thrown of a fatal error preventing us 
     * from generating results is detected.
     *
     * @throws IOException Thrown if an unrecoverable IO error occours.
     *
     */    
    protected void doPost(HttpServletRequest aRequest, 
                          HttpServletResponse aResponse, 
                          Hashtable aNameValueHashtable, 
                          LocaleData localeData) 
    throws ServletException, IOException {
        // Get the form parameters as an array of Strings.
        String addressArg[] = (String[]) aNameValueHashtable.get("new." + kAddressControlName);
        // Remains null when the field is absent, so nothing is registered.
        String addressParam = null;         // Default to no parameter
        
        // See if we have a new address to override the default.
        if (null != addressArg) {
            // Only the first of several values for the field is used.
            addressParam = addressArg[0];
        } 
        
        // An empty but present field is still passed to the RegisterUser set call.
        if (null != addressParam) {
            // Now try to set the value
            set(RegisterUser.kOid, addressParam);
        }
        
        //
        // Now redirect to our sealed page.
        //
        String lookupKey = (String)get(AuthenticationFieldName.kOid);
        // The query is "<lookupKey>=<sessionID>", which carries the session to the recipients
        // page.
        StringBuffer authenInfo = new StringBuffer();
        authenInfo.append(lookupKey);
        authenInfo.append("=");
        authenInfo.append(getSessionID());
        // The redirect happens even when no address was registered.
        aResponse.sendRedirect("/eventsrecipients?" + authenInfo.toString());
    }

    /**
     * Print out a javascript function used to verify the user data entered
     * on the Html form.
     * 
     * @param aStream the output stream
     */
    private void printValidatingScript(LocaleData localeData, 
                                       PrintWriter aStream) {
        {
            // This is browser-side checking only; doPost does not repeat the character test.
            aStream.println("<SCRIPT Language=\"JavaScript\"><!--");
            aStream.println("function validateInput(aForm) {");
            aStream.println("    var fieldName=\"new."+kAddressControlName+"\"");
            // Reads the field by its full posted name "new.Address".
            aStream.println("    var anID = aForm[fieldName].value");
            aStream.println("    for (i=0;i<anID.length;i++) {");
            aStream.println("        if (!charInRange(anID.charAt(i))){");
            // The localized text sits inside single quotes, so an apostrophe in a translation
            // breaks the script.
            aStream.println("            alert('" + localeData.getProperty(kInvalidCharacter) + "')"); 
            aStream.println("            return false");
            aStream.println("        }");
            aStream.println("    }");
            aStream.println("    return true");
            aStream.println("}");
            aStream.println("function charInRange(aChar) {");
            // The same character set as the broadcast page: ASCII letters, digits, '@', '.', '_'
            // and space. An empty value passes.
            aStream.println("    var testString=\"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789@._ \"");
            aStream.println("    return (testString.indexOf(aChar)!=-1)");
            aStream.println("}");
            aStream.println("--></SCRIPT>");
        }
    }

    /**
     * Hands the shared static key array to the base class.
     */
    protected String[] getResourceKeys() {
        return theResourceKeys;
    }
    
    protected String getResourceFilename() {
        return theResourceFile;
    }
    
}
