package com.meldevo.m11.components.DataLogger.Logger;

import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.ds.services.dataLoggingGroup.DataLogColumn;
import com.meldevo.m11.ds.services.dataLoggingGroup.DataLogRecord;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class records data in a FileLogger.
 * When logging is enabled, a SampleTimer is created that periodically (as specified by
 * theSampleRate) requests a sample of the configured objects.
 * Each data line of the log file is one sample, formatted by DataLogRecord from the
 * columns configured in theDataLogColumns list.
 */
public class DataLogFileLogger extends FileLogger
{
  /**
   * 1200000 ms is 20 * 60 * 1000, so one sample every 20 minutes until setSampleRate changes it.
   */
  private static final int kDefaultSampleRate = 1200000;	//default 20 minute sample rate
    
  private Vector theDataLogColumns = new Vector();			//list of DataLogColumns
  private SampleTimer theSampleTimer;
  private int theSampleRate = kDefaultSampleRate;

  /**
   * Held in seconds, not milliseconds: 2 * 7 * 24 * 60 * 60 = 1209600 seconds, or two weeks.
   */
  private static final int kTruncatePeriod = 2 * 7 * 24 * 60 * 60; //(2 weeks * 7 days * 24 hours * 60 minutes * 60 seconds)
  private int theTruncatePeriod = kTruncatePeriod;
  private boolean theTruncateEnableFlag = false;

  private IDataSource theDataSource;	//the data source to pull data from
  private Boolean theEnableLoggingFlag = Boolean.FALSE;
  /**
   * Constructor
   */
  public DataLogFileLogger()throws IOException
  {	super();
  }
    
  /**
   * This method handles channel acquired event.   The timer is reset.
   */
  public void setCommEstablished()
  {
    // The timer exists only after the first setEnableLogging call; before that there is nothing to
    // reset.
    if (null != theSampleTimer)
    {
      theSampleTimer.reset();
    }			
  }
	
  /**
   * This method handles channel lost event.
   */
  public void setCommLost()
  {
    //currently nothing happens here
  }

  /**
   * This method is used to register a data object to have its value stored in the log.
   *
   * @param	aColumn	the data object to log
   */
  public void registerDataObjectToLog (DataLogColumn aColumn)
  {
    // Columns are matched by object id, so registering a second column with the same id is ignored
    // and the first one stays.
    boolean found = false;
		
    Enumeration iterator = theDataLogColumns.elements();
    while (iterator.hasMoreElements() && found == false)
    {
      DataLogColumn col = (DataLogColumn) iterator.nextElement();
      if (col.getObjectId().equals(aColumn.getObjectId()))
      {
	found = true;
      }
    }
    if (!found)
    {
      theDataLogColumns.add(aColumn);
    }
  }
  
  /**
   * This method is used to unregister a data object.
   *
   * @param	anObjInfo	the data object to unregister
   */
  public void unregisterDataObjectToLog (DataLogColumn anObjInfo)
  {
    // Only the first column with a matching id is removed; the break also avoids skipping an
    // element after remove shifts the indexes.
    for (int i = 0; i < theDataLogColumns.size(); i++)
    {
      DataLogColumn info = (DataLogColumn) theDataLogColumns.elementAt(i);
      if (info.getObjectId().equals(anObjInfo.getObjectId()))
      {
	theDataLogColumns.remove(i);
	break;
      }
    }
  }

  /**
   * This method is used to get the list of columns to log
   * to the log file.
   *
   * @return		the list of columns of data to log
   */
  public Vector getListOfDataObjectsToLog ()
  {
    // The live list is returned, so a caller that changes it changes what the next sample records.
    return theDataLogColumns;
  }

  /**
   * This method is used to set the list of data columns (objects) to record.
   */
  public void setListOfDataObjectsToLog (Vector aVector)
  {
    // The given Vector replaces the list as is; later register and unregister calls change the
    // caller's Vector too.
    this.theDataLogColumns = aVector;
  }

  /**
   * This method is used to set the rate in milliseconds that the logger samples the data.
   *
   * @param	aSampleRate		the rate at which to log samples (in milliseconds)
   */
  public void setSampleRate(Integer aSampleRate)
  {
    theSampleRate = aSampleRate.intValue();
    // A running timer is told at once so the new rate takes effect without waiting out the old
    // interval.
    if (null != theSampleTimer)
    {
      theSampleTimer.setSampleRate(theSampleRate);
    }
  }
  
  /**
   * This method is used to get the rate at which the logger samples the data
   *
   * @return			the sample rate in milliseconds
   **/
  public Integer getSampleRate()
  {
    return new Integer(theSampleRate);
  }

  /**
   * This method is used to set the period in seconds that the logger keeps samples of the data.
   * This is not the same as SampleRate.
   *
   * @param	aTruncatePeriod		the period for which samples are kept (in seconds)
   */
  public void setTruncationPeriod(Integer aTruncatePeriod)
  {
    theTruncatePeriod = aTruncatePeriod.intValue();
  }
  
  /**
   * This method is used to get the period for which the logger keeps samples of the data
   *
   * @return			the truncation period in seconds
   **/
  public Integer getTruncationPeriod()
  {
    return new Integer(theTruncatePeriod);
  }

  /**
   * This method is used to enable the truncation period.
   *
   * @param	anEnableTruncation			TRUE to enable truncation of old log file samples
   */
  public void setEnableTruncation(Boolean anEnableTruncation)
  {
    theTruncateEnableFlag = anEnableTruncation.booleanValue();
  }
  
  /**
   * This method is used to get the state of Enable Truncation.
   *
   * @return			TRUE when truncation of old log file samples in enabled
   **/
  public Boolean getEnableTruncation()
  {
    return new Boolean(theTruncateEnableFlag);
  }
  
