package com.meldevo.m11.components.EnergyUsage;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * This filter is meant to filter out Date Range names.
 *
 */

public class DateRangeFileNameFilter implements FilenameFilter {

	/**
	 * Sorted set of "YYYY-MM.log" names, one per month touched by the range; duplicates from days
	 * in the same month collapse.
	 */
	private TreeSet<String> matchFiles;

	public DateRangeFileNameFilter( Date startDate, Date endDate ) {
		matchFiles = new TreeSet<String>();

		// You have to have the start date before the end date...
		if ( startDate.after( endDate ) ) {
			Date tempDate = startDate;
			startDate = endDate;
			endDate = tempDate;
		}

		// Get files first
		Date currentDate = startDate;
		while ( currentDate.before( endDate ) ) {
			createLogFileList( currentDate );

			// Iterate next day
			currentDate = nextDay( currentDate );
		}
		// The loop stops once the day step reaches or passes endDate, so the end month is added
		// here; start equal to end yields one name.
		createLogFileList( endDate );
	}

	/* Build files for a specific date */
	private void createLogFileList( Date date ) {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime( date );
		int year = calendar.get( Calendar.YEAR );
		int month = calendar.get( Calendar.MONTH );

		// Month from Calendar is zero-based, so add one and pad to two digits, e.g. March 2009
		// gives "2009-03.log".
		String fileName = 
			Integer.toString( year ) + "-"
			+ ( ( Integer.toString(
				month + 1 ).length() < 2 ) ? "0"
					+ Integer.toString( month + 1 ) 
					: Integer.toString( month + 1 ) )
					+ ".log";
		matchFiles.add( fileName );
	}

	protected Date nextDay( Date date ) {
		long timeInMilli = date.getTime();
		// Adds a fixed 24 hours, so on daylight-saving days the result lands an hour off midnight;
		// only the month is read from it.
		final int millSecInDay = 86400000;

		// Next Day
		timeInMilli +=  millSecInDay;
		date = new Date( timeInMilli );

		return date;
	}

	/* (non-Javadoc)
	 * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
	 */
	public boolean accept( File dir, String name ) {
		Iterator fileIt = matchFiles.iterator();
		while ( fileIt.hasNext() ) {
			// Match is by exact name only; the directory is ignored.
			if ( name.equals( fileIt.next() ) ) {
				return true;
			}
		}

		return false;
	}

}
