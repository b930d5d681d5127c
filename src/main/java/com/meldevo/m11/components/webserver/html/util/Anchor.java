/*
 * Builds a link element with tag "a" whose setters each store one attribute (href, onclick,
 * target, title) through the inherited option mechanism.
 */
package com.meldevo.m11.components.webserver.html.util;

import com.meldevo.m11.components.webserver.html.HTMLTagWithClassStyle;

public class Anchor
	extends HTMLTagWithClassStyle
{
	private static final String kTag = "a";

	private static final String kHypertextReferenceOption = "href";
	private static final String kOnClickOption = "onclick";
	private static final String kTargetOption = "target";
	private static final String kTitleOption = "title";

	public Anchor()
	{
		super();
		setTag(kTag);
	}

	public void setHypertextReference(String value)
	{
		setOption(kHypertextReferenceOption, value);
	}

	public void setOnClick(String value)
	{
		setOption(kOnClickOption, value);
	}

	public void setTarget(String value)
	{
		setOption(kTargetOption, value);
	}

	/**
	 * Replaces the inherited setTitle so the value is stored as this element's "title" option.
	 */
	@Override
	public void setTitle(String title)
	{
		setOption(kTitleOption, title);
	}
}
