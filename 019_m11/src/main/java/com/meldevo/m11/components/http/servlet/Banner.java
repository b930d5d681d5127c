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

/**----------------------
Banner Servlet
----------------------**/
public class Banner extends M11Servlet
{
  /*========================
  Constants
  ========================*/
  private static final String kUPSName         = "UPS.Name";
  private static final String kUPSSimpleName   = "UPS.SimpleName";
  private static final String kAPCLinkTip      = "APCLinkTip";
  private static final String kQuickStatusTip  = "QuickStatusTip";
  private static final String kInlineHelpTip   = "InlineHelpTip";
  private static final String kCharSet         = "CharacterSet";

  /*========================
  Member Variables
  ========================*/
  //Resource-related:
  private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.Banner";
  /**
   * These are the keys returned by getResourceKeys. Every key read through res_data in this class
   * is listed here, so a new lookup needs its key added as well.
   */
  private static final String []theResourceKeys = {kUPSName, kUPSSimpleName, kAPCLinkTip,
                                                   kQuickStatusTip, kInlineHelpTip, kCharSet};

  /*========================
  Public Interface
  ========================*/
  ///The class constructor.
  public Banner()
  {
    // Passes the security type 1 to M11Servlet. Its meaning is defined by M11Servlet.
    setServletSecurityType(1);
  }

  /*========================
  Protected Interface
  ========================*/
  protected void doGet(HttpServletRequest  req,
                       HttpServletResponse res,
                       Hashtable justParams,
                       LocaleData res_data) 
    throws ServletException, IOException
  {
    // Wraps the raw response stream in a PrintWriter that uses the resource's character set when
    // one is given. Nothing reaches the client until the close at the end flushes it.
    String              charSet     = res_data.getProperty(kCharSet);
    PrintWriter         out         = (null == charSet)
                                      ? new PrintWriter(res.getOutputStream())
                                      : new PrintWriter(new OutputStreamWriter(res.getOutputStream(), charSet));

    //Session parameter appended to the help toggle link:
    String authOid = (String) get(AuthenticationFieldName.kOid);

    // If no value is stored under the authentication key, string concatenation gives "null" as the
    // parameter name rather than failing.
    String sessionParam = (authOid + "=" + getSessionID());

    //------------------------
    // Start the page.
    //------------------------

    WebSpec.Generator ( null, out, res_data.getProperty(kCharSet) );

    //------------------------
    // If the user just wants to change the view settings,
    // do it and reload.
    //------------------------
    if( null != justParams )
    {
      // Any value for "togglehelp" counts, since only its presence is checked. The flag flips on
      // every request that carries it, so a repeated or reloaded request turns help back off.
      if( null != ((String[]) justParams.get( "togglehelp" ))) //toggleHelp
      {
        //Toggle Help:
        setParameterHelp(!parameterHelp());
        //Reload the frame:
        out.println("<script language=\"JavaScript\">");
        out.println("<!--");
        // Reloads the sibling "content" frame so it redraws with the new help setting. This
        // assumes the banner sits in a frameset that has a frame named "content".
        out.println("  parent.content.location.reload()");
        out.println("//-->");
        out.println("</script>");
      }
    }

    // Name of the quick status window that gets opened directly from the Banner
    String quick_window_name = "temporarytitle";
               
    //------------------------
    // Generate the Java Script to open the quick status window.
    //------------------------
    //'open_quick_status' javascript:
    out.println("<SCRIPT Language=JavaScript>");
    out.println("<!--");
    out.println("  function open_quick_status() {");
    // The second argument to window.open is a fixed window name. Every click reuses the same quick
    // status window instead of opening a new one.
    out.print("  statusWindow = window.open(\"");
    out.print("/quickstatus");
    out.print("\", \"");
    out.print(quick_window_name);
    out.print("\", \"titlebar=no,resizable=yes,width=500,height=250\")\n");
    // Returning false from the onclick handler cancels the empty href, so the banner page itself
    // does not navigate.
    out.println("return false");
    out.println("}");
    out.println("//-->");
    out.println("</script>");

    //Data display:
    //Banner table:
    out.println("<table BORDER=\"0\" CELLSPACING=\"0\" CELLPADDING=\"0\" WIDTH=\"100%\">");
    out.println("  <tr>");

    //Logo:
    out.println("    <td ROWSPAN=\"2\" WIDTH=\"11%\">");
    out.println("<a href=\"http://www.vendor.example\" target=\"Vendor\" "
		+ "title=\"" + res_data.getProperty(kAPCLinkTip) + "\">");
    out.println("<img SRC=\"images/apc.gif\" width=\"87\" height=\"34\" border=\"0\"></a></td>");
    
    //Nice spacing:
    out.println("    <td WIDTH=\"2%\">&nbsp;&nbsp;</td>");
    //The ripples:
    out.println("    <td WIDTH=\"61%\" BGCOLOR=\"#003366\"><img SRC=\"images/ripples.gif\" width=\"227\" height=\"27\"></td>");
    //The UPS name:
    out.println("    <td CLASS=\"apcbannertext\" WIDTH=\"26%\" HEIGHT=\"27\" BGCOLOR=\"#003366\" nowrap><div ALIGN=\"RIGHT\">");
    // Printed without escaping. The model name and resource text go straight into the HTML.
    out.print(getUpsModelName(res_data));
    out.println("&nbsp;&nbsp;</div></td>");

    //Contiune the table at the same cell locations, after the logo:
    out.println("  <tr>");

    //Nice spacing:
    out.println("    <td WIDTH=\"2%\"><img SRC=\"images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></td>");
    //Nice spacing:
    out.println("    <td WIDTH=\"61%\"><img SRC=\"images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></td>");
    //Wrap the information in a table:
    //Begin:
    out.println("    <td WIDTH=\"26%\">");
    out.println("      <table BORDER=\"0\" WIDTH=\"100%\" CELLSPACING=\"0\" CELLPADDING=\"0\">");
    out.println("        <tr>");
    out.println("          <td ROWSPAN=\"2\" nowrap WIDTH=\"7%\"><img SRC=\"images/curve3B.gif\" width=\"29\" height=\"25\"></td>");
    out.println("          <td BGCOLOR=\"#CCCCCC\" WIDTH=\"93%\">");
    out.println("<A href=\"\" onclick=\"return(open_quick_status())\" "
			+ "title=\"" + res_data.getProperty(kQuickStatusTip) + "\">");
    out.println("<img SRC=\"images/status.gif\" width=\"20\" height=\"17\" border=0></A>");
    out.print("<img SRC=\"images/invis.gif\" WIDTH=\"6\" HEIGHT=\"1\">");
    // The help toggle points back at this servlet in the same frame. The session parameter is
    // appended so that the request that flips the help flag stays tied to the current session.
    out.print("<a href=\"banner?togglehelp=true&" + sessionParam + "\" target=\"_self\" "
                  + "title=\"" + res_data.getProperty(kInlineHelpTip) + "\">");
    out.print("<img SRC=\"images/i4.gif\" width=\"16\" height=\"18\" border=\"0\">");
    out.print("</a>");
    out.println("          </td>");
    out.println("        </tr>");

    //Contiune the table at the same cell locations, after the quick stats, 
    //inline help, & splitter bawrs: 
    out.println("        <tr>");
    out.println("          <td WIDTH=\"93%\">");

    //Wrap three lines in a 'splitter' table:
    //Begin:
    out.println("            <table WIDTH=\"100%\" BORDER=\"0\" CELLSPACING=\"0\" CELLPADDING=\"0\">");
    //The dark blue line:
    out.println("              <tr>");
    out.println("                <td BGCOLOR=\"#003366\" HEIGHT=\"1\"><img SRC=\"images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></td>");
    out.println("              </tr>");
    //The dark gray line:
    out.println("              <tr>");
    out.println("                <td BGCOLOR=\"#999999\" HEIGHT=\"1\"><img SRC=\"images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></td>");
    out.println("              </tr>");
    //The light gray line:
    out.println("              <tr>");
    out.println("                <td BGCOLOR=\"#CCCCCC\" HEIGHT=\"1\"><img SRC=\"images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></td>");
    out.println("              </tr>");
    //End:
    out.println("            </table>");

    //Finish this location:
    out.println("          </td>");
    out.println("        </tr>");

    //End:
    out.println("      </table>");
    out.println("    </td>");
    out.println("  </tr>");
    out.println("</table>");

    out.println("</body>");
    out.println("</html>");

    // Closing the writer flushes the buffered page and closes the response stream. Nothing can be
    // written after this point.
    out.close();
  }

