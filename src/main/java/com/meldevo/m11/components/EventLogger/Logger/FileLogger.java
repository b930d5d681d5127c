package com.meldevo.m11.components.EventLogger.Logger;

import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.debug.util.ParameterDebugModel;
import com.meldevo.m11.debug.util.StackTraceDebugModel;
import com.meldevo.m11.ds.services.eventLoggingGroup.ILogAccessor;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
* FileLogger logs objects to a serialized log file.
*<br><br>
* props logFileMaximumSize default = 1000
* props logFileLocation default = EventLog
*/

public class FileLogger
{

  /**
   * Entry count, not bytes: pruning compares it with the number of logged objects.
   */
  private static final int kDefaultLogFileMaximum = 1000;

  private static final String kClassName = "FileLogger";

  private   static   final    String kDefaultLogFile             = "EventLog";

  /**
   * Relative name, resolved against the process working directory.
   */
  private String          theLogFileName    = kDefaultLogFile;
  private ObjectOutputStream          theOutputStream   = null;
  private ObjectInputStream          theInputStream    = null;
  private int                         theMaximumFileSize= kDefaultLogFileMaximum;
  private Vector                      theLoggedData     = null;

  // ----------------------------------------------------------------------------

  /**
  * FileLogger Constructor<br>
  * Prepares the FileLogger to log data to file "EventLog"
  * <br>
  * <br>
  * @exception IOException  if there was a problem opening accessing log file
  */
  public FileLogger() 
    throws IOException 
  {
    // The file is loaded before it is rewritten, so existing entries survive construction; a
    // missing file gives an empty log.
    theLoggedData = read_all_data(); 
    prepare_for_output();
  } // FileLogger()

  // ----------------------------------------------------------------------------

