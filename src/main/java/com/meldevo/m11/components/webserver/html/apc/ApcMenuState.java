package com.meldevo.m11.components.webserver.html.apc;

import com.meldevo.m11.components.webserver.html.PageContext;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *The <code>ApcMenuState</code> object this object coordinates the submission 
 * and receipt of the menu status from the POST information
 */

public class ApcMenuState {

	//----------- PUBLIC FIELDS -----------
	
	/** Query tag for language */
	public static final String kLanguageKey = "Lang"; 


	/** Query tag for open menu items list */
	public static final String kOpenMenuKey  = "Open"; 

	/** Query tag for open closed menu items list */
	public static final String kClosedMenuKey = "Closed"; 

	/** Query tag for current menu item List */
	public static final String kThisMenuKey   = "This";                                                 

	/** Query tag for selected menu item  */
	public static final String kSelectedMenuKey = "Selected";

	/** Query tag for action to take */
	public static final String kActionKey          = "Action";

	/** Invalid menu item (ID marked this) */
	public static final int kInvalidMenuItem = 0;

	/** Initial User Default Language */
	public static final String kDefaultLanguage = "en_US";

	/**  Servlet Default behavior */
	public static final String kDefaultServlet = "/menu";

	/** Delimiter used to separate menu items */
	public static final String kMenuSeparator    = "+";

	/** Delimiter used to separate menu parts */
	public static final String kMenuItemSeparator    = ",";
	
	//----------- PRIVATE FIELDS -----------
	
	/** Language for menu strings */
	private String theLanguage;                         

	/**  Menu configuration valules */
	private Vector theItems;

	/** Selected Menu Item */
	public int theSelectedMenuItem;

	/** Selected SubMenu Item */
	public int theSelectedSubMenuItem;

	/** Current Menu Item */
	public int theThisMenuItem;

	/**  Current SubMenu Item */
	public int theThisSubMenuItem;

	/**  Servlet to call */							
	public String servlet;

	/**  Action to take */							
	public String action;

	/**
	 *  Class Constructor
	 */
	public ApcMenuState() {
		theLanguage = kDefaultLanguage;
		theItems = new Vector();

		theSelectedMenuItem = kInvalidMenuItem;
		// The selected submenu starts at 1 because submenu numbers are 1-based and 0 means the
		// main item.
		theSelectedSubMenuItem = 1;
		theThisMenuItem = kInvalidMenuItem;
		theThisSubMenuItem  = kInvalidMenuItem;
		servlet = kDefaultServlet;
		action = "";

		// Set all menu items to collapsed and the definded kInavalidMenuItem
		// to be always opened.
		for ( int i = 0; i < ApcMenu.kMaxMenuItem; i++ ) {
			theItems.addElement( Boolean.FALSE);
		}
		theItems.setElementAt( Boolean.TRUE, kInvalidMenuItem);		
	}

	/**
	*  Set current menu and subtmenu item
	*
	* @param thisMenu is the index of the current menu item
	* @param thisSubMenu is the index of the current submenu item
	*/
	public void setThis(int thisMenu, int thisSubMenu) {
		theThisMenuItem = thisMenu;
		theThisSubMenuItem = thisSubMenu;
	}

	/**
	* Set the state of a menu item. This only applies to a major menu items
	*
	* @param item is the index of the current submenu item
	* @param state is the new state
	*/
	public void addItem(int item, boolean state) {
		// Boolean autoboxing is used here; an item outside 0..kMaxMenuItem-1 throws.
		theItems.setElementAt(state, item);
	}


	/**
	* returns the state of the desired menu item.
	*
	* @param item is the index of the desired menu item
	*/
	public boolean getItemState(int item) {
		return ((Boolean)theItems.elementAt(item)).booleanValue();
	}


