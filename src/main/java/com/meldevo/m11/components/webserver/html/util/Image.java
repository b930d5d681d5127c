/*
 * Builds an image element with tag "img"; the constructors chain so the tag is set first, then the
 * source, then height and width, and each setter stores one attribute by name through the
 * inherited setOption.
 */
package com.meldevo.m11.components.webserver.html.util;

import com.meldevo.m11.components.webserver.html.HTMLTagWithClassStyle;

public class Image
	extends HTMLTagWithClassStyle
{
	private static final String kTag = "img";

	private static final String kAlignmentOption = "align";
	private static final String kBorderOption = "border";
	private static final String kHeightOption = "height";
	private static final String kWidthOption = "width";
	private static final String kSourceOption = "src";
	private static final String kOnClickOption = "onClick";

	public Image()
	{
		super();
		setTag(kTag);
	}

	public Image(String source)
	{
		this();
		setSource(source);
	}

	/**
	 * Height and width are strings stored as given, so Image("a.png", "16", "32") sets src to
	 * a.png, height 16 and width 32.
	 */
	public Image(String source, String height, String width)
	{
		this(source);
		setHeight(height);
		setWidth(width);
	}

	public void setAlignment(String value)
	{
		setOption(kAlignmentOption, value);
	}

	public void setBorder(String value)
	{
		setOption(kBorderOption, value);
	}

	public void setHeight(String value)
	{
		setOption(kHeightOption, value);
	}

	public void setWidth(String value)
	{
		setOption(kWidthOption, value);
	}

	public void setSource(String value)
	{
		setOption(kSourceOption, value);
	}

	public void setOnClick(String value)
	{
		setOption(kOnClickOption, value);
	}
}
