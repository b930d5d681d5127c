package com.meldevo.m11.components.USBPowerSource;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDataObject;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Base for data objects: holds a name, a dynamic flag and a list of supported ObjectIds. The name
 * is null until setDataObjectName is called.
 */
public class BaseDataObject implements IDataObject
{
	private final static String kDefaultTemplateName="template";
	
    /**
     * Property containing name of data object
     */
    private String baseDataObjectName;
    
    /**
     * Vector of supported ObjectId's
     */
    private Vector baseSupportedOids = new Vector();
    
    /**
     * True if dynamic or static object
     */
    private boolean baseDynamic = false;

    protected static final Availability kAvailable = new Availability(true);
    protected static final Availability kNotAvailable = new Availability(false);
    

	/**
	 * Constructor.
	 */
	protected BaseDataObject() 
	{
	}
	
	/**
	 * Checks if an ObjectId is supported by this data object. Slow since it
	 * is a linear search.
	 * 
	 * @param anOid The ObjectId
	 * @return true if the OID is supported 
	 */
	protected boolean supportsOid(ObjectId anOid)
	{
		// Compares with equals, so duplicate OIDs are harmless, and a null OID is never supported.
		boolean result = false;
		if (baseSupportedOids != null && anOid != null)
		{
			for (int i = 0; i < baseSupportedOids.size(); i++)
			{
				if (anOid.equals( (ObjectId)baseSupportedOids.elementAt(i)))
				{
					result = true;
					break;
				}
			}
		}
		return result;
	}
    
	/**
	 * Set whether this data object is static or dynamic. Set to false by
	 * default.
	 * 
	 * @param aDynamic true if data object is dynamic 
	 */
	protected void setDynamic(boolean aDynamic)
	{
		baseDynamic = aDynamic;
	}
    
	/**
	 * Gets the dynamic status of this data object
	 */
	public boolean isDynamic()
	{
		return baseDynamic;
	}
    
	/**
	 * Set the name of this datasource
	 */
	protected void setDataObjectName(String aName)
	{
		baseDataObjectName = aName;
	}

	/**
	 * Add a supported ObjectId to this data object.
	 */
	protected void addSupportedOid(ObjectId anOid)
	{
		// Duplicates are not checked, so adding the same OID twice makes it appear twice in
		// getSupportedOids.
		baseSupportedOids.addElement(anOid);
	}

	/**
	 * Gets an Enumeration of supported ObjectIds.
	 * @see IDataObject#getSupportedOids
	 */
	public Enumeration getSupportedOids()
	{
		Enumeration result = null;
		if (baseSupportedOids != null)
		{
			result = baseSupportedOids.elements();
		}
		return result;
	}
	
	/**
	 * Gets the name of this data object
	 * @see IDataObject#getDataObjectName
	 */
	public String getDataObjectName()
	{
		return baseDataObjectName;
	}

	/**
	 * Gets the name of the template to use for this data object
	 * @see IDataObject#getTemplateNameForValue
	 */
	public String getTemplateNameForValue(Object aValue)
	{
		// The value is ignored; every value uses the same template.
		return kDefaultTemplateName;
	}
	
	/**
	 * Empty on purpose, so trace calls in subclasses produce no output.
	 */
	protected void DEBUGTrace(String s)
	{
	}
}
