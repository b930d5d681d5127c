package com.meldevo.m11.components.http.servlet.helper;

import java.util.ArrayList;

/**
 * A top-level menu whose children are NewMenuItem entries. It passes null as the URI to
 * NewMenuItem.
 */
public class NewMenu extends NewMenuItem
{
	// Sub menu of a NewMenu is a list of NewMenuItems
	
	// todo: maybe the menu items should be values?
	// todo: maybe add SubMenu inner class, used by NewMenuItem?
	private ArrayList<NewMenuItem> menuItems = new ArrayList<NewMenuItem>();
	
	public NewMenu(String destinationId, String name, String notFound) {
		// always internal URI
		super(destinationId, name, null, notFound);
	}
	
	public ArrayList<NewMenuItem> getMenuItems() {
		return menuItems;
	}

	/**
	 * Stores the list passed in without copying it, so later changes by the caller show through.
	 */
	public void setMenuItems(ArrayList<NewMenuItem> menuItems) {
		this.menuItems = menuItems;
	}
}
