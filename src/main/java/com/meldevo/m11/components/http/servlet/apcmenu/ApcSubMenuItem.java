package com.meldevo.m11.components.http.servlet.apcmenu;

import java.io.PrintWriter;
import java.util.Hashtable;

/**
 * ApcSubMenuItem.java
 *
 * Second level menu item, drawn indented below its main menu item.
 */

public class ApcSubMenuItem extends BaseApcMenuItem
{
    private  String        theLabel;
    private  String        theJavaScriptAction;
    private  String        theServletPath;


/**
 * Creates a submenu item.
 * @param aServletPath The servlet path the item links to.
 * @param aLabel The label shown for the item.
 * @param aJavaScriptAction The JavaScript action passed to the browser.
 */
public ApcSubMenuItem(String aServletPath, String aLabel, String aJavaScriptAction)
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
    // The script block is emitted only in the selected state, before the row.
    printJavaScriptAction(aWriter, aParameters);
    aWriter.println("<tr>");
    // The first two cells hold invisible images, so the label is shifted into the third column and
    // shows up indented under its main menu item.
    aWriter.println("    <td height=\"24\"><img src=\"/images/invis.gif\"></td>");
    aWriter.println("    <td><img width=\"10\" src=\"/images/invis.gif\"></td>");
    aWriter.print("    <td>");
    // The selected submenu uses the same style class as a selected main menu item; only the indent
    // tells them apart.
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
    aWriter.println("    <td height=\"24\"><img src=\"/images/invis.gif\"></td>");
    aWriter.println("    <td><img width=\"10\" src=\"/images/invis.gif\"></td>");
    aWriter.print("    <td>");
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
private  void  printJavaScriptAction
(
    PrintWriter aWriter,
    Hashtable   aParameters
)
{
	// With a null action no SCRIPT block is written.
	if (null != theJavaScriptAction)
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