  /**
   * This method is used to truncate a file from the oldest event in the file up to
   * but not including any event with a date tag equal to the aDate parameter.
   *
   * @param		aDate		the oldest date/time to keep in the file
   **/
  public void truncateFileByDate(Date aDate) throws IOException
  {
    purgeFile(new DataLogPurgeFilter(aDate));
  }

  /**
   * This method is used to truncate a file from the oldest event in the file up to
   * but not including any event with a date/time that is older then truncatePeriod seconds.
   * Nothing happens unless truncation is enabled.
   */
  public synchronized void truncateFileByPeriod()throws IOException
  {
    // An empty log has no first record to parse, so size zero skips truncation entirely.
    if (theTruncateEnableFlag && size() != 0)
    {
      // Only the first data line is checked; it is treated as the oldest, so the whole file is
      // rewritten only when that record is older than the cut-off.
      DataLogRecord record = (DataLogRecord)getElementAt(0);
      long nowMsec = System.currentTimeMillis();
      // The cast to long comes before multiplying, so a large period in seconds cannot overflow
      // int; two weeks gives 1209600000 ms.
      long sample_msec = ((long)theTruncatePeriod * 1000);
      Date truncate_date =   new Date(nowMsec - sample_msec);

      if (record.getDate().before(truncate_date))
      {
	truncateFileByDate(truncate_date);
      }
    }
  }

  /**
   * This method is used to get the collected sample data.
   *
   * @return		a FileLogAccessor
   */
  public Object getLoggedData()
  {
    try
    {
      // Old samples are dropped before the accessor is built so readers never see expired lines;
      // an I/O failure here is ignored and the data is returned untruncated.
      truncateFileByPeriod();
    }
    catch (IOException e)
    {
    }
    return super.getLoggedData();
  }

  /**
   * This method is used to take a data sample right now
   */
  public void explicitSample()throws IOException
  {
    // A failed sample writes no line, but truncation below still runs on every call.
    DataLogRecord drecord = new DataLogRecord(theDataLogColumns);
    boolean success = drecord.takeSample(theDataSource);
    if (success)
    {
      DataLogRecord record = drecord;
      // The header is passed every time, but appendLine writes it only when it creates a new file.
      appendLine(record.formatHeader(), record.formatLine());
    }
    truncateFileByPeriod();
  }

  /**
   * This method allows data samples to be take from the configured objects at
   * the current sample rate.
   */
  public void setEnableLogging(Boolean anEnableLogging)
  {
    theEnableLoggingFlag = anEnableLogging;
    // The first call creates and starts the timer with the current data source and rate; later
    // calls only pause or resume it, so a data source or rate set after this reaches the timer
    // only through setSampleRate.
    if (theSampleTimer == null)
    {
      theSampleTimer = new SampleTimer(theDataSource, theSampleRate, anEnableLogging);
      theSampleTimer.start();
    }
    else
    {
      if (theEnableLoggingFlag.booleanValue() )
      {
	theSampleTimer.resumeLogging();
      }
      else
      {
	theSampleTimer.pauseLogging();
      }
    }
  }
  
  /**
   * This method is used to get the state of Enable Logging.
   *
   * @return		Boolean
   */
  public Boolean getEnableLogging()
  {
    return theEnableLoggingFlag;
  }

  /**
   * This method is used to get a DataLogRecord at the specified line number.  Line zero
   * corresponds to the first data line after the column names.  The actual data is on one file line.
   *
   * @param	aLineNumber	index of an actual data event
   *
   * @return		a DataLogRecord at the specified lineNumber
   */
  public Object getElementAt(int aLineNumber)throws IOException
  {
    // Each line is parsed against the current column list, so changing the columns changes how
    // older lines are read.
    DataLogRecord record = new DataLogRecord(theDataLogColumns);
    record.parseLine(getLineAt(aLineNumber));
    return record;
  }

  public void setDataSource(IDataSource aDataSource)
  {
    theDataSource = aDataSource;
  }

  /**
   * Retrieves the number of samples in the log file.
   *
   * @return the number of samples as an Integer
   */
  public Integer getCount() 
  {
    Object result = null;
    return new Integer(super.size());
  }  

  /**
   * Retrieves the samples in the log file between startIndex and endIndex.
   *
   * @param startIndex first object to start looking
   * @param endIndex last object to stop looking
   * @param order The string "ASC" denotes you want them from oldest to newest.
   * 		  The string "DESC" denotes you want them from newset to oldest.
   *
   * @return a Vector of samples, or null if either index is missing
   */
  public Object getRange(Integer startIndex, Integer endIndex, String order)
  {
    Object result = null;
    // A missing index gives a null result instead of an empty range.
    if( startIndex != null && endIndex != null )
    {
      result = getRangeLoggedData( startIndex, endIndex, order );
    }
    return result;
  }

  /**
   * This class is used to filter out records from the log file at purge
   */
  public class DataLogPurgeFilter extends PurgeFilter
  {
    private Date theChopDate;

    /**
     * Constructor
     *
     * @param	aDate 	date
     */
    public DataLogPurgeFilter(Date aDate)
    {
	super();
	theChopDate = aDate;
    }
    
    /**
     * This method is used to determine if a record should be discarded.
     *
     * @param	aLine		the record to examine
     *
     * @return	TRUE	the record should be discarded
     *	FALSE	the record should be saved
     */
    public boolean discardRecord(String aLine)
    {
      DataLogRecord record = new DataLogRecord(theDataLogColumns);
      record.parseLine(aLine);
      // Records strictly older than the chop date are dropped; a record stamped exactly at that
      // date is kept.
      return record.getDate().compareTo(theChopDate) < 0;
    }
  }
}
