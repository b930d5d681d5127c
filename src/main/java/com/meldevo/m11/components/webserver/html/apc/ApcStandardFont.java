/*
 * Builds a Font preset to the Verdana, Arial, Helvetica, sans-serif face. The no-argument form
 * uses size "2" and color "#000000", and the constructors that take lable also add it as a Text
 * child.
 */
package com.meldevo.m11.components.webserver.html.apc;

import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.font.Font;

public class ApcStandardFont extends Font 
{
	public ApcStandardFont() 
	{
		this("2", "#000000");
	}

	public ApcStandardFont(String size, String color) 
	{
		setFace("Verdana, Arial, Helvetica, sans-serif");
		setSize(size);
		setColor(color);
	}

	public ApcStandardFont(String lable, String size, String color) 
	{
		setFace("Verdana, Arial, Helvetica, sans-serif");
		setSize(size);
		setColor(color);
		add(new Text(lable));
	}
	
	public ApcStandardFont(String lable) 
	{
		this();
		add(new Text(lable));
	}
}
