package com.meldevo.m11.components.http.servlet.helper;

/**
 * A table (grid) value of a page: the element ids of the grid and of its pager. Written from its
 * caller (PCBEServlet.createTable).
 */
public class TableValue extends Value
{
	private String pagerId;

	/**
	 * Both ids are element ids of the page: id for the grid, pagerId for its pager.
	 */
	public TableValue(String id, String pagerId) {
		super(id);
		this.pagerId = pagerId;
	}

	@Override
	public boolean isTableValue() { return true; }

	public String getPagerId() { return pagerId; }
}
