package com.meldevo.m11.components.EventLogger.Logger;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.services.eventLoggingGroup.ILogAccessor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

/**
* TextFileLogger logs events as lines of text to a log file.
*<br><br>
* props logFileMaximumSize default = 1000
* props logFileLocation default = EventLog.txt
*/

public class TextFileLogger
{

  private static final int kDefaultLogFileMaximum = 1000;

  private   static   final    String kDefaultLogFile             = "EventLog.txt";
  /**
   * The old serialized log. It is merged into the text log and deleted when a logger is built.
   */
  private   static   final    String kOldEventLogFile = "EventLog";
  private   static   final    String kTimeFormatPattern = "HH:mm:ss";
  private   static   final    String kDateFormatPattern = "MM/dd/yyyy";

  /**
   * Relative name, resolved against the working directory.
   */
  private String          theLogFileName    = kDefaultLogFile;

  private int                         theMaximumFileSize= kDefaultLogFileMaximum;
  private Vector                      theLoggedData     = null;

  // ----------------------------------------------------------------------------

  /**
  * TextFileLogger Constructor<br>
  * Prepares the TextFileLogger to log data to file "EventLog.txt"
  * <br>
  * <br>
  * @exception IOException  if there was a problem opening accessing log file
  */
  public TextFileLogger()
    throws IOException 
  {
    // The merge must run before the read so the converted old entries are included in the initial
    // load.
    mergeUpdatedEventLog();
    theLoggedData = read_all_data(); 
  } // TextFileLogger()

  // ----------------------------------------------------------------------------

  /**
  * TextFileLogger Constructor<br>
  * Prepares the TextFileLogger to log data to the file name "filename"
  * <br>
  * <br>
  * @exception IOException  if there was a problem opening accessing log file
  */
  public TextFileLogger( String fileName )
    throws IOException 
  {
    if ( fileName != null )
    {
      theLogFileName = fileName;
      mergeUpdatedEventLog();
      theLoggedData = read_all_data();
    }
    else
    {
      // A null name fails construction instead of falling back to the default file.
      throw new IOException();
    }
  } // TextFileLogger()
  

  // ----------------------------------------------------------------------------

  /**
  * Logs anEvent to the current location specified by the log location property.
  * <br>
  * <br>
  * @param anEvent : Object to be logged.
  */
  public void log( Object anEvent )
    throws InvalidValueException
  {
    try
    {
      // Pruning runs first, so the stored entries never go past the maximum once an entry has been
      // added.
      prune_log_file();
      save_data( anEvent );
    }
    catch ( IOException anIOException )
    {
      if (M11Debug.Development)
      {
          M11Debug.log(anIOException.toString());
      }
    }

  } // log()

  // ---------------------------------------------------------------------------

  /**
  * Sets the LogFileMaximumSize property.<br>
  * <br>
  * @param aValue : a value greater than zero.
  * @exception IOException
  */
  public void setLogMaximumSize( int aValue )
    throws IOException
  {
    // No range check. A value of zero or less makes every later log call prune.
    theMaximumFileSize = aValue;
    prune_log_file();
  }

  // ---------------------------------------------------------------------------

  /**
  * Sets the LogFileLocation property.<br>
  * <br>
  * <br>
  * @param aValue : File location to log data.
  */
  public void setLogLocation( String aValue )
    throws InvalidValueException
  {
    // Later writes go to the new file, but the in-memory entries still come from the old one and
    // nothing is reread.
    theLogFileName = aValue;
  }


  // ---------------------------------------------------------------------------

  /**
  * Returns a copy of the file data.<br>
  * @return the logged events to the location specified by the LogFileLocation property.<br>
  *
  */
  public ILogAccessor getLoggedData()
    throws IOException
  {
    return new FileLogAccessor( get_all_data() );
  }

  // ---------------------------------------------------------------------------

  /**
  * Returns the location specified by the LogFileLocation property.<br>
  * @return the location specified by the LogFileLocation property
  *
  */
  public String getLocation()
  {
    return theLogFileName;
  }

  // ---------------------------------------------------------------------------