  /**
  * FileLogger Constructor<br>
  * Prepares the FileLogger to log data to the file name "filename"
  * <br>
  * <br>
  * @exception IOException  if there was a problem opening accessing log file
  */
  public FileLogger( String fileName )
    throws IOException 
  {
    // A null name fails construction instead of falling back to the default file.
    if ( fileName != null )
    {
      theLogFileName = fileName;
      theLoggedData = read_all_data();
      prepare_for_output();
    }
    else
    {
      throw new IOException( );
    }
  } // FileLogger()
  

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
      // Pruning runs before the write, so the log can reach the maximum but a new entry never
      // lands on a full log.
      prune_log_file();
      save_data( anEvent );
    }
    catch ( IOException anIOException )
    {
      StackTraceDebugModel model = new StackTraceDebugModel(anIOException);
        if ( M11Debug.Development )
          M11Debug.log( M11Debug.kSeverityDevelopment, kClassName 
                    , "log: bad write" );
        if ( M11Debug.Development )
          M11Debug.log( M11Debug.kSeverityDevelopment, model
                          , " ");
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
    // No range check. Zero or less makes every later log call prune, and a non-positive value can
    // also make the loop in prune_log_file start at or past the end.
    theMaximumFileSize = aValue;
    prune_log_file();
  }

  // ---------------------------------------------------------------------------

  /**
  * Sets the LogFileLocation property.<br>
  * <br>
  * <br>
  * @param aValue : File location to log data.
  * @exception InvalidValueException is thrown if the log file cannot be
  *                                  prepared at the new location.
  */
  public void setLogLocation( String aValue )
    throws InvalidValueException
  {
    try
    {
      // Streams on the old file must be closed before the name changes, or they would stay open on
      // the old file.
      close_log();
      theLogFileName = aValue;
        // Rewrites every in-memory entry into the new location, which replaces any file already
        // there.
        prepare_for_output();
    }
    catch (IOException anIOException)
    {
      throw new InvalidValueException("setLogLocation: Bad File Name");
    }    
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
    // The in-memory copy is cleared before prepare_for_output, so the recreated file holds only a
    // stream header.
    theLoggedData.removeAllElements();
    prepare_for_output();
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
      // Every write closes the stream, so each save reopens it, and that rewrites the whole file
      // from theLoggedData.
      if ( null == theOutputStream )
        prepare_for_output();
      theOutputStream.writeObject( aData );
      theOutputStream.flush();
      // The entry is added only after the write and flush succeed, so a failed write leaves memory
      // unchanged.
      theLoggedData.addElement( aData );
      close_log();
    }
    catch ( IOException aIOException )
    {
      StackTraceDebugModel model = new StackTraceDebugModel(aIOException);
        if ( M11Debug.Development )
          M11Debug.log( M11Debug.kSeverityDevelopment, kClassName 
                    , "log: bad write" );
        if ( M11Debug.Development )
          M11Debug.log( M11Debug.kSeverityDevelopment, model
                          , " ");
    }

  } // save_data()

  // ----------------------------------------------------------------------------

  /*
  * Private method to prune the log file in order to conserve memory
  */
  private void prune_log_file()
    throws IOException
  {
    // Takes a copy because eraseLog clears theLoggedData, and the copy is what the kept entries
    // are read from.
    Vector  stored_data = get_all_data();
    int     i;
    int     total_number_of_elements, number_of_items_to_keep;
    Object  aData;

    if ( stored_data.size() >= theMaximumFileSize )
    {
      total_number_of_elements = stored_data.size();
      eraseLog();
      try
      {
        // Keeps the newest max/3 entries. With 1000 stored and a maximum of 1000, the start index
        // is 333, so entries 333 to 999 (667 of them) are rewritten.
        number_of_items_to_keep = total_number_of_elements - theMaximumFileSize + (theMaximumFileSize/3);
        for ( i = number_of_items_to_keep; i < total_number_of_elements; i++ )
        {
          aData = stored_data.elementAt( i );
          // Each save rewrites the whole file, so the cost grows with the square of the number of
          // kept entries.
          save_data( aData );
        }
      }
      catch ( Exception anException )
      {
        ParameterDebugModel model = new ParameterDebugModel(new Integer(total_number_of_elements));
          if ( M11Debug.Development )
            M11Debug.log( M11Debug.kSeverityDevelopment, kClassName 
                    , "prune_log_file: cannot write data, total_number_of_elements" );
          if ( M11Debug.Development )
            M11Debug.log( M11Debug.kSeverityDevelopment, model
                            , " ");
      }
    }

  } // prune_log_file()

  // --------------------------------------------------------------------------

  /*
  * Private method to close the log file
  */
  private void close_log()
  {
    try
    {
      if ( theOutputStream != null )
      {
        theOutputStream.close();
        theOutputStream = null;
      }
      if ( theInputStream != null )
      {
        theInputStream.close();
        theInputStream = null;
      }
    }
    catch ( IOException anIOException )

    {
          if ( M11Debug.Development )
            M11Debug.log( M11Debug.kSeverityDevelopment, kClassName 
                    , "close_log: cannot close log file" );
    }
  } // close_log()

  // ---------------------------------------------------------------------------

  /*
  * Private method to get a copy of the logged data
  */
  private Vector get_all_data()
    
  {
    // A shallow clone: the Vector is new, but the logged objects are shared with the log.
    return (Vector)theLoggedData.clone();
  }

  // ---------------------------------------------------------------------------
  
  /*
  * Private method to read all data from the log file
  * @return : the vector holding the file contents
  */
  private Vector read_all_data()
    throws IOException
  {
    Vector      aNewDataVector = new Vector();
    Object      obj;

    // Any open stream is dropped so the read starts at the beginning of the file.
    close_log();

    try
    {
      obj = read_next_element();
      while ( obj != null )
      {
        aNewDataVector.addElement( obj );
        obj = read_next_element();
      }         
    }
    catch( EOFException anEOFException )
    {
      ; // Do nothing
    }
    catch( java.io.FileNotFoundException anFNFException )
    {
      ; // Do nothing
    }

    return aNewDataVector;

  } // read_all_data()

  // ----------------------------------------------------------------------------

  /*
  * Private method to read elements of the specified log file
  * @return :   null if there is no data.  Otherwise return Object.
  */
  private Object read_next_element()
    throws IOException
  {
    Object currObject = null;

    if ( theInputStream == null )
    {
      try // to open the ObjectInputStream if not already open
      {                        
        theInputStream = new ObjectInputStream( 
                                    new FileInputStream( theLogFileName ) );
      }
      catch ( java.io.FileNotFoundException anFNFException )
      {
        // Rethrown so read_all_data can treat a missing file as empty.
        throw anFNFException;
      }
      catch ( EOFException anEOFException )
      {                        
          if ( M11Debug.Development )
            M11Debug.log( "read_next_element: Can't open stream, no data." + anEOFException );
          if ( M11Debug.Development )
            M11Debug.log( M11Debug.kSeverityDevelopment, anEOFException);
          throw anEOFException;
      }
      catch ( IOException anIOException )
      {                        
        // Other open failures, such as a corrupted stream header, are passed on so the file is
        // not rewritten empty.
        ParameterDebugModel model = new ParameterDebugModel(theLogFileName);
          if ( M11Debug.Development )
            M11Debug.log( M11Debug.kSeverityDevelopment, kClassName 
                    , "read_next_element: Bad filename, theLogFileName" );
          if ( M11Debug.Development )
            M11Debug.log( M11Debug.kSeverityDevelopment, model
                            , " ");
        throw anIOException;
      }
    }
    // Now that the stream is open, read the data

    try
    {
      // A null result from readObject also ends the caller's loop, so a stored null ends the read
      // early.
      if ( theInputStream != null ) 
        currObject = theInputStream.readObject();
    }
    catch ( ClassNotFoundException aCNFException )
    {                        
      StackTraceDebugModel model = new StackTraceDebugModel(aCNFException);
        if ( M11Debug.Development )
          M11Debug.log( M11Debug.kSeverityDevelopment, kClassName 
                  , "read_next_element: " );
        if ( M11Debug.Development )
          M11Debug.log( M11Debug.kSeverityDevelopment, model
                          , " ");
      return read_next_element();    // skip the unknown record, keep the later ones
    }

    return currObject;

  } // read_next_element()

  // ----------------------------------------------------------------------------

  /* prepare_for_output
  *
  * set up the driver for output
  */
  private void prepare_for_output()
    throws IOException
  {
    Object aData = null;
    Enumeration aDataEnum;
    Vector aNewDataVector = get_all_data();

    // Deletes the file, then writes the header and all current entries again, so the file always
    // mirrors theLoggedData.
    delete_all_logged_data();
    FileOutputStream file_out_stream = new FileOutputStream(theLogFileName);
    theOutputStream = new ObjectOutputStream( file_out_stream );
    aDataEnum = aNewDataVector.elements();
    while ( aDataEnum.hasMoreElements() )
    {
      theOutputStream.writeObject( aDataEnum.nextElement() );
    }
    theOutputStream.flush();

  } // prepare_for_output

  
  // ---------------------------------------------------------------------------

  /*
  * Private method to delete the current log file
  */
  private void delete_all_logged_data()
  {
      {
        // Closes before deleting because an open stream can stop the file from being removed on
        // some platforms.
        close_log();
        File aFile = new File(theLogFileName);
        // A failed delete is ignored; the FileOutputStream that follows truncates the file anyway.
        aFile.delete();
        close_log();
      }
  } // delete_all_logged_data()

} // public class FileLogger
