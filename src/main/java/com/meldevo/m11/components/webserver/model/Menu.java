/*
 * Models a menu item that holds an ordered list of child items; the one-argument constructor
 * passes a null URL to MenuItem, and hasSubMenu turns true once any child is added.
 */
package com.meldevo.m11.components.webserver.model;

import java.util.ArrayList;
import java.util.List;

public class Menu
extends MenuItem
{
	private List<MenuItem> subMenu;

	public Menu(String name)
	{
		super(name, null);
		this.subMenu = new ArrayList<MenuItem>();
	}

	public Menu(String itemName, String subMUrl)
	{
		super(itemName, subMUrl);
		this.subMenu = new ArrayList<MenuItem>();
	}

	public List<MenuItem> getSubMenu()
	{
		return subMenu;
	}
	
	public void addMenuItem(MenuItem mi)
	{
		this.subMenu.add(mi);
	}
	
	public void clearSubMenu()
	{
		this.subMenu.clear();
	}
	
	public boolean hasSubMenu()
	{
		return (this.subMenu.size() > 0);
	}
}
