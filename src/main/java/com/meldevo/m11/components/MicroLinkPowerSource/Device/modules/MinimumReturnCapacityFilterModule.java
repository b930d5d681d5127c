package com.meldevo.m11.components.MicroLinkPowerSource.Device.modules;

import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects.MicroLinkBinaryPointIntegerUsageData;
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

/**
 * Module that maps the MinimumReturnCapacity OID onto the device's MinimumReturnRuntimeSetting,
 * turning a runtime into a capacity percent on get and a percent into a runtime on set.
 */
public class MinimumReturnCapacityFilterModule implements IModule
{
	//---------------------------------------------------------------------------------
	// SUPPORTED OID's
	//---------------------------------------------------------------------------------
	private static final String kMinimumReturnCapacity = MinimumReturnCapacity.kOid.toString();
	
	
	//---------------------------------------------------------------------------------
	// CONSTANTS
	//---------------------------------------------------------------------------------
	private static final int kIndexForMinimumReturnCapacityDescriptor = 0;
	private static final int kIndexForMinimumReturnCapacityUsage = 0;

	/**
	 * Runtimes are in seconds. A runtime of up to 120 s reads back as 15%, and any set of 1 to 15%
	 * writes 120 s.
	 */
	private static final double kDefault15PercentInSeconds = 120;
	private static final double kDefault90PercentInSeconds = 3240;


	/**
	 * Both bounds are exclusive in getMaxRuntime, so only series ids 5 to 14 get the shorter
	 * maximum.
	 */
	private static final int	kUnionSeriesIdentifierUpperBoundary = 15;
	private static final int 	kUnionSeriesIdentifierLowerBoundary = 4;
	private static final double kLynx90PercentInSeconds		= 240;

	//---------------------------------------------------------------------------------
	// MEMBER VARIABLES
	//---------------------------------------------------------------------------------
	private Vector<String> theSupportedOids = new Vector<String>();
	private IMicroLinkSlave theMicroLinkSlave;

	//---------------------------------------------------------------------------------
	// CONSTRUCTORS
	//---------------------------------------------------------------------------------
	/**
	 * Constructor
	 */
	public MinimumReturnCapacityFilterModule(IMicroLinkSlave microLinkSlave)
	{
		this.theMicroLinkSlave = microLinkSlave;
		this.theSupportedOids.add(kMinimumReturnCapacity);
	}

	//---------------------------------------------------------------------------------
	// PUBLIC METHODS
	//---------------------------------------------------------------------------------