  /**
  * Returns the number specified by the MaximumFileSize property.<br>
  */
  public int getLogMaximumSize()
  {
    return theMaximumFileSize;
  } // getLogMaximumSize()

  // ---------------------------------------------------------------------------

  /**
  * Erases all data currently present in the log file
  */
  public void eraseLog() 
    throws IOException 
  {
    delete_all_logged_data();
    // If the delete gave up, old lines may stay on disk while memory is empty, and new lines are
    // appended after them.
    theLoggedData.removeAllElements();
  }


  // ---------------------------------------------------------------------------

  // PRIVATE METHODS

  // ---------------------------------------------------------------------------

  /*
  * Private method to write any data to the file
  * @param aData : data to be written to the file.
  */
  private void save_data( Object aData )
    throws InvalidValueException
  {
  	try
    {
      // Stores the formatted text instead of the object, so pruning later re-saves strings that
      // pass through unchanged.
      String aText = get_event_text(aData);
      // A write failure is logged inside appendLine and not thrown, so the line is still added to
      // memory.
      appendLine(aText);
      theLoggedData.addElement(aText);
    }
    catch (Exception aException) {
        if (M11Debug.Development)
      {
          M11Debug.log(aException.toString());
      }
    }
  } // save_data()

  // ----------------------------------------------------------------------------

  // Formats an event as "date<TAB>time<TAB>text"; strings are used as they are.
  private String get_event_text(Object aData) {
	String formattedEvent = null;
  	// A null event returns null; appendLine then skips it, and save_data still adds the null to
  	// memory.
  	if (aData == null)
    {
    	return formattedEvent;
    }
    
  	// Strings are used as they are, so text lines from the file keep their original format when
  	// pruning re-saves them.
  	if (aData instanceof String) {
        formattedEvent = (String) aData;
    } else {
      StringBuffer formattedEventBuffer = new StringBuffer();
      try {
        // Anything that is neither a String nor an Event fails this cast; the catch then leaves
        // the buffer empty and an empty line is logged.
        Event aEvent = (Event)aData;
        Date aTimeStamp = aEvent.getTimestamp();
        IFormatter aFormatter = aEvent.getFormatter();
        // New formatters are built on each call, and they use the default time zone.
        SimpleDateFormat aDateFormatter = new SimpleDateFormat(kDateFormatPattern);
        SimpleDateFormat aTimeFormatter = new SimpleDateFormat(kTimeFormatPattern);
        formattedEventBuffer.append(aDateFormatter.format(aTimeStamp));
        formattedEventBuffer.append("\t");
        formattedEventBuffer.append(aTimeFormatter.format(aTimeStamp));
        formattedEventBuffer.append("\t");
        // If formatting fails partway, whatever fields were already appended are still returned.
        formattedEventBuffer.append(aFormatter.format(aEvent, Locale.getDefault()));
	  } catch (Exception anException) {
          if ( M11Debug.Development )
    	    M11Debug.log("Unable to format log event due to:"+anException.toString());
      }
      formattedEvent = formattedEventBuffer.toString();
    }
  	return formattedEvent;
  }


  /*
  * Private method to prune the log file in order to conserve memory
  */
  private void prune_log_file()
    throws IOException
  {
    Vector  stored_data = get_all_data();
    int     i;
    int     total_number_of_elements, number_of_items_to_keep;
    Object  aData;

    // Counted in lines: one entry per line, as read by read_all_data.
    if ( stored_data.size() >= theMaximumFileSize )
    {
      total_number_of_elements = stored_data.size();
      // The copy taken above is what the surviving lines are rewritten from, after the file and
      // memory are cleared.
      eraseLog();
      try
      {
        // Keeps the newest max/3 lines. With 1000 lines and a maximum of 1000, lines 333 to 999
        // are written again.
        number_of_items_to_keep = total_number_of_elements - theMaximumFileSize + (theMaximumFileSize/3);
        for ( i = number_of_items_to_keep; i < total_number_of_elements; i++ )
        {
          aData = stored_data.elementAt( i );
          save_data( aData );
        }
      }
      catch ( Exception anException )
      {
            if ( M11Debug.Development )
              M11Debug.log(anException.toString());
      }
    }

  } // prune_log_file()


