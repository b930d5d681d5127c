package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.components.http.Utils;
import com.meldevo.m11.ds.services.SMTPMailer.RegisteredUserList;
import com.meldevo.m11.ds.services.SMTPMailer.UnregisterUser;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.BroadcastAddressList;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.UnregisterBroadcastAddress;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet lists the e-mail and broadcast event recipients and handles
 * their deletion.
 */
public class EventsRecipients extends M11Servlet
{
   private final String  theResourceFile        = "com.meldevo.m11.components.http.servlet.I18N.EventsRecipients";

    // Resource keys
    private static final String kTitleOfPage        = "TitleOfPage";
    private static final String kHeader             = "Header";
    private static final String kEmailSubHeader     = "EmailSubHeader";
    private static final String kAddEmailLabel      = "AddEmailLabel";
    private static final String kConfirmEmailDeleteTemplate  = "ConfirmEmailDeleteTemplate";
    private static final String kBroadcastSubHeader = "BroadcastSubHeader";
    private static final String kAddBroadcastLabel  = "AddBroadcastLabel";
    private static final String kConfirmBroadcastDeleteTemplate  = "ConfirmBroadcastDeleteTemplate";
    private static final String kDeleteLabel        = "DeleteLabel";
    
    private static final String kCharSet            = "CharacterSet";          

    /**
     * This array must contain every key the page reads through getProperty. Keeping the key lists
     * in step is the maintainer's job when adding text.
     */
    protected static final String[] theResourceKeys  = {
                                                          kTitleOfPage,
                                                          kHeader,
                                                          kEmailSubHeader,
                                                          kAddEmailLabel,
                                                          kConfirmEmailDeleteTemplate,
                                                          kBroadcastSubHeader,
                                                          kAddBroadcastLabel,
                                                          kConfirmBroadcastDeleteTemplate,
                                                          kDeleteLabel,
                                                          kCharSet
                                                      };

 /** The key used to indicate the action to be performed on the indicated component */
    private static final String kDeleteBroadcastAction = "DeleteBroadcast";
    
    /** The key used to indicate the action to be performed on the indicated component */
    private static final String kDeleteEmailAction = "DeleteEmail";
    

    private static final String kEncodingParam   = "UTF-8";
    
    // Set when running on OS version 6.x (Vista / 2k8).
    private static boolean theVistaOr2k8 = false;
    
    /**
     * Sets the servlet security type and detects Vista / 2k8.
     */
    public EventsRecipients()
    {
      super();
      // Every page in this set uses security type 2.
      setServletSecurityType(2);
      try {
          String osVersion = System.getProperty("os.version");
          // The check is a string prefix on the "os.version" property of Windows (elsewhere it is
          // another system's version, a Linux kernel's 6.x say). For example, "6.1" sets the
          // flag and "5.2" does not. The flag is static, so it stays true for every later instance
          // once set.
          if (null != osVersion && osVersion.startsWith("6.") && System.getProperty("os.name", "").startsWith("Windows")) {
              theVistaOr2k8 = true;
          }
      } catch (Exception e) {
          // ignore..
      }
    }

    public void printLink(String label, String URL, PrintWriter out)
    {
      out.println("<tr>");
      out.println("  <TD BGCOLOR=\"#FFFFFF\" HEIGHT=\"6\" class=\"apclink\" colspan=\"6\">");
      out.print("    <p align=\"center\"><a href=\"");
      out.print(URL);
      out.print("\">");
      out.print(label);
      out.println("</a></TD>");
      out.println("</tr>");
    }

    public static void whiteLine(PrintWriter out)
    {
      out.println("<tr>");
      out.println("  <TD BGCOLOR=\"#FFFFFF\" colspan=\"6\"><img src=\"/images/invis.gif\" height=\"6\"></TD>");
      out.println("</tr>");
    }

