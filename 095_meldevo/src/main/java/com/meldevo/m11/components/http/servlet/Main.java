/*
 * Serves the top-level frameset page once the base class has granted access under secure-page
 * checking. It writes a menu frame plus a nested banner and content pair, and adds the
 * authentication field name and current session ID to each frame URL so those requests can pass
 * the same check. POST is answered exactly like GET.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.ds.services.Security.http.AuthenticationFieldName;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Main extends M11Servlet {
  public Main() {
    super();
    // Every request must carry a valid authentication value before doGet runs.
    setServletSecurityType(kSecurePage);
  }

  protected void doGet(HttpServletRequest request, HttpServletResponse response,
                       Hashtable initParams, LocaleData theLocale)
        throws ServletException, IOException {
    PrintWriter out = new PrintWriter(response.getOutputStream());
    // The base class calls this method inside the same synchronized block as checkSecurity, so sid
    // is the session ID that check just stored for this request.
    String key = (String) get(AuthenticationFieldName.kOid);
    String sid = getSessionID();
    out.print("<html lang=\"");
    out.print(theLocale.getLocale().toString());
    out.println("\">");
    out.println("<head>");
    out.println("<title>" + "PowerChute Business Edition" + "</title>");
    out.println("</head>");
    // The left column is 195 pixels for the menu; the rest holds a 79-pixel banner row above the
    // content.
    out.println("<FRAMESET frameborder=\"0\" border=\"0\" framespacing=\"0\" cols=\"195,*\">");
    out.println("<noframes>");
    out.println("<body></body>");
    out.println("</noframes>");
    out.println("<FRAME src=\"/MenuServlet?" +key + "=" + sid +
          "\" name=\"menu\" marginwidth=\"5\" marginheight=\"5\" scrolling=\"no\" noresize>"
    );
    out.println("<FRAMESET rows=\"79,*\">");
    out.println("<FRAME src=\"/banner?" + key + "=" + sid +
          "\" name=\"banner\"frameborder=\"0\" border=\"0\" scrolling=\"no\" noresize>"
    );
    out.println("<FRAME src=\"/original?" + key + "=" + sid +
          "\" name=\"content\" scrolling=\"auto\" border=\"0\" frameborder=\"0\" noresize>"
    );
    out.println("</FRAMESET>");
    out.println("</frameset>");
    out.println("</html>");
    out.close();
  }

  protected void doPost(HttpServletRequest request, HttpServletResponse response,
                        Hashtable initParams, LocaleData theLocale)
        throws ServletException, IOException {
    doGet(request, response, initParams, theLocale);
  }

  protected String[] getResourceKeys() {
    // Returning null makes makeNewLocale skip bundle loading, so LocaleData carries only the
    // locale.
    return null;
  }

  protected String getResourceFilename() {
    return null;
  }

}
