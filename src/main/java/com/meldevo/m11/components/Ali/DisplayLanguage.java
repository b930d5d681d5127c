package com.meldevo.m11.components.Ali;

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
 * Implements the DisplayLanguage Object.
 */
public class DisplayLanguage implements IDataObject
{
    /**Display Language identifier DisplayLanguage */
    private final String kDisplayLanguage = "DisplayLanguage";

    /**The Data Source container for this DataObject */
    private IDataSourceContainer theDataSourceContainer;

    /**
     * The file name used as a base for all resource bundle objects in this package.
     */
    private static final String kResourceBasename = "com.meldevo.m11.components.Ali.I18N.Ali";

    /**
     * The table of loaded bundles.
     */
    private static final Hashtable theResources = new Hashtable();

    /**
     * Constructor, create a new DisplayLanguage object for the
     * given DataSource container.
     * @param anIDataSourceContainer the container for this object
     */
    DisplayLanguage( IDataSourceContainer anIDataSourceContainer )
    {
        theDataSourceContainer = anIDataSourceContainer;
    }

    /**
     * Return the access requested data object from the object's ID.
     * @param  anObjectId the objectID for this DataObject
     * @return the requested Object which is directly returnable.
     * @throws CommunicationException
     */
    public Object getValue( ObjectId anObjectId )
        throws  CommunicationException
    {
        // Uses the JVM default locale at call time, so changing Locale.setDefault changes the
        // answer without a restart.
        return getPropertyValue( Locale.getDefault(), kDisplayLanguage );
    }


    /**
     * Return the access requested data object from the object's ID.
     * @param  anObjectId the objectID for this DataObject
     * @param  aTransactionData ignored
     * @return the requested Object which is directly returnable
     * @throws CommunicationException
     */
    public Object getValue( ObjectId anObjectId, Object aTransactionData )
        throws  CommunicationException
    {
        return getValue( anObjectId );
    }

    /**
     * Change the access requested data object and its value
     * based on the Object's ID
     * @param anObjectId the objectID for this DataObject
     * @param aValue New value to by used by this DataObject
     * @param aSetResult Object used set 
     * @throws InvalidValueException
     * @throws CommunicationException
     */
    public void setValue( ObjectId anObjectId, Object aValue, SetResult aSetResult )
        throws InvalidValueException, CommunicationException
    {
        // Read-only: every set attempt is rejected.
        throw new InvalidValueException();
    }


    /**
     * Return the availablility of the requested  data object based on its ObjectID
     * @param  anObjectId the object's oid
     * @return the Availability object that containe the data object's state
     */
    public IAvailability getAvailability( ObjectId anObjectId )
    {
        return new Availability( true );
    }

    /**
     * Return object that qualifies permissible values allowed by the requested
     * data objected identified by the object's ID
     * @param  anObjectId the object's oid
     * @return Object that qualifies this data object
     */
    public IAllowedValues getAllowedValues( ObjectId anObjectId )
    {
        return null;
    }

    /**
     * Return formatter identified by the object's ID
     * @param  anObjectId the objectID for this DataObject
     * @return IFormatter
     */
    public IFormatter getFormatter( ObjectId anObjectId )
    {
        return null;
    }

    /**
     * Retrieve the value for this property from the resource of the given locale.
     * @param aLocale the locale to use for the lookup
     * @param aKey the text property to look up in the resource
     * @return the value for the specified property
     */
    private String getPropertyValue( Locale aLocale, String aKey )
    {
        String theProperty = null;

        ResourceBundle theResource = getResource( aLocale );
        if ( null != theResource )
        {
            // getString throws MissingResourceException when the bundle has no "DisplayLanguage"
            // key. The exception is unchecked, so it passes through the adapter's
            // CommunicationException catch to the caller.
            theProperty = theResource.getString( aKey );
        }

        return theProperty;
    }


    /**
     * Returns the resource bundle for the locale, loading and caching it on first use.
     * @param aLocale the locale of the bundle
     * @return the resource bundle
     */
    private static ResourceBundle getResource( Locale aLocale )
    {
        ResourceBundle theBundle =
            (ResourceBundle) theResources.get( aLocale );

        if ( null == theBundle )
        {
            // getBundle either returns a bundle or throws MissingResourceException; it never
            // returns null. If several threads miss the cache at once, each may load the bundle,
            // and the last put wins.
            theBundle = ResourceBundle.getBundle( kResourceBasename, aLocale );

            if ( null != theBundle )
            {
                theResources.put( aLocale, theBundle );
            }
        }

        return theBundle;
    }
}
