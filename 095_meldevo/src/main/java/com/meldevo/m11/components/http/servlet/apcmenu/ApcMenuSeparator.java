package com.meldevo.m11.components.http.servlet.apcmenu;

import java.io.PrintWriter;
import java.util.Hashtable;

/**
 * Implementation of an APC menu item that is printed as a horizontal
 * separator bar.
 */
public class ApcMenuSeparator extends BaseApcMenuItem
{

    /**
     * Create a new instance of a menu separator.
     */
    public ApcMenuSeparator()
    {
    }


    /**
     * Print this object in HTML as if the object is selected.  Only the
     * separator bar is printed.
     *
     * @param theOut        Output print writer.
     * @param theParams   The query parameters.
     */
    public void printAsSelected(PrintWriter theOut, Hashtable theParams)
    {
        // Print separator
        printBar(theOut);
    }


    /**
     * Print this object in HTML as if the object is not selected.  Only the
     * separator bar is printed.
     *
     * @param theOut        Output print writer.
     * @param theParams   The query parameters.
     */
    public void printAsUnselected(PrintWriter theOut, Hashtable theParams)
    {
        // Print separator
        printBar(theOut);
    }


    /**
     * The bar spans all three menu columns, the same width as the item rows.
     */
    private void printBar(PrintWriter alOut)
    {
        alOut.println("<TR>");
        alOut.println("    <TD COLSPAN=\"3\" width=\"100%\"><HR WIDTH=\"80%\" noshade></TD>");
        alOut.println("</TR>");
    }
}
