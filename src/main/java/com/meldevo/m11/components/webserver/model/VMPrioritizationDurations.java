package com.meldevo.m11.components.webserver.model;

/**
 * Durations for each VM priority within one operation; all of them start at 0.
 */
public class VMPrioritizationDurations {
	/**
	 * Public and not final, so any code can change this shared default.
	 */
	public static int DEFAULT_DURATION = 120;	
		
	private int highDuration = 0;	
	private int mediumDuration = 0;	
	private int lowDuration = 0;	
	private int group1Duration = 0;	
	private int group2Duration = 0;	
	private int unPrioritizedDuration = 0;
	
	public VMPrioritizationDurations() {
	}
	/**
	 * Returns total duration for all
	 * priorities
	 * @return total priority-based duration
	 */
	public int getTotalDuration() {
		// Sum of all six durations, for example 60+60+0+0+0+120 gives 240; very large values can
		// overflow an int.
		return highDuration + mediumDuration + lowDuration + group1Duration + group2Duration + unPrioritizedDuration;
	}
	/**
	 * @return the highDuration
	 */
	public int getHighDuration() {
		return highDuration;
	}

	/**
	 * @param highDuration the highDuration to set
	 */
	public void setHighDuration(int highDuration) {
		this.highDuration = highDuration;
	}

	/**
	 * @return the mediumDuration
	 */
	public int getMediumDuration() {
		return mediumDuration;
	}

	/**
	 * @param mediumDuration the mediumDuration to set
	 */
	public void setMediumDuration(int mediumDuration) {
		this.mediumDuration = mediumDuration;
	}

	/**
	 * @return the lowDuration
	 */
	public int getLowDuration() {
		return lowDuration;
	}
	
	
	/**
	 * @return the group1Duration
	 */
	public int getGroup1Duration() {
		return group1Duration;
	}
	
	
	/**
	 * @return the group2Duration
	 */
	public int getGroup2Duration() {
		return group2Duration;
	}
	
	
	/**
	 * @param lowDuration the lowDuration to set
	 */
	public void setLowDuration(int lowDuration) {
		this.lowDuration = lowDuration;
	}
	/**
	 * @param group1Duration the group1Duration to set
	 */
	public void setGroup1Duration(int group1Duration) {
		this.group1Duration = group1Duration;
	}
	/**
	 * @param group2Duration the group2Duration to set
	 */
	public void setGroup2Duration(int group2Duration) {
		this.group2Duration = group2Duration;
	}

	/**
	 * @return the unPrioritizedDuration
	 */
	public int getUnPrioritizedDuration() {
		return unPrioritizedDuration;
	}

	/**
	 * @param unPrioritizedDuration the unPrioritizedDuration to set
	 */
	public void setUnPrioritizedDuration(int unPrioritizedDuration) {
		this.unPrioritizedDuration = unPrioritizedDuration;
	}

	public int getDuration(VMPriority priority) {
		// A null priority throws NullPointerException before any case is reached.
		switch (priority) {
		case HIGH:
			return getHighDuration();
		case MEDIUM:
			return getMediumDuration();
		case LOW:
			return getLowDuration();
		case GROUP_1:
			return getGroup1Duration();
		case GROUP_2:
			return getGroup2Duration();
		// NONE and any unlisted priority both use the unprioritized duration.
		case NONE:
			return getUnPrioritizedDuration();

		default:
			return getUnPrioritizedDuration();
		}		
	}
}
