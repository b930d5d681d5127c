package com.meldevo.m11.components.webserver.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the web UI's menu: its label, the path it links to and the entries below it.
 */
public class MenuItem
{
	private String name;
	private String path;
	private String id;
	/**
	 * id, openInNewPage and scriptLink start as null, false and false until their setters run.
	 */
	private boolean openInNewPage;
	private boolean scriptLink;
	private List<MenuItem> subMenu;

	public MenuItem(String name)
	{
		// Leaves the path null, so the item carries no link target.
		this(name, null);
	}

	public MenuItem(String name, String path)
	{
		this.name = name;
		this.path = path;
		this.subMenu = new ArrayList<MenuItem>();
	}

	public String getName()
	{
		return name;
	}

	public String getPath()
	{
		return path;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public boolean isOpenInNewPage()
	{
		return openInNewPage;
	}

	public void setOpenInNewPage(boolean openInNewPage)
	{
		this.openInNewPage = openInNewPage;
	}

	public void setScriptLink(boolean scriptLink)
	{
		this.scriptLink = scriptLink;
	}

	public List<MenuItem> getSubMenu()
	{
		// Returns the live list; items added through it count for hasSubMenu just as those added
		// by addMenuItem do.
		return subMenu;
	}

	public void addMenuItem(MenuItem mi)
	{
		// No duplicate check, so the same item added twice appears twice in the sub menu.
		this.subMenu.add(mi);
	}

	public boolean hasSubMenu()
	{
		return (this.subMenu.size() > 0);
	}
}
