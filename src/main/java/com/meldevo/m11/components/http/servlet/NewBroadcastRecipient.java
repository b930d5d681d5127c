/*
 * Serves a one-field form for adding a broadcast recipient address and stores the posted address.
 * doGet writes the whole HTML page in order: doctype, title, an inline validation script, the form
 * header, header bars, the address text box and an apply button, then closes the markup and sets
 * focus on the box. The script blocks any character with code above 127, and any space, before
 * submit, and the Enter key runs the same check. doPost reads the posted field, passes a non-empty
 * value to set under RegisterBroadcastAddress.kOid, and then redirects to /eventsrecipients
 * whether or not anything was stored.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.ds.services.simpleBroadcasterGroup.RegisterBroadcastAddress;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to create new broadcast events email recipient 
 * 
 */
public class NewBroadcastRecipient extends M11Servlet {

    public NewBroadcastRecipient() {
        // Passes security type 2 to the base class; OriginalContentPane passes 1.
        setServletSecurityType(2);
    }

    protected void doGet (HttpServletRequest req, HttpServletResponse res,
        Hashtable params, LocaleData localeData) throws ServletException, IOException {
        
        // Stores false under the "nohelp" session attribute before parameterHelp runs; the result
        // of parameterHelp is not used on this page.
        req.getSession().setAttribute("nohelp", false); 
        parameterHelp();        
        PrintWriter writer = res.getWriter ();
        
        
        WebSpec.Doctype(writer);
        writer.print("<html lang=\"");
        writer.print(localeData.getResourcesLocale().toString());
        writer.println("\">");

        // Add title
        WebSpec.Generator(localeData.getProperty(kTitleOfPage), writer, 
             getCharacterEncoding(req));
        // The script is written before the form, so validateInput and enter_key_press are defined
        // in the page that the box and button handlers call.
        printValidatingScript(localeData,writer);
        printFormHeader(res, req.getServletPath(), writer);
        WebSpec.HeaderBar(localeData.getProperty(kHeader),
            "/contexthelp?page=Events.htm#Recipients", writer);
        WebSpec.SubHeaderBar(localeData.getProperty(kSubHeader), writer);
        WebSpec.BlankRow(writer);
        // The box is given the bare kAddressControlName, while the script and doPost look it up as
        // "new." + kAddressControlName. Any rename has to keep these three places in step.
        WebSpec.MakeLabelAndTextBoxWithKeyPressValidation(
             localeData.getProperty(kAddressLabel), null, kAddressControlName + "", 
               kAddressMaxLength, kDisplayedAddressLength, null, false, 
               writer, "enter_key_press(this.form)");

        WebSpec.BlankRow(writer);
        // The button runs validateInput before the form is submitted.
        WebSpec.ValidatingButton(localeData.getProperty(kApplyButton), 
              "validateInput(this.form)", writer);
        WebSpec.BlankRow(writer);

        WebSpec.BlankRow(writer);

        writer.println("</table>");
        writer.println("</form>");
        // Moves focus to the address box by its "new."-prefixed name.
        WebSpec.SetFocus("/newbroadcastrecipient", "new." + kAddressControlName, writer);
        writer.println("</body>");
        writer.println("</html>");
        writer.close ();
    }


    /**
     * doPost - the servlet convention for handling post parameters
     * @param req - HttpServletRequest
     * @param res - HttpServletResponse
     * @param params - posted form parameters
     * @param localeData - locale resources
     */
    protected void doPost (HttpServletRequest req, HttpServletResponse res,
          Hashtable params, LocaleData localeData) throws ServletException, IOException {
        String address = null;
        String[] addr;

        // Each posted parameter is held as a String array, and only the first entry is used.
        addr = (String[])params.get("new." + kAddressControlName);

        // An empty string stores nothing, but the redirect below still happens.
        if (addr[0] != null && addr[0].length () > 0) {
            address = addr[0];
            set(RegisterBroadcastAddress.kOid, address);
        }

        // redirect to the events recipients page
        res.sendRedirect(res.encodeRedirectURL("/eventsrecipients"));
    }


    /**
     * printValidatingScript - Method to print validation logic for the
     * address field.
     * @param localeData - locale resources
     * @param writer - output writer
     */
    private void printValidatingScript(LocaleData localeData,PrintWriter writer) {
        // The script body sits inside an HTML comment, matching the closing "-->" at the end.
        writer.println("<SCRIPT Language=\"JavaScript\"><!--");

        writer.println ("function validateInput(aForm) {");
        writer.println ("    var fieldName=\"" + "new." 
                    + kAddressControlName + "\"");
        writer.println ("    var anID = aForm[fieldName].value");
        // Walks the value one character at a time. "ops@site" passes. "a b" fails at index 1
        // because of the space. "é" fails because its code, 233, is above 127.
        writer.println ("    for (i=0;i<anID.length;i++) {");
        writer.println ("\t     if (anID.charCodeAt(i) > 127 || anID.charAt(i) == \" \" ) {");
        // The resource text is placed inside a single-quoted JavaScript string.
        writer.println ("            alert('" + localeData.getProperty(kInvalidCharacter) + "')");
        writer.println ("            return false");
        writer.println ("        }");
        writer.println ("    }");
        writer.println ("    return true"); 
        writer.println ("}");

        writer.println ("function enter_key_press(aForm){");
        // Key code 13 is Enter. Any other key returns true so typing goes on, and Enter returns
        // the result of validateInput.
        writer.println ("\tif (event.keyCode != 13) {");
        writer.println ("\t\treturn true");
        writer.println ("\t}");
        writer.println ("\telse{");
        writer.println ("          return validateInput(aForm)");
        writer.println ("\t}");
        writer.println ("}");

        writer.println("--></SCRIPT>");
    }


    /** 
     * getResourceKeys - returns a list of the resource keys for new servlet
     * @return ResourceKeys. 
     */
    protected String[] getResourceKeys() {
        // Returns the same static array every time.
        return theResourceKeys;
    }


    /** 
     * getResourceFilename - returns the resource name.  
     * @return getResourceFilename. 
     */
    protected String getResourceFilename() {
        return theResourceFile;
    }


    /* ---------------------- Private/Protected Members -------------------- */
    private final String theResourceFile = 
        "com.meldevo.m11.components.http.servlet.I18N.NewBroadcastRecipient";

    // All page resource keys
    private static final String kTitleOfPage = "TitleOfPage";
    private static final String kHeader = "Header";
    private static final String kSubHeader = "SubHeader";
    private static final String kAddressLabel = "AddressLabel";
    private static final String kAddressLabelHelp = "AddressLabel.help";
    private static final String kInvalidCharacter = "InvalidCharacter";
    private static final String kApplyButton = "ApplyButton";
    private static final String kCharSet = "CharacterSet";

    /**
     * Each key this class passes to getProperty appears in this array.
     */
    protected static final String theResourceKeys[]=
        { 
            kTitleOfPage, 
            kHeader,
            kSubHeader,
            kAddressLabel,
            kAddressLabelHelp,
            kInvalidCharacter,
            kApplyButton,
            kCharSet
        };


    private static final String kAddressControlName = "Address";
    /**
     * The box accepts up to 128 characters and shows 56 of them at once.
     */
    private static final int kAddressMaxLength = 128;
    private static final int kDisplayedAddressLength = 56;

}
