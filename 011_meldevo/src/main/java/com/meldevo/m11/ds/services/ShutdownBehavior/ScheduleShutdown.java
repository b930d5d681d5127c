package com.meldevo.m11.ds.services.ShutdownBehavior;

import com.meldevo.m11.arch.ObjectId;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;

/**
 * toString gives "false" when scheduling is off or there are no entries. Otherwise it gives each
 * entry's text, joined by commas.
 */
public class ScheduleShutdown implements Serializable{
		
	/**  Used to set and get information about how to handle scheduled shutdowns.  
		The value is of type TextObject (for backward compatibility) in the
		following format: <br>
		<br>
	     "false" <br>
	     OR <br>
	     [weekly|daily|never]|[MM/dd/yyyy HH:mm:ss]|[minutes],...<br>
		<br>  
		where the start date is given in GMT and minutes is the length of the shutdown.
		
		*/

	public class ScheduleEntry implements Serializable	{
		/**
		 * This is an inner, non-static class, so each entry keeps a reference to its
		 * ScheduleShutdown. Serializing an entry therefore also serializes the whole schedule.
		 */
		boolean 	theEnable;			// enable or disable this entry
		int  		thePeriodicity;		// one of kNever, kDaily, kWeekly
		Date 		theStartDate;		// time of first occurance of this entry
		long 		theLengthMinutes;	// length, in minutes, of the shutdown
		
		public boolean getEnable(){ return theEnable;}
		public int getPeriodicity(){return thePeriodicity;}
		public Date getStartDate(){ return theStartDate;}
		public void setStartDate(Date startDate) {this.theStartDate = startDate;}
		public long getLengthMinutes(){return theLengthMinutes;}
		public String toString()	{
			String rtn = new String();
			// A disabled entry renders as an empty string, so the list can hold empty segments, as
			// in "daily|...|30,,".
			if(theEnable)		{
				// Any periodicity other than kWeekly or kDaily prints as "never".
				if (thePeriodicity == ScheduleShutdown.kWeekly)
					rtn += "weekly|";
				else if(thePeriodicity == ScheduleShutdown.kDaily)
					rtn += "daily|";
				else
					rtn += "never|";
				
				// A new formatter is made on each call because SimpleDateFormat keeps mutable
				// state and is not safe to share across threads.
				DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
				TimeZone gmt = TimeZone.getTimeZone("GMT");		//schedule entries are kept in GMT
				formatter.setTimeZone(gmt);
				
				rtn += formatter.format(theStartDate) + "|";
				rtn += theLengthMinutes;
			}
			
			return rtn;
		}
	}
	private static final String kUniqueOid = "2";
	public  static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );	

	//periodicity values
	public static final int kWeekly = 2;
	public static final int kDaily = 1;
	public static final int kNever = 0;

	private boolean theEnable = false;
	private Vector theSchedule = new Vector();

	public boolean getEnable(){ return theEnable; }
	public void setEnable(boolean enable){ theEnable = enable; }

	public void addEntry(boolean enable, int periodicity, Date startTime, long lengthMinutes)	{
		ScheduleEntry newEntry = new ScheduleEntry();

		// An enabled entry switches the whole schedule on, but a disabled entry never switches it
		// off.
		if(enable)
			theEnable = true;

		newEntry.theEnable = enable;
		newEntry.thePeriodicity = periodicity;
		newEntry.theStartDate = startTime;
		newEntry.theLengthMinutes = lengthMinutes;
		
		theSchedule.add(newEntry);
	}

	public void removeEntry(boolean enable, int periodicity, Date startTime, long lengthMinutes){
		for (Iterator it = theSchedule.iterator(); it.hasNext(); ){
			ScheduleEntry se = (ScheduleEntry) it.next();
			// Every entry matching all four fields is removed, so duplicates go together. The
			// schedule's enable flag is left as it is.
			if (	   se.theEnable == enable
					   && se.thePeriodicity == periodicity
					   && (se.theStartDate == null ? startTime == null : se.theStartDate.equals(startTime))
					   && se.theLengthMinutes == lengthMinutes		) {
				it.remove();
			}
		}
	}

	public Iterator iterator()	{	return theSchedule.iterator();  }
	public int numEntries()		{	return theSchedule.size();		}
	public ScheduleEntry getEntry(int i){ return (ScheduleEntry)theSchedule.elementAt(i); }

	public String toString()	{
		String rtn = new String();
		Iterator e = theSchedule.iterator();
		//no entries in schedule
		if (theEnable == false || numEntries() == 0)
			rtn = "false";
		//theres an entry
		else {
			while( e.hasNext()) {
				rtn += ((ScheduleEntry) e.next() ).toString();
				if( e.hasNext() )
					rtn += ",";
			}
		}
		
		return rtn;
	}
}
