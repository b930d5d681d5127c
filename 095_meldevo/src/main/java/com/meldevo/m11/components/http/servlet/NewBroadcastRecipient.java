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

/**
 * The NewBroadcastRecipient acts as the new Broadcast Recipient wizard.  The wizard is 
 * found on the Events/Recipients page.  It is used to add to the group of broadcast 
 * recipients.
 */

public class NewBroadcastRecipient extends M11Servlet
{
    /**
     * Base name of the resource bundle holding this page's localized strings; getResourceFilename
     * hands it to the base class.
     */
    private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.NewBroadcastRecipient";
    
    private static final String kTitleOfPage          = "TitleOfPage";
    private static final String kHeader               = "Header";
    private static final String kSubHeader            = "SubHeader";
    private static final String kAddressLabel         = "AddressLabel";
    private static final String kAddressLabelHelp     = "AddressLabel.help";
    private static final String kInvalidCharacter     = "InvalidCharacter";
    private static final String kApplyButton          = "ApplyButton";
    private static final String kCharSet              = "CharacterSet";
    
    /**
     * Every key this page reads through localeData must be listed here, since getResourceKeys
     * returns this array to the base class.
     */
    protected static final String[] theResourceKeys = { kTitleOfPage, kHeader, kSubHeader, kAddressLabel, kAddressLabelHelp, kInvalidCharacter, kApplyButton, kCharSet };

    /**
     * The form field is named "new." plus this value; doGet, doPost and the validating script all
     * build that same name, so they change together.
     */
    private static final String kAddressControlName  = "Address";
    /**
     * Maximum characters the generated text box accepts (128), as against the 56 columns it shows.
     */
    private static final int    kAddressMaxLength    = 128;
    private static final int    kDisplayedAddressLength = 56;

        /**
     *  Default Ctor.  Set the security type
     */
    public NewBroadcastRecipient()  {
        super();
        // Same security level as NewEmailRecipient and a different one from OriginalContentPane,
        // which passes 1.
        setServletSecurityType(2);
    }

