/*
 * Converts between a minimum return capacity percentage and the slave's
 * MinimumReturnRuntimeSetting usage, which holds seconds. Reading finds the runtime usage through
 * XPATH queries that fall back from switched to unswitched to any outlet group, reads the seconds,
 * sorts them into 0, 15 or 90 percent and wraps that percentage with the usage's descriptor.
 * Writing turns a percentage into seconds (0, 120, or a maximum runtime from getMaxRuntime) and
 * writes that value to every matching usage. The only state is the slave reference and the single
 * supported OID.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.Device.modules;

import com.meldevo.components.MicrolinkSlave.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.components.MicrolinkSlave.Device.UsageObjects.MicroLinkBinaryPointIntegerUsageData;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IBinaryPointIntegerDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.lib.microlink.TimeoutException;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IModule;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.DelegationNotSupportedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.MicroLinkWriteException;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.powersource.configuration.MinimumReturnCapacity;

import java.util.Vector;

public class MinimumReturnCapacityFilterModule implements IModule
{
	// Object ID to be filtered
	private static final String kMinimumReturnCapacity = MinimumReturnCapacity.kOid.toString();
	private static final int kIndexForMinimumReturnCapacityDescriptor = 0;
	/**
	 * Index 0 selects the first FQUN that an XPATH query returns.
	 */
	private static final int kIndexForMinimumReturnCapacityUsage = 0;
	/**
	 * Used both ways: any percentage from 1 to 15 is written as 120 seconds, and on read any
	 * runtime above 0 and up to 120 seconds is reported as 15 percent.
	 */
	private static final double kDefault15PercentInSeconds = 120.0;
	/**
	 * Default maximum runtime; getMaxRuntime also checks whether its result still equals this
	 * value to decide whether to read the descriptor maximum instead.
	 */
	private static final double kDefault90PercentInSeconds = 3240.0;
	/**
	 * Both boundaries are exclusive, so only series IDs 5 to 14 select the LynxDSP runtime below.
	 */
	private static final int kUnionSeriesIdentifierUpperBoundary = 15;
	private static final int kUnionSeriesIdentifierLowerBoundary = 4;
	/**
	 * Maximum runtime used in place of the descriptor maximum for LynxDSP units in the series
	 * range above.
	 */
	private static final double kLynx90PercentInSeconds = 240.0;
	
	// Member variables
	private Vector<String> theSupportedOids = new Vector<String>();
	private IMicroLinkSlave theMicroLinkSlave;
	
	/**
	 * Constructs a Minimum Return Capacity Filter module with the given reference to a
	 * microLinkSlave.
	 * 
	 * @param 	theMicroLinkSlave
	 * 				reference to the micro link slave
	 */
	public MinimumReturnCapacityFilterModule(IMicroLinkSlave theMicroLinkSlave)
	{
		this.theMicroLinkSlave = theMicroLinkSlave;
		this.theSupportedOids.add( kMinimumReturnCapacity );
	}

	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IModule#delegateGetData(java.lang.String)
	 */
	@Override
	public IUsageData delegateGetData( String oid ) throws InvalidObjectIdException,
	CommunicationException
	{
		if (M11Debug.Development)
			M11Debug.log( "oid = " + oid );
		
		// Stays null, and is returned as null, when none of the three XPATH queries finds an FQUN.
		MicroLinkBinaryPointIntegerUsageData microLinkBinaryPointIntegerUsageData = null;
		
		
		// Microlink Slave AVM
		int theMinReturnCapacityPercentage;
		// Legacy AVM
		String theMinReturnRuntimeSettingFqun  = null;
		
		// Set the initial value for the min return capacity to we reach this value 
		// if we fail to obtain a different one from further down
		theMinReturnCapacityPercentage = 90;
		
		try 
		{
			// The order runs from most specific to most general, and the first query that yields
			// an FQUN wins.
			String theFqun = getMinimumReturnRuntimeFQUNFromXPATH("//collection[@name='SwitchedOutletGroup' and @index='0']/usage[@name='MinimumReturnRuntimeSetting']/fqun");
			if( null == theFqun)
			{
				theFqun = getMinimumReturnRuntimeFQUNFromXPATH("//collection[@name='UnswitchedOutletGroup']/usage[@name='MinimumReturnRuntimeSetting']/fqun");
			}
			if( null == theFqun)
			{
				theFqun = getMinimumReturnRuntimeFQUNFromXPATH("//usage[@name='MinimumReturnRuntimeSetting']/fqun");
			}
			if (null != theFqun)
			{
				if (M11Debug.Development)
					M11Debug.log("getting return runtime from switched, unswitched or lynx outlet");
				IUsageData msdata1 = theMicroLinkSlave.getData( theFqun );
				// Log an error if the data is not of the expected type
				if( (msdata1 instanceof MicroLinkBinaryPointIntegerUsageData ) == false )
				{
					// The type check only logs, and toFloat below is still called on whatever was
					// returned.
					if (M11Debug.Development)
						M11Debug.log( "Incorrect type returned from MicroLink Slave: " + msdata1.getClass() );
				}
				
				// Worked buckets: 0 s gives 0, 100 s gives 15, 120 s gives 15, 121 s gives 90; a
				// negative value matches no branch and keeps the initial 90.
				float returnRuntimeInSeconds = msdata1.toFloat();
				
				// 0%(0 secs), <= 15%(120 secs) , > 15%(3240 secs)
				// 50% we are going to report 90%
				// 0% = 0
				if( returnRuntimeInSeconds == (float)0.0 )
				{
					theMinReturnCapacityPercentage = 0;
				}
				else 
					if( ( returnRuntimeInSeconds > (float)0.0) && (returnRuntimeInSeconds <= MinimumReturnCapacityFilterModule.kDefault15PercentInSeconds) )
					{
						theMinReturnCapacityPercentage = 15;
					}
					else 
						if( returnRuntimeInSeconds > MinimumReturnCapacityFilterModule.kDefault15PercentInSeconds)
						{
							theMinReturnCapacityPercentage = 90;
						}		
				// obtain the IUsageDescriptor
				IUsageDescriptor microLinkUsageDescriptor = theMicroLinkSlave.getUsageDescriptor( theFqun );
				
				if (M11Debug.Development)
					M11Debug.log( "descriptor: " + microLinkUsageDescriptor +" class: " + microLinkUsageDescriptor.getClass());

				// Only logs a mismatch; the cast when building the usage data still needs an
				// IBinaryPointIntegerDescriptor.
				if (!(microLinkUsageDescriptor instanceof IBinaryPointIntegerDescriptor ) ) 
				{
					if (M11Debug.Development)
						M11Debug.log( "Incorrect type returned from MicroLink Slave: " + microLinkUsageDescriptor.getClass() );
				}
				
				// create a IUsageData based on the descriptor and the value given to us
				microLinkBinaryPointIntegerUsageData = new MicroLinkBinaryPointIntegerUsageData( theMinReturnCapacityPercentage, (IBinaryPointIntegerDescriptor)microLinkUsageDescriptor );	
				if (M11Debug.Development)
					M11Debug.log( "created usage data" );
			}
			// return it
			return (microLinkBinaryPointIntegerUsageData);

		} 
		catch ( com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException e )
		{
			throw new CommunicationException( e );
		}          
	}

	/**
	 * Runs the XPATH on the slave and returns its first FQUN, or null when the array is empty,
	 * which is what lets delegateGetData fall through to the next query.
	 */
	private String getMinimumReturnRuntimeFQUNFromXPATH(String inXPATH) throws com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException
	{
		String result = null;
		
		String[] theFQUNs = theMicroLinkSlave.getFQUN(inXPATH);
		
		if( theFQUNs.length != 0 )
		{
			if (M11Debug.Development)
				M11Debug.log("found FQUN for XPATH: " + inXPATH);
			
			// take the first one only
			result = theFQUNs[0];
		}
		
		return result;
	}
	
	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IModule#delegateGetDescriptor(java.lang.String)
	 */
	@Override
	public IUsageDescriptor delegateGetDescriptor( String oid ) throws InvalidObjectIdException,
	CommunicationException, DelegationNotSupportedException
	{
		try 
		{
			// Uses only the general XPATH and its first FQUN, so it assumes the slave has at least
			// one MinimumReturnRuntimeSetting usage.
			String[] fqun1;
			// Convert the PCBE OID to the Legacy equivalent
			fqun1 = theMicroLinkSlave.getFQUN( "//usage[@name='MinimumReturnRuntimeSetting']/fqun" );
			// Get the descriptor
			IUsageDescriptor descriptor1 = theMicroLinkSlave.getUsageDescriptor( fqun1[kIndexForMinimumReturnCapacityUsage] );
			return ( descriptor1 );
		} 
		catch ( com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException e ) 
		{
			throw new CommunicationException( e );
		}   
	}

	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IModule#delegateSet(java.lang.String, java.lang.Object)
	 */
	@Override
	public void delegateSet( String oid, Object value )	throws InvalidObjectIdException, InvalidValueException,
	MicroLinkWriteException, CommunicationException, TimeoutException, DelegationNotSupportedException
	{
		
		double minutesValue = 0;
		int percent = 0;
		// percentages above 15% set the return runtime to the maximum
		
		// Local reference to the return value;
		Integer minReturnCapacity; 
		// A String is parsed as a decimal integer by the Integer constructor, which throws
		// NumberFormatException on other text; a Number is truncated by intValue, so 15.9 becomes
		// 15.
		if( value instanceof String)  
		{
			// Local reference to String object
			String temp;
			// Cast the Object to a String
			temp = (String)value;
			// Parse the String to an Integer
			minReturnCapacity = new Integer( temp );
		}
		else
		if (value instanceof Number)
		{
			// Cast the Object to an Integer
			int temp = ((Number)value).intValue();
			// The Integer is the value
			minReturnCapacity = new Integer( temp );
			
		}
		else
		{
			throw new InvalidValueException("Return Capacity value incorrect type: " + value.getClass());
		}						

		percent = minReturnCapacity.intValue();
		// Only the upper bound is checked: 0 gives 0 s, 15 gives 120 s, 16 gives the maximum
		// runtime, 101 is rejected, and -5 takes the under-16 branch and gives 120 s.
		if (percent > 100)
		{
			throw new InvalidValueException("Return Capacity can not be greater than 100%");
		}
		
		if( percent == 0 )
		{
			minutesValue = 0.0;
		}
		else					
			if( percent < 16 )
			{
				minutesValue = kDefault15PercentInSeconds;
			}
			else if (percent < 101)
			{
				try
				{
					// Only this branch may query the slave before writing, and its slave
					// CommunicationException is wrapped into the arch type declared by
					// delegateSet.
					minutesValue = getMaxRuntime();
				}
				catch( com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException e )
				{
					throw new CommunicationException( e );
				}	   
			}
		
		// set the return runtime in seconds
		try 
		{
			// get an array of UCD fqun corresponding to the xpath
			String [] theFqunArray = theMicroLinkSlave.getFQUN("//usage[@name='MinimumReturnRuntimeSetting']/fqun" );

			// Every matching usage gets the same seconds value; a write failure partway through
			// stops the loop and leaves the earlier usages already written.
			for (String fqun : theFqunArray)
			{
				// set the return runtime for every fqun found on the system
				theMicroLinkSlave.setData( fqun, new Double( minutesValue ) );
			}
		}
		catch( com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException e )
		{
			throw new CommunicationException( e );
		}
		catch( com.meldevo.components.MicrolinkSlave.Exceptions.MicroLinkWriteException mle )
		{
			throw new MicroLinkWriteException( mle );
		}
	}

	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IModule#getSupportedOids()
	 */
	@Override
	public Vector<String> getSupportedOids()
	{
		return ( this.theSupportedOids );
	}

	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IModule#isSupported(java.lang.String)
	 */
	@Override
	public boolean isSupported( String oid )
	{
		return ( theSupportedOids.contains( oid ) );
	}
	
	
    /**
     * Works out the seconds written for percentages of 16 and above: 240 for a LynxDSP whose
     * series ID is from 5 to 14, otherwise the maximum of the first MinimumReturnRuntimeSetting
     * descriptor.
     */
    private double getMaxRuntime() throws com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException
    {
       
    	double maxNumberOfSeconds = kDefault90PercentInSeconds;
    	
    	// A communication failure in isLynxDSP propagates to the caller, whereas a failed series
    	// ID read below is swallowed and leaves the default in place.
    	if( theMicroLinkSlave.isLynxDSP() )
    	{
    		try
    		{
    			int theSeriesdID = theMicroLinkSlave.getMicrolinkSeriesID(); 
    			if( (theSeriesdID> MinimumReturnCapacityFilterModule.kUnionSeriesIdentifierLowerBoundary) && (theSeriesdID< MinimumReturnCapacityFilterModule.kUnionSeriesIdentifierUpperBoundary) )
    			{
    				maxNumberOfSeconds = MinimumReturnCapacityFilterModule.kLynx90PercentInSeconds;
    				if (M11Debug.Development)
						M11Debug.log("getMaxRuntime() - LynxDSP pre IBM Union overriding maxNumberOfSeconds");
    			}
    		}	
    		catch( com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException e )
    		{
    			// nop, cannot read
    		}
    	}   	

    	// Still equal to the default means the Lynx override did not apply, so the real limit is
    	// taken from the slave's descriptor.
    	if( maxNumberOfSeconds == MinimumReturnCapacityFilterModule.kDefault90PercentInSeconds )
    	{
	    	String [] theFqunArray = theMicroLinkSlave.getFQUN("//usage[@name='MinimumReturnRuntimeSetting']/fqun");
	    	IUsageDescriptor hcUsageDescriptor = theMicroLinkSlave.getUsageDescriptor( theFqunArray[ 0 ] );	
	        
	    	
			if (!(hcUsageDescriptor instanceof IBinaryPointIntegerDescriptor)) 
			{
				// A descriptor of another type is reported as a slave CommunicationException,
				// which delegateSet wraps like any other communication failure.
				throw new com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException( "Incorrect type returned from MicroLink Slave: " + hcUsageDescriptor.getClass() );
			}
			
	    	// The descriptor maximum is returned directly, so kDefault90PercentInSeconds is itself
	    	// returned only by the final return, which this branch bypasses.
	    	double theMaxRuntime = ((IBinaryPointIntegerDescriptor)hcUsageDescriptor).getMax();
	    	return(theMaxRuntime);
    	}
    	
    	return( maxNumberOfSeconds );
    }
}
