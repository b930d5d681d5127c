package com.meldevo.m11.components.http.servlet.apcmenu;

import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base class for APC menu items.  Each menu item may have a number of 
 * sub-menus.
 */
public abstract class BaseApcMenuItem
{
    // Data members
    private Vector  theSubMenuItems = new Vector();
    /**
     * Zero means "top level" or "none". Real sub-items are numbered from 1 by addMenuItem, so
     * index 0 never matches an added item.
     */
    private int     theIndexValue = 0;
    private int     theParentIndexValue = 0;


    /**
     * Return the number of sub-menu items of this menu item.
     *
     * @return The number of sub-menu items.
     */
    public int getSubMenuItemCount()
    {
        return theSubMenuItems.size();
    }


    /**
     * Add a sub-menu item.
     *
     * @param theItem   The sub-menu item.
     */
    public void addMenuItem(BaseApcMenuItem theItem)
    {
        // An item's index is its 1-based position at insertion time. For example, the third item
        // added gets index 3, so items must never be removed or reordered.
        theSubMenuItems.add(theItem);
        //
        // Index sub-menu items in the order they are added, starting at 1,
        // and record this item's index as their parent index.
        //
        theItem.setIndex(theSubMenuItems.size());
        // This records the parent's index at the time of adding. If the parent's own index is set
        // later, this value is stale until toHtml's level-two pass resets it.
        theItem.setParentIndex(theIndexValue);
    }
    
    
    public int getIndex()
    {
        return theIndexValue;
    }
    
    
    public void setIndex(int theIndex)
    {
        theIndexValue = theIndex;
    }

    public int getParentIndex()
    {
        return theParentIndexValue;
    }
    
    
    public void setParentIndex(int theIndex)
    {
        theParentIndexValue = theIndex;
    }
    
    
    /**
     * Print the object in HTML and all sub-menu items.
     *
     * @param theOut        Output print writer.
     * @param theParams   The query parameters.
     */
    public void toHtml(PrintWriter theOut, Hashtable theParams)
    {
        // Obtain the desired selected and open menu items
        int openMenu = determineOpenMenu(theParams);
        // Selected is used only when Open is nonzero. With Open=2&Selected=3, item 2 is expanded
        // and its third child is highlighted.
        int selectedItem = determineSelectedItem(theParams);

        // With Open=0, the root is printed as selected and all level-one items as closed. Open
        // values matching no item leave every item closed.
        if (0 == openMenu)
        {
            // This is the top menu, print it and then recurse with 
            // open menu 0
            toHtml(theOut, true, theParams);
            toHtml(theOut, 0, 0, theParams);
        }
        else
        {
            // Print the level-two sub-menus and find the level-three
            // sub-menu that needs to be printed, and print it
            toHtml(theOut, openMenu, selectedItem, theParams);
        }
    }


    /**
     * Print all sub-menu items of this parent menu item that should be shown
     * in the tree.
     *
     * @param theOut        Output print writer.
     * @param theOpenMenu   The index of the desired open sub-menu item.
     * @param selectedItem  The index of the selected item, only valid when
     *                      processing the top menu item.
     * @param theParams   The query parameters.
     */
    private void toHtml(PrintWriter theOut, int theOpenMenu, int selectedItem,
                        Hashtable theParams)
    {
        BaseApcMenuItem item = null;

        // Recurse through all the sub-menus
        for (int xx = 0; xx < theSubMenuItems.size(); xx++)
        {
            item = (BaseApcMenuItem)(theSubMenuItems.elementAt(xx));
            // Only the matching item is expanded. Its children receive selectedItem as their
            // "open" index, which is what marks one of them selected.
            if (theOpenMenu == item.getIndex())
            {
                // The desired open item is found, print it and recurse
                // looking for the sub-item to be expanded
                item.toHtml(theOut, true, theParams);
                item.toHtml(theOut, selectedItem, theParams);
            }
            else
            {
                // This is not the open menu item, print it as a closed
                // item
                item.toHtml(theOut, false, theParams);
            }
        }
    }


    /**
     * Print the desired menu item by looking for the desired open menu item
     * at the appropriate sub-menu level.
     *
     * @param theOut        Output print writer.
     * @param theOpenMenu   The index of the desired open sub-menu item.
     * @param theParams   The query parameters.
     */
    private void toHtml(PrintWriter theOut, int theOpenMenu,
                        Hashtable theParams)
    {
        BaseApcMenuItem item = null;

        // Recurse through all the sub-menus
        for (int xx = 0; xx < theSubMenuItems.size(); xx++)
        {
            item = (BaseApcMenuItem)(theSubMenuItems.elementAt(xx));
            // This resets each child's parent index to this item's current index, fixing values
            // recorded before the index was set.
            item.setParentIndex(theIndexValue);
            if (theOpenMenu == item.getIndex())
            {
                // The desired open item is found, print it
                item.toHtml(theOut, true, theParams);
            }
            else
            {
                // This is not the open menu item, print it as a closed
                // item
                item.toHtml(theOut, false, theParams);
            }
        }
    }


