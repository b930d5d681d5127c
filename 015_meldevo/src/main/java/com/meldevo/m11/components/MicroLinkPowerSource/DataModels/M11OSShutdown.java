package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.IOSShutdown;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.shutdown.ShutdownStarting;
import com.meldevo.m11.ds.powersource.battery.LowRuntimeThreshold;
import com.meldevo.m11.ds.powersource.battery.RuntimeRemaining;
import com.meldevo.m11.ds.powersource.configuration.ShutdownDelay;
import com.meldevo.m11.ds.services.commandExecution.CommandFile;
import com.meldevo.m11.ds.services.commandExecution.ListOfCommandObjects;
import com.meldevo.m11.ds.services.shutdownGroup.CancelAllOSShutdown;
import com.meldevo.m11.ds.services.shutdownGroup.MaximumApplicationShutdownTime;
import com.meldevo.m11.ds.services.shutdownGroup.ShutdownOSOnly;
import com.meldevo.m11.ds.services.shutdownGroup.ShutdownStatus;
import com.meldevo.m11.ds.services.shutdownGroup.capabilitiesGroup.OSshutdown;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.DelayBeforeExecuting;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This class implements the IOSShutdown interface.  It lets the user 
 * interface layer access all of the shutdown functionality in the m11 EventBus.
 * This uses the M11 IDataSource to set/get/etc the m11 usages.
 *
 */
public class M11OSShutdown implements IOSShutdown
{
	/**
	 * Passed as the value argument when the operation has no value to report in an error message.
	 */
	private static final int FAKE_VALUE = 0;//this is used in places where we need an int, but there's 
									//not a value to use.
	private IDataSource theDataSource;//used to access the data on the m11 bus
	
	/**
	 * constructor for the M11OSShutdown class
	 * @param aDataSource used to access the m11 bus
	 */
	public M11OSShutdown(IDataSource aDataSource)
	{
		if ( M11Debug.Development )
		{
			M11Debug.log("Creating M11OSShutdown and setting Data Source (m11 bus)");
		}
		theDataSource = aDataSource;
	}
	/**
	 * @see com.meldevo.datamodel.IOSShutdown#cancelAllOSShutdowns(boolean)
	 */
	public synchronized void cancelAllOSShutdowns(boolean aFlag) throws DataModelException
	{
		try
		{
			theDataSource.set(CancelAllOSShutdown.kOid,aFlag);
		}
		catch(Exception ex)
		{
			processException(ex,FAKE_VALUE,CancelAllOSShutdown.kOid,true);
		}
	}
	
