package com.meldevo.m11.components.Ali;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.debug.M11Debug;

/**
 * Read-only feature level, read once from permanent storage when the object is built, with a
 * default of 1.
 */
public class FeatureLevel implements IDataObject
{
    /**storage key of the feature level*/
    private final String kFeatureLevelIdentifier = "FeatureLevel";
    
    /**The Data Source container for this DataObject */
    private IDataSourceContainer theDataSourceContainer;
    private IPermanentStorage thePermanentStorage;
    /**
     * Stays 1 if the read below throws.
     */
    private Integer theFeatureLevel = new Integer ( 1 );

    /**
     * Constructor
     * @param anIDataSourceContainer the container for this object
     * @param thePermanentStorage permanenet storage belonging to this DataObject
     */
    FeatureLevel( IDataSourceContainer anIDataSourceContainer, IPermanentStorage thePermanentStorage )
    {
        theDataSourceContainer = anIDataSourceContainer;
        this.thePermanentStorage = thePermanentStorage;
        
        try
        {
        	// A stored value that is not an Integer throws ClassCastException, which the catch
        	// turns into the default. A null read, however, replaces the default with null.
        	theFeatureLevel = (Integer)
            thePermanentStorage.readData( getComponentID(), kFeatureLevelIdentifier );
        }
        catch( Exception e )
        {
            // Show warning and use default:
        	M11Debug.log( M11Debug.kSeverityCritical, "Feature Level was not found - using default." );
        }
    }

	/*
	 * @see com.meldevo.m11.components.Ali.IDataObject#getValue(ObjectId)
	 */
	public Object getValue( ObjectId anObjectId ) 
		throws  CommunicationException
	{
	    return theFeatureLevel;
	}

    /**
     * Same as getValue(ObjectId); the transaction data is ignored.
     */
    public Object getValue( ObjectId anObjectId, Object aTransactionData )
        throws  CommunicationException
    {
        return getValue( anObjectId );
    }  

	/**
	 * Component id under which the feature level is stored.
	 */
	public ComponentID getComponentID()
	{
		// Uses the "Ali" debug group ID, not AliComponent's component name, so this key is stored
		// under a different ComponentID than the defaults flag.
		return new ComponentID( AliComponent.kDebugGroupId );
	}

    /**
	 * @see com.meldevo.m11.components.Ali.IDataObject#setValue(ObjectId, Object, SetResult)
	 */
    public void setValue( ObjectId anObjectId, Object aValue, SetResult aSetResult )
    	throws InvalidValueException, CommunicationException
    {
        // Read-only; the level changes only through storage and a new instance.
        throw new InvalidValueException();
    }
    
    /*
     * @see com.meldevo.m11.components.Ali.IDataObject#getAvailability(ObjectId)
     */
    public IAvailability getAvailability( ObjectId anObjectId )
    {
        return new Availability( true );
    }

    /*
     * @see com.meldevo.m11.components.Ali.IDataObject#getAllowedValues(ObjectId)
     */
    public IAllowedValues getAllowedValues( ObjectId anObjectId )
    {
        return null;
    }

    /*
     * @see com.meldevo.m11.components.Ali.IDataObject#getFormatter(ObjectId)
     */
    public IFormatter getFormatter( ObjectId anObjectId )
    {
        return null;
    }
}
