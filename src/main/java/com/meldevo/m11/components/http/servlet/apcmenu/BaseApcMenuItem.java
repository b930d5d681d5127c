package com.meldevo.m11.components.http.servlet.apcmenu;

import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * BaseApcMenuItem is the base class for <b>APC</b> dynamic menus.
 */

public abstract class BaseApcMenuItem
{
	private   Vector      theSubMenuItems = new Vector();
	private   int         theIndexValue = 0;
	private   int         theParentIndexValue = 0;
	private static final String       kEncodingParam = "UTF-8"; // encoding for query parameters


/**
 * BaseApcMenuItem constructor comment.
 */
public BaseApcMenuItem()
{
	super();
}


/**
 * Returns the number of submenu items.
 * 
 * @return int
 */
public  int  getSubMenuItemCount()
{
    return  theSubMenuItems.size();
}


/**
 * Adds a submenu item
 * 
 * @param  aSubMenuItem ApcMenuItem
 */
public void  addMenuItem(BaseApcMenuItem aSubMenuItem)
{
    theSubMenuItems.add(aSubMenuItem);
    // Indexes are 1-based positions in the order of adding, so 0 is left free to mean "no menu
    // open". The third child added gets index 3.
    aSubMenuItem.setIndex(theSubMenuItems.size());
    // The parent index is copied at add time, so a parent's own index must be set before children
    // are added; the selected-item pass sets it again while printing.
    aSubMenuItem.setParentIndex(theIndexValue);
}


/**
 * Returns the subvector's index.
 * 
 * @return int
 */
public  int  getIndex()
{
    return  theIndexValue;
}


/**
 * Sets the subvector's index.
 * 
 * @param rIndexValue The index value.
 */
public  void  setIndex(int rIndexValue)
{
    theIndexValue = rIndexValue;
}


/**
 * Returns the subvector's parent index.
 * 
 * @return int
 */
public  int  getParentIndex()
{
    return  theParentIndexValue;
}


/**
 * Sets the subvector's parent index.
 * 
 * @param rIndexValue The parent index value.
 */
public  void  setParentIndex(int rIndexValue)
{
    theParentIndexValue = rIndexValue;
}


/**
 * Prints the menuitem to HTML output.
 * The actual work will be done with the print...() methods of
 * the derivations.
 * 
 * @param aWriter Needed for printout.
 * @param aParameters HTTP parameters in form of a name/value hashtable.
 */
public  void  toHtml(PrintWriter aWriter, Hashtable aParameters)
{
    int                 openValue = determineOpenMenu(aParameters);
    int                 selectedValue = determineSelectedItem(aParameters);

    // If we encounter a base level call, we want to ensure that
    // all submenus are drawn closed!
    if(0 == openValue)
    {
        toHtml(aWriter, true, aParameters);
        toHtml(aWriter, 0, 0, aParameters);
    }
    else

        toHtml(aWriter, openValue, selectedValue, aParameters);
}


/**
 * Prints the menuitem to HTML output.
 * The actual work will be done with the print...() methods of
 * the derivations.
 * 
 * @param aWriter Needed for printout.
 * @param aParameters HTTP parameters in form of a name/value hashtable.
 * @param aOpenValue The Open action parameter
 * @param aSelectedValue The Selected action parameter
 */
private  void  toHtml
(
    PrintWriter aWriter,
    int         aOpenValue,
    int         aSelectedValue,
    Hashtable   aParameters
)
{
    BaseApcMenuItem   currentSubMenuItem  = null;
    
    for(int i=0; i<theSubMenuItems.size(); i++)
    {
        currentSubMenuItem = (BaseApcMenuItem)theSubMenuItems.elementAt(i);
        
        // Only the child whose index matches Open is drawn selected and expanded; all others are
        // drawn closed, with their own children left out.
        if(aOpenValue == currentSubMenuItem.getIndex())
        {
            currentSubMenuItem.toHtml(aWriter, true, aParameters);

            // The expanded child prints its children, marking the one whose index equals Selected.
            // For Open=2&Selected=1, child 2 is expanded and its first child is highlighted.
            currentSubMenuItem.toHtml(aWriter, aSelectedValue, aParameters);
        }
        
        // If the item has an index unequal to the "Open" value,
        // we are going to toggle this item CLOSED INCLUDING ALL
        // ITS DEPENDENT OBJECTS!!!
        else
        
            currentSubMenuItem.toHtml(aWriter, false, aParameters);
    }
}


/**
 * Prints the submenu items, marking the one with the given
 * index as selected.
 * 
 * @param aWriter Needed for printout.
 * @param aSelectedValue The Selected action parameter
 * @param aParameters HTTP parameters in form of a name/value hashtable.
 */
private  void  toHtml
(
    PrintWriter aWriter,
    int         aSelectedValue,
    Hashtable   aParameters
)
{
    BaseApcMenuItem   currentSubMenuItem  = null;
    
    for(int i=0; i<theSubMenuItems.size(); i++)
    {
        currentSubMenuItem = (BaseApcMenuItem)theSubMenuItems.elementAt(i);
        // The parent index is set again here so that determineQueryString of the printed child
        // builds links that keep this item open.
        currentSubMenuItem.setParentIndex(theIndexValue);
        
        if(aSelectedValue == currentSubMenuItem.getIndex())
            currentSubMenuItem.toHtml(aWriter, true, aParameters);
        else
            currentSubMenuItem.toHtml(aWriter, false, aParameters);
    }
}


/**
 * Prints this item in the "selected" or "unselected" state.
 * 
 * @param aWriter Needed for printout.
 * @param aSelected Whether the item is printed as selected.
 * @param aParameters HTTP parameters in form of a name/value hashtable.
 */
private  void  toHtml
(
    PrintWriter aWriter,
    boolean     aSelected,
    Hashtable   aParameters
)
{
    if(false == aSelected)
        printAsUnselected(aWriter, aParameters);
    else
        printAsSelected(aWriter, aParameters);
}


/**
 * Determines the open menu by parsing the
 * "Open=..." parameter.
 * 
 * @param aParameters HTTP parameters in form of a name/value hashtable.
 * @returns The "Open=..." parameter value.
 */
private  int  determineOpenMenu(Hashtable aParameters)
{
    // A missing key, an empty array or a non-numeric value all give 0. Values must be String
    // arrays, as in servlet parameter maps; any other type is cast and caught, which also gives 0.
    int                 returnValue = 0;
	try
    {
    	String      openValue = null;
    	String[]	openValues = null;
    	openValues = (String[])aParameters.get("Open");
    	
    	if(openValues != null)
    		if(openValues.length > 0)
    			openValue = openValues[0];
        
        if(null != openValue)
            returnValue = Integer.parseInt(openValue);

    }

    catch(Exception ex)
    {
    }

    return  returnValue;
}


/**
 * Determines the selected item by parsing the
 * "Selected=..." parameter.
 * 
 * @param aParameters HTTP parameters in form of a name/value hashtable.
 * @returns The "Selected=..." parameter value.
 */
private  int  determineSelectedItem(Hashtable aParameters)
{
    // This follows the same rules as Open: anything missing or unparsable gives 0.
    int                 returnValue = 0;
    
	try
    {
    	String      selectedValue = null;
    	String[]	selectedValues = null;
    	selectedValues = (String[])aParameters.get("Selected");
    	
    	if(selectedValues != null)
    		if(selectedValues.length > 0)
            	selectedValue = selectedValues[0];
        
        if(null != selectedValue)
            returnValue = Integer.parseInt(selectedValue);

    }

    catch(Exception ex)
    {
    }

    return  returnValue;
}


/**
 * Determines the server action query string for repetitive use
 * of the class.
 * 
 * @param aParameters HTTP parameters in form of a name/value hashtable.
 */
protected  String  determineQueryString(Hashtable aParameters)
{
    String  returnValue = null;
    
    int     openMenu = determineOpenMenu(aParameters);


    // A parent index of 0 marks a level-one item. Its link toggles: an item that is already open
    // closes with Open=0, and any other item opens with its first child selected. A level-two item
    // links to its parent kept open and itself selected, e.g. "?Open=2&Selected=3".
    if(0 == theParentIndexValue)
    {
        // If we are a level1-menu we are looking for the
        // OPENED or EXPANDED menu to determine what action
        // we will offer next.

        if(theIndexValue == openMenu)

            returnValue = new String("?Open=0");

        else

            returnValue = new String("?Open=" + Integer.toString(theIndexValue) + "&Selected=1");
    }

    else
        returnValue = new String("?Open=" + Integer.toString(theParentIndexValue) + "&Selected=" + Integer.toString(theIndexValue));
    
    returnValue = assembleQueryString(returnValue, aParameters);
        
    return  returnValue;   
}


/**
 * Returns the menu's query string cumulated with action oriented
 * parameters like a "Selected" or "Open" parameter plus all 
 * other parameters transferred from the current servlet action.
 * 
 * @param aQueryString String
 * @param aParameters HTTP parameters in form of a name/value hashtable.
 */
protected  String  assembleQueryString
(
    String      aQueryString,
    Hashtable   aParameters
)
{
    String  returnValue = aQueryString;
    String  queryParameterName;
    String  queryParameterValues[] = null;
    String  queryParameterValue;
    Enumeration firstCycle;
    
    firstCycle = aParameters.keys();

    // Appends all parameters except the "Open" and "Selected" ones.
    while(firstCycle.hasMoreElements())
    {
		queryParameterName = (String)firstCycle.nextElement();
        // Open and Selected are skipped because the new values were already put in front; copying
        // the old ones would give duplicate keys.
        if(!queryParameterName.equals("Open") && !queryParameterName.equals("Selected"))
        {
            queryParameterValues = (String[])aParameters.get(queryParameterName);

            // Every value of a multi-valued parameter is appended as its own name=value pair, with
            // both name and value URL-encoded as UTF-8.
            for(int i=0; i<queryParameterValues.length; i++)
            {
                // A value that fails to encode is dropped silently, and the rest of the query
                // string is still built.
                try
				{
					queryParameterValue = URLEncoder.encode(queryParameterValues[i], kEncodingParam);
                
					returnValue += "&" + URLEncoder.encode(queryParameterName, kEncodingParam) + "=" + queryParameterValue;
                }
                catch(Exception ex)
                {
                }
            }       
        }
	}

    return  returnValue;   
}


/**
 * Prints out the object to the "selected" state.
 * 
 * @param aWriter Needed for printout.
 * @param aParameters HTTP parameters in form of a name/value hashtable.
 */
public abstract void   printAsSelected(PrintWriter aWriter, Hashtable aParameters);


/**
 * Prints out the object to the "unselected" state.
 * 
 * @param aWriter Needed for printout.
 * @param aParameters HTTP parameters in form of a name/value hashtable.
 */
public abstract void   printAsUnselected(PrintWriter aWriter, Hashtable aParameters);
}
