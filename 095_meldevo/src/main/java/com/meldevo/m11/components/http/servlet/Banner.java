/*
 * Writes the HTML banner frame: a quick-status popup script, a vendor home link, the UPS model
 * name, and an 'i' button that toggles inline parameter help. doGet builds the whole page through
 * one PrintWriter that uses the locale's CharacterSet property, and doPost hands off to doGet.
 * When a togglehelp parameter arrives, the help flag is flipped and a script reloading the content
 * frame is written before the banner markup. The model name comes from getUpsModelName, which
 * chooses its source from the communication type that getCommunicationType reads through get().
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.ds.powersource.communication.CommunicationType;
import com.meldevo.m11.ds.powersource.identification.ModelName;
import com.meldevo.m11.ds.services.Security.http.AuthenticationFieldName;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 *   Banner.java - servlet that writes the page banner.
 *
 */

public class Banner extends M11Servlet
{
    //keys into resource file needed for requests
    private final static String kUPSName  = "UPS.Name";
    private final static String kUPSSimpleName  = "UPS.SimpleName";
    private final static String kAPCLinkTip  = "APCLinkTip";
    private final static String kQuickStatusTip  = "QuickStatusTip";
    private final static String kInlineHelpTip  = "InlineHelpTip";
    private final static String kCharSet  = "CharacterSet";

    private final String theResourceFile =
        "com.meldevo.m11.components.http.servlet.I18N.Banner";

    /**
     * Lists every key this servlet reads from lang, and getResourceKeys returns this array. A new
     * lang.getProperty key used below belongs here as well.
     */
    private static final String[] theResourceKeys =
        {kUPSName, kUPSSimpleName, kAPCLinkTip, kQuickStatusTip,
         kInlineHelpTip, kCharSet};

    /** public Banner - just sets the security type of a servlet */
    public Banner()
    {
        super();

        setServletSecurityType(1);
    }

