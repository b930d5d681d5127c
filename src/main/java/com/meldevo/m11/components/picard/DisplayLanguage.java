package com.meldevo.m11.components.picard;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;

import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * This data object is used to get the display language to be used by 
 * Picard.  The locale is obtained from the IPCBESettings data model and 
 * the language name is looked up in Picard's resource bundle.
 */
public class DisplayLanguage implements IDataObject 
{
    private final String kDisplayLanguage = "DisplayLanguage";
    private IDataSourceContainer theDataSourceContainer;
    private static final String kResourceBasename = "com.meldevo.m11.components.picard.I18N.picard";
    /**
     * The cache is keyed by Locale and never cleared. Hashtable's synchronized methods keep
     * concurrent get and put calls consistent, but two callers may still both load the same
     * bundle.
     */
    private static final Hashtable theResources = new Hashtable();
	
    /**
     * The constructor of the class
     * @param aContainer  
     */
    DisplayLanguage( IDataSourceContainer aContainer )
    {
    	theDataSourceContainer = aContainer;
    }

    public Object getValue(ObjectId attributeId) throws CommunicationException 
    {
        // get the locale external to Picard, whose data model will hold the value
        IPCBESettings theCurrentLocale = DataModelRegistry.getDataModel(IPCBESettings.class);
        // Throws a NullPointerException if the IPCBESettings model is not registered.
        return getPropertyValue( theCurrentLocale.getLocale(), kDisplayLanguage );
    }

    public Object getValue(ObjectId attributeId, Object helpData) throws CommunicationException 
    {
        return getValue(attributeId);
    }


    public void setValue(ObjectId attributeId, Object value, SetResult result) throws InvalidValueException, CommunicationException 
    {
        throw new InvalidValueException();
    }


    public IAvailability getAvailability(ObjectId attributeId) 
    {
        return new Availability( true );
    }


    public IAllowedValues getAllowedValues(ObjectId attributeId) 
    {
        return null;
    }


    public IFormatter getFormatter(ObjectId attributeId) 
    {
        return null;
    }
    
    /**
     * Returns the value corresponding to the key in the resource bundle 
     * for the given locale.
     * 
     * @param locale
     * @param key
     * @return property value
     */
    private String getPropertyValue(Locale locale, String key)
    {
    	String thePropValue = null;
    	ResourceBundle theResourceBundle = getResource(locale);
    	if (null != theResourceBundle)
    	{
    		// getString throws MissingResourceException if the bundle lacks the key.
    		thePropValue =  theResourceBundle.getString(key);
    	}
        return thePropValue;
    }
    
    
    /**
     * Gets the resource bundle for the specified locale.
     */
    private static ResourceBundle getResource(Locale aLocale)
    {
        ResourceBundle theResource = (ResourceBundle)theResources.get(aLocale);
        if (null == theResource)
        {
            // The no-fallback control stops lookup from falling back to the default locale. A
            // locale with no bundle of its own throws MissingResourceException instead of
            // returning null.
            theResource = ResourceBundle.getBundle(kResourceBasename,aLocale,
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
            if (null != theResource)
            {
                theResources.put(aLocale, theResource);
            }
        }
        return theResource;
    }

}