    /**
     * Prints the contents of the user name
     */
    public void printUserName(String userName, String deleteLabel,
                              String action, String warning, PrintWriter out)
    {
        String pa = null;
        out.println("<tr bgcolor=\"#FFFFFF\">");
        out.print("  <td align=\"left\" nowrap class=\"apccontentlabel\" width=\"75%\">");
        out.print(Utils.toHTML(userName));
        out.println("</td>");
        out.println("  <td align=\"left\" nowrap class=\"apccontentlabel\" width=\"25%\">");
        // The empty href together with "return false" from deleteAddress keeps the link from
        // navigating. The only request is the form submit that runs after confirm.
        out.print("    <a href=\"\" onclick=\"return deleteAddress('");
        out.print(action);
        out.print("','");
        try {
            // The address is URL-encoded so quotes or spaces in it cannot break the JavaScript
            // string literal. If encoding fails, nothing is printed and the delete request carries
            // an empty address.
            out.print(URLEncoder.encode(userName, "UTF-8"));
        } catch (Exception ex) {
            // ignore
        }
        out.print("','");
        // The warning is HTML-escaped first and then has its single quotes escaped. The order
        // matters because the text sits inside a single-quoted JavaScript argument within a
        // double-quoted onclick attribute.
        pa = Utils.toHTML(warning);
        pa = Utils.escapeChar(pa, '\'');
        out.print(pa);
        out.print("')\">");
        out.print(deleteLabel);

        out.println("</a>");
        out.println("  </td>");
        out.println("</tr>");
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
        request.getSession().setAttribute("nohelp", Boolean.valueOf(true));
        PrintWriter out = response.getWriter();

        WebSpec.Doctype(out);
        out.print("<html lang=\"");
        out.print(locales.getResourcesLocale().toString());
        out.println("\">");
        WebSpec.Generator(locales.getProperty(kTitleOfPage), out, getCharacterEncoding(request));

        printFormHeader(response, request.getServletPath(), out);

        // The hidden fields are named "address" and "address_type" because checkForDeletions reads
        // exactly these names. The script below fills them using document.forms[0], so this form
        // must be the first on the page.
        out.println("<INPUT type=hidden name=address></INPUT>" +
                    "<INPUT type=hidden name=address_type></INPUT>");
        out.println("</form>");
        out.println("<Script Language=JavaScript> <!--");
        // Ask for confirmation; if given, set the address and action and submit the form.
        out.println("function deleteAddress(action, address, message) {");
        out.println("    if (confirm(message)) {");
        out.println("	    document.forms[0].address.value = address;");
        out.println("	    document.forms[0].address_type.value = action;");
        out.println("	    document.forms[0].submit();");
        out.println("    }");
        out.println("	 return false" );
        out.println("}");
        out.println("-->");
        out.println("</SCRIPT>");

        // Paint the table for the page
        WebSpec.HeaderBar(locales.getProperty(kHeader), "/contexthelp?page=Events.htm#Recipients", out);
        setupEmailUsers(response, locales, out);
        // no notification on VISTA or 2k8..
        if (!theVistaOr2k8) {
            setupNotificationUsers(response, locales, out);
        }

        out.println("</table>");
        // The header is printed again in white text after the table.
        out.print("<p><font color=\"#FFFFFF\">" + locales.getProperty(kHeader) + "</font></p>");

        out.println("</html>");
        out.close();
    }
    
