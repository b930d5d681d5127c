/*
 * Renders the banner frame of the device's web pages: a logo link, the UPS model name, a button
 * that opens a quick status pop-up, and a link that toggles inline parameter help. doGet writes
 * the whole page, and doPost hands POST requests to it unchanged. The model name comes from the
 * device's reported value when the communication type is 1 or 3, and otherwise from localized
 * text. A toggle request flips the help setting and may also make the parent frame reload.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.ds.powersource.communication.CommunicationType;
import com.meldevo.m11.ds.powersource.identification.ModelName;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Banner extends M11Servlet{

  private static final String kUPSName        = "UPS.Name";
  private static final String kUPSSimpleName  = "UPS.SimpleName";
  private static final String kAPCLinkTip    = "APCLinkTip";
  private static final String kQuickStatusTip = "QuickStatusTip";
  private static final String kInlineHelpTip  = "InlineHelpTip";
  private static final String kCharSet = "CharacterSet";
  /**
   * Dotted base name of the localized text, returned by getResourceFilename.
   */
  private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.Banner";

  /**
   * Returned by getResourceKeys; it lists every key that doGet and getUpsModelName read through
   * LocaleData.
   */
  private static final String[] theResourceKeys = {
    kUPSName,
    kUPSSimpleName,
    kAPCLinkTip,
    kQuickStatusTip,
    kInlineHelpTip,
    kCharSet
  };

  public Banner()
  {
    setServletSecurityType(1);
  }

  protected void doGet(HttpServletRequest req, HttpServletResponse rsp, Hashtable parms, LocaleData ld) throws ServletException, IOException
  {
      /*
       * Set up an output stream which we will send the response to. Business
       * logic will be shared with the doPost(...) method, but we must still
       * do this what with it being a servlet.
       */
      PrintWriter out = rsp.getWriter();
      // Called with the writer before any markup; the code below never writes an opening html or
      // body tag but closes both at the end.
      WebSpec.Generator(null, out,getCharacterEncoding(req));

      /*
       * Handle changes initiated by the user.
       */
      boolean noHelp = false;

      // The session attribute must hold a Boolean or the cast throws; when it is absent, noHelp
      // stays false.
      if (req.getSession().getAttribute("nohelp") != null)
        noHelp = ((Boolean)req.getSession().getAttribute("nohelp")).booleanValue();

      // Any value for togglehelp counts as a request, so "?togglehelp=false" still flips the
      // setting.
      if ((null != parms) && (null != ((String[])parms.get("togglehelp"))))
      {
         // This happens even when noHelp is true; that flag only suppresses the reload script, so
         // the content frame then keeps its old help display until it is next loaded.
         setParameterHelp(!parameterHelp());
         if (noHelp == false)
         {           
          //  Cause the parent content frame to reload.
          out.println("<script language=\"JavaScript\">");
          out.println("<!--");
          out.println("  parent.content.location.reload()");
          out.println("//-->");
          out.println("</script>");
         }
      }

      // Every call to open_quick_status passes this same window name, so the browser reuses one
      // pop-up instead of opening a new one per click.
      String newWindow = "temporarytitle";

      /*
       * QuickStatus window operations
       */
      out.println("<SCRIPT Language=JavaScript>");
      out.println("<!--");
      out.println("  function open_quick_status() {");
      out.print  ("  statusWindow = window.open(\"");
      out.print  ("/quickstatus");
      out.print  ("\", \"");
      out.print  (newWindow);
      out.print  ("\", \"titlebar=no,resizable=yes,width=500,height=250\")\n");
      // Returning false from the onclick handler stops the empty href from navigating the banner
      // frame.
      out.println("return false");
      out.println("}");
      out.println("//-->");
      out.println("</script>");

      out.println("<table BORDER=\"0\" CELLSPACING=\"0\" CELLPADDING=\"0\" WIDTH=\"100%\">");
      out.println("  <tr>");
      out.println("    <td ROWSPAN=\"2\" WIDTH=\"11%\">");
      out.println("<a href=\"http://www.vendor.example\" target=\"APC\" title=\"" + ld.getProperty(kAPCLinkTip) + "\">");
      out.println("<img SRC=\"images/apc.png\"  border=\"0\"></a></td>");
      out.println("    <td WIDTH=\"2%\">&nbsp;&nbsp;</td>");
      out.println("    <td WIDTH=\"61%\" BGCOLOR=\"#003366\"><img SRC=\"images/ripples.gif\" width=\"227\" height=\"27\"></td>");
      out.println("    <td CLASS=\"apcbannertext\" WIDTH=\"26%\" HEIGHT=\"27\" BGCOLOR=\"#003366\" nowrap><div ALIGN=\"RIGHT\">");
      // Printed as is, with no HTML escaping, so a device-reported name appears exactly as stored.
      out.print  (getUpsModelName(ld));
      out.println("&nbsp;&nbsp;</div></td>"); 
      out.println("  <tr>");
      out.println("    <td WIDTH=\"2%\"><img SRC=\"images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></td>");
      out.println("    <td WIDTH=\"61%\"><img SRC=\"images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></td>");
      out.println("    <td WIDTH=\"26%\">");
      out.println("      <table BORDER=\"0\" WIDTH=\"100%\" CELLSPACING=\"0\" CELLPADDING=\"0\">");
      out.println("        <tr>");
      out.println("          <td ROWSPAN=\"2\" nowrap WIDTH=\"7%\"><img SRC=\"images/curve3B.gif\" width=\"29\" height=\"25\"></td>");
      out.println("          <td BGCOLOR=\"#CCCCCC\" WIDTH=\"93%\">");
      out.println("<A href=\"\" onclick=\"return(open_quick_status())\" " +"title=\""+ld.getProperty(kQuickStatusTip)+"\">");
      out.println("<img SRC=\"images/status.gif\" width=\"20\" height=\"17\" border=0></A>");
      out.print  ("<img SRC=\"images/invis.gif\" WIDTH=\"6\" HEIGHT=\"1\">");
      out.print  ("<a href=\"");
      // encodeURL can add the session id when cookies are off, so the toggle request reaches the
      // same session whose nohelp attribute was read above.
      out.print  (rsp.encodeURL("/banner"));
      out.print  ("?togglehelp=true\" target=\"_self\" title=\"" + ld.getProperty(kInlineHelpTip) + "\">");
      out.print  ("<img SRC=\"images/i4.gif\" width=\"16\" height=\"18\" border=\"0\">");
      out.print  ("</a>");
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

      //output is written - flush it
      out.close();

    return;
  }

  protected void doPost(HttpServletRequest req, HttpServletResponse rsp, Hashtable parms, LocaleData ld) throws ServletException, IOException
  {
      // POST and GET give the same page, including the togglehelp handling.
      doGet(req,rsp,parms, ld);
      return;
  }

  protected String[] getResourceKeys()
    {
      return theResourceKeys;
    }

  protected String getResourceFilename()
    {
      return theResourceFile;
    }


  /*
   * ---- Private Utility Methods ------------------
   */

    private String getUpsModelName(LocaleData ld)
      {
        int    commType         = 0;
        String theString        = null;
        Object theModelNameData = null;


        commType = getCommunicationType();

        // Communication types 1 and 3 report the model name from the device.
        if ((1 == commType) || (3 == commType))
          {
            // The stored value must be a String or this cast throws ClassCastException.
            theModelNameData = (String)get(ModelName.kOid);
          }
        else
          {
            theModelNameData = ld.getProperty(kUPSSimpleName);
          }

        // The null check also covers a localized simple name that is missing, not only a device
        // value that is missing.
        if (null != theModelNameData)
          theString = (String)theModelNameData;
        else
          theString = ld.getProperty(kUPSName);

        return theString;
      }

    private int getCommunicationType()
      {
        int communicationType = 0;

        // A missing value gives 0. That matches neither 1 nor 3, so the model name then comes from
        // the localized text.
        Integer communicationTypeData = (Integer)get(CommunicationType.kOid);

        if (null != communicationTypeData)
          communicationType = communicationTypeData.intValue();

        return communicationType;
      }

}
