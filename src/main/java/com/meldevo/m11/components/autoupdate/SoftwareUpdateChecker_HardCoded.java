package com.meldevo.m11.components.autoupdate;

/**
 * Provides a hard coded version of a SoftwareUpdateChecker.
 */
public class SoftwareUpdateChecker_HardCoded extends SoftwareUpdateChecker {

	private int counter;
	
	/**
	 * Constructor
	 * @param fileNamePath     passed on to the base update checker
	 */
	public SoftwareUpdateChecker_HardCoded(String fileNamePath) {
		super(fileNamePath);
		counter=0;
	}

	/** 
	 * Method to check if Software update is available.
	 * Cycles through the combinations of URL and description on each call.
	 */
	@Override
	public Boolean checkForUpdate() {
		// The counter is incremented before the switch, so the first call sees 1 and gets both URL
		// and description; the fourth call sees 0 and gets neither, and the cycle repeats every
		// four calls.
		counter++;
		updateURL = null;
		updateDesc = null;
		switch (counter % 4) {
		case 0:
			break;
		case 1:
		    updateURL = "https://www.updates.example/"+counter;
	        updateDesc = "This is update number:"+counter;
			break;
		case 2:
			updateDesc = "This is update number:"+counter;
			break;
		case 3:
		    updateURL = "https://www.updates.example/"+counter;
			break;
		}
		// Always reports true, even on the cycle step where both URL and description are null.
		return true;
	}
}
