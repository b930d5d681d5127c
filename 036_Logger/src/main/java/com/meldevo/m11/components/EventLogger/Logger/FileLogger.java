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
 * Keeps the whole log in memory in theLoggedData and mirrors it in one file of serialized objects.
 * Every new ObjectOutputStream writes its own stream header, so the file is never appended to by a
 * second stream. It is deleted and rewritten from memory instead.
 */
public class FileLogger {
	/** The class name. 
	 * @associates String
	 * @supplierCardinality 1 */
	private static final String kClassName = "FileLogger";
	
	/** class and instance variables */
	private static final String kDefaultLogFile = "EventLog";
	/**
	 * Counted in records, not bytes.
	 */
	private static final int kDefaultLogFileMaximum = 1000;
	
	private String theLogFileName = kDefaultLogFile;
	private ObjectOutputStream theOutputStream;
	private ObjectInputStream theInputStream;
	private int theMaximumFileSize = kDefaultLogFileMaximum;
	private Vector theLoggedData;
	
/** FileLogger
 * 
 * 
 * Constructor for the FileLogger object
 *  
 */

  public FileLogger() throws IOException {
      // The default name is relative, so it resolves against the process working directory.
      // Reading must come first, because prepare_for_output deletes the file and rewrites it from
      // theLoggedData.
      theLoggedData = read_all_data();
      prepare_for_output();  // prepare stream for new output
    }

/** FileLogger
 * 
 * 
 *
 * Constructor for the FileLogger object
 * param string
 *  
 */

	public FileLogger(String theLogFileName) throws IOException {
		// Specify the file name to read or write
		// throw IOException if filename is null
		if (theLogFileName != null) {
			this.theLogFileName = theLogFileName;
			// Same order as the default constructor: swapping these two lines would delete the old
			// records before they are read.
			theLoggedData = read_all_data();  // load in old data
			prepare_for_output();  // prepare stream for new output
			return; }
		throw new IOException();
		}

/** log
 * 
 * 
 *
 * param o
 *  
 */

  public void log(Object o) throws InvalidValueException {
      try {
          // make sure I can write to the log file
			prune_log_file();

          // Now save data to the log file
			save_data(o);
		} catch (IOException ioe) {
			/** @todo There should be another design element set up for logger error reporting*/
            StackTraceDebugModel debugModel = null;
            debugModel = new StackTraceDebugModel( ioe );
            if ( M11Debug.Development )
                M11Debug.log( M11Debug.kSeverityDevelopment, kClassName,
                      "log: bad write" );

            if ( M11Debug.Development )
                M11Debug.log( M11Debug.kSeverityDevelopment, debugModel, " " );		
            }			
        }

/** setLogMaximumSize
 * 
 * 
 *
 * param integer
 *  
 */

    public void setLogMaximumSize(int max) throws IOException {
    	// Set the maximum number of entries in the log file
		theMaximumFileSize = max;
		// This takes effect at once, so lowering the maximum can drop records immediately.
		prune_log_file();  // get rid of extra entries in the log file if any
    	}

/** setLogLocation
 * 
 * 
 *
 * param string
 *  
 */

		public void setLogLocation(String loc) throws InvalidValueException {
			// Set the name of the log file and
			// make sure the filename is OK
		try {
  			  // The in-memory records are written into the new file, replacing any file already at
  			  // that name. The old file is left on disk.
  			  close_log();  // close old filename
  			  theLogFileName = loc;
		      prepare_for_output();}
			  // open.  IO exception thrown if bad file name
		 catch (IOException ioe) {
		 	throw new InvalidValueException("setLogLocation: Bad File Name");
		 }
		 }
/** getLoggedData
 * 
 * 
 *
 * return an accessor over a copy of the data
 *  
 */

public ILogAccessor getLoggedData() throws IOException {
	   // return a copy of the data; empty if none
       return new FileLogAccessor(get_all_data()); // return copy of all data
       }

/** getLocation
 * 
 * 
 *
 * return the name of the log file
 *  
 */

public String getLocation() {
	// Returns  name of the log file
	return theLogFileName;
	}

/** getLogMaximumSize
 * 
 * 
 *
 * return the maximum number of records
 *  
 */

public int getLogMaximumSize() {
	// Returns maximum number of records
	return theMaximumFileSize;
	}
	
/** eraseLog
 * 
 * 
 *
 * erase the entire data in the log
 *  
 */

public void eraseLog() throws IOException {
	// Erase entire data log
	delete_all_logged_data();
	// This must come before prepare_for_output, which rewrites whatever theLoggedData still holds.
	// Afterwards the file holds only a stream header.
	theLoggedData.removeAllElements();
	prepare_for_output();
	}
/** save_data
 * 
 * 
 *
 * param o
 *  
 */

