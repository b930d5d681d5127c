package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.ds.services.Security.http.AuthenticationFieldName;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sets up the frame structure to display the event log frames.
 */

public class EventLogView extends M11Servlet
{

    /**
     * Sets up the servlet security type.
     */
    public EventLogView()
    {
      // This security level applies to the frameset page. Each frame URL below is a separate
      // request that is checked by its own servlet.
      setServletSecurityType(1);
    }

    /**
     * Creates a new frame structure to display the event log file.
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @param params Hashtable
     * @param locale LocaleData
     * @exception ServletException
     * @exception IOException
     */

    protected void doGet(HttpServletRequest request, HttpServletResponse response,
                         Hashtable params, LocaleData locale)
        throws ServletException, IOException
    {
        PrintWriter out = new PrintWriter(response.getOutputStream());
        String authField = (String) get(AuthenticationFieldName.kOid);
        String sessionID = getSessionID();

        out.print("<html lang=\"");
        out.print(locale.getLocale().toString());
        out.println("\">");

        out.println("<head>");
        // This character set is fixed, unlike the frame pages, which take theirs from the locale
        // bundle.
        out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1252\">");
        out.println("<title>Event Log</title>");
        out.println("</head>");

        // The rows give a 60-pixel header, a body that takes the remaining height, and a 75-pixel
        // footer for the two buttons.
        out.println("<FRAMESET frameborder=\"0\" border=\"0\" framespacing=\"0\" rows=\"60,*,75\">");

        out.println("<noframes>");
        out.println("<body></body>");
        out.println("</noframes>");

        // Specify source for top frame, i.e. event log header
        out.println("<FRAME name=\"header\" SRC=\"/eventlogheader?" + authField + "=" + sessionID + "\" marginwidth=\"0\" marginheight=\"0\" scrolling=\"auto\" noresize>");
        // Specify source for middle frame, i.e. event log body
        out.println("<FRAME name=\"body\" SRC=\"/eventlogbody?" + authField + "=" + sessionID + "\" marginwidth=\"0\" marginheight=\"0\" scrolling=\"auto\" noresize>");
        // Specify source for end frame, i.e. event log footer
        out.println("<FRAME name=\"footer\" SRC=\"/eventlogfooter?" + authField + "=" + sessionID + "\" marginwidth=\"0\" marginheight=\"0\" scrolling=\"auto\" noresize>");

        out.println("</frameset>");
        out.println("</html>");

        out.close();
    }

    /**
     * This method is called for a post and does exactly the same thing as a get.
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @param params Hashtable
     * @param locale LocaleData
     * @exception ServletException
     * @exception IOException
     */

    protected void doPost(HttpServletRequest request, HttpServletResponse response,
                          Hashtable params, LocaleData locale)
        throws ServletException, IOException
    {
        // The footer reloads this page through parent.location, which arrives as a GET, but POST
        // is handled the same way.
        doGet(request, response, params, locale);
    }

    protected String[] getResourceKeys()
    {
        // does not need a resource so return null
        return null;
    }

    protected String getResourceFilename()
    {
        // This returns null to match the null resource keys above.
        return null;
    }

}
