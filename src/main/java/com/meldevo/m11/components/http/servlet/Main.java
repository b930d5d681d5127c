/*
 * Writes a fixed HTML frameset page with a menu frame on the left and, on the right, a banner
 * frame stacked above a content frame. GET and POST produce the same output, and the page's
 * language attribute comes from the request's locale data.
 */
package com.meldevo.m11.components.http.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Build main Tomcat frameset for PowerChute Business Edition
 */

public class Main extends M11Servlet {

    private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.Main";
    private static final String kTitle = "Title";

    private static final String[] theResourceKeys =
            {
                    kTitle
            };


    public Main() {
        // The security type is set in the constructor, so it is already in place before any
        // request reaches the handlers.
        setServletSecurityType(kSecurePage);
    }


    /**
     * Descendant must override this method along with the doPost.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp, Hashtable data, LocaleData localeData) throws ServletException, IOException {

        PrintWriter out = resp.getWriter();
        // The doctype must come before the html element, so it is written first.
        WebSpec.DoctypeFrameset(out);
        out.print("<html lang=\"");
        // The lang value is the resource locale's toString form; for example, a US English locale
        // prints en_US.
        out.print(localeData.getResourcesLocale().toString());
        out.println("\">");
        out.println("<head>");
        out.println("<title>PowerChute Business Edition</title>");
        out.println("<link rel=\"shortcut icon\" href=\"/images/favicon.ico\" type=\"image/x-icon\"/>");
        out.println("</head>");
        // The menu column is fixed at 195 pixels, and the nested frameset takes the remaining
        // width.
        out.println("<FRAMESET frameborder=\"0\" border=\"0\" framespacing=\"0\" cols=\"195,*\">");
        out.println("<noframes>");
        out.println("<body></body>");
        out.println("</noframes>");
        out.print("<FRAME src=\"");
        // encodeURL can add the session id when cookies are off, which keeps every frame in the
        // same session.
        out.print(resp.encodeURL("/MenuServlet"));
        out.println("\" name=\"menu\" marginwidth=\"5\" marginheight=\"5\" scrolling=\"no\" noresize>");
        // A 79-pixel banner row sits on top, and the content frame fills the rest of the height.
        out.println("<FRAMESET rows=\"79,*\">");
        out.print("<FRAME src=\"");
        out.print(resp.encodeURL("/banner"));
        out.println("\" name=\"banner\"frameborder=\"0\" border=\"0\" scrolling=\"no\" noresize>");
        out.print("<FRAME src=\"");
        out.print(resp.encodeURL("/original"));
        out.println("\" name=\"content\" scrolling=\"auto\" border=\"0\" frameborder=\"0\" noresize>");
        out.println("</FRAMESET>");
        out.println("</frameset>");
        out.println("</html>");
        out.close();
    }


    protected void doPost(HttpServletRequest req, HttpServletResponse resp, Hashtable data, LocaleData localeData) throws ServletException, IOException {
        // POST renders exactly the same frameset as GET.
        this.doGet(req, resp, data, localeData);
    }

    protected String[] getResourceKeys() {
        // No resource keys are returned, and the page text is written literally in doGet.
        return null;
    }

    protected String getResourceFilename() {
        return null;
    }
}
