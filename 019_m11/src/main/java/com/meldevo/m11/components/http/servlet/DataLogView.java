package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.ds.services.Security.http.AuthenticationFieldName;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  Presentation frame for the multi-variable data log feature
 *
 *
 */
public class DataLogView extends M11Servlet {

    public DataLogView() {
        // Security type 1 guards the frameset, while each frame servlet sets its own type.
        setServletSecurityType(1);
    }

    /**
     * Perform the task of handling an HTTP GET, writing the frameset that
     * holds the header, body and footer frames of the data log.
     */
    protected void doGet(HttpServletRequest inReq, HttpServletResponse inResp,
          Hashtable inArgs, LocaleData inLocaleData)
          throws ServletException, IOException {

        /**
         * Get a PrintWriter for the response on which we write the HTML text of
         * the response to the HTTP GET.
         */

        PrintWriter pw = new PrintWriter(inResp.getOutputStream());

        String authField = (String) get(AuthenticationFieldName.kOid);
        // Every frame URL carries the authentication field and session id, since each frame is
        // fetched as its own request and checked on its own.
        String authURL =  "?" + authField + "=" + getSessionID();

        pw.print("<html lang=\"");
        pw.print(inLocaleData.getLocale().toString());
        pw.println("\">");

        pw.println("<head>");
        pw.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1252\">");
        pw.println("<meta name=\"GENERATOR\" content=\"Microsoft FrontPage 4.0\">");
        pw.println("<meta name=\"ProgId\" content=\"FrontPage.Editor.Document\">");
        pw.println("<title>Data Log</title>");
        pw.println("</head>");
        // Rows of 90 and 75 pixels give fixed heights to the header and footer; the body frame
        // takes the rest and is the only one that scrolls.
        pw.println("<FRAMESET frameborder=\"0\" border=\"0\" framespacing=\"0\" rows=\"90,*,75\">");
        pw.println("<noframes>");
        pw.println("<body></body>");
        pw.println("</noframes>");
        pw.println("<FRAME name=\"header\" SRC=\"/" +
            "datalogheader" + authURL + "\" marginwidth=\"0\" marginheight=\"0\" scrolling=\"no\" noresize>");
        pw.println("<FRAME name=\"body\" SRC=\"/" +
            "datalogbody" + authURL + "\" marginwidth=\"0\" marginheight=\"0\" scrolling=\"auto\" noresize>");
        pw.println("<FRAME name=\"footer\" SRC=\"/" +
            "datalogfooter" + authURL + "\" marginwidth=\"0\" marginheight=\"0\" scrolling=\"no\" noresize>");
        pw.println("</frameset>");
        pw.println("</html>");
        pw.close();
    }

    /**
     * Perform the task of handling an HTTP POST.
     */
    protected void doPost(HttpServletRequest inReq, HttpServletResponse inResp,
          Hashtable inArgs, LocaleData inLocaleData)
          throws ServletException, IOException {
        doGet(inReq, inResp, inArgs, inLocaleData);
    }

    /**
     * This servlet has no resource properties keys of its own.
     *
     * @return null
     */
    @Override
    protected String[] getResourceKeys() {
       // Returns null because this page reads no localized strings; its title is fixed text.
       return null;
    }

    protected String getResourceFilename() {
        return null;
    }

}
