package com.meldevo.m11.components.http.servlet.apcmenu;

import java.io.PrintWriter;
import java.util.Hashtable;

/**
 * Implementation of an APC menu item.
 */
public class ApcSubMenuItem extends BaseApcMenuItem
{
    // Data members
    private String  theLabel;
    private String  theJavaScriptAction;
    /**
     * The servlet path is printed directly before the query string, so it must not contain its own
     * '?'.
     */
    private String  theServletPath;


    /**
     * Create a new instance of an APC menu item.  The label and JavaScript
     * action may be set to null if the menu item does not require an action.
     *
     * @param theServletPath    The servlet path to receive this menu item 
     *                          selection.
     * @param theLabel          The label to print.
     * @param theJavaScriptAction   The JavaScript to execute.
     */
    public ApcSubMenuItem(String theServletPath, String theLabel,
                          String theJavaScriptAction)
    {
        this.theServletPath = theServletPath;
        this.theLabel = theLabel;
        this.theJavaScriptAction = theJavaScriptAction;
    }


    /**
     * Print this object in HTML as if the object is selected.
     *
     * @param theOut        Output print writer.
     * @param theParams   The query parameters.
     */
    public void printAsSelected(PrintWriter theOut, Hashtable theParams)
    {
        // Print the JavaScript associated with this menu item
        printJavaScriptAction(theOut, theParams);

        // Print the menu item in HTML
        theOut.println("<tr>");
        // Invisible spacer images indent sub-items under the bullet column of their parent.
        theOut.println("    <td height=\"24\"><img src=\"/images/invis.gif\"></td>");
        theOut.println("    <td><img width=\"10\" src=\"/images/invis.gif\"></td>");
        theOut.print("    <td>");
        theOut.print("<a class=\"APCSelectedMenuLevel1\" href=\"");
        theOut.print(theServletPath);
        theOut.print(determineQueryString(theParams));
        theOut.print("\">");
        // The label is written without HTML escaping. A null label prints as "null".
        theOut.print(theLabel);
        theOut.println("</a></td>");
        theOut.println("</tr>");
    }


    /**
     * Print this object in HTML as if the object is not selected.
     *
     * @param theOut        Output print writer.
     * @param theParams   The query parameters.
     */
    public void printAsUnselected(PrintWriter theOut, Hashtable theParams)
    {
        theOut.println("<tr>");
        theOut.println("    <td height=\"24\"><img src=\"/images/invis.gif\"></td>");
        theOut.println("    <td><img width=\"10\" src=\"/images/invis.gif\"></td>");
        theOut.print("    <td>");
        theOut.print("<a class=\"APCMenuLevel1\" href=\"");
        theOut.print(theServletPath);
        theOut.print(determineQueryString(theParams));
        theOut.print("\">");
        theOut.print(theLabel);
        theOut.println("</a></td>");
        theOut.println("</tr>");
    }


    /**
     * Print the JavaScript action associated with this menu item, if any.
     *
     * @param theOut        Output print writer.
     * @param theParams   The query parameters.
     */
    private void printJavaScriptAction(PrintWriter theOut, Hashtable theParams)
    {
        // Print the JavaScript associated with this menu item
        if (null != theJavaScriptAction)
        {
            theOut.println("<SCRIPT language=\"JavaScript\">");
            theOut.println("<!--");

            theOut.print("    ");
            theOut.println(theJavaScriptAction);

            theOut.println("//-->");
            theOut.println("</SCRIPT>");
        }
    }
}
