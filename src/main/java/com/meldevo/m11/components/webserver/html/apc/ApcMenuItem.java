package com.meldevo.m11.components.webserver.html.apc;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.table.TableData;
import com.meldevo.m11.components.webserver.html.table.TableRow;
import com.meldevo.m11.components.webserver.html.util.Anchor;
import com.meldevo.m11.components.webserver.html.util.Image;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class represents one of the major menu items, rendered as a table row
 * with an open/closed bullet and a link, holding its list of submenu items.
 */
public class ApcMenuItem implements HTML {

	/** This flag indicates whether or not the menu item is currently selected.*/
	private boolean theSelectedFlag;

	/** Text that describes the menu item*/
	protected Text theText;

	/** Javascript id of the anchor object for this item */
	protected String theId;

	/** text to display for the menu item*/
	private String theTextValue;

	/** Image to indicate the menu is open*/
	private Image theOpenBullet;

	/** Image to indicate the menu is closed*/
	private Image theClosedBullet;

	/** Vector of sub menu items*/
	private Vector theSubMenuItems;

	/** action to take place  */
	protected String theAction;

	/** target window  */
	protected String theTarget;


	/**
	* Constructs a menu item with the given anchor id
	*/
	public ApcMenuItem( String id ) {

		// theAction starts as the literal "" that ApcMenu compares by reference to decide whether
		// to generate a query link.
		theSelectedFlag = false;
		theText = new Text();
		theId = null;
		theTextValue = "";
		theOpenBullet = null;
		theClosedBullet = null;
		theSubMenuItems = new Vector();
		theAction = "";

		theTarget = null;

		theId = id;
		setupImages();
	}

	/**
	* Update the target field
	*
	* @param target name of the target browser window
	*/
	public void setTarget(String target) {
		theTarget = target;
	}

	/**
	*
	* Add the given submenu item at the end of the submenu item list.
	*
	* @param subMenuItem is the ApcSubMenuItem to add as the last submenu item.
	*
	* @returns <b>int</b> indicating index of added submenu item
	*/
	public int addSubMenuItem( ApcSubMenuItem subMenuItem ) {
		theSubMenuItems.addElement(subMenuItem);
		return theSubMenuItems.indexOf(subMenuItem);
	}

	/**
	* Returns the submenu item at the indicated index.  The first submenu item is
	* defined to be at index zero, meaning that there are always
	* <code>getSubMenuItemCount()-1</code> possible indices ranging from 0
	* to (<code>getSubMenuItemCount()-1</code>).
	*
	* @param index is the index of the desired submenu item
	*
	* @returns <b>APCSubMenuItem</b> the requested submenu item
	*/
	public ApcSubMenuItem getSubMenuItem( int index ) {
		// Throws ArrayIndexOutOfBoundsException when the index is outside
		// 0..getSubMenuItemCount()-1.
		return (ApcSubMenuItem)theSubMenuItems.elementAt(index);
	}

	/**
	* This method returns the current number of submenu items.
	*
	* @returns <b>int</b> the number of submenu items
	*/
	public int getSubMenuItemCount() {
		return theSubMenuItems.size();
	}

	/**
	* Update the action field
	*
	* @param action action string in a form suitable to passing to the query
	* parser.
	*/
	public void setAction(String action) {
		theAction = action;
	}

	/**
	* Retrieve the action field
	*
	* @return action
	*/
	public String getAction() {
		return theAction;
	}

	/**
	*Return an enumeration of the sub menu items.
	*
	* @returns <b>Enumeration</b> is an <code>Enumeration</code> of all the
	* stored sub menu items.
	*/
	public Enumeration subSubMenuItems() {
		return theSubMenuItems.elements();
	}

	/**
	*Set a submenu items state.
	*
	* @param state is the open/close state of the submenu item.
	* @param subMenuItem is the index of the submenu object to set the state.
	*
	* @returns <b>void</b>
	*/
	public void setSubMenuItemState( int subMenuItem, boolean state ) {
		getSubMenuItem(subMenuItem).setSelected(state);
	}

