package com.meldevo.m11.components.EnergyUsage;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Date;

/**
 * This filter is meant to filter out files last modified more than a year
 * before a supplied date. It implements the FilenameFilter interface.
 *
 */

public class DeleteUpsLogFilesFilter implements FilenameFilter {

	private Date deleteDate;

	/**
	 * The passed Date is changed in place, so the caller's object is left a year earlier with its
	 * time set to midnight.
	 */
	public DeleteUpsLogFilesFilter( Date deleteDate ) {
		// Move deleteDate back by a year
		deleteDate.setYear( deleteDate.getYear() - 1 );

		// Make sure you get the logs deleted from the whole day
		deleteDate.setHours( 0 );
		// Milliseconds are not cleared, so the cutoff may sit up to a second past midnight.
		deleteDate.setMinutes( 0 );
		deleteDate.setSeconds( 0 );
		this.deleteDate = deleteDate;
	}

	/* (non-Javadoc)
	 * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
	 */
	public boolean accept( File dir, String name ) {
		// A missing file reports a last-modified time of zero, which is before any cutoff, so it
		// is accepted.
		Date lastModified = new Date( ( new File( dir, name ) ).lastModified() );
		if ( lastModified.before( deleteDate ) ) {
			return true;
		}
		return false;
	}

}
