package com.meldevo.datamodel;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.ds.services.commandExecution.CommandFile;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Represents the components of a UPS that need to be known in order to initiate an OS shutdown action.
 * 
 */
public interface IOSShutdown {
	
	//------------------------------------------------------------------------------
	// Constants
	//------------------------------------------------------------------------------
	/** "osShutdown." */
	public final static String OS_SHUTDOWN_KEY = "osShutdown";
	
	/** Constant Shutdown value for non active data in the ShutdownStatus field */
	public static final int NOT_SHUTTING_DOWN = 0;
	
	/** Constant Shutdown value for valid data in the ShutdownStatus field */
	public static final int SHUTTING_DOWN = 1;
	
	/** Constant Shutdown value for final shutdown data in the ShutdownStatus field */
	public static final int FINAL_SHUT_DOWN = 2;
	
	//------------------------------------------------------------------------------
	// Methods
	//------------------------------------------------------------------------------
	/**
	 * Returns the maximum OS Shutdown Delay.
	 * @return Upper OS shutdown threshold.
	 */
	public int getMaxOSShutdownDelay() throws DataModelException;
		
	/**
	 * Returns the minimum OS Shutdown Delay.
	 * @return lower OS shutdown threshold.
	 */
	public int getMinOSShutdownDelay() throws DataModelException;

	/**
	 * Returns the OS Shutdown Delay.
	 * @return Time to wait before issuing command to shutdown OS.
	 */
	public int getOSShutdownDelay();
	
	/** Get current OS Shutdown Status values  */
	public int getShutdownStatus() throws DataModelException;
	
	/**
	 * Sets the delay to wait before issuing the command to shutdown the server OS.
	 * @param aDelaySeconds Delay in seconds
	 */
	public void setOSShutdownDelay(int aDelaySeconds) throws DataModelException;
	
	/** 
	 * Get the shutdown type selected by user
	 * @return the OS shutdown type
	 */
	public int getOSShutdownType(); 
	
	/** Returns the duration of the OS Shutdown. @return Duration. */
	public int getOSShutdownDuration(); 
	/**
	 * Sets the duration read back by getOSShutdownDuration, which feeds the total app and OS
	 * shutdown duration.
	 */
	public void setOSShutdownDuration(int aDuration);
	
	/**
	 * PerformShutdown
	 * @param aShutDownFlag
	 */
	public void performShutdown(int aShutDownFlag);
	
	/**
	 * Get the full time to complete a shutdown event (OS shutdown + app. shutdown).
	 * @return Shutdown duration.
	 */
	public int getTotalAppAndOSShutdownDuration();
	
	/**
	 * Get the runtime below which a shutdown will be initiated
	 */
	public Integer getRuntimeRemainingShutdownThreshold();
	
	/**
    * Get the command file with largest duration value for the given object ids
    * @param powerIssuingObjectId
    * @return the command file with the largest duration
	 */
	public CommandFile getLargestCommandFileDuration(Vector<ObjectId> powerIssuingObjectId);

	/**
	 * Get the command file with largest duration value
	 * @param isIncludeAllCmdFileEvent
	 * @return the command file with the largest duration
	 */
	public CommandFile getLargestCommandFileDuration(boolean isIncludeAllCmdFileEvent);

	/**
	 * Get the largest command file duration value
	 */
	public int getLargestCommandFileDurationValue();
	
	/**
	 * Get shutdown triggers
	 * @return the shutdown triggers
	 */
	public ArrayList<VariableBinding> getShutdownTriggers();

	/**
	 * Get shutdownStarting Command File
	 * @return the shutdownStarting command file
	 */
	public CommandFile getShutdownStartingCommandFile();

	/**
	 * Get command file corresponding to the object id
	 * @param objId
	 * @return the command file
	 */
	public CommandFile getCommandFile(ObjectId objId);
	
	/**
	 * Sets the defined Command File duration value for shutdown Event
	 * @param aDuration
	 */
	public void setShutdownEventCmdFileDuration(int aDuration);
	
	/**
	 * Get the defined Command File duration value for shutdown Event
	 * @return the command file duration
	 */
	public int getShutdownEventCmdFileDuration();
	
	/**
	 * Get the UPS shutdown type
	 */
	public ISwitchedOutletGroup.OutletGroupCommand getUPSShutdownType();

}