	/**
	 * get the longest the UPS is runnable while providing the power to host.  Then
	 * subtracts the OS Shutdown delay value.  If the result is not larger than
	 * the default maximum, the default maximum is returned.
	 * 
	 * @return the number of seconds left available to provide power
	 * @throws DataModelException
	 */
	public synchronized int getMaxOSShutdownDelay() throws DataModelException
	{
		// Floor in seconds: the result is never below one hour even if runtime minus delay is
		// smaller.
		int maxSeconds = 3600;
		GetResult value = null;
		
		try
		{	
			value = theDataSource.get(RuntimeRemaining.kOid);	
		}
		catch(Exception ex)
		{
			// Not wrapped, so a failed runtime read leaves value null and the one-hour floor is
			// returned.
			processException(ex,FAKE_VALUE,RuntimeRemaining.kOid,false);
		}
		
		if(null != value)
		{
			try
			{
				//get the seconds remaining
				int remainingSeconds = (((Integer)value.getValue()).intValue() * 60);
				//then subtract shutdown delay from that
				Integer shutdownDelay;
				// The delay arrives as a String and is parsed; a non-numeric value throws
				// NumberFormatException, which is caught below.
				shutdownDelay = new Integer((String)theDataSource.get(ShutdownDelay.kOid).getValue());
				remainingSeconds -= shutdownDelay.intValue();
				
				//check the value we calculated to the default max value
				if(remainingSeconds > maxSeconds)
				{
					// For example 90 minutes remaining and a 120 second delay give 5400 - 120 =
					// 5280, which replaces 3600.
					maxSeconds = remainingSeconds;
				}
			}
			catch(Exception ex)
			{
				processException(ex,FAKE_VALUE,ShutdownDelay.kOid,false);
			}
		}	
		return maxSeconds;
	}
	/**
	 * returns the larger of the maximum time allotted to get applications closed 
	 * down and, if a shutdown command file is set, the command file's initial
	 * delay plus its periodic interval.
	 * 
	 * @throws DataModelException if the OID can't be accessed
	 */
	public synchronized int getMinOSShutdownDelay() throws DataModelException
	{		
		int minOSShutdownDelay = 0;
		try
		{
			minOSShutdownDelay = 
					((Integer)theDataSource.get(MaximumApplicationShutdownTime.kOid).getValue()).intValue();
		}
		catch(Exception ex)
		{
			processException(ex,FAKE_VALUE,MaximumApplicationShutdownTime.kOid,true);
		}
		
		int commandFileDelay = 0;
		CommandFile shutdownCF = getShutdownCommandFile();
		if(shutdownCF != null)
		{
			// For example a 60 second initial delay plus a 30 second interval gives 90.
			commandFileDelay = shutdownCF.getInitialDelay() + shutdownCF.getPeriodicInterval();
		}
		if(commandFileDelay > minOSShutdownDelay)
		{
			minOSShutdownDelay = commandFileDelay;
		}
		
		return minOSShutdownDelay;
	}
	/**
	 * get the value for the OS shutdown delay
	 * @return the OS shutdown delay (number of seconds before calling OS shutdown)
	 * @throws DataModelException
	 */
	public synchronized int getOSShutdownDelay() throws DataModelException
	{
		int seconds = 0;

		VariableBinding theVarBind = new VariableBinding(OSshutdown.kOid,null);
		try
		{
			// The binding selects the OS shutdown entry of the delay table; unboxing a null value
			// throws and is wrapped below.
			seconds = (Integer)theDataSource.get(DelayBeforeExecuting.kOid, theVarBind).getValue();
		}
		catch(Exception ex)
		{
			processException(ex,seconds,DelayBeforeExecuting.kOid,true);
		}
		return seconds;
	}
	/**
	 * @see com.meldevo.datamodel.IOSShutdown#getRuntimeRemaining()
	 */
	public synchronized int getRuntimeRemaining() throws DataModelException 
	{
		// Stays -1 only if processException returns, which with wrapping on happens for no
		// exception type.
		int theResult = -1;
			
		try
		{
			GetResult value = theDataSource.get(RuntimeRemaining.kOid);
			int minutes = ((Integer)value.getValue()).intValue();
			// -1 marks an unknown runtime; the thrown DataModelException is then re-wrapped by the
			// catch below as unexpected.
			if (minutes == -1)
				throw new DataModelException ( "Problem getting run time remaining" );
			// Device reports minutes; callers get seconds.
			theResult = minutes * 60;
		}
		catch(Exception ex)
		{
			processException(ex,FAKE_VALUE,RuntimeRemaining.kOid,true);
		}
		return theResult;
	}

	/**
	 * @see com.meldevo.datamodel.IOSShutdown#getShutdownStatus()
	 */
	public synchronized int getShutdownStatus() throws DataModelException 
	{
		// Default to No Shutdown
		int theResult = 0;
		
		try
		{
			theResult = (Integer)theDataSource.get(ShutdownStatus.kOid).getValue(); 
		}
		catch(Exception ex)
		{
			processException(ex,FAKE_VALUE,ShutdownStatus.kOid,true);
		}
		
		// Check for invalid status
		if (theResult == -1)
			throw new DataModelException ( "Problem getting shutdown status" );
		
		return theResult;
	}

	/**
	 * @see com.meldevo.datamodel.IOSShutdown#setOSShutdownDelay(int)
	 */
	public synchronized void setOSShutdownDelay(int delayInSeconds) throws DataModelException 
	{
		boolean setWasSuccessful = false;
		VariableBinding theVarBind = new VariableBinding(OSshutdown.kOid,delayInSeconds);
		
		try
		{
			// A null result or any failure leaves setWasSuccessful false, so a second exception is
			// thrown after the wrapped one is skipped.
			setWasSuccessful = theDataSource.set(DelayBeforeExecuting.kOid,theVarBind).wasSuccessful();
		}
		catch(Exception ex)
		{
			processException(ex,delayInSeconds,DelayBeforeExecuting.kOid,true);
		}
		
		if(!setWasSuccessful)
		{
			if(M11Debug.Development)
			{
				M11Debug.log("Set failed for OS Shutdown delay.");
			}
			throw new DataModelException("Set failed for OS Shutdown delay.");
		}
	}

