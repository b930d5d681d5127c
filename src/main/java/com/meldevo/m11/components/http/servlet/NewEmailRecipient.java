/*
 * Serves a one-field form for adding an email recipient and registers the posted address. doGet
 * writes the page: doctype, title, a script with checkEmail and submitStop, the form header,
 * header bars, the address box and an apply button, then closes the markup and sets focus on the
 * box. In the browser, checkEmail tests the value against an address pattern; on failure it
 * alerts, clears and refocuses the field, and returns false. Enter in the box is suppressed, so
 * the button is the usual way to submit. doPost passes any non-null posted value to set under
 * RegisterUser.kOid, then redirects to /eventsrecipients.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.ds.services.SMTPMailer.RegisterUser;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*******************************************************************************
 * Servlet to create new email events email recipient 
 *****************************************************************************/
public class NewEmailRecipient extends M11Servlet {

    public NewEmailRecipient() {
        // Passes security type 2 to the base class, the same as NewBroadcastRecipient.
        setServletSecurityType(2);
    }

    protected void doGet (HttpServletRequest req, HttpServletResponse res,
        Hashtable params, LocaleData localeData) throws ServletException, 
                IOException {
        
        // Stores false under the "nohelp" session attribute before parameterHelp runs; its return
        // value is ignored here.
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
        // The script is written ahead of the form so checkEmail and submitStop exist before the
        // handlers below refer to them.
        printValidatingScript(localeData, writer);
        printFormHeader(res, req.getServletPath(), writer);
        WebSpec.HeaderBar(localeData.getProperty(kHeader),
              "/contexthelp?page=Events.htm#Recipients", writer);
        WebSpec.SubHeaderBar(localeData.getProperty(kSubHeader), writer);
        WebSpec.BlankRow(writer);
        // submitStop(event) returns false on Enter, so pressing Enter in the box does not submit
        // the form past checkEmail.
        WebSpec.MakeLabelAndTextBoxWithKeyPressValidation(
            localeData.getProperty(kAddressLabel), null, kAddressControlName + "", kAddressMaxLength,
              kDisplayedAddressLength, null, false, writer, "submitStop(event)");
        WebSpec.BlankRow(writer);

        // The button calls checkEmail. A failed pattern test returns false, and a value that
        // passes falls through with no explicit return.
        WebSpec.ValidatingButton(localeData.getProperty(kApplyButton), 
               "checkEmail(this.form)", writer);

        WebSpec.BlankRow(writer);

        WebSpec.BlankRow(writer);

        writer.println("</table>");
        writer.println("</form>");
        // Focuses the box by its "new."-prefixed name, the same name the script and doPost use.
        WebSpec.SetFocus("/newemailrecipient", "new."
            + kAddressControlName, writer);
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

        // The lookup name must match the one the script builds, "new." + kAddressControlName.
        addr = (String[])params.get("new." + kAddressControlName);

        // A missing parameter leaves address null and skips registration. An empty string is not
        // null, so it is still passed to set.
        if (null != addr) { address = addr[0]; }
        // Register the address
        if (null != address) {
            set(RegisterUser.kOid, address);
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
        writer.println("<script language=\"javascript\"><!--");
        writer.println("function checkEmail(aForm) {");
        writer.println("    var fieldName=\"" + "new."
                      + kAddressControlName + "\"");
        writer.println("    var anID = aForm[fieldName].value"); 
        writer.println("    var filter = "
                     + "/^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,8}$/");
        writer.println("\t if (!filter.test(anID)) { ");
        writer.println("   \talert('"+ localeData.getProperty(kInvalidCharacter) + "')");
        // On failure the field is emptied and refocused, so the user retypes it from scratch.
        writer.println("\t\taForm[fieldName].value = '';");
        writer.println("\t\taForm[fieldName].focus();");
        writer.println("\t\treturn false;");
        writer.println("\t}");
        writer.println("}");               
        
        writer.println("function submitStop(e){");
        // When no event argument is given, it falls back to window.event.
        writer.println("    if (!e) var e = window.event;");
        writer.println("    if (e.keyCode == 13) {");
        writer.println("        return false;");
        writer.println("    }");
        writer.println("}");
        
        writer.println("--></script>");
    }


    /** 
     * getResourceKeys - returns a list of the resource keys for new servlet
     * @return ResourceKeys. 
     */
    protected String[] getResourceKeys() {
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
        "com.meldevo.m11.components.http.servlet.I18N.NewEmailRecipient";

    private static final String kTitleOfPage = "TitleOfPage";
    private static final String kHeader = "Header";
    private static final String kSubHeader = "SubHeader";
    private static final String kAddressLabel = "AddressLabel";
    private static final String kAddressLabelHelp = "AddressLabel.help";
    private static final String kInvalidCharacter = "InvalidCharacter";
    private static final String kApplyButton = "ApplyButton";
    private static final String kCharSet = "CharacterSet";


    /**
     * Lists every key this class reads with getProperty, plus the address help and character set
     * keys.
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
 * The box accepts up to 128 characters and shows 56 at once.
 */
private static final int kAddressMaxLength = 128;
private static final int kDisplayedAddressLength = 56;


}
