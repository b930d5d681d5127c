package com.meldevo.m11.components.webserver.util.virtualization.simplivity;

import lombok.Data;

/**
 * Counts are plain ints with no synchronisation, so increments from several threads at once can be
 * lost.
 */
@Data
public class OvcStartupResults {
	/**
	 * Number of successfully powered on OVCs.
	 */
	private int successes = 0;
	
	/**
	 * Number of OVCs that weren't powered on.
	 */
	private int failures = 0;

	/**
	 * @return {@code true} if this object shows that power on operations have been performed.
	 */
	public boolean hasStartupAttempts() {
		// True if at least one attempt was recorded, whichever way it went; for example, 0
		// successes and 2 failures gives true.
		return (successes+failures) > 0;
	}
	
	/**
	 * @return {@code true} if this object shows there have been a non-zero number of power on failures.
	 */
	public boolean hasFailures() {
		return failures > 0;
	}
	
	/**
	 * @return {@code true} if this object shows there have been a non-zero number of successful power on events.
	 */
	public boolean hasSuccesses() {
		return successes > 0;
	}
	
	/**
	 * Increment the success count.
	 */
	public void incrementSuccesses() {
		successes++;
	}
	
	/**
	 * Increment the failure count.
	 */
	public void incrementFailures() {
		failures++;
	}
	
	/**
	 * Increment the appropriate count depending on the value of the parameter passed in
	 * {@code true} will cause method behaviour equal to calling {@link #incrementSuccesses()} and {@code false} will
	 * cause method behaviour equal to calling {@link #incrementFailures()}.
	 * 
	 * @param succeeded Did the desired operation succeed?
	 */
	public void setSuccess(boolean succeeded) {
		// Each call records exactly one outcome, so calling it twice for the same operation counts
		// that operation twice.
		if (succeeded) {
			incrementSuccesses();
		}
		else {
			incrementFailures();
		}
	}
	
}
