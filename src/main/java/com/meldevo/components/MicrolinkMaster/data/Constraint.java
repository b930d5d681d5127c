package com.meldevo.components.MicrolinkMaster.data;

import java.util.Iterator;

import org.jdom.Element;

/**
 * A constraint of a usage in a series file: the usage's initial value and, where the series gives
 * them, its limits (max/min as hex) and, for a bit field, the mask of the bits it supports. A
 * <defaultConstraint> element is the constraint named "default", the one the series' initial value
 * is taken from.
 *
 * <pre>
 * &lt;defaultConstraint&gt;
 *   &lt;initValBitFieldHex&gt;0001&lt;/initValBitFieldHex&gt;  (any child named init...: the initial value)
 *   &lt;bitMaskHex&gt;00FF&lt;/bitMaskHex&gt;
 *   &lt;maxHex&gt;..&lt;/maxHex&gt; &lt;minHex&gt;..&lt;/minHex&gt;
 * &lt;/defaultConstraint&gt;
 * </pre>
 */
public class Constraint
{
	private static final String kDefaultConstraintElement = "defaultConstraint";
	private static final String kDefaultConstraintName = "default";

	private String theName;
	private int theType;
	private boolean theDefaultBoolean;
	private String theInitValString;
	private String theMaxHex;
	private String theMinHex;
	/**
	 * Limits and mask are kept as hex text, not parsed; each is null when its child is absent.
	 */
	private String theBitMaskHex;
	/** Whether the constraint gives limits; the series file sets it for a binary point string. */
	public boolean hasMaxMin;

	/**
	 * @param aConstraintElt the constraint's element of the series file
	 * @param aSeriesFile the series file it stands in
	 * @param aUsage the usage it constrains; the constraint has the usage's type
	 */
	public Constraint(Element aConstraintElt, SeriesFile aSeriesFile, Usage aUsage)
		throws Exception
	{
		// Whether it is the default depends only on the element's name, not on its <name> child.
		theDefaultBoolean = kDefaultConstraintElement.equals(aConstraintElt.getName());
		theName = aConstraintElt.getChildTextTrim("name");
		if ((theName == null) || (theName.length() == 0))
		{
			// For example, <defaultConstraint> without a name gives "default", while any other
			// element gives its element name.
			theName = theDefaultBoolean ? kDefaultConstraintName : aConstraintElt.getName();
		}
		// aUsage must not be null.
		theType = aUsage.getDataType();
		Iterator children = aConstraintElt.getChildren().iterator();
		while (children.hasNext())
		{
			Element child = (Element) children.next();
			// Any child whose name starts with "init" counts. With several, the last one wins;
			// with none, the value is null.
			if (child.getName().startsWith("init"))
			{
				theInitValString = child.getTextTrim();
			}
		}
		theMaxHex = aConstraintElt.getChildTextTrim("maxHex");
		theMinHex = aConstraintElt.getChildTextTrim("minHex");
		theBitMaskHex = aConstraintElt.getChildTextTrim("bitMaskHex");
		// Both limits are needed: with only one, hasMaxMin is false, though its getter still
		// returns it.
		hasMaxMin = (theMaxHex != null) && (theMinHex != null);
	}

	public String getName()
	{
		return theName;
	}

	/** The type code of the value it constrains (901 to 906). */
	public int getType()
	{
		return theType;
	}

	public boolean isDefaultConstraint()
	{
		return theDefaultBoolean;
	}

	public String getInitValString()
	{
		return theInitValString;
	}

	public boolean hasMaxMin()
	{
		return hasMaxMin;
	}

	public String getMaxHex()
	{
		return theMaxHex;
	}

	public String getMinHex()
	{
		return theMinHex;
	}

	public String getBitMaskHex()
	{
		return theBitMaskHex;
	}

	public String toString()
	{
		return theName;
	}
}
