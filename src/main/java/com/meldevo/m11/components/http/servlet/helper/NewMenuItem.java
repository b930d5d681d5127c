package com.meldevo.m11.components.http.servlet.helper;

/**
 * A menu entry of the page menus: its id, its localized name, the URI it leads to (null for a
 * menu that only holds items), the text shown when the name is not found, and whether the URI
 * leads outside this server. Written from its
 * callers (MenuFactory, NewMenu).
 */
public class NewMenuItem
{
	private String destinationId;
	private String name;
	private String uri;
	private String notFound;
	private boolean external;

	/**
	 * Items built this way always link inside this server.
	 */
	public NewMenuItem(String destinationId, String name, String uri, String notFound) {
		this(destinationId, name, uri, notFound, false);
	}

	public NewMenuItem(String destinationId, String name, String uri, String notFound, boolean external) {
		this.destinationId = destinationId;
		this.name = name;
		this.uri = uri;
		this.notFound = notFound;
		this.external = external;
	}

	public String getDestinationId() { return destinationId; }
	/**
	 * A null name falls back to the notFound text; an empty name is returned as it is.
	 */
	public String getName() { return (name == null) ? notFound : name; }
	public String getUri() { return uri; }
	public boolean isExternal() { return external; }
}