	/***
	 * @see IModule#delegateGetData(String)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public IUsageData delegateGetData(String oid) throws InvalidObjectIdException, CommunicationException	
	{
		//@formatter:off
		if (M11Debug.Development)
			M11Debug.log("oid = " + oid);
			
		MicroLinkBinaryPointIntegerUsageData returnUsageValue = null;
		// Stays 90 only if a runtime is found but is negative, since every non-negative runtime is
		// mapped below. It is unused when no runtime setting is found, because null is returned
		// then.
		int returnCapacityPercent = 90;
		
		IUsageData serviceBypassData = null;

		String minimumReturnRuntimeFQUN  = "";
		try
		{
			//--	First find the groups minimum return runtime
			String fqunSearchString = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='SwitchedOutletGroup' and @index='0']/usage[@name='MinimumReturnRuntimeSetting']/fqun";
			// The lookup order is switched outlet group 0, then the first unswitched outlet group,
			// then the output system. The first one that exists wins.
			minimumReturnRuntimeFQUN = getMinimumReturnRuntimeFQUNFromXPATH(fqunSearchString);
			if (null == minimumReturnRuntimeFQUN)
			{
				//--	Only the first matching outlet group is looked at, without assuming which group it is.
				fqunSearchString = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='UnswitchedOutletGroup']/usage[@name='MinimumReturnRuntimeSetting']/fqun";
				minimumReturnRuntimeFQUN = getMinimumReturnRuntimeFQUNFromXPATH(fqunSearchString);
			}		
			if (null == minimumReturnRuntimeFQUN)
			{
				fqunSearchString = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='OutputSystem']/usage[@name='MinimumReturnRuntimeSetting']/fqun";
				minimumReturnRuntimeFQUN = getMinimumReturnRuntimeFQUNFromXPATH(fqunSearchString);
			}

			if (null != minimumReturnRuntimeFQUN)		//	use the minimum return runtime to set the MinimumReturnCapacity 
			{
				if (M11Debug.Development)
					M11Debug.log("getting return runtime from switched, unswitched or lynx outlet");
				//--	Convert the MinimumReturnRuntime to a MinimumReturnCapacity
				serviceBypassData = theMicroLinkSlave.getData(minimumReturnRuntimeFQUN);
				// A type mismatch is only logged here. toFloat is still called, so a null result
				// would throw here.
				if (serviceBypassData instanceof MicroLinkBinaryPointIntegerUsageData)
					;
				else
				{
					if (M11Debug.Development)
						M11Debug.log("Incorrect type returned from MicroLink Slave: " + serviceBypassData.getClass());
				}
				float minimumReturnRuntimeSeconds = serviceBypassData.toFloat();
					
				// These branches never overlap: 0 s gives 0%, 1 to 120 s gives 15%, and above 120
				// s gives 90%. For example, 300 s reads as 90%.
				if (minimumReturnRuntimeSeconds == 0)
					returnCapacityPercent = 0;
				if (minimumReturnRuntimeSeconds > 0.0 && minimumReturnRuntimeSeconds <= kDefault15PercentInSeconds)
					returnCapacityPercent = 15;
				if (minimumReturnRuntimeSeconds > kDefault15PercentInSeconds)
					returnCapacityPercent = 90;

				//	Grab the descriptor from the MicroLink Slave object.
				IUsageDescriptor microLinkDescriptor = theMicroLinkSlave.getUsageDescriptor(minimumReturnRuntimeFQUN);
				if (M11Debug.Development)
					M11Debug.log("descriptor: " + microLinkDescriptor + " class: " + microLinkDescriptor.getClass());
				// A mismatch is only logged, so a descriptor that is not
				// IBinaryPointIntegerDescriptor fails at the cast below with a ClassCastException.
				if (microLinkDescriptor instanceof IBinaryPointIntegerDescriptor)
					;
				else
					if (M11Debug.Development)
						M11Debug.log("Incorrect type returned from MicroLink Slave: " + microLinkDescriptor.getClass());
					
				
				//	Create a new object for this usage to store.  This is the data object that let's the caller know how they
				//	should use this usage.
				returnUsageValue = new MicroLinkBinaryPointIntegerUsageData(returnCapacityPercent, (IBinaryPointIntegerDescriptor)microLinkDescriptor);
				
				if (M11Debug.Development)
					M11Debug.log("created usage data");
			}
			//@formatter:on
		} catch (com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException e)
		{
			throw new CommunicationException(e);
		}
		// Null when none of the three runtime settings exists on the device.
		return returnUsageValue;
	}

	/***
	 * @see IModule#delegateGetDescriptor(String)
	 */
	@Override
	public IUsageDescriptor delegateGetDescriptor(String oid) throws InvalidObjectIdException, CommunicationException, DelegationNotSupportedException
	{
		
		try
		{
			//@formatter:off
			//		Get the FQUN for the minimum return runtime setting.
			String minimumReturnRuntimeFQUN = getMinimumReturnRuntimeFQUNFromXPATH("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='SwitchedOutletGroup' and @index='0']/usage[@name='MinimumReturnRuntimeSetting']/fqun");
			if (null == minimumReturnRuntimeFQUN)
				minimumReturnRuntimeFQUN = getMinimumReturnRuntimeFQUNFromXPATH("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='UnswitchedOutletGroup']/usage[@name='MinimumReturnRuntimeSetting']/fqun");
			if (null == minimumReturnRuntimeFQUN)
			{
				String[] searchResults = theMicroLinkSlave.getFQUN("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='OutputSystem']/usage[@name='MinimumReturnRuntimeSetting']/fqun");
				minimumReturnRuntimeFQUN = searchResults[0];
			}
			// The lookup order matches delegateGetData. When no setting exists, the empty
			// OutputSystem result throws ArrayIndexOutOfBoundsException.
			return theMicroLinkSlave.getUsageDescriptor(minimumReturnRuntimeFQUN);
			//@formatter:on
		} catch (com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException e)
		{
			throw new CommunicationException(e);
		}
	}
	