 private void save_data(Object o) throws InvalidValueException {
		try{
			if ( null == theOutputStream )
				prepare_for_output();
			// A value that is not Serializable fails here with NotSerializableException, which is
			// caught and logged below.
			theOutputStream.writeObject(o);
			theOutputStream.flush();
			theLoggedData.addElement(o); // only add if good write
			// Closing means the next save_data goes through prepare_for_output, so every entry
			// rewrites the whole file from memory.
			close_log();
			}
			
			/** @todo Do something more meaningful with an IO error*/
		 catch (IOException ioe) {
            StackTraceDebugModel debugModel = null;
            debugModel = new StackTraceDebugModel( ioe );
            if ( M11Debug.Development )
                M11Debug.log( M11Debug.kSeverityDevelopment, kClassName,
                      "log: bad write" );

            if ( M11Debug.Development )
                 M11Debug.log( M11Debug.kSeverityDevelopment, debugModel, " " );		
         	}
		}

/** prune_log_file
 * 
 * 
 * make sure that the number of records in the logger
 * is acceptable 
 *  
 */

	private void prune_log_file() throws IOException {
  	  // The count comes from memory, not from the file.
  	  Vector v = get_all_data();   // load up current data
	  if (v.size()>=theMaximumFileSize) {
	  	     int total_number_of_elements = v.size();
	  	     // eraseLog empties theLoggedData, so v is the only copy of the old records during the
	  	     // loop below.
	  	     eraseLog();  // get rid of everything
		     // Now to write the entries back out
		     // Leaves out the oldest records so that about 2/3 of the
		     // maximum remain
		try { 
			// Keeps the newest max - max/3 records. With max 1000 and 1000 records the index
			// starts at 333 and 667 remain; with 1200 records after a lowered maximum it starts at
			// 533, again leaving 667. Below 3 the division gives 0, so nothing extra is dropped;
			// at 0 or less the start is at or past the end and nothing is kept.
			for (int index = total_number_of_elements-theMaximumFileSize+
			(theMaximumFileSize/3); 
						index < total_number_of_elements ; index++ )
						save_data(v.elementAt(index)); }
						
  /** @todo Need grace in dealing with IO error  */
        catch (Exception e) {
                 ParameterDebugModel debugModel = new ParameterDebugModel(
                     new Integer(total_number_of_elements));
                 if ( M11Debug.Development )
                     M11Debug.log(M11Debug.kSeverityDevelopment,kClassName, 
                     "prune_log_file: cannot write data, total_number_of_elements");
                 if ( M11Debug.Development )
                     M11Debug.log(M11Debug.kSeverityDevelopment, 
                        debugModel," ");
					 }
			}
        }

/** close_log
 * 
 * 
 * close input and output streams
 * /swallows exceptions
 *  
 */


  private void close_log() {
    try {
        // close me regardless of state
			if (theOutputStream != null) {
				theOutputStream.close();   // close output if open
				theOutputStream = null; }
			if (theInputStream != null) {
				theInputStream.close();    // close input if open
				theInputStream = null; }
        }
		catch (IOException ioe) {
            if (M11Debug.Development)
                M11Debug.log( M11Debug.kSeverityDevelopment, kClassName, 
                      "close_log: cannot close log file");
            }	
    }

/** get_all_data
 * 
 * 
 *
 * return: Vector  Logged data
 *  
 */

  // Returns a copy of the entire log as a vector
  private Vector get_all_data() {
	// Vector.clone is shallow: callers get their own list, but the logged objects themselves are
	// shared.
	return (Vector) theLoggedData.clone();
    }

/** read_all_data
 * 
 * 
 *
 * return: Vector  Logged data
 *  
 */

