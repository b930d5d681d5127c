package com.meldevo.m11.components.http.servlet.apcmenu;

import java.io.PrintWriter;
import java.util.Hashtable;

/**
 * ApcMainMenuItem.java
 *
 * First level menu item, drawn with an open or closed bullet
 * when it has submenu items.
 */

public class ApcMainMenuItem extends BaseApcMenuItem
{
    private  String        theLabel;
    private  String        theJavaScriptAction;
    private  String        theServletPath;


/**
 * Creates a main menu item.
 * @param aServletPath The servlet path the item links to.
 * @param aLabel The label shown for the item.
 * @param aJavaScriptAction The JavaScript action passed to the browser.
 */
public ApcMainMenuItem(String aServletPath, String aLabel, String aJavaScriptAction)
{
    theServletPath = aServletPath;
    theLabel = aLabel;
    theJavaScriptAction = aJavaScriptAction;
}


/**
 * Prints out the object to the "selected" state.
 * 
 * @param aWriter Needed for printout.
 * @param aParameters HTTP parameters in form of a name/value hashtable.
 */
public  void   printAsSelected(PrintWriter aWriter, Hashtable aParameters)
{
    // The script block is written before the table row, so it only appears for the selected item.
    printJavaScriptAction(aWriter, aParameters);
    aWriter.println("<tr>");
    // The bullet cell links only when there are submenu items; without them an empty cell keeps
    // the three-column layout aligned.
    if(getSubMenuItemCount() > 0)
    {
    	aWriter.print("  <td height=\"24\">");
        aWriter.print("<a href=\"");
        aWriter.print(theServletPath);
        aWriter.print(determineQueryString(aParameters));
        aWriter.print("\">");
        // An open bullet marks the expanded item; clicking it follows the same query string as the
        // label, which for an open level-one item is "?Open=0" and closes it again.
        aWriter.print("<img border=\"0\" src=\"/images/openbullet.gif\" width=\"11\" height=\"11\">");
    	aWriter.println("</a></td>");
    }
    else
    	aWriter.print("  <td height=\"24\">&nbsp;</td>");
    // The label spans the two columns that a submenu item fills with its indent and label cells.
    aWriter.println("  <td colSpan=\"2\">");
    aWriter.print("<a class=\"APCSelectedMenuLevel1\" href=\"");
    aWriter.print(theServletPath);
    aWriter.print(determineQueryString(aParameters));
    aWriter.print("\">");
    aWriter.print(theLabel);
    aWriter.println("</a></td>");
    aWriter.println("</tr>");
}


/**
 * Prints out the object to the "unselected" state.
 * 
 * @param aWriter Needed for printout.
 * @param aParameters HTTP parameters in form of a name/value hashtable.
 */
public  void   printAsUnselected(PrintWriter aWriter, Hashtable aParameters)
{
    aWriter.println("<tr>");
    if(getSubMenuItemCount() > 0)
    {
    	aWriter.print("  <td height=\"24\">");
        aWriter.print("<a href=\"");
        aWriter.print(theServletPath);
        aWriter.print(determineQueryString(aParameters));
        aWriter.print("\">");
        // A closed bullet marks a collapsed item that has submenu items.
        aWriter.print("<img border=\"0\" src=\"/images/closedbullet.gif\" width=\"11\" height=\"11\">");
    	aWriter.println("</a></td>");
    }
    else
    	aWriter.print("  <td height=\"24\">&nbsp;</td>");
	// This uses print, not println, unlike the selected state; the browser treats the difference
	// as whitespace only.
	aWriter.print("  <td colSpan=\"2\">");
    aWriter.print("<a class=\"APCMenuLevel1\" href=\"");
    aWriter.print(theServletPath);
    aWriter.print(determineQueryString(aParameters));
    aWriter.print("\">");
    aWriter.print(theLabel);
    aWriter.println("</a></td>");
    aWriter.println("</tr>");
}


/**
 * Prints the JavaScript action to the writer.
 * 
 * @param aWriter Needed for printout.
 * @param aParameters HTTP parameters in form of a name/value hashtable.
 */
private  void  printJavaScriptAction(PrintWriter aWriter, Hashtable aParameters)
{
    if(null != theJavaScriptAction)
    {
	    aWriter.println("<SCRIPT language=\"JavaScript\">");
	    aWriter.println("<!--");
		aWriter.print("    ");
		aWriter.println(theJavaScriptAction);
	    aWriter.println("//-->");
	    aWriter.println("</SCRIPT>");
    }
}
}
