/*
 * Turns Jetty error responses into the application's own error pages. For GET, POST and HEAD
 * requests, handle copies the status code, reason text, standard reason phrase and URI into
 * request attributes and forwards to the "/error" path. If that forward throws ServletException,
 * Jetty's default handling runs and calls handleErrorPage. handleErrorPage then writes a fixed
 * authorization-failure page for 401 and Jetty's normal page for other codes. getBannerLabel
 * supplies the short local host name shown in that page's banner.
 */
package com.meldevo.m11.components.http;

import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpGenerator;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.server.HttpConnection;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.util.BufferUtil;

/**
 * Make errors look like the rest of the app.
 */
public class APCErrorHandler extends ErrorHandler {

  /**
   * Writes one complete HTML page with a banner table, an "Authorization Failure" heading and a
   * product line. It is static, so it can be used without a handler instance. A null name leaves
   * only a non-breaking space in the banner cell.
   */
  public static void writeAuthorizationFailedPage(Writer writer, String theMachineName) throws IOException {
    writer.write( "<HTML><HEAD>" );
    writer.write( "<SCRIPT src=\"scripts/all.js\" language=\"JavaScript\"></SCRIPT>" );
    writer.write( "</HEAD><BODY bgcolor=\"white\">" );
    writer.write( "<TABLE border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">" );
    writer.write( "<TR><TD height=\"51\" width=\"28%\">" );
    writer.write( "<A href=\"http://www.apc.com\" style=\"visited: white;\" target=\"_blank\">" );
    writer.write( "<IMG border=\"0\" src=\"/images/apc.png\"></IMG></A>" );
    writer.write( "</TD><TD height=\"51\" bgcolor=\"#666699\" width=\"7%\">" );
    writer.write( "<IMG height=\"53\" width=\"55\" src=\"/images/bluetab.gif\" align=\"bottom\"></IMG>" );
    writer.write( "</TD><TD height=\"51\" bgcolor=\"#666699\" width=\"65%\">" );
    writer.write( "<DIV align=\"right\"><B>" );
    writer.write( "<FONT color=\"#FFFFFF\" size=\"5\" face=\"Verdana, Arial, Helvetica, sans-serif\">" );
    if ( theMachineName != null )
      writer.write( theMachineName );
    writer.write( "&nbsp;</FONT></B></DIV></TD></TR>" );
    writer.write( "<TR bgcolor=\"#666699\"><TD height=\"8\" colspan=\"3\">" );
    writer.write( "<IMG height=\"2\" width=\"1\" src=\"/images/invis.gif\"></IMG></TD></TR>" );
    writer.write( "<TR><TD height=\"7\" colspan=\"3\">&nbsp;</TD></TR></TABLE>" );
    writer.write( "<H1>Authorization Failure</H1>" );
    writer.write( "<B><FONT color=\"#000000\" size=\"2\" face=\"Verdana, Arial, Helvetica, sans-serif\">" );
    writer.write( "Product: PowerChute Business Editon</FONT></B>" );
    writer.write( "</BODY></HTML>" );
  }

  @Override
  protected void handleErrorPage(HttpServletRequest request, Writer writer, int code, String message) throws IOException {
    // Only 401 gets the custom page, and the message argument is ignored in that branch.
    if( code == javax.servlet.http.HttpServletResponse.SC_UNAUTHORIZED ) {
      writeAuthorizationFailedPage( writer, getBannerLabel() );
    } else {
      // Stack traces appear in the page only when the inherited isShowStacks setting is on.
      writeErrorPage( request, writer, code, message, isShowStacks() );
    }
  }
  @Override
   public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
       throws IOException
   {
       HttpConnection.getCurrentConnection();
       String method = request.getMethod();

       // Any other method, for example PUT or OPTIONS, returns without writing anything, so the
       // response stays as it was.
       if(    !method.equals(HttpMethod.GET.asString())
           && !method.equals(HttpMethod.POST.asString())
           && !method.equals(HttpMethod.HEAD.asString()))
           return;

        // Status and reason are read from the response Jetty has already prepared, so they reflect
        // whatever code triggered error handling.
        int code = baseRequest.getResponse().getStatus();
        String reason = baseRequest.getResponse().getReason();

         String httpMsg = BufferUtil.toString(BufferUtil.toBuffer(HttpGenerator.getReasonBuffer(code)));
        // With no custom reason, the message falls back to the standard phrase, so for 404 both
        // "message" and "httpmsg" hold the same text.
        if (reason == null)
            reason = httpMsg;

        // These four attributes carry the error details across the forward to the error page.
        request.setAttribute("code",code);
        request.setAttribute("message",reason);
        request.setAttribute("httpmsg",httpMsg);
        request.setAttribute("uri",request.getRequestURI());

        try
        {
          // "/error" equals ServerConfig.kErrorPath, which both servlet tables map to ErrorServlet
          // at kInsecure level.
          request.getRequestDispatcher("/error").forward(request, response);
        } catch (ServletException e) {
            // Only ServletException falls back to the inherited handling; an IOException from the
            // forward goes to the caller.
            super.handle(target, baseRequest, request, response);
        }
   }
  
  /**
   * Cuts the host name at its first dot, so "node7.lab.local" becomes "node7". If the local host
   * cannot be resolved, the empty string is returned.
   */
  private String getBannerLabel() {
    String aLabel = "";
    try {
      aLabel = InetAddress.getLocalHost().getHostName();
      int aPeriodPos = aLabel.indexOf('.');
      if ( aPeriodPos != -1 ) aLabel = aLabel.substring( 0, aPeriodPos );
    }
    catch ( UnknownHostException e ) {
    }
    return aLabel;
  }
}
