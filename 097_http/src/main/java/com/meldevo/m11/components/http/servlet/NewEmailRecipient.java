package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.ds.services.SMTPMailer.RegisterUser;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Page for adding an e-mail event recipient.
 */
public class NewEmailRecipient extends M11Servlet
{
   private final String  theResourceFile        = "com.meldevo.m11.components.http.servlet.I18N.NewEmailRecipient";
   
    // Resource keys
    private static final String kTitleOfPage        = "TitleOfPage";
    private static final String kHeader             = "Header";
    private static final String kSubHeader           = "SubHeader";    
    private static final String kAddressLabel       = "AddressLabel";
    private static final String kAddressLabelHelp   = "AddressLabel.help";
    private static final String kInvalidCharacter   = "InvalidCharacter";
    private static final String kApplyButton        = "ApplyButton";
    private static final String kCharSet            = "CharacterSet";

    protected static final String[] theResourceKeys  = {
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
     * The text box accepts up to 128 characters and shows 56 at a time.
     */
    private static final int kAddressMaxLength         = 128;
    private static final int kDisplayedAddressLength= 56;

    /**
     * Sets the servlet security type.
     */
    public NewEmailRecipient()
    {
      super();
      setServletSecurityType(2);
    }



    /**
     * Service the get request.
     *
     * @param request object that contains the request the client has made of
     *          the servlet
     * @param response object that contains the response the servlet sends to
     *          the client
     * @param parameters a hashtable to some parameters
     * @param locales the locale for the page
     * @exception ServletException if the request for the GET could not be
     *              handled
     * @exception IOException if an input or output error is detected when the
     *              servlet handles the GET request
     */
    protected void doGet(HttpServletRequest  request,
                         HttpServletResponse response,
                         Hashtable           parameters,
                         LocaleData          locales)
    throws ServletException, IOException
    {
        // This sets "nohelp" to false here, while the list page sets it to true.
        request.getSession().setAttribute("nohelp", Boolean.valueOf(false));
        parameterHelp();
        PrintWriter out = response.getWriter();

        WebSpec.Doctype(out);
        out.print("<html lang=\"");
        out.print(locales.getResourcesLocale().toString());
        out.println("\">");
        WebSpec.Generator(locales.getProperty(kTitleOfPage), out, getCharacterEncoding(request));
        // used to validate the format of the address.
        printValidatingScript(locales, out);

        printFormHeader(response, request.getServletPath(), out);


        WebSpec.HeaderBar(locales.getProperty(kHeader), "/contexthelp?page=Events.htm#Recipients", out);
        WebSpec.SubHeaderBar(locales.getProperty(kSubHeader), out);  
        WebSpec.BlankRow(out);
        WebSpec.MakeLabelAndTextBox(locales.getProperty(kAddressLabel),
                null, kAddressControlName,
                kAddressMaxLength, kDisplayedAddressLength, null, false, out);

        WebSpec.BlankRow(out);
        WebSpec.ValidatingButton(locales.getProperty(kApplyButton), "checkEmail(this.form)", out);

        WebSpec.BlankRow(out);
        WebSpec.BlankRow(out);

        out.println("</table>");
        out.println("</form>");
        // The focus target "new.Address" must stay in step with the form and control names used
        // above.
        WebSpec.SetFocus("/newemailrecipient", "new.Address", out);
        out.println("</body>");
        out.println("</html>");
        out.close();
    }

    /**
     * Service the post request.
     *
     * @param request object that contains the request the client has made of
     *          the servlet
     * @param response object that contains the response the servlet sends to
     *          the client
     * @param parameters a hashtable to some parameters
     * @param locales the locale for the page
     * @exception ServletException if the request for the POST could not be
     *              handled
     * @exception IOException if an input or output error is detected when the
     *              servlet handles the POST request
     */

    protected void doPost(HttpServletRequest  request,
                          HttpServletResponse response,
                          Hashtable           parameters,
                          LocaleData          locales)
    throws ServletException, IOException
    {

        // The parameter name is "new.Address", which is the form name followed by the control
        // name. It must match the name used in the validating script and in SetFocus.
        String[] theValues = (String[])parameters.get("new.Address");
        String theAddress = null;
        if (null != theValues) {
            theAddress = theValues[0];
        }
        // A missing parameter skips registration. No server-side format check is made here, so the
        // only validation is the client-side script.
        if (null!= theAddress) {
            set(RegisterUser.kOid, theAddress);
        }
        
        // get this page again
        response.sendRedirect(response.encodeRedirectURL("/eventsrecipients"));
    }

    private void printValidatingScript(LocaleData locales, PrintWriter out) {

        out.println("<script language=\"javascript\"><!--");
        out.println("function checkEmail(aForm) {");
        out.println("    var fieldName=\"new.Address\"");
        out.println("    var anID = aForm[fieldName].value");
        out.println("    var filter = /^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,4}$/");
        out.println("\t if (!filter.test(anID)) { ");
        // The localized message is placed inside single quotes without escaping, so a quote in the
        // resource text would break this script.
        out.println("   \talert('"+ locales.getProperty(kInvalidCharacter) + "')");
        // On failure the field is cleared and refocused, and false stops submission. On success
        // the function returns undefined, which the button treats as allowing the submit.
        out.println("	\taForm[fieldName].value = \'\';");
        out.println("	\taForm[fieldName].focus();");
        out.println("	\treturn false;" );
        out.println("	}");
        out.println("}");
        out.println("--></script>");
    }
    /**
     * This method returns an array of keys under which the Java Properties Object
     * is bound. This object will be accessed via a call to
     * getProperty().
     */
    protected String[] getResourceKeys()
    {
      return theResourceKeys;
    }


    protected String getResourceFilename()
    {
      return theResourceFile;
    }
}
