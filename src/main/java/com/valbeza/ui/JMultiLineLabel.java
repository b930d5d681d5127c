/*
 * Shows several lines of text as a column of JLabels in a panel, one per string, sharing one
 * alignment that defaults to right. Lists are turned into a string array through StringArray and
 * go through the same setLines path as arrays.
 */
package com.valbeza.ui;

import com.valbeza.util.StringArray;

import java.awt.GridLayout;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public
class JMultiLineLabel extends JPanel
{
	int alignment;

	public
	JMultiLineLabel(String str[])
	{
		this(str, SwingConstants.RIGHT);
	}

	public
	JMultiLineLabel(String str[], int align)
	{
		alignment=align;
		setLines(str);
	}

	public
	JMultiLineLabel(List str)
	{
		this(str, SwingConstants.RIGHT);
	}

	public
	JMultiLineLabel(List str, int align)
	{
		alignment=align;
		setNewText(str);
	}

	public
	void setText(List str)
	{
		setNewText(str);
	}

	private
	void setNewText(List list)
	{
		String strs[];
		StringArray tempArray=new StringArray();
		tempArray.setList(list);
		strs=tempArray.getStrings();
		// Old labels are removed before the new lines are added, and the panel is redrawn so the
		// new text shows.
		removeAll();
		setLines(strs);
		UiLayoutUtilities.redraw(this);
	}

	private
	void setLines(String strs[])
	{
		JLabel label;
		String str;

		// The grid has one row per line and a single column, so each line gets equal height; a
		// null array throws NullPointerException here.
		setLayout(new GridLayout(strs.length, 1));

		for (int i=0; i<strs.length; i++) {
			// Insert one extra space at the end of all labels.
			str=strs[i] + " ";
			label=new JLabel(str, alignment);
			add(label);
		}
	}
}
