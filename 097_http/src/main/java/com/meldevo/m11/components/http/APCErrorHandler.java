/*
 * Renders HTTP error responses for a Jetty server. handle forwards GET, POST and HEAD errors to
 * the /error target, passing the status code, reason, standard reason phrase and request URI as
 * request attributes. If that forward throws ServletException, handle falls back to the inherited
 * handling. handleErrorPage replaces the generic page with a fixed authorization-failure page
 * whenever the status is 401, and that page's banner shows the short local host name.
 */
package com.meldevo.m11.components.http;

import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.HttpConnection;
import org.mortbay.jetty.HttpGenerator;
import org.mortbay.jetty.handler.ErrorHandler;

public class APCErrorHandler extends ErrorHandler
{
	/**
	 * Writes a complete HTML document; a null bannerLabel leaves the banner text empty and the
	 * rest of the page unchanged.
	 */
	public static void writeAuthorizationFailedPage(Writer writer, String bannerLabel) throws IOException
    {
        writer.write("<HTML><HEAD>");
        writer.write("<SCRIPT src=\"scripts/all.js\" language=\"JavaScript\"></SCRIPT>");
        writer.write("</HEAD><BODY bgcolor=\"white\">");
        writer.write("<TABLE border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
        writer.write("<TR><TD height=\"51\" width=\"28%\">");
        writer.write("<A href=\"http://www.apc.com\" style=\"visited: white;\" target=\"_blank\">");
        writer.write("<IMG border=\"0\" src=\"/images/apc.png\"></IMG></A>");
        writer.write("</TD><TD height=\"51\" bgcolor=\"#666699\" width=\"7%\">");
        writer.write("<IMG height=\"53\" width=\"55\" src=\"/images/bluetab.gif\" align=\"bottom\"></IMG>");
        writer.write("</TD><TD height=\"51\" bgcolor=\"#666699\" width=\"65%\">");
        writer.write("<DIV align=\"right\"><B>");
        writer.write("<FONT color=\"#FFFFFF\" size=\"5\" face=\"Verdana, Arial, Helvetica, sans-serif\">");
        if (bannerLabel != null) {
            writer.write(bannerLabel);
        }
        writer.write("&nbsp;</FONT></B></DIV></TD></TR>");
        writer.write("<TR bgcolor=\"#666699\"><TD height=\"8\" colspan=\"3\">");
        writer.write("<IMG height=\"2\" width=\"1\" src=\"/images/invis.gif\"></IMG></TD></TR>");
        writer.write("<TR><TD height=\"7\" colspan=\"3\">&nbsp;</TD></TR></TABLE>");
        writer.write("<H1>Authorization Failure</H1>");
        writer.write("<B><FONT color=\"#000000\" size=\"2\" face=\"Verdana, Arial, Helvetica, sans-serif\">");
        writer.write("Product: PowerChute Business Editon</FONT></B>");
        writer.write("</BODY></HTML>");
    }


    /**
     * Only 401 gets the custom page; every other code keeps the inherited page, with stack traces
     * shown as isShowStacks allows.
     */
    protected void handleErrorPage(HttpServletRequest request,
    								Writer writer,
    								int statusCode,
    								String message) throws IOException
    {
        if (statusCode == 401) {
            writeAuthorizationFailedPage(writer, getBannerLabel());
        }
        else {
            writeErrorPage(request, writer, statusCode, message, isShowStacks());
        }
    }


	@Override
	public void handle(String target,
						HttpServletRequest request,
						HttpServletResponse response, int dispatch) throws IOException
	{
		HttpConnection connection=HttpConnection.getCurrentConnection();
        String method=request.getMethod();

        // Requests with any other method, such as PUT or OPTIONS, get no body from this handler.
        if (!(method.equals("GET") ||
              method.equals("POST") ||
              method.equals("HEAD")))
            return;

        // Status and reason come from the response of the connection bound to the current thread,
        // not from the response parameter.
        int code=connection.getResponse().getStatus();
        String reason=connection.getResponse().getReason();
        String httpmsg=HttpGenerator.getReason(code);
        // No custom reason was set, so the standard phrase is used; for example, status 404 yields
        // Not Found.
        if (reason==null)
            reason=httpmsg;

        // Set before forwarding so the /error target can read them from the same request.
        request.setAttribute("code", code);
        request.setAttribute("message", reason);
        request.setAttribute("httpmsg", httpmsg);
        request.setAttribute("uri", request.getRequestURI());

        try
        {
            request.getRequestDispatcher("/error").forward(request,response);
        }
        catch(ServletException e)
        {
            // On a ServletException from the forward, the parent's handling still produces an
            // error response; an IOException is not caught and propagates to the caller.
            super.handle(target, request, response, dispatch);
        }
     }


    /**
     * Returns the local host name up to its first dot, so pc1.lab.local becomes pc1; a name
     * without a dot is used whole, and an unresolvable host gives an empty label.
     */
    private String getBannerLabel() {
        String bannerLabel = "";
        try {
            String localhostname = InetAddress.getLocalHost().getHostName();
            int index = localhostname.indexOf('.');
            if (index != -1) {
                localhostname = localhostname.substring(0, index);
            }
            bannerLabel = localhostname;
        }
        catch (UnknownHostException e) {
        }
        return bannerLabel;
    }

}
