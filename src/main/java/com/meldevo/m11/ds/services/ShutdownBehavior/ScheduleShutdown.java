/*
 * Keeps a master enable flag and an ordered list of shutdown schedule entries, each with a
 * periodicity, start time, length in minutes, name and targeted outlet group numbers. addEntry
 * builds each entry and fills its fields directly, and it also turns the master flag on when the
 * new entry is enabled. Entries are removed either by index or by matching their enable flag,
 * periodicity, start time and length. toString renders the schedule as comma-separated,
 * pipe-delimited entry records, or as "false" when the schedule is disabled or empty.
 */
package com.meldevo.m11.ds.services.ShutdownBehavior;

import com.meldevo.m11.arch.ObjectId;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;

public class ScheduleShutdown implements Serializable
{
    private static final long serialVersionUID = 8684837519109626478L;

    private static final String kUniqueOid = "2";
    /**
     * The id is the group's id followed by ".2".
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid +"."+ kUniqueOid);

    /**
     * Master flag; addEntry can set it but never clears it, so only setEnable turns it off.
     */
    private boolean theEnable = false;
    /**
     * Holds ScheduleEntry objects in insertion order; index-based methods address this order.
     */
    private Vector theSchedule = new Vector(); // list of ScheduleEntrys

	public boolean getEnable()
    {
		return theEnable;
	}

	public void setEnable(boolean theEnable)
    {
		this.theEnable = theEnable;
	}

    public void addEntry(boolean a_Enable, int a_Periodicity, Date a_startTime, long a_LengthMins)
    {
        // The short form gives the entry an empty name and a fresh, empty group list.
        addEntry(a_Enable, a_Periodicity, a_startTime, a_LengthMins, "", new ArrayList<Integer>());
    }

    public void addEntry(boolean a_Enable, int a_Periodicity, Date a_startTime, long a_LengthMins, 
                         String a_Name, ArrayList<Integer> a_TargetedOutletGroups)
    {
        ScheduleEntry entry = new ScheduleEntry();
		// Adding a disabled entry leaves the master flag as it was.
		if(a_Enable)
			theEnable = true;

        entry.theEnable = a_Enable;
        entry.thePeriodicity = a_Periodicity;
        entry.theStartDate = a_startTime;
        entry.theLengthMinutes = a_LengthMins;
        entry.name = a_Name;
        entry.theTargetedOutletGroups = a_TargetedOutletGroups;

        theSchedule.add(entry);
    }

    public void removeEntry(boolean a_Enable, int a_Periodicity, Date a_startTime, long a_LengthMins)
    {
        Iterator iterator = theSchedule.iterator();
        ScheduleEntry entry;
        while(iterator.hasNext())
        {
            entry = (ScheduleEntry) iterator.next();
            // Name and targeted groups are not compared, so every entry matching these four values
            // is removed, duplicates included.
            if (entry.theEnable == a_Enable && entry.thePeriodicity == a_Periodicity
                && entry.theStartDate.equals(a_startTime) && entry.theLengthMinutes == a_LengthMins)
            {
                iterator.remove();
            }
        }
    }

    public Iterator iterator()
    {
        return theSchedule.iterator();
    }

    public int numEntries()
    {
        return theSchedule.size();
    }

    public ScheduleEntry getEntry(int a_index)
    {
        // Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside 0..size-1;
        // deleteEntry does the same.
        return(ScheduleEntry) theSchedule.elementAt(a_index);
    }

    public void deleteEntry(int a_index)
    {
        theSchedule.removeElementAt(a_index);
    }

    public String toString()
    {
        Iterator iterator = theSchedule.iterator();

        String out = new String();
        // Either condition yields "false", whatever the entries hold.
        if(!theEnable || numEntries() ==0)
        {
            out = "false";
            return out;
        }

        while(iterator.hasNext())
        {
            out += ((ScheduleEntry) iterator.next()).toString();
            // A disabled entry renders as an empty string, so the result can contain empty slots,
            // e.g. ",weekly|..." when the first of two entries is disabled.
            if(iterator.hasNext())
                out += ",";
        }
        return out;
    }

	/**
	 * Periodicity codes stored in ScheduleEntry.thePeriodicity; entry rendering treats any other
	 * value as never.
	 */
	public static final int kNever = 2;
	public static final int kWeekly = 1;
    public static final int kDaily = 0;

	public static final String kNeverString = "never";
	public static final String kWeeklyString = "weekly";
    public static final String kDailyString = "daily";

    /**
     * A non-static inner class, so each entry refers to its enclosing schedule, and serializing an
     * entry also serializes that schedule.
     */
    public class ScheduleEntry implements Serializable
    {
        private static final long serialVersionUID = 3225238401755107643L;

        boolean theEnable;
        int thePeriodicity;
        Date theStartDate;
        long theLengthMinutes;
        String name;
        ArrayList<Integer> theTargetedOutletGroups;

    	public boolean getEnable()
        {
		return theEnable;
	}

	public int getPeriodicity()
        {
		return thePeriodicity;
	}

	public Date getStartDate()
        {
		return theStartDate;
	}

        public void setName(String a_name)
        {
            name = a_name;
        }

        public String getName()
        {
            // Null is reported as an empty string.
            return name !=null ? name : "";
        }

	public void setStartDate(Date d)
        {
		theStartDate= d;
	}

	public long getLengthMinutes()
        {
		return theLengthMinutes;
	}

        public ArrayList<Integer> getTargetedOutletGroups()
        {
            return theTargetedOutletGroups;
        }

        public void setTargetedOutletGroups(ArrayList<Integer> a_TargetedOutletGroups)
        {
            theTargetedOutletGroups=a_TargetedOutletGroups;
        }

	public String toString()
        {
            String out = new String();
            // Disabled entries produce no text at all.
            if(!theEnable)
            {
                return out;
            }
            
            if(thePeriodicity == kWeekly)
                out += ScheduleShutdown.kWeeklyString + "|";
            else if(thePeriodicity == ScheduleShutdown.kDaily)
                out += ScheduleShutdown.kDailyString + "|";
            else
                out += ScheduleShutdown.kNeverString + "|";

            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

            // The start time is always written in GMT, whatever the JVM's default zone is.
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            out += format.format(theStartDate) + "|";
            // The record reads periodicity|start|length|name|groups, e.g.
            // "daily|<start>|30|Nightly|[1, 2]".
            out += theLengthMinutes + "|";
            out += name + "|";
            // A null group list is written as "[]", the same as an empty list.
            if (theTargetedOutletGroups != null)
            {
                out += theTargetedOutletGroups.toString();
            }
            else
            {
                out += new String("[]");
            }
            return out;
	}

    }
}