	/**
	* Parses the query string to get the state of the current menu
	*
	* @param cxt is the PageContext to use.
	*/
	public void parseQuery ( PageContext cxt ) {
		
		String value;

		String list = cxt.getPostQueryValue(kLanguageKey);
		if ( list != null ) {
			theLanguage = list;
		}

		list = cxt.getPostQueryValue(kOpenMenuKey);
		if ( list != null ) {
			StringTokenizer st = new StringTokenizer(list,
								      kMenuItemSeparator, false);
			while (st.hasMoreTokens()) {
	
				value = st.nextToken();

				// A non-numeric token throws NumberFormatException and an index at or above
				// kMaxMenuItem throws ArrayIndexOutOfBoundsException; neither is caught here.
				int indexValue = Integer.valueOf(value);

				theItems.setElementAt(Boolean.TRUE,indexValue);
			} 
		}

		// Closed is applied after Open, so an index listed in both ends up closed.
		list = cxt.getPostQueryValue(kClosedMenuKey);
		if ( list != null ) {
			StringTokenizer st = new StringTokenizer(list,
								      kMenuItemSeparator, false);
			while (st.hasMoreTokens()) {

				value = st.nextToken();

				int indexValue = Integer.valueOf(value);
				theItems.setElementAt(Boolean.FALSE,indexValue);
			} 
		}

		list = cxt.getPostQueryValue(kSelectedMenuKey);
		if ( list != null ) {
			StringTokenizer st = new StringTokenizer(list,
								      kMenuItemSeparator, false);

			//Get Selected Menu Item 
			theSelectedMenuItem = Integer.valueOf(st.nextToken()).intValue();

			//Get Selected SubMenu Item 
			theSelectedSubMenuItem = Integer.valueOf(st.nextToken()).intValue();
		}

		list = cxt.getPostQueryValue(kActionKey);
		if ( list != null ) {
			action = list;
		}

		list = cxt.getPostQueryValue(kThisMenuKey);
		if ( list != null ) {
			StringTokenizer st = new StringTokenizer(list,
								      kMenuItemSeparator, false);

			//Get Selected Menu Item 
			theThisMenuItem = Integer.valueOf(st.nextToken());

			//Get Selected SubMenu Item 
			theThisSubMenuItem = Integer.valueOf(st.nextToken());

			// A click on a main item (sub 0) flips its open state and closes every other item, so
			// at most one menu is open.
			if (theThisSubMenuItem == kInvalidMenuItem) {
				Boolean value1 =  (Boolean)theItems.
					elementAt(theThisMenuItem);
				// toggle state of main menu item
				value1 = !value1;
				theItems.setElementAt(value1,theThisMenuItem);
				//close all of the other menu items, thus implementing a
				//accordian menu
				int maxMenuItems = theItems.size();
				for (int i = 0; i < maxMenuItems; i++) {
					if (i != theThisMenuItem) {
						theItems.setElementAt(false,i);
					}
				}
			}
		} 
	}

	/**
	* Convert the current menu state to a query string
	*
	*/
	public String getQueryString() {
		StringBuilder rc = new StringBuilder();

		// build query string 
		rc.append(
				servlet +
				"?");
		
		rc.append(
				kLanguageKey +
				"=" +
				encodeValue(theLanguage) +
				"&" +

				kOpenMenuKey +
				"=");

		//add open menu item ID's
		int maxMenuItems = theItems.size();
		// A separator is skipped only after the last index, so a trailing comma is possible, for
		// example open {0,1} of 4 gives "0,1,"; the tokenizer ignores empty tokens.
		for (int i = 0; i < maxMenuItems; i++) {
			if (((Boolean)theItems.elementAt(i)).booleanValue()) {
				rc.append(i);
				if (i+1 != maxMenuItems) {
					rc.append(kMenuItemSeparator);
				}
			}
		}
		rc.append(
				"&" +
				kClosedMenuKey +
				"=");
		
		//add closed menu item ID's
		maxMenuItems = theItems.size();
		for (int i = 0; i < maxMenuItems; i++) {
			if (!((Boolean)theItems.elementAt(i)).booleanValue()) {
				rc.append(i);
				if (i+1 != maxMenuItems) {
					rc.append(kMenuItemSeparator);
				}
			}
		}
		rc.append(
				"&" +
				kSelectedMenuKey +
				"=");

		//add selected menu item
		rc.append(theSelectedMenuItem +
			       kMenuItemSeparator +
			       theSelectedSubMenuItem);

		rc.append("&" +
		kThisMenuKey +
		 "=");

		//add this menu item
		rc.append(theThisMenuItem +
			       kMenuItemSeparator +
			       theThisSubMenuItem);

		rc.append("&" +
		kActionKey +
		 "=" +
		encodeValue(action));

		return rc.toString();
	}

	/**
	* URL-encodes a single query string value
	*
	* @param value is the value to encode
	*/
	private static String encodeValue(String value) {
		try {
			// String.valueOf turns a null value into the text "null" instead of failing.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this should not occur.
			throw new IllegalStateException(e);
		}
	}

}