    protected void doGet( HttpServletRequest req, HttpServletResponse resp,
                          Hashtable reqP, LocaleData lang )
        throws ServletException, IOException
    {
        // The same CharacterSet value goes to WebSpec.Generator below, so the encoding of the
        // bytes written matches the charset the page declares.
        PrintWriter out = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), lang.getProperty(kCharSet)));

        String oid = (String)get(AuthenticationFieldName.kOid);
        // Builds a query-string pair from the authentication OID's value and the session id. For
        // example, a value "a" and session "7" give "a=7", which is appended after
        // "togglehelp=true&" in the help link.
        String sessionAuth = oid+"="+getSessionID();

        WebSpec.Generator(null, out, lang.getProperty(kCharSet));

        if (null != reqP)
        {
            // Request parameter values are stored as String arrays. Only the key's presence
            // matters, so any value, even an empty one, triggers the toggle.
            String [] strs = (String []) reqP.get("togglehelp");

            // the help toggle is the 'i' button
            if (strs !=null)
            {
                // Each request that carries the parameter inverts the flag, so two clicks restore
                // the original setting.
                setParameterHelp(!parameterHelp());

                //refresh the content frame
                out.println("<script language=\"JavaScript\">");
                out.println("<!--");
                // The content frame is reloaded because only this banner frame is requested by the
                // 'i' link, and the content would otherwise keep showing the old help state.
                out.println("  parent.content.location.reload()");
                out.println("//-->");
                out.println("</script>");
            }
        }

        // Used as the window name, the second argument of window.open. Each click therefore reuses
        // the same named popup rather than opening a new one.
        String windoTitle="temporarytitle";

        // writes the quick status JavaScript
        out.println("<SCRIPT Language=JavaScript>");
        out.println("<!--");
        out.println("  function open_quick_status() {");
        // define the contents of the window.open function.
        out.print("  statusWindow = window.open(\""); // window.open function
        out.print("/quickstatus");    // string with Quick Status URL
        out.print("\", \"");
        out.print(windoTitle);
        out.print("\", \"");
        // Fixes the popup at 500 by 250 pixels, without a title bar but resizable.
        out.print("titlebar=no,resizable=yes,width=500,height=250");
        out.print("\")\n");
        // Returning false from the onclick handler cancels the anchor's empty href, so the banner
        // page itself does not navigate.
        out.println("return false");
        out.println("}");
        out.println("//-->");
        out.println("</script>");
        // all the HTML starts here.
        out.println("<table BORDER=\"0\" CELLSPACING=\"0\" CELLPADDING=\"0\" WIDTH=\"100%\">");
        out.println("  <tr>");
        out.println("    <td ROWSPAN=\"2\" WIDTH=\"11%\">");
        // draws the home page link with a localized title
        out.println("<a href=\"http://www.vendor.example\" target=\"APC\" title=\""+lang.getProperty(kAPCLinkTip)+"\">");
        out.println("<img SRC=\"images/apc.gif\" width=\"87\" height=\"34\" border=\"0\"></a></td>");
        out.println("    <td WIDTH=\"2%\">&nbsp;&nbsp;</td>");
        out.println("    <td WIDTH=\"61%\" BGCOLOR=\"#003366\"><img SRC=\"images/ripples.gif\" width=\"227\" height=\"27\"></td>");
        out.println("    <td CLASS=\"apcbannertext\" WIDTH=\"26%\" HEIGHT=\"27\" BGCOLOR=\"#003366\" nowrap><div ALIGN=\"RIGHT\">");
        // Inserted in the right-aligned cell of the banner's top row.
        out.print(getUpsModelName(lang));
        out.println("&nbsp;&nbsp;</div></td>");
        out.println("  <tr>");
        out.println("    <td WIDTH=\"2%\"><img SRC=\"images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></td>");
        out.println("    <td WIDTH=\"61%\"><img SRC=\"images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></td>");
        out.println("    <td WIDTH=\"26%\">");
        out.println("      <table BORDER=\"0\" WIDTH=\"100%\" CELLSPACING=\"0\" CELLPADDING=\"0\">");
        out.println("        <tr>");
        out.println("          <td ROWSPAN=\"2\" nowrap WIDTH=\"7%\"><img SRC=\"images/curve3B.gif\" width=\"29\" height=\"25\"></td>");
        out.println("          <td BGCOLOR=\"#CCCCCC\" WIDTH=\"93%\">");
        // open quickstatus window
        out.println("<A href=\"\" onclick=\"return(open_quick_status())\" title=\""+lang.getProperty(kQuickStatusTip)+"\">");
        out.println("<img SRC=\"images/status.gif\" width=\"20\" height=\"17\" border=0></A>");
        out.print("<img SRC=\"images/invis.gif\" WIDTH=\"6\" HEIGHT=\"1\">");

        // Points back at this servlet with togglehelp set and the session pair attached. target
        // _self keeps the response in the banner frame, and that response then reloads the content
        // frame.
        out.print("<a href=\"banner?togglehelp=true&");
        out.print(sessionAuth);
        out.print("\" target=\"_self\" title=\"");
        out.print(lang.getProperty(kInlineHelpTip));
        out.print("\">");
        out.print("<img SRC=\"images/i4.gif\" width=\"16\" height=\"18\" border=\"0\">");
        out.print("</a>");
        out.println("          </td>");
        out.println("        </tr>");
        out.println("        <tr>");
        out.println("          <td WIDTH=\"93%\">");
        out.println("            <table WIDTH=\"100%\" BORDER=\"0\" CELLSPACING=\"0\" CELLPADDING=\"0\">");
        out.println("              <tr>");
        out.println("                <td BGCOLOR=\"#003366\" HEIGHT=\"1\"><img SRC=\"images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></td>");
        out.println("              </tr>");
        out.println("              <tr>");
        out.println("                <td BGCOLOR=\"#999999\" HEIGHT=\"1\"><img SRC=\"images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></td>");
        out.println("              </tr>");
        out.println("              <tr>");
        out.println("                <td BGCOLOR=\"#CCCCCC\" HEIGHT=\"1\"><img SRC=\"images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></td>");
        out.println("              </tr>");
        out.println("            </table>");
        out.println("          </td>");
        out.println("        </tr>");
        out.println("      </table>");
        out.println("    </td>");
        out.println("  </tr>");
        out.println("</table>");
        out.println("</body>");
        out.println("</html>");

        // Closing the writer flushes the buffered HTML to the response stream.
        out.close();
    }

    protected void doPost( HttpServletRequest req, HttpServletResponse resp,
                           Hashtable reqP, LocaleData lang )
        throws ServletException, IOException
    {
        // POST requests produce exactly the same banner and help toggle as GET.
        doGet(req, resp, reqP, lang);
    }

    protected String[] getResourceKeys()
    {
        return theResourceKeys;
    }

    protected String getResourceFilename()
    {
        return theResourceFile;
    }

    // private routines
    private String getUpsModelName(LocaleData lang)
    {
        String str1 = null;
        String str2 = null;

        // Get the communication type of the UPS.
        int commType = getCommunicationType();

        // if commType is 1 or 3 the model name can be read from its OID,
        // otherwise the generic name from the resource file is used.
        if (1 == commType || 3 == commType)
        {
            // The value under the model-name OID is cast to String and may be null. In that case
            // the UPS.Name fallback below applies.
            str1 = (String)get(ModelName.kOid);
        }
        else
        {
            str1 = lang.getProperty(kUPSSimpleName);
        }

        // if no name could be found, fall back to the default name
        if (null == str1)
        {
            // Reached when the OID returned null for types 1 or 3, or when UPS.SimpleName is
            // missing for any other type. For example, with no communication type stored, the type
            // is 0, SimpleName is tried first, and UPS.Name is used only if that is null.
            str1 = lang.getProperty(kUPSName);
        }

        return str1;
    }

    // private routine to get commType from its OID
    private int getCommunicationType()
    {
        // 0 is returned when no communication type value is stored, and getUpsModelName then takes
        // the resource-file path.
        int type = 0;

        // The stored value must be an Integer or null, since the cast would fail for any other
        // type.
        Integer in = (Integer) get(CommunicationType.kOid);

        if ( null != in )
        {
            type = in.intValue();
        }

        return type;
    }
} // end class Banner