  private Vector read_all_data() throws IOException {
       Vector v = new Vector();
       Object vo = null;
	   // Closes any earlier stream so reading starts at the beginning of the file.
	   close_log();

      // read in a record at a time
      try {	vo = read_next_element();
       		// readObject returns null only for a stored null; a normal end of file arrives as
       		// EOFException. A logged null therefore ends the load, and records after it are not
       		// read.
       		while( vo != null )  {
       			v.addElement(vo);
				vo = read_next_element();
       			}
         }
      // These situations will actually be expected during reading of an empty
      // log file.  Do nothing
      catch (FileNotFoundException fnfe) {/* Safely Ignore */}
      catch (EOFException eofe)          {/* Safely Ignore */}
	  return v;
    }

/** read_next_element
 * 
 * 
 *
 * return: Object data
 *  
 */

  private Object read_next_element() throws IOException {
	    Object returnObject = null;

      // First time I wrap the input stream in an ObjectInputStream
      if ( theInputStream == null )
        try {
            // An empty file has no stream header, so this constructor throws EOFException.
            theInputStream = new ObjectInputStream(new FileInputStream(theLogFileName));
         }
         catch (FileNotFoundException fnfe) {
            throw fnfe;    // let the caller handle a missing file
         }
         catch (EOFException eofe) {
            // An empty log file has no stream header; this is an
            // expected condition and is passed on to the caller.
            if (M11Debug.Development)
                M11Debug.log("read_next_element: Can't open stream, no data."+eofe );
            if (M11Debug.Development)
                M11Debug.log(M11Debug.kSeverityDevelopment,eofe);
            throw eofe;
         }
         catch (IOException ioe)
         {
             ParameterDebugModel debugModel = null;
             debugModel = new ParameterDebugModel( theLogFileName );
             if ( M11Debug.Development )
                 M11Debug.log( M11Debug.kSeverityDevelopment, kClassName,
                               "read_next_element: Bad filename, theLogFileName" );

             if ( M11Debug.Development )
                 M11Debug.log( M11Debug.kSeverityDevelopment, debugModel, " " );
             throw ioe;
         }

      // Now read in the contents of the next entry in the file
      try {
            if ( theInputStream != null )
               returnObject = theInputStream.readObject();
         }
         catch (ClassNotFoundException ioe)
         {
             // @todo Need to do something more meaningful with a read error
             StackTraceDebugModel debugModel = null;
             debugModel = new StackTraceDebugModel( ioe );
             if ( M11Debug.Development )
                 M11Debug.log( M11Debug.kSeverityDevelopment, kClassName,
                               "read_next_element: " );

             if ( M11Debug.Development )
                M11Debug.log( M11Debug.kSeverityDevelopment, debugModel, " " );
             // This recurses once for each unreadable record in a row.
             return read_next_element();    // skip the unknown record, keep the later ones
         }

       return returnObject;
    }

/** prepare_for_output
 * 
 * 
 * Recreate the log file and write the logged data back into it,
 * leaving the output stream open for new entries.
 *  
 */

  private void prepare_for_output() throws IOException {
        Object o = null;
        Vector v;
		FileOutputStream fos;
		Enumeration e;

      // take a copy of the logged data
        v = get_all_data();

      // delete the entire contents of the log file
        delete_all_logged_data();

      // reopen the log file
        fos = new FileOutputStream(theLogFileName);
        // Writes the stream header; the stream is left open for save_data.
        theOutputStream = new ObjectOutputStream(fos);

      // fill data from v
      e = v.elements();
      while (e.hasMoreElements()) {
          o = e.nextElement();
          theOutputStream.writeObject(o);
      }
      theOutputStream.flush();  // every time I add anything, flush it ASAP
    }

/** delete_all_logged_data
 * 
 * 
 *		The streams are closed before the file is deleted.
 *  */

  private void delete_all_logged_data()
    {
    	File theFile;
    	// Streams are closed first because an open file may not be deletable on some platforms.
    	// The result of delete is ignored, so a failed delete is not reported.
    	close_log();  // close everything so I can delete the file
    	
    	theFile = new File(theLogFileName);
		theFile.delete();	  // delete old file
		close_log();         		
    }

}
