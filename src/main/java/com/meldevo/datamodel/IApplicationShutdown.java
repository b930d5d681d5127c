package com.meldevo.datamodel;

//******************************************************************************
/**
 * Public interface for requesting application shutdown actions.
 * 
 */
public interface IApplicationShutdown {
    
    //------------------------------------------------------------------------------
    // Methods
    //------------------------------------------------------------------------------
    /**
	 * Request a shutdown of all dependents.
	 */
	public void shutdownAllDependents();
	
	/**
	 * Request an immediate shutdown of any active dependents. 
	 */
	public void shutdownAllDependentsNow();
	
	/**
	 * Return the total shutdown delay.
	 * @return Total shutdown delay
	 */
	public int getTotalShutdownDelay();
	
}
