/*
 * Serves a one-field form for adding an email recipient address and registers what the user
 * submits. doGet renders the page in the locale's character set. It writes, in order, the
 * validation script, the session page and form headers, a header bar, the address text box and an
 * apply button, then closes the writer. doPost reads the first "new.Address" value and sets it
 * under RegisterUser.kOid when present. It then redirects to /eventsrecipients with the
 * authentication field name set to the session id.
 */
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

public class NewEmailRecipient extends M11Servlet {

    /**
     * Resource bundle that supplies every localized text this servlet prints; getResourceFilename
     * returns it.
     */
    private final String theResourceFile =
        "com.meldevo.m11.components.http.servlet.I18N.NewEmailRecipient";

    // List of resources needed by this servlet
    // externalized to the property file
    private static final String kTitleOfPage =
        "TitleOfPage";
    private static final String kHeader =
        "Header";
    private static final String kSubHeader =
        "SubHeader";
    private static final String kAddressLabel =
        "AddressLabel";
    private static final String kAddressLabelHelp =
        "AddressLabel.help";
    private static final String kInvalidCharacter =
        "InvalidCharacter";  
    private static final String kApplyButton =
        "ApplyButton";
    private static final String kCharSet =
        "CharacterSet";

    /**
     * Key list returned by getResourceKeys; the page title, headers, label, button text, alert
     * text and charset are each fetched by one of these keys.
     */
    protected static final String[] theResourceKeys = 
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

    // html form control names
    private static final String kAddressControlName = "Address";

    /**
     * Handed to MakeLabelAndTextBoxWithValidation after the control name: 128 first, then the 56
     * display width.
     */
    private static final int kAddressMaxLength = 128;
    private static final int kDisplayedAddressLength = 56;

    public NewEmailRecipient()  {
        super();
        // security attribute(s)
        setServletSecurityType(2);
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp,
                         Hashtable parameters, LocaleData locale)
    throws ServletException, IOException  {

        parameterHelp();

        // Output is encoded with the CharacterSet property, the same value later passed to
        // Generator, so the text and the charset given for the header match.
        PrintWriter out = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), locale.getProperty(kCharSet)));
        out.print("<html lang=\"");
        out.print(locale.getLocale().toString());
        out.println("\">");

        // Write HTML header
        String charSet = locale.getProperty(kCharSet);
        WebSpec.Generator(locale.getProperty(kTitleOfPage),
                          out,
                          charSet);

        // The validation functions are printed ahead of the form, because the text box and apply
        // button handlers below refer to them by name.
        printValidatingScript(locale, out);

        // The page header markup is produced from the session id and the form header from the
        // current servlet path, and both are printed as returned.
        out.println( (String)get(SecurePageHeader.kOid, getSessionID()));
        String currentURL = req.getServletPath();
        out.println( (String)get(SecureFormHeader.kOid, currentURL));
        WebSpec.HeaderBar(locale.getProperty(kHeader),
                          "/contexthelp?page=Events.htm#Recipients", out);

        WebSpec.SubHeaderBar(locale.getProperty(kSubHeader), out);
        // add a blank line
        WebSpec.BlankRow(out);

        // The handler enter_key_up(this.form) ties the text box to the script, so Enter triggers
        // the same check as the apply button.
        WebSpec.MakeLabelAndTextBoxWithValidation(locale.getProperty(kAddressLabel),                   
                               null,
                               kAddressControlName, 
                               kAddressMaxLength,
                               kDisplayedAddressLength, 
                               null, 
                               false,
                               out,
                               "enter_key_up(this.form)");
        // add a blank line
        WebSpec.BlankRow(out);

        // add buttons
        WebSpec.ValidatingButton(locale.getProperty(kApplyButton),
                                 "validateInput(this.form)",
                                 out);
        // add blank lines
        WebSpec.BlankRow(out);
        WebSpec.BlankRow(out);

        // end table
        out.println("</table>");
        out.println("</form>");
        // "new.Address" here matches the field name that validateInput reads and doPost looks up.
        WebSpec.SetFocus("/newemailrecipient", "new.Address", out);

        out.println("</body>");
        out.println("</html>");

        // Closing flushes the buffered, encoded page to the response stream.
        out.close();
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp,
                          Hashtable parameters, LocaleData locale)
    throws ServletException, IOException  {
        // get the form data.
        String newAddress = null;
        // Each parameter maps to a String array; only index 0 is taken, and a missing field leaves
        // newAddress null.
        String[] theDataStuff = (String[]) parameters.get("new.Address");
        // With no field, nothing is registered, though the redirect below still happens; an empty
        // string is not null and is registered unchanged.
        if(null != theDataStuff) newAddress = theDataStuff[0];

        // set device attributes
		if(null != newAddress){
	        set(RegisterUser.kOid, newAddress);
		}

        // Redirect to eventsrecipients servlet.
        String authToken = (String)get(AuthenticationFieldName.kOid);
		// Pairs the authentication field name with the session id, for example "name=id", so the
		// recipients page stays in the same session.
		String authTokenParam = authToken + "=" + getSessionID();
        resp.sendRedirect("/eventsrecipients?"+authTokenParam);
    }


    /**
     * validateInput stops at the first character code above 127 and shows the localized
     * InvalidCharacter alert. For example, "josé@x" fails at "é", code 233. enter_key_up reads the
     * key code from window.event, returns true for anything but Enter (code 13), and runs
     * validateInput on Enter.
     */
    private void printValidatingScript(LocaleData locale, PrintWriter out) {
        out.println("<SCRIPT Language=\"JavaScript\"><!--");
        out.println("function validateInput(aForm) {");
        out.println("    var fieldName=\"new.Address\"");
        out.println("    var anID = aForm[fieldName].value");
        out.println("    for (i=0;i<anID.length;i++) {");
        out.println("		if(anID.charCodeAt(i) > 127){");
        out.println("            alert('"+locale.getProperty(kInvalidCharacter)+"')");
        out.println("            return false");
        out.println("        }");
        out.println("    }");
        out.println("    return true");
        out.println("}");
        out.println("function enter_key_up(aForm){");
        out.println("	if (window.event.keyCode != 13) {");
        out.println("		return true");
        out.println("	}");
        out.println("	else{");
        out.println("		validateInput(aForm)");
        out.println("	}");
        out.println("}");
         out.println("--></SCRIPT>");
    }

    /**
     * Hands back the static array itself rather than a copy.
     */
    protected String[] getResourceKeys() {
        return theResourceKeys;
    }

    protected String getResourceFilename() {
        return theResourceFile;
    }
}