	/**
	 * @see com.meldevo.datamodel.IOSShutdown#setRuntimeRemainingShutdownThreshold(int)
	 */
	public synchronized void setRuntimeRemainingShutdownThreshold(int thresholdInSeconds) throws DataModelException 
	{
		try
		{
			if ( M11Debug.Development )
			{
				M11Debug.log ( "Setting Runtime Remaining Shutdown Threshold to " + thresholdInSeconds );
			}
			
			// Integer division truncates, so 119 seconds becomes 1 minute and anything under 60
			// becomes 0.
			int thresholdInMinutes = thresholdInSeconds / 60;
			theDataSource.set(LowRuntimeThreshold.kOid,thresholdInMinutes);
		}
		catch(Exception ex)
		{
			processException(ex,FAKE_VALUE,RuntimeRemaining.kOid,true);
		}
	}

	/**
	 * @see com.meldevo.datamodel.IOSShutdown#shutdownOS()
	 */
	public synchronized void shutdownOS() throws DataModelException 
	{
		try
		{
			theDataSource.set(ShutdownOSOnly.kOid,0);
		}
		catch(Exception ex)
		{
			processException(ex,FAKE_VALUE,ShutdownOSOnly.kOid,true);
		}
	}
	
	/**
	 * accesses the command file list, and searches for the shutdown command file
	 * @return the shutdown command file, or null if it can't be found, or the Vector is null
	 * @throws DataModelException if it can't access the list from the data bus
	 */
	private CommandFile getShutdownCommandFile() throws DataModelException
	{
		CommandFile shutdownCF = null;
		Hashtable commandObjects = null;
		
		try
		{
			commandObjects = 
				((Hashtable)theDataSource.get(ListOfCommandObjects.kOid).getValue());
		}
		catch(Exception ex)
		{
			processException(ex,FAKE_VALUE,ListOfCommandObjects.kOid,true);
		}
		
		if(null != commandObjects)
		{	
			Vector commandFile = 
					(Vector) commandObjects.get(ShutdownStarting.kOid.toString());
			if(null != commandFile)
			{					
				// firstElement throws NoSuchElementException on an empty Vector.
				shutdownCF = (CommandFile) commandFile.firstElement();
			}
		}
		return shutdownCF;
	} 
	
	/**
	 * handles the processing/wrapping of exceptions.
	 * 
	 * @param ex exception being processed
	 * @param value the value being set if a value 
	 * @param oid the OID we're getting value from
	 * @param shouldWrapExceptions boolean flag if we need to wrap exceptions for upper layer
	 * @throws DataModelException
	 */
	private void processException( 
							Exception ex, 
							int value, 
							ObjectId oid, 
							boolean shouldWrapExceptions) throws DataModelException
	{		
		String exceptionToThrow = null;
		
		// The checks are not exclusive; with wrapping off, each matching branch only logs and
		// falls through to the catch-all.
		if(ex instanceof InvalidValueException)
		{
			exceptionToThrow = "Invalid value: ";
			if(M11Debug.Development)
			{
				M11Debug.log(exceptionToThrow+value+" original exception: "+ex);
			}
			if(shouldWrapExceptions)
			{
				throw new DataModelException(exceptionToThrow+value+
										" original exception: "+ex);
			}
		}
		if(ex instanceof InvalidObjectIdException)
		{
			exceptionToThrow = "Invalid OID: ";
			if(M11Debug.Development)
			{
				M11Debug.log(exceptionToThrow+oid+" original exception: "+ex);
			}
			if(shouldWrapExceptions)
			{
				throw new DataModelException(exceptionToThrow+oid+
										" original exception: "+ex);
			}
		}
		if(ex instanceof CommunicationException)
		{
			exceptionToThrow = "Communication problem, original exception: ";
			if(M11Debug.Development)
			{
				M11Debug.log(exceptionToThrow+ex);
			}
			if(shouldWrapExceptions)
			{
				throw new DataModelException(exceptionToThrow+ex);
			}
		}
		// Always thrown, even when wrapping is off, because a wrong type means the result cannot
		// be used.
		if(ex instanceof ClassCastException)
		{
			exceptionToThrow = "Value is not an Integer: ";
			if(M11Debug.Development)
			{
				M11Debug.log(exceptionToThrow+ex);
			}
			throw new DataModelException(exceptionToThrow+ex);
		}	
		//this is a catch-all for whatever we didn't wrap above.
		exceptionToThrow = "Unexpected Exception occurred: ";
		if(M11Debug.Development)
		{
			M11Debug.log(exceptionToThrow+ex);
		}
		// With wrapping off the exception is dropped and the caller continues with its default
		// value.
		if(shouldWrapExceptions)
		{
			throw new DataModelException(exceptionToThrow+ex);
		}
	}
}