	/**
	 * @see IModule#delegateSet(String, Object)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void delegateSet(String oid, Object valueObject) throws InvalidObjectIdException, InvalidValueException,
			MicroLinkWriteException, CommunicationException, TimeoutException, DelegationNotSupportedException
	{
		// Values from the command line arrive as Strings. A non-numeric String throws
		// NumberFormatException, not InvalidValueException.
		double newMinimumReturnRunTimeSeconds = 0;
		int minimumReturnCapacity = 0;
		//--	Verify that we have an appropriate value, consider ints and Strings, everything from the command line will be a string.
		if(valueObject instanceof String)
			minimumReturnCapacity = Integer.valueOf((String)valueObject);
		else
		{
			if (valueObject instanceof Number)
				minimumReturnCapacity = Number.class.cast(valueObject).intValue();
			else
				throw new InvalidValueException("Return Capacity value incorrect type: " + valueObject.getClass());
		}
		
		
		// Negative values are not rejected. They fall into the below-16 branch and write 120 s.
		if (minimumReturnCapacity > 100)
			throw new InvalidValueException("Return Capacity can not be greater than 100%");		
		
		//--	a capacity of zero sets the minimum return runtime to zero
		if (minimumReturnCapacity == 0)
			newMinimumReturnRunTimeSeconds = 0;
		else
		{
			// 1 to 15% writes 120 s and 16 to 100% writes the maximum runtime. The percent itself
			// is not stored, so a later get reads back only 15% or 90%.
			if (minimumReturnCapacity < 16)
				newMinimumReturnRunTimeSeconds = kDefault15PercentInSeconds;
			else 
				if (minimumReturnCapacity < 101)
					try {
						newMinimumReturnRunTimeSeconds = getMaxRuntime();
					} catch (com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException e) {
						throw new CommunicationException(e);
					}
		}		
		
		try
		{
			
			//--	Write to all of the minimum return runtime settings under the UPSSystem (outlet groups and OutputSystem).
			//		Do this by getting all of the FQUNs and then iterating over each one.
			String[] searchResults = theMicroLinkSlave.getFQUN("/root/namespace[@name='Power1']/collection[@name='UPSSystem']//usage[@name='MinimumReturnRuntimeSetting']/fqun");
			// Every runtime setting gets the same value. If one write fails, the loop
			// stops and earlier writes are not undone.
			for (String fqun : searchResults)
 				theMicroLinkSlave.setData(fqun, newMinimumReturnRunTimeSeconds);
			
		}
		catch (com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException e) 
		{
			throw new CommunicationException(e);
		} catch (com.meldevo.components.MicrolinkSlave.Exceptions.MicroLinkWriteException e) 
		{
			throw new MicroLinkWriteException(e);
		}
	}

	/**
	 * @see IModule#getSupportedOids()
	 */
	@Override
	public Vector<String> getSupportedOids()
	{
		return theSupportedOids;
	}

	/**
	 * @see IModule#isSupported(String)
	 */
	@Override
	public boolean isSupported(String oid)
	{
		return theSupportedOids.contains(oid);
	}
	
	//---------------------------------------------------------------------------------
	// PRIVATE METHODS
	//---------------------------------------------------------------------------------
	/**
	 * Performs a search of FQUNs based on the provided XPATH.
	 * @return String Either the FQUN if found or null.
	 */
	private String getMinimumReturnRuntimeFQUNFromXPATH(String XPATH) throws com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException
	{
		String fqun = null;
		final String[] fquns = theMicroLinkSlave.getFQUN(XPATH);
		if (fquns.length != 0)
		{
			if (M11Debug.Development)
				M11Debug.log("found FQUN for XPATH: " + XPATH);
			fqun =  fquns[0];
		}
		return fqun;
	}
	
	/**
	 * Returns the largest runtime in seconds to write for capacities of 16% and above. LynxDSP
	 * series 5 to 14 use 240 s; otherwise the device descriptor's maximum is used.
	 */
	private double getMaxRuntime() throws com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException
	{
		double maxNumberOfSeconds = kDefault90PercentInSeconds;
		//		LynxDsp overrides the maximum with a shorter runtime
		//		when the SeriesdId(Union Series Identifier) is in the range of 5-14
		if (theMicroLinkSlave.isLynxDSP())
		{
			// A failed series id read is swallowed, so the descriptor maximum is used instead.
			try {
				final int seriesdID = theMicroLinkSlave.getMicrolinkSeriesID();
	
				if (seriesdID > kUnionSeriesIdentifierLowerBoundary &&
					seriesdID < kUnionSeriesIdentifierUpperBoundary)
				{
					maxNumberOfSeconds = kLynx90PercentInSeconds;
					if (M11Debug.Development)
						M11Debug.log("getMaxRuntime() - LynxDSP pre IBM Union overriding maxNumberOfSeconds");
				}
			} catch (com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException e) 
			{
				// If MicroLink throws an exception, we'll continue with the default maxNumberOfSeconds
			}
		}
		
		// Equality is with the initial 3240 value, so this runs exactly when the Lynx override did
		// not apply.
		if (maxNumberOfSeconds == kDefault90PercentInSeconds)
		{
			//	Use the maximum reported by the MicroLink descriptor.
			String[] searchResults = theMicroLinkSlave.getFQUN("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='OutputSystem']/usage[@name='MinimumReturnRuntimeSetting']/fqun");
			final IUsageDescriptor descriptorObject = theMicroLinkSlave.getUsageDescriptor(searchResults[0]);
			if (descriptorObject instanceof IBinaryPointIntegerDescriptor)
				;
			else
				throw new com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException("Incorrect type returned from MicroLink Slave: " + descriptorObject.getClass());
			IBinaryPointIntegerDescriptor descriptor = (IBinaryPointIntegerDescriptor)descriptorObject;
			maxNumberOfSeconds = descriptor.getMax();			
		}
		
		return maxNumberOfSeconds;
	}
}
