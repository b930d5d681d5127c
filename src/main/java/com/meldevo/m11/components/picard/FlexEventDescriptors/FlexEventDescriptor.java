package com.meldevo.m11.components.picard.FlexEventDescriptors;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.ds.services.picard.ICategoryDescriptor;
import com.meldevo.m11.ds.services.picard.IFlexEventDescriptor;

import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * FlexEventDescriptor is an implementation of IFlexEventDescriptor that
 * brings its name and description from {@link ResourceBundle} based on the locale,
 * using keys derived from the flex event object ID.
 */
public class FlexEventDescriptor implements IFlexEventDescriptor {

    /** The bundle name components for all expected locales **/
    private static final String kResourceBasename = "com.meldevo.m11.components.picard.FlexEventDescriptors.I18N.FlexEvent";

    /** All resource bundles obtained from {@link #getResource} **/
    private static final Hashtable theResources = new Hashtable();

    private static final String kNameAttribute = ".name";
    private static final String kDescriptionAttribute = ".description";

    /** 
     * The keys for ResourceBundle property resolution 
     */
    private String theNameProperty;
    private String theDescriptionProperty;

    /** The category of this flex event **/
    private ICategoryDescriptor theCategory;

    /**
     * The FlexEvent object id for which this object is the descriptor
     */
    private ObjectId theFlexEventObjectId;

    /**
     * FlexEventDescriptor constructor. 
     *
     * @param   aFlexEventObjectId - the object ID of the associated 
     *                               Flex Event
     * @param rCategory - the category
     */
    public FlexEventDescriptor(ObjectId aFlexEventObjectId, ICategoryDescriptor rCategory) {
        // Call superclass constructor
        super();

        // Save the category
        theCategory = rCategory;

        // The id must be non-null, since toString is called on it below and a null id fails here
        // with NullPointerException.
        theFlexEventObjectId = aFlexEventObjectId;

        // Preserve the flex event object ID in the object property names
        String anObjectIdText = theFlexEventObjectId.toString();

        // Construct the property keys  
        theNameProperty = anObjectIdText + kNameAttribute;
        // Keys take the form "<objectId>.name" and "<objectId>.description"; an id whose toString
        // is "42" gives "42.name" and "42.description".
        theDescriptionProperty = anObjectIdText + kDescriptionAttribute;
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.ds.services.picard.IFlexEventDescriptor#getObjectId()
     */
    public ObjectId getObjectId() {
        return theFlexEventObjectId;
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.ds.services.picard.IFlexEventDescriptor#getCategory()
     */
    public ICategoryDescriptor getCategory() {
        return theCategory;
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.ds.services.picard.IFlexEventDescriptor#getName(java.util.Locale)
     */
    public String getName(Locale aLocale) {
    	return getPropertyValue(aLocale, theNameProperty);
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.ds.services.picard.IFlexEventDescriptor#getDescription(java.util.Locale)
     */
    public String getDescription(Locale aLocale) {
    	return getPropertyValue(aLocale, theDescriptionProperty);
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.ds.services.picard.IFlexEventDescriptor#getCategory(java.util.Locale)
     */
    public String getCategory(Locale aLocale) {
    	// Resolution goes through the category descriptor, so a null category causes a
    	// NullPointerException here rather than at construction.
    	return theCategory.getName(aLocale);
    }

    /**
     * Attempts to obtain the given property from the resource bundle for the given locale.
     */
    private String getPropertyValue(Locale aLocale, String aKey){
    	String aValue = null;
                
    	ResourceBundle aResource = getResource(aLocale);
        if (null != aResource) {
            // A key missing from the bundle raises MissingResourceException, which this method
            // does not catch, so callers never get null for an absent key.
            aValue = aResource.getString(aKey);
        }
        
        return aValue;
    }

    /**
     * Get a ResourceBundle from {@link #theResources} that matches the given locale if available.
     * If not already present, try to construct the locale resource bundle.
     */
    private static ResourceBundle getResource(Locale aLocale) {
    	// Bundles are cached per requested Locale, so two locales that resolve to the same files
    	// get separate entries. A null locale throws NullPointerException here, because Hashtable
    	// rejects null keys.
    	ResourceBundle aResource = (ResourceBundle) theResources.get(aLocale);
    	
    	if (null == aResource) {
    		// Try to create a new ResourceBundle for flex event names
    		aResource = ResourceBundle.getBundle(kResourceBasename, aLocale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
    		
    		// getBundle never returns null, so this check always passes and every loaded bundle is
    		// cached.
    		if (null != aResource) {
    		    theResources.put(aLocale, aResource);
    		}
    	}
    	
    	return aResource;
    }

    /**
     * Every flex event action is allowed.
     */
    public boolean isFlexEventActionAllowed(ObjectId anActionId) {
        // This returns true for any action id, including null.
        return true;
    }
}