    /**
     *  Process an HTTP GET operation.
     *
     *  @throws ServletException This is thrown if a fatal error preventing us 
     *  from generating results is detected.
     * 
     *  @throws IOException Thrown if an unrecoverable IO error occours.
     *
     */
    protected void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse,
                         Hashtable aNameValueHashtable, LocaleData localeData)
        throws ServletException, IOException
    {
        // The result is discarded here because this page prints no per-field help text.
        this.parameterHelp();
        PrintWriter outputStream = new PrintWriter(new OutputStreamWriter(aResponse.getOutputStream(), localeData.getProperty(kCharSet)));
        
        // The lang attribute is written before WebSpec.Generator, so the html tag comes first in
        // the output.
        outputStream.print("<html lang=\"");
    	outputStream.print(localeData.getLocale().toString());
    	outputStream.println("\">");
    	String characterSet = localeData.getProperty(kCharSet);
        
        // Print out the Html header and opening Body tag.
        WebSpec.Generator(localeData.getProperty(kTitleOfPage),outputStream, characterSet);
        
        // Print out the javascript used for data validation.
        this.printValidatingScript(localeData, outputStream);
        
        // Print out the Security red hidden field that is used to prevent back browsing after a log out.
        outputStream.println((String)get(SecurePageHeader.kOid, getSessionID()));
        
        // Print out the Security red hidden field that is used to prevent spoofing by 
        // another page using link hrefs.
        String uri = aRequest.getServletPath();
        // The form header is keyed by this servlet's own path, so it matches the page the form
        // posts back to.
        outputStream.println((String)get(SecureFormHeader.kOid,uri));
        
        // Print out the Header Bar
        WebSpec.HeaderBar(localeData.getProperty(kHeader),"/contexthelp?page=Events.htm#Recipients",outputStream);
        
        // Print out the Sub Header
        WebSpec.SubHeaderBar(localeData.getProperty(kSubHeader), outputStream);

        // Print out a blank row in the table.
        WebSpec.BlankRow(outputStream);
        
        // Print out the Address label and text field.
        WebSpec.MakeLabelAndTextBox(localeData.getProperty(kAddressLabel),
                                    null, kAddressControlName, kAddressMaxLength, kDisplayedAddressLength,
                                    null, false, outputStream);
        
        // Print out a blank row in the table.
        WebSpec.BlankRow(outputStream);
        
        // Print out the ApplyButton.
        WebSpec.ValidatingButton(localeData.getProperty(kApplyButton),
                                 "validateInput(this.form)", outputStream);
                
        // Print out a blank row in the table.
        WebSpec.BlankRow(outputStream);
        // Two blank rows follow the button, the same layout as NewEmailRecipient.
        WebSpec.BlankRow(outputStream);

        // Close out the Html table, form, body and html tags.
        outputStream.println("</table>");
        // The table and form are closed here but opened inside the WebSpec calls above, so both
        // tags must stay in this order.
        outputStream.println("</form>");
        // SetFocus runs after the form is closed and names the same field as the text box,
        // "new.Address".
        WebSpec.SetFocus("/newbroadcastrecipient", "new."+kAddressControlName, outputStream);

        // The stream is closed after the closing tags, so nothing may be written once this block
        // ends.
        outputStream.println("</body>");
        outputStream.println("</html>");
        
        // Done
        outputStream.close();
    }
    
    /**
     *  Process an HTTP POST operation.
     *
     *  @throws ServletException This is thrown of a fatal error preventing us 
     *  from generating results is detected.
     * 
     *  @throws IOException Thrown if an unrecoverable IO error occours.
     *
     */
    protected void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse,
                          Hashtable aNameValueHashtable, LocaleData localeData)
        throws ServletException, IOException
    {
        // Get the form parameters as an array of Strings.
        String addressArg[] = (String[]) aNameValueHashtable.get("new." + kAddressControlName);
        // Stays null when the field is absent, and then no address is stored.
        String addressParam = null;         // Default to no parameter

        // See if we have a new address to override the default.
        if (null != addressArg) {
            // Only the first value is used if the field was sent more than once.
            addressParam = addressArg[0];
        } 
        // An empty string is not null, so an empty submitted field is still passed to set.
        if (null != addressParam) {
            // Now try to set the value
            set(RegisterBroadcastAddress.kOid, addressParam);
        }
        //
        // Now redirect to our sealed page.
        //
        String lookupKey = (String)get(AuthenticationFieldName.kOid);
        // Builds "<lookupKey>=<sessionID>" as the query, so the recipients page receives the
        // session under the name stored at AuthenticationFieldName.
        StringBuffer authenInfo = new StringBuffer();
        authenInfo.append(lookupKey);
        authenInfo.append("=");
        authenInfo.append(getSessionID());
        // The redirect is sent whether or not an address was stored.
        aResponse.sendRedirect("/eventsrecipients?" + authenInfo.toString());
    }
    
    /**
     *  Print out a javascript function used to validate input on this page.
     */
    private void printValidatingScript(LocaleData localeData, PrintWriter aStream) {
        {
            // The script runs only in the browser and guards only the Apply button; doPost checks
            // no characters itself.
            aStream.println("<SCRIPT Language=\"JavaScript\"><!--");
            aStream.println("function validateInput(aForm) {");
            aStream.println("    var fieldName=\"new."+kAddressControlName+"\"");
            aStream.println("    var anID = aForm[fieldName].value");
            aStream.println("    for (i=0;i<anID.length;i++) {");
            aStream.println("        if (!charInRange(anID.charAt(i))){");
            // The localized message goes inside single quotes in the JavaScript, so a translation
            // with an apostrophe would end the string early.
            aStream.println("            alert('" + localeData.getProperty(kInvalidCharacter) + "')"); 
            aStream.println("            return false");
            aStream.println("        }");
            aStream.println("    }");
            aStream.println("    return true");
            aStream.println("}");
            aStream.println("function charInRange(aChar) {");
            // Allowed characters are ASCII letters, digits, '@', '.', '_' and space; an empty
            // field passes because the loop never runs.
            aStream.println("    var testString=\"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789@._ \"");
            aStream.println("    return (testString.indexOf(aChar)!=-1)");
            aStream.println("}");
            aStream.println("--></SCRIPT>");
        }
    }
    
    /**
     * Returns the shared static array rather than a copy.
     */
    protected String[] getResourceKeys() {
        return theResourceKeys;
    }
    
    protected String getResourceFilename() {
        return theResourceFile;
    }
    
}
