package com.meldevo.m11.components.http.servlet.apcmenu;

import java.io.PrintWriter;
import java.util.Hashtable;

/**
 * ApcMenuSeparator.java
 *
 * Menu entry that draws a horizontal bar.
 */

public class ApcMenuSeparator extends BaseApcMenuItem
{
/**
 * Creates a menu separator.
 */
public ApcMenuSeparator()
{
}


/**
 * Prints a bar as "selected" type.
 * 
 * @param aWriter Needed for printout.
 * @param aParameters Unused
 */
public  void   printAsSelected(PrintWriter aWriter, Hashtable aParameters)
{
    // The separator looks the same whether selected or not, so both states share one printout.
    printBar(aWriter);
}


/**
 * Prints a bar as "unselected" type.
 * 
 * @param aWriter Needed for printout.
 * @param aParameters Unused
 */
public  void   printAsUnselected(PrintWriter aWriter,Hashtable aParameters)
{
    printBar(aWriter);
}


/**
 * Prints out a bar to the writer.
 * 
 * @param aWriter PrintWriter
 */
private  void  printBar(PrintWriter aWriter)
{
    aWriter.println("<TR>");
    // Three columns are spanned so the bar covers the full width of the rows drawn by the other
    // menu items.
    aWriter.println("    <TD COLSPAN=\"3\" width=\"100%\"><HR WIDTH=\"80%\" noshade></TD>");
    aWriter.println("</TR>");
}
}
