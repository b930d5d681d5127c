/*
 * Serves a one-field form for adding a broadcast recipient address, then stores what the user
 * submits. doGet writes the whole page in the locale's character set. It emits, in order, the
 * client-side validation script, the session page and form headers, a header bar, the address text
 * box and an apply button, then closes the writer. doPost takes the first "new.Address" value and
 * stores it under RegisterBroadcastAddress.kOid when one was sent. It then redirects to
 * /eventsrecipients, carrying the authentication field name paired with the session id.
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

public class NewBroadcastRecipient extends M11Servlet {

    /**
     * Bundle name that supplies every locale.getProperty text on this page; getResourceFilename
     * returns it.
     */
    private final String theResourceFile =
        "com.meldevo.m11.components.http.servlet.I18N.NewBroadcastRecipient";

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
     * Keys returned by getResourceKeys; each localized text fetched in doGet and in the script is
     * looked up by one of these keys.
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
     * Both lengths go to MakeLabelAndTextBoxWithValidation right after the control name, the 128
     * limit first and the 56 display width second.
     */
    private static final int kAddressMaxLength = 128;
    private static final int kDisplayedAddressLength = 56;

    public NewBroadcastRecipient()  {
        super();
        // security attribute(s)
        setServletSecurityType(2);
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp,
                         Hashtable parameters, LocaleData locale)
    throws ServletException, IOException  {

        parameterHelp();

        // The writer encodes with the CharacterSet property, and the same value is handed to
        // Generator, so the bytes sent and the charset given for the header agree.
        PrintWriter out = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), locale.getProperty(kCharSet)));
        out.print("<html lang=\"");
        out.print(locale.getLocale().toString());
        out.println("\">");

        // Write HTML header
        String charSet = locale.getProperty(kCharSet);
        WebSpec.Generator(locale.getProperty(kTitleOfPage),
                          out,
                          charSet);

        // The script is written before the form markup, so validateInput and enter_key_up exist
        // when the text box and apply button handlers call them.
        printValidatingScript(locale, out);

        // Both header strings come from the attribute store as ready markup: the page header is
        // keyed by the session id and the form header by this servlet's path.
        out.println( (String)get(SecurePageHeader.kOid, getSessionID()));
        String currentURL = req.getServletPath();
        out.println( (String)get(SecureFormHeader.kOid, currentURL));
        WebSpec.HeaderBar(locale.getProperty(kHeader),
                          "/contexthelp?page=Events.htm#Recipients", out);

        WebSpec.SubHeaderBar(locale.getProperty(kSubHeader), out);
        // add a blank line
        WebSpec.BlankRow(out);

        // The text box gets enter_key_up(this.form) as its script handler, so pressing Enter runs
        // the same character check as the apply button.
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
        // The focus target "new.Address" is the same qualified name that the script reads and
        // doPost looks up.
        WebSpec.SetFocus("/newbroadcastrecipient", "new.Address", out);

        out.println("</body>");
        out.println("</html>");

        // Closing the writer flushes the encoded text; without it, buffered output may never reach
        // the client.
        out.close();
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp,
                          Hashtable parameters, LocaleData locale)
    throws ServletException, IOException  {
        // get the form data.
        String newAddress = null;
        // Form values arrive as String arrays keyed by the qualified name "new.Address", and only
        // the first element is used.
        String[] theDataStuff = (String[]) parameters.get("new.Address");
        // If the field is absent, newAddress stays null and nothing is stored, but the redirect
        // still runs. An empty string is not null and is stored as is.
        if(null != theDataStuff) newAddress = theDataStuff[0];

        // set device attributes
		if(null != newAddress){
	        set(RegisterBroadcastAddress.kOid, newAddress);
		}

        // Redirect to eventsrecipients servlet.
        String authToken = (String)get(AuthenticationFieldName.kOid);
		// Builds "name=id" from the authentication field name and the current session id, giving a
		// URL such as "/eventsrecipients?name=id" that carries the session to the next page.
		String authTokenParam = authToken + "=" + getSessionID();
        resp.sendRedirect("/eventsrecipients?"+authTokenParam);
    }


    /**
     * validateInput walks the address and rejects the form at the first character whose code is
     * above 127, showing the localized InvalidCharacter text. For example, "café" fails at "é",
     * code 233. enter_key_up returns true for any key except Enter (code 13), and on Enter it
     * calls validateInput.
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
        out.println("	if (event.keyCode != 13) {");
        out.println("		return true");
        out.println("	}");
        out.println("	else{");
        out.println("		validateInput(aForm)");
        out.println("	}");
        out.println("}");
         out.println("--></SCRIPT>");
    }

    /**
     * Returns the shared static array itself, not a copy.
     */
    protected String[] getResourceKeys() {
        return theResourceKeys;
    }

    protected String getResourceFilename() {
        return theResourceFile;
    }
}
