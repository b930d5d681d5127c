package com.meldevo.m11.components.http.servlet.apcmenu;

import java.io.PrintWriter;
import java.util.Hashtable;

/**
 * Implementation of an APC menu item.
 */
public class ApcMainMenuItem extends BaseApcMenuItem
{
    // Data members
    private String  theLabel;
    /**
     * This action is emitted only when the item is selected, before its row.
     */
    private String  theJavaScriptAction;


    /**
     * Create a new instance of an APC menu item.  The label and JavaScript
     * action may be set to null if the menu item does not require an action.
     *
     * @param theLabel          The label to print.
     * @param theJavaScriptAction   The JavaScript to execute.
     */
    public ApcMainMenuItem(String theLabel, String theJavaScriptAction)
    {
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

        // Only items with sub-menus get a bullet link. Its href toggles open and closed through
        // determineQueryString.
        if (getSubMenuItemCount() > 0)
        {
            theOut.print("  <td height=\"24\">");
            theOut.print("<a href=\"/MenuServlet");
            theOut.print(determineQueryString(theParams));
            theOut.print("\">");
            theOut.print("<img border=\"0\" src=\"/images/openbullet.gif\" " +
                            "width=\"11\" height=\"11\">");
            theOut.println("</a></td>");
        }
        else
        {
            // A non-breaking space keeps the empty bullet cell at full height, so rows stay
            // aligned.
            theOut.print("  <td height=\"24\">&nbsp;</td>");
        }
        theOut.println("  <td colSpan=\"2\">");
        theOut.print("<a class=\"APCSelectedMenuLevel1\" href=\"/MenuServlet");
        theOut.print(determineQueryString(theParams));
        theOut.print("\">");
        // The label is printed unescaped, so it must already be valid HTML. A null label prints as
        // "null".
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
        if (getSubMenuItemCount() > 0)
        {
            theOut.print("  <td height=\"24\">");
            theOut.print("<a href=\"/MenuServlet");
            theOut.print(determineQueryString(theParams));
            theOut.print("\">");
            theOut.print("<img border=\"0\" src=\"/images/closedbullet.gif\" " +
                            "width=\"11\" height=\"11\">");
            theOut.println("</a></td>");
        }
        else
        {
            theOut.print("  <td height=\"24\">&nbsp;</td>");
        }
        // This uses print, not println as in the selected case, so the output differs only in
        // whitespace.
        theOut.print("  <td colSpan=\"2\">");
        theOut.print("<a class=\"APCMenuLevel1\" href=\"/MenuServlet");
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