    /**
     * Print this object in HTML.
     *
     * @param theOut        Output print writer.
     * @param isSelected    Whether this menu item is selected.
     * @param theParams   The query parameters.
     */
    private void toHtml(PrintWriter theOut, boolean isSelected, Hashtable theParams)
    {
        // Dispatches to the subclass renderer. This is the only place the selection state decides
        // which one runs.
        if (false == isSelected)
        {
            printAsUnselected(theOut, theParams);
        }
        else
        {
            printAsSelected(theOut, theParams);
        }
    }


    /**
     * Use the query parameter value to determine the menu that is to be open.
     *
     * @param theParams   The query parameters.
     * @return The index of the open menu, zero for the top, or level-one
     *         menu.
     */
    private int determineOpenMenu(Hashtable theParams)
    {
        int menuToOpen = 0;

        try
        {
            String openNumStr = null;
            String paramValue = null;
            String[] values = null;

            // Query parameters are expected as String[] per key, in servlet parameter-map style. A
            // non-array value makes the cast throw, which the catch turns into 0.
            values = (String[])theParams.get("Open");
            if (values != null && values.length > 0)
            {
                paramValue = values[0];
                openNumStr = paramValue;
            }
            if (null != openNumStr)
            {
                // Non-numeric values fall back to 0, the top menu. Negative numbers are accepted
                // unchanged.
                menuToOpen = Integer.parseInt(openNumStr);
            }
        }
        catch (Exception e)
        {
            // Ignore it, this is the most likely condition
        }

        return menuToOpen;
    }


    /**
     * Use the query parameter value to determine the menu item that is to be
     * selected.
     *
     * @param theParams   The query parameters.
     * @return The index of the selected menu item relative to the 
     *         sub-menu where it should appear.
     */
    private int determineSelectedItem(Hashtable theParams)
    {
        int selectedItem = 0;

        try
        {
            String selectedNumStr = null;
            String paramValue = null;
            String[] values = null;
            values = (String[])theParams.get("Selected");
            if (values != null && values.length > 0)
            {
                paramValue = values[0];
                selectedNumStr = paramValue;
            }

            if (null != selectedNumStr)
            {
                // Parse failures fall back to 0, which matches no item, so nothing is highlighted.
                selectedItem = Integer.parseInt(selectedNumStr);
            }
        }
        catch (Exception e)
        {
            // Ignore it, this is the most likely condition
        }

        return selectedItem;
    }


    /**
     * Return the query string to select or de-select this menu item.
     *
     * @param theParams   The query parameters.
     * @return The query string.
     */
    protected String determineQueryString(Hashtable theParams)
    {
        String queryStr = null;

        // Determine if this menu item is currently opened
        int openMenu = determineOpenMenu(theParams);
        // A parent index of 0 identifies a level-one item. This relies on top-level items being
        // added to a root whose own index is 0.
        if (0 == theParentIndexValue)
        {
            // This is a top-level menu
            if (theIndexValue == openMenu)
            {
                // This menu item is already open, de-select it
                queryStr = new String("?Open=0");
            }
            else
            {
                // This menu item is not yet open, select it
                queryStr = new String("?Open=" +
                    Integer.toString(theIndexValue) + "&Selected=1");
            }

        }
        else
        {
            // This is a sub-menu, select it
            queryStr = new String("?Open=" +
                Integer.toString(theParentIndexValue) + 
                "&Selected=" + Integer.toString(theIndexValue));
        }
        return assembleQueryString(queryStr, theParams);
    }
    
    
    /**
     * Append all query parameters except Open and Selected to the given
     * query string.
     *
     * @param queryStr    The query string to extend.
     * @param theParams   The query parameters.
     * @return The assembled query string.
     */
    protected String assembleQueryString(String queryStr, Hashtable theParams)
    {
        // The order of the other parameters follows Hashtable enumeration and is not stable, but
        // every key and value is carried over.
        Enumeration e = theParams.keys();
        String key = null;
        String[] value = null;
	    String query = queryStr;
        while (e.hasMoreElements())
        {
            key = (String)(e.nextElement());
            // Open and Selected are dropped here so they are not duplicated after the values this
            // class builds.
            if (!key.equals("Open") && !key.equals("Selected"))
            {
                value = (String[])theParams.get(key);
                // Every value of a multi-valued parameter is kept, each as its own key=value pair.
                // Encoding uses the platform default charset, through the deprecated
                // single-argument URLEncoder.encode.
                for (int xx = 0; xx < value.length; xx++)
                {
                    query += ("&" + URLEncoder.encode(key) + "=" +
                        URLEncoder.encode(value[xx]));
                }
            }
        }
        return query;
    }
    
    /**
     * Print this object in HTML as if the object is selected.
     *
     * @param theOut        Output print writer.
     * @param theParams   The query parameters.
     */
    public abstract void printAsSelected(PrintWriter theOut, Hashtable theParams);

    /**
     * Print this object in HTML as if the object is not selected.
     *
     * @param theOut        Output print writer.
     * @param theParams   The query parameters.
     */
    public abstract void printAsUnselected(PrintWriter theOut, Hashtable theParams);
}
