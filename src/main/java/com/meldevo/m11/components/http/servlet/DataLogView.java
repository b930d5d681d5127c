/*
 * Serves the outer data log page: a frameset whose three rows load the header, body and footer
 * servlets, at 90 pixels, the remaining space and 75 pixels. The footer's POST reloads this page,
 * which rebuilds all three frames together. Before writing anything it stores "nohelp" as TRUE in
 * the HTTP session. It has no resource bundle, so both resource methods return null and the title
 * is fixed text.
 */
package com.meldevo.m11.components.http.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Frameset page holding the data log header, body and footer frames.
 */
public class DataLogView extends M11Servlet
{

    public DataLogView()
    {
        setServletSecurityType(1);
    }

    protected void doGet(HttpServletRequest request,
                         HttpServletResponse response,
                         Hashtable thePostData,
                         LocaleData theLocaleData)
                                     throws ServletException, IOException
    {
    // The attribute is set before any output and stays on the session for that session's later
    // requests.
    request.getSession().setAttribute("nohelp", Boolean.TRUE);
        PrintWriter anOut = response.getWriter();
        WebSpec.Doctype(anOut);
        anOut.print("<html lang=\"");
        anOut.print(theLocaleData.getResourcesLocale().toString());
        anOut.println("\">");

        anOut.println("<head>");
        // The declared charset is the request's encoding, so it matches what the frames are served
        // with.
        anOut.println("<meta http-equiv=\"Content-Type\" " + 
                      "content=\"text/html; charset=" + 
                      getCharacterEncoding(request) +
                      "\">");
        anOut.println("<meta name=\"GENERATOR\" content=\"Microsoft " +
                      "FrontPage 4.0\">");
        anOut.println("<meta name=\"ProgId\" content=\"FrontPage." +
                      "Editor.Document\">");
        anOut.println("<title>Data Log</title>");
        anOut.println("</head>");

        // The rows value gives 90 pixels to the header, 75 to the footer and all remaining height
        // to the body. Only the body frame scrolls.
        anOut.println("<FRAMESET frameborder=\"0\" " +
                      "border=\"0\" framespacing=\"0\" rows=\"90,*,75\">");
        anOut.println("<noframes>");
        anOut.println("<body></body>");
        anOut.println("</noframes>");
        anOut.print("<FRAME name=\"header\" SRC=\"");
        // Each frame URL passes through encodeURL so the frames share this page's session.
        anOut.print(response.encodeURL("/datalogheader"));
        anOut.println("\" marginwidth=\"0\" marginheight=\"0\" " +
                      "scrolling=\"no\" noresize>");
        anOut.print("<FRAME name=\"body\" SRC=\"");
        anOut.print(response.encodeURL("/datalogbody"));
        anOut.println("\" marginwidth=\"0\" marginheight=\"0\" " +
                      "scrolling=\"auto\" noresize>");
        anOut.print("<FRAME name=\"footer\" SRC=\"");
        anOut.print(response.encodeURL("/datalogfooter"));
        anOut.println("\" marginwidth=\"0\" marginheight=\"0\" " +
                      "scrolling=\"no\" noresize>");
        anOut.println("</frameset>");
        anOut.println("</html>");
        anOut.close();
    }

    protected void doPost(HttpServletRequest request,
                          HttpServletResponse response,
                          Hashtable thePostData,
                          LocaleData theLocaleData)
                                         throws ServletException, IOException
    {
        // POST takes the same path as GET, which also sets the "nohelp" attribute again.
        doGet(request, response, thePostData, theLocaleData);
    }

    protected String[] getResourceKeys()
    {
        // Null here, and from getResourceFilename, goes with the page using no localized strings.
        return null;
    }

    protected String getResourceFilename()
    {
        return null;
    }
}
