package com.meldevo.m11.components.http.servlet.apcmenu;

import java.io.PrintWriter;
import java.util.Hashtable;

/**
 * Implementation of an APC menu item that does not appear as a selectable link,
 * but only provides JavaScript to perform some action.
 */
public class ApcMainMenu extends BaseApcMenuItem
{
    // Data members
    private String  theJavaScriptAction;


    /**
     * Create a new instance of an APC menu item.  The JavaScript action may
     * be set to null if the menu item does not require an action.
     *
     * @param theJavaScriptAction   The JavaScript to execute.
     */
    public ApcMainMenu(String theJavaScriptAction)
    {
        // A null action means printAsSelected outputs nothing at all.
        this.theJavaScriptAction = theJavaScriptAction;
    }


    /**
     * Print this object in HTML as if the object is selected.  There will be
     * no label printed, and no link for the left-hand icon.
     *
     * @param theOut        Output print writer.
     * @param theParams   The query parameters.
     */
    public void printAsSelected(PrintWriter theOut, Hashtable theParams)
    {
        // Print the JavaScript associated with this menu item
        printJavaScriptAction(theOut, theParams);
    }


    /**
     * Print this object in HTML as if the object is not selected.  Nothing
     * is printed.
     *
     * @param theOut        Output print writer.
     * @param theParams   The query parameters.
     */
    public void printAsUnselected(PrintWriter theOut, Hashtable theParams)
    {
        // Nothing to print when unselected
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
            // The script body is wrapped in HTML comment markers so browsers without script
            // support do not render it as text. It is printed verbatim, so the action must be
            // valid JavaScript and must not contain a closing script tag.
            theOut.println("<SCRIPT language=\"JavaScript\">");
            theOut.println("<!--");

            theOut.print("    ");
            theOut.println(theJavaScriptAction);

            theOut.println("//-->");
            theOut.println("</SCRIPT>");
        }
    }
}