	/**
	*
	* Set the display text of the menu item
	*
	* @param text display text
	*
	* @returns <b>void</b>
	*/
	public void setText( String text ) {
		if ( text == null ) {
			theTextValue = "";
		} else {
			theTextValue = text;
		}
		// A new Text replaces the old one, so a row that was already built keeps the earlier text.
		theText = new Text(theTextValue);
	}

	/**
	*
	* Toggle the selected state (opened or closed) of the menu item
	*
	* @returns <b>void</b>
	*/
	public void toggleSelected() {
		setSelected (!theSelectedFlag );
	}

	/**
	*
	* Sets the desired selected state (opened or closed) of the menu item
	*
	* @param selected is true if selected and false otherwise
	*
	* @returns <b>void</b>
	*/
	public void setSelected(boolean selected) {
		theSelectedFlag = selected;
	}


	/**
	*
	* returns true if the menu item is currently selected
	*
	* @returns <b>boolean</b> is true or false indicating if the menu item is
	* selected.
	*/
	public boolean isSelected() {
		return theSelectedFlag;
	}

	/**
	*
	* This method converts the menu item to an HTML string which may be inserted into
	* an HTML table cell.  Depending on whether or not the menu item is currently
	* selected, it's contents are displayed as an "open" or "closed" table item.
	*
	*
	* @returns <b>StringBuilder</b> converted from separate HTML Form menu item objects.
	*/
	public StringBuilder toHTML( PageContext cxt) {
		// Temporary StringBuilder for HTML to return
		StringBuilder rc = new StringBuilder();

		TableRow myRow = new TableRow();
		TableData theLinkCell = new TableData();
		TableData theTextCell = new TableData();


		//  Draw the menu item.
		HTMLDebug.htmlComment( rc,  "Begin ApcMenuItem: " + theTextValue );

		theLinkCell.setWidth("23");
		theLinkCell.setHeight("24");
		// The text cell spans three columns, making four columns together with the 23-pixel bullet
		// cell, like the separator row.
		theTextCell.setColumnSpan("3");

		Anchor menuLink = new Anchor();
		menuLink.setCssClass("APCMenuLevel1");
		if (theId != null) {
			menuLink.setId(theId);
		}
		if (theTarget != null) {
			menuLink.setTarget(theTarget);
		}

		int menuItems = theSubMenuItems.size();

		// An item with no submenu items renders only its text link, leaving the bullet cell empty.
		menuLink.setHypertextReference(theAction);

		// Draw a open or closed  menu item anchor only if there are sub menu items
		if ( menuItems > 0 ) {
			Anchor toggleLink = new Anchor();
			toggleLink.setCssClass("APCMenuLevel1");
			toggleLink.setHypertextReference(theAction);
			if (theTarget != null) {
				toggleLink.setTarget(theTarget);
			}
			
			// Display leaf icon in proper state
			if ( theSelectedFlag ) {
				toggleLink.add(theOpenBullet);
			} else {
				toggleLink.add(theClosedBullet);
			}
			theLinkCell.add(toggleLink);
		}

		menuLink.add(theText);

		theTextCell.add(menuLink);

		myRow.add(theLinkCell);
		myRow.add(theTextCell);

		// Append myRow to the rc
		rc.append(myRow.toHTML(cxt));


		HTMLDebug.htmlComment( rc,  "End ApcMenuItem: " + theTextValue );

		rc.trimToSize();
		return rc;
	}

	//------------------------------ PRIVATE METHODS ----------------------------------


	/**
	*
	* This method establishes instances of the various images used by the APCMenu
	* HTML class
	*
	* @returns <b>void</b>
	*/
	private void setupImages() {

		theOpenBullet = new Image( "images/openbullet.gif" );
		theOpenBullet.setBorder("0");
		theClosedBullet = new Image( "images/closedbullet.gif" );
		theClosedBullet.setBorder("0");
	}


}