  //----------------------------------
  // doPost
  //----------------------------------
  ///Handle POSTs in the same way as GETs.
  protected void doPost(HttpServletRequest req,
                        HttpServletResponse res,
                        Hashtable justParams,
                        LocaleData res_data) 
    throws ServletException, IOException
  {
    // A POST renders the same page, including the help toggle when "togglehelp" is present.
    doGet(req, res, justParams, res_data);
  }

  //----------------------------------
  // getResourceKeys
  //----------------------------------
  ///Return the resource keys used by this servlet.
  protected String [] getResourceKeys()
  {
    return theResourceKeys;
  }

  //----------------------------------
  // getResourceFilename
  //----------------------------------
  ///Return the name of the resource file for this servlet.
  protected String getResourceFilename()
  {
    return theResourceFile;
  }

  /*========================
  Private Interface
  ========================*/
  //----------------------------------
  // getUpsModelName
  //----------------------------------
  /**
  Get the name of the UPS:
  For communication types 1 and 3 the model name is read from the ModelName
  data structure; otherwise the simple model name is taken from the resource file.
  If neither yields a name, the generic UPS name from the resource file is used.
  **/
  private String getUpsModelName(LocaleData res_data)
  {
    String upsModelName = null;
 
    //How does the web server talk to the UPS?
    int communicationType = getCommunicationType();
    // Only types 1 and 3 read the live model name. Every other value, including the default 0,
    // uses the resource's simple name.
    if( ( 1 == communicationType ) ||
        ( 3 == communicationType ) )
    {
      //Get the full model name:
      upsModelName = (String)get( ModelName.kOid );
    }
    else
    {
      // If the resource has no simple name, this gives null and falls through to the generic name
      // below.
      upsModelName = res_data.getProperty( kUPSSimpleName );
    }

    //If we didn't get a model name, get the generic one from the resource.
    if( null == upsModelName )
      upsModelName = res_data.getProperty( kUPSName );

    // Can still be null if the live value and the generic resource name are both missing.
    return upsModelName;
  }

  //----------------------------------
  // getCommunicationType
  //----------------------------------
  ///Get the interface type of the current UPS.
  private int getCommunicationType()
  {
    // 0 is the fallback when no value is stored. It lands in the simple-name branch of
    // getUpsModelName.
    int theCommunicationType = 0;
    // The stored value must be an Integer, or this cast throws ClassCastException.
    Integer theResultantInteger = (Integer)get( CommunicationType.kOid );

    if( null != theResultantInteger )
      theCommunicationType = theResultantInteger.intValue();

    return theCommunicationType;
  }

}//END class Banner
