package com.meldevo.m11.components.http.servlet.apcmenu;

import java.io.PrintWriter;
import java.util.Hashtable;

/**
 * ApcMainMenu.java
 *
 * Top level menu that only prints an optional JavaScript action.
 */

public class ApcMainMenu extends BaseApcMenuItem
{
    private  String        theJavaScriptAction;


/**
 * Creates a main menu with the given JavaScript action.
 * 
 * @param aJavaScriptAction The JavaScript action passed to the browser.
 */
public ApcMainMenu(String aJavaScriptAction)
{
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
    // Only the selected state emits output; the unselected state prints nothing, so the action
    // runs only when this menu is rendered as selected.
    printJavaScriptAction(aWriter, aParameters);
}


/**
 * This method has no function in this context.
 * 
 * @param aWriter Needed for printout.
 * @param aParameters HTTP parameters in form of a name/value hashtable.
 */
public  void   printAsUnselected(PrintWriter aWriter, Hashtable aParameters)
{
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
	// A null action means no SCRIPT block is written at all.
	if (null != theJavaScriptAction)
	{
	    aWriter.println("<SCRIPT language=\"JavaScript\">");
	    // The comment markers hide the script body from browsers that do not understand the SCRIPT
	    // tag; the closing marker is prefixed with // so JavaScript reads it as a comment.
	    aWriter.println("<!--");
		aWriter.print("    ");
		aWriter.println(theJavaScriptAction);
	    aWriter.println("//-->");
	    aWriter.println("</SCRIPT>");
	}
}
}