    private void checkForDeletions(Hashtable parameters) {
        if (null != parameters)
        {
            // Both the "address" and "address_type" arrays are expected in every POST. A missing
            // one makes get() return null, and indexing it throws before any unregister call is
            // made.
            String address = ( (String[])parameters.get("address"))[0];
            // Values are URL-decoded here because printUserName writes the address into the link
            // through URLEncoder. The decode undoes that encoding before the address is matched
            // against the registered list.
            address = Utils.urlDecoder(address);
            String addressType = ((String[])parameters.get("address_type"))[0];
            addressType = Utils.urlDecoder(addressType);
            // The type must match one of the two action keys exactly. Any other value, or an empty
            // string, makes the POST do nothing except redirect back to this page.
            if (addressType.equals(kDeleteEmailAction)) {
                set(UnregisterUser.kOid, address);
            } else if (addressType.equals(kDeleteBroadcastAction)) {
                set(UnregisterBroadcastAddress.kOid, address);
            }
        }
    }
    
    
    private void setupEmailUsers(HttpServletResponse response,  LocaleData locales, PrintWriter out) {
        Enumeration emails = (Enumeration) get(RegisteredUserList.kOid);
        WebSpec.SubHeaderBar(locales.getProperty(kEmailSubHeader), out);
        out.println("<tr>");
        out.println("  <TD colspan=\"2\" BGCOLOR=\"#FFFFFF\" HEIGHT=\"6\"><IMG SRC=\"/images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></TD>");
        out.println("  <td colspan=\"4\" width=\"100%\">");
        out.println("    <table border=\"0\" width=\"100%\" cellspacing=\"3\" bgcolor=\"#FFFFFF\" cellpadding=\"2\">");
        // A null list still produces the empty inner table and the add link, so the section layout
        // is the same with no recipients.
        if (null!= emails) {
            // Iterate over the emails
            String address = null;
            String pattern = locales.getProperty(kConfirmEmailDeleteTemplate);
            Object[] theParam = new Object[1];
            while (emails.hasMoreElements()) {
                // Each element is cast to String, so the list must hold only strings. The
                // single-slot array is reused on every pass and passed to MessageFormat as
                // argument {0}.
                theParam[0] = (String) emails.nextElement();
                // The confirmation text comes from the template with {0} replaced by the address.
                // Single quotes in the template follow MessageFormat quoting rules.
                address = java.text.MessageFormat.format(pattern, theParam);
                printUserName(theParam[0].toString(), locales.getProperty(kDeleteLabel),
                              kDeleteEmailAction, address, out);
            }
        }
        out.println("    </table>");
        out.println("  </td>");
        out.println("</tr>");
        whiteLine(out);
        whiteLine(out);
        printLink(locales.getProperty(kAddEmailLabel),
                    response.encodeURL("/newemailrecipient"), out);
        whiteLine(out);
        whiteLine(out);       
    }
    
    private void setupNotificationUsers(HttpServletResponse response,  LocaleData locales, PrintWriter out)
    {
        // The broadcast list is returned as an Iterator, while the email list is an Enumeration,
        // so the two loops must stay different.
        Iterator notices = getNotificationUsers();
        WebSpec.SubHeaderBar(locales.getProperty(kBroadcastSubHeader), out);
        out.println("<tr>");
        out.println("  <TD colspan=\"2\" BGCOLOR=\"#FFFFFF\" HEIGHT=\"6\"><IMG SRC=\"/images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></TD>");
        out.println("  <td colspan=\"4\" width=\"100%\">");
        out.println("    <table border=\"0\" width=\"100%\" cellspacing=\"3\" bgcolor=\"#FFFFFF\" cellpadding=\"2\">");
        if (null!= notices) {
            // Iterate over the notification addresses
            String address = null;
            String pattern = locales.getProperty(kConfirmBroadcastDeleteTemplate);
            Object[] theParam = new Object[1];

            while (notices.hasNext()) {

                theParam[0] = (String) notices.next(); 
                address = java.text.MessageFormat.format(pattern, theParam);
                printUserName(theParam[0].toString(), locales.getProperty(kDeleteLabel),
                              kDeleteBroadcastAction, address, out);
            }
        }
        out.println("    </table>");
        out.println("  </td>");
        out.println("</tr>");
        whiteLine(out);
        whiteLine(out);
        printLink(locales.getProperty(kAddBroadcastLabel),
                    response.encodeURL("/newbroadcastrecipient"), out);
        whiteLine(out);
        whiteLine(out);       
    }
    
    private Iterator getNotificationUsers()
    {
        return (Iterator) get(BroadcastAddressList.kOid);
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
        // The POST always redirects back to the list page, whether or not a deletion happened.
        // Reloading the page afterwards repeats the GET rather than the delete.
        checkForDeletions(parameters);
        // get this page again
        response.sendRedirect(response.encodeRedirectURL("/eventsrecipients"));
    }



    /**
     * Returns the resource keys used by this page.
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