  // ---------------------------------------------------------------------------

  /*
  * Private method to get a copy of the logged data
  */
  private Vector get_all_data()
  {
    return (Vector)theLoggedData.clone();
  }

  // ---------------------------------------------------------------------------
  
  /*
  * Private method to read all lines from the log file
  * @return : the vector holding the file contents
  */
  private Vector read_all_data()
    throws IOException
  {
    Vector      aNewDataVector = new Vector();
    String      aText;
  	BufferedReader bufferedReader;

  	try {
      // The file is read in the platform default charset.
      bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(theLogFileName)));
      aText = bufferedReader.readLine();
  	  while (aText != null) {
            aNewDataVector.addElement( aText );
            aText = bufferedReader.readLine();
      }
      bufferedReader.close();
  	} catch( java.io.FileNotFoundException anFNFException ) {
  		// Do nothing
  	} catch (IOException anIOException) {
        // The original I/O error detail is replaced by a plain IOException.
        throw new IOException();
    } catch ( Exception anException ) {
  		// Do Nothing
  	}

    return aNewDataVector;

  } // read_all_data()


  /*
  * Appends a line of text to the log file
  */
  synchronized void appendLine(String aLine) {
    // Opens in append mode each time, so no handle stays open between writes.
    if (aLine != null) {
      try {
        FileWriter aFileWriter = new FileWriter(theLogFileName, true);
        BufferedWriter aBufferedWriter = new BufferedWriter(aFileWriter);
        aBufferedWriter.write(aLine);
        aBufferedWriter.newLine();
        aBufferedWriter.close();
      } catch (Exception anException) {
          if ( M11Debug.Development )
         M11Debug.log(anException.toString());
      }
    }
  }

  // ---------------------------------------------------------------------------

  /*
  * Private method to delete the current log file
  */
  private synchronized void delete_all_logged_data()
  {
  	try {
      File aFile = new File(theLogFileName);
      int count = 0;
      // Retries for up to about 3 seconds (30 tries, 100 ms apart), in case another handle still
      // holds the file. If it still fails, it gives up quietly.
      while ((count < 30) && (false == aFile.delete())) {
        count++;
        Thread.currentThread().sleep(100);
      }
    } catch (Exception anException) {
        if ( M11Debug.Development )
        M11Debug.log(anException.toString());
  	}
  }

  // Converts the old serialized event log into text lines and deletes it.
  private boolean mergeUpdatedEventLog() {
    boolean mergeSuccessful = false;
	Vector eventsFileDataVector = new Vector();
    File aEventsFile;

    Object eventObject;
    ObjectInputStream inputStream = null;
  	// A missing old file throws FileNotFoundException, which reaches the last catch and returns
  	// false.
  	try {
  	  inputStream = new ObjectInputStream(new FileInputStream(kOldEventLogFile));
  	  eventObject = inputStream.readObject();
  	    while (eventObject != null) {
          eventsFileDataVector.addElement(eventObject);
          eventObject = inputStream.readObject();
  	  }
  	} catch (java.io.StreamCorruptedException aSCException) {
        // ignore
    } catch (EOFException anEOFException) {
        // Closes the stream before deleting, because an open handle can block the delete.
        if (inputStream != null) {
          try {
            inputStream.close();
            inputStream = null;
  	      } catch (Exception anException) {
              // Do Nothing
          }
        }
        try {
    	  Enumeration dataEnum = eventsFileDataVector.elements();
          while (dataEnum.hasMoreElements()) {
            appendLine(get_event_text(dataEnum.nextElement()));
          }
		  int count = 0;
		  aEventsFile = new File(kOldEventLogFile);
          while ((count < 30) && (false == aEventsFile.delete())) {
            count++;
            // The same retry as delete_all_logged_data: up to 30 tries, 100 ms apart.
            Thread.currentThread().sleep(100);
          }
          // Set even if the delete failed, in which case the old file is converted again on the
          // next start and the lines are duplicated.
          mergeSuccessful = true;

        } catch (Exception anException) {
            // Do Nothing
        }
  	} catch( Exception anException ) {
    	// Do Nothing
    }

    return mergeSuccessful;
  }

} // public class TextFileLogger
