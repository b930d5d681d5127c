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

/** Class for object logging to file.
  */
@SuppressWarnings({"unchecked", "rawtypes"})
public class FileLogger 
{

    private static final int kDefaultLogFileMaximum = 1000;
	private static final String kClassName = "FileLogger";
    private static final String kDefaultLogFile = "EventLog";
    private String theLogFileName = kDefaultLogFile;

    // The file is always one ObjectOutputStream with a single stream header. A second
    // ObjectOutputStream appended to the same file would add another header that one
    // ObjectInputStream, reading from the start, cannot get past. This is why every reopen
    // rewrites the whole file from memory.
    private ObjectOutputStream theOutputStream;
    private ObjectInputStream  theInputStream;

    // Counts logged objects, not bytes; prune_log_file compares it with theLoggedData.size().
    private int theMaximumFileSize = kDefaultLogFileMaximum;
    // Mirrors the file's records in write order, and is the source every rewrite of the file is
    // built from.
    private Vector theLoggedData;
    
    public FileLogger() throws IOException
    {
        // Existing records must be loaded before prepare_for_output deletes the file, or they
        // would be lost.
        theLoggedData = read_all_data();
        prepare_for_output();

    }

    public FileLogger(String aLogFileName) throws IOException
    {
        // A null name is rejected before any file is touched.
        if (aLogFileName != null)
            {
                theLogFileName = aLogFileName;
                theLoggedData = read_all_data();
                prepare_for_output();
            }
        else
            {
				 throw new IOException();
            }
    }

    /*
    * Method: close_log
    * Purpose: to close the theOutputStream and theInputStream
    * Returns: nothing
    * Note: Skips a stream that is null
    */
    private void close_log() 
    {
        try
            {
                if (theOutputStream != null){
                    theOutputStream.close();
                    theOutputStream = null;
                }
                if (theInputStream != null){
                    theInputStream.close();
                }
            }
        catch (IOException e)
            {
                if (M11Debug.Development)
                    M11Debug.log(M11Debug.kSeverityDevelopment, kClassName, "close_log: cannot close log file");

            }
    }

    private void delete_all_logged_data()
    {
        // Streams are closed before the delete. The boolean result of File.delete is ignored, so a
        // file that cannot be removed goes unreported.
        close_log();
        new File(theLogFileName).delete();
        close_log();
    }

    /*
    * Method: eraseLog
    * Purpose: to erase the database
    * Returns: nothing
    */
    public void eraseLog() throws IOException
    {
        // Order matters here. The file and memory are emptied first; then prepare_for_output
        // writes a fresh stream header and leaves theOutputStream open. Without that last step,
        // save_data would find a null stream.
        delete_all_logged_data();
        theLoggedData.removeAllElements();
        prepare_for_output();
    }
    
    /**
    * Method: getLocation
    * Purpose: to return it's theLogFileName
    * @return theLogFileName
    */
    public String getLocation()
    {
        return theLogFileName;

    }

    /*
    * Method: getLogMaximumSize
    * Purpose: to return the theMaximumFileSize
    * Returns: theMaximumFileSize
    */
	public int getLogMaximumSize()
	{
		return theMaximumFileSize;

	}

    /*
    * Method: getLoggedData
    * Purpose: to return a ILogAccessor of all the data from the log file
    * Returns: a ILogAccessor
    */
    public ILogAccessor getLoggedData() throws IOException
    {
        return new FileLogAccessor(get_all_data());
    }	

    /**
    * Method: get_all_data
    * Purpose: to return a Vector of all the logged data
    * Returns: a copy of the logged data held in memory.
    */
    private Vector get_all_data()
    {
        // Shallow copy: callers get a stable list of the same element objects, unaffected by later
        // log calls or by eraseLog clearing theLoggedData.
        return (Vector)theLoggedData.clone();
    }

    /**
    * Method: log
    * Purpose: to log the object, pruning the log first if it has reached its limit
    * Note: write errors are only reported to the debug log
    */
    public void log(Object aObject) throws InvalidValueException
    {
        try
            {
                // Pruning runs before the write, so the new entry is never among those dropped.
                prune_log_file();
                save_data(aObject);

            }
        catch (IOException e)
            {
                StackTraceDebugModel exceptionModel = new StackTraceDebugModel(e);
                if (M11Debug.Development)
                    M11Debug.log(M11Debug.kSeverityDevelopment, kClassName, "log: bad write");
                if (M11Debug.Development)
                    M11Debug.log(M11Debug.kSeverityDevelopment, exceptionModel, " ");

            }
    }

    /** 
    * Method: prepare_for_output
    * Purpose: to delete the file and then to recreate it with the data
    *      held in memory.
    * Throw: IOException if the file cannot be created or written correctly.
    */
    private void prepare_for_output() throws IOException
    {
        Object aData = null;
        Vector aDataVector = get_all_data();
        
        delete_all_logged_data();
        FileOutputStream tempFileOutputStream = new FileOutputStream(theLogFileName);
        theOutputStream = new ObjectOutputStream(tempFileOutputStream);
        
        Enumeration aEnum = aDataVector.elements();
        
        while (aEnum.hasMoreElements())
            {
                theOutputStream.writeObject(aEnum.nextElement());
            }
        // theOutputStream stays open, and later save_data calls append to this same stream.
        theOutputStream.flush();
    }
    
    /**
    * Method: prune_log_file
    * Purpose: to clear the file if it is greater than the alloted space, and
    *      then to put the most recent data into the newly emptied file.
    * Throw: IOException if the file can't be recreated.
    */
    private void prune_log_file() throws IOException
    {
        Vector aDataVector = null;
        Object aObject = null;
        // The copy must be taken before eraseLog, which clears theLoggedData.
        aDataVector = get_all_data();
        int total_number_of_elements = 0;
        
        // Triggers once the entry count reaches the maximum and keeps the newest max - max/3
        // entries, using integer division. With 1000 entries and a maximum of 1000, the start
        // index is 0 + 333, so entries 333..999 (667) are kept. With 1000 entries and a maximum of
        // 300, it is 700 + 100 = 800, keeping 200. A maximum of zero or less keeps nothing.
        if (aDataVector.size() >= theMaximumFileSize)
            {
                total_number_of_elements = aDataVector.size();
                eraseLog();
                try
                    {
                        for (int number_elements_rewritten = total_number_of_elements - theMaximumFileSize + theMaximumFileSize/3; 
                             number_elements_rewritten < total_number_of_elements; 
                             number_elements_rewritten++)
                            {
                                aObject = aDataVector.elementAt(number_elements_rewritten);
                                // save_data writes each kept element to the new stream and adds it
                                // back to theLoggedData.
                                save_data(aObject);
                            }
                    }
                catch (Exception e)
                    {
                        ParameterDebugModel parameterModel = new ParameterDebugModel(new Integer(total_number_of_elements));
                        if (M11Debug.Development)
                            M11Debug.log(M11Debug.kSeverityDevelopment, kClassName, "prune_log_file: cannot write data, total_number_of_elements");
                        if (M11Debug.Development)
                            M11Debug.log(M11Debug.kSeverityDevelopment, parameterModel, " ");

                    }
            }
    }
    
    /*
    * Method: read_all_data
    * Purpose: to return a Vector of all the data from the file
    * Returns: a Vector of all the data from the file
    * Note: This may not return all the data if the underlying file gets changed during the reading of data
    */
    private Vector read_all_data() throws IOException
    {
        Vector returnVector = new Vector();
        
        close_log();
        
        try
            {
                // Ends only by exception. EOFException marks the end of the records, and
                // FileNotFoundException means no log file exists yet, giving an empty result.
                // Other IOExceptions, such as a corrupt stream header, propagate to the
                // constructor. An object whose class cannot be loaded is stored as null.
                while (true) 
                    {
                        returnVector.addElement(read_next_element());
                    }
            }
        catch (EOFException e)
            {
            }
        catch (FileNotFoundException e)
            {
            }
        return returnVector;
    }

    /*
    * Method: read_next_element
    * Purpose: to return the next Object in the log file
    * Returns: the next object in the file
    * Note: Passes on FileNotFoundException and read errors such as EOFException
    */
    private Object read_next_element() throws IOException
    {
        Object aObject = null;
        
        // Opened on the first read and reused for the reads that follow.
        if (theInputStream == null)
            {
                try
                    {
                        theInputStream = new ObjectInputStream(new FileInputStream(theLogFileName));
                    }
                catch (FileNotFoundException e)
                    {
                        // Rethrown without logging, since a missing file is the normal first-run
                        // case that read_all_data handles.
                        throw e;
                    }
                catch (IOException e)
                    {
                        ParameterDebugModel parameterModel = new ParameterDebugModel(theLogFileName);
                        if (M11Debug.Development)
                            M11Debug.log(M11Debug.kSeverityDevelopment, kClassName, "read_next_element: Bad filename, theLogFileName");
                        if (M11Debug.Development)
                            M11Debug.log(M11Debug.kSeverityDevelopment, parameterModel, " ");
                        throw e;
                        
                    }
            }
        try
            {
                aObject = theInputStream.readObject();
            }
        catch (ClassNotFoundException e)
            {
                StackTraceDebugModel exceptionModel = new StackTraceDebugModel(e);
                if (M11Debug.Development)
                    M11Debug.log(M11Debug.kSeverityDevelopment, kClassName, "read_next_element: ");
                if (M11Debug.Development)
                    M11Debug.log(M11Debug.kSeverityDevelopment, exceptionModel, " ");

            }
        return aObject;
    }

    /**
     * Method: save_data
     * Purpose: to save the data to the underlying storage as well as to
     *    internal storage
     * Throw: InvalidValueException
     */
    private void save_data(Object aObject) throws InvalidValueException
    {
        	try
                {
                    // Memory is updated only after the write and flush return, so theLoggedData
                    // never holds an entry whose write threw. Flushing each record keeps the file
                    // readable up to the last logged entry. IOExceptions stop here, so callers see
                    // no failure.
                    theOutputStream.writeObject(aObject);
                    theOutputStream.flush();
                    theLoggedData.addElement(aObject);
                }
            catch (IOException e)
                {
                    	StackTraceDebugModel exceptionModel = new StackTraceDebugModel(e);
						if (M11Debug.Development)
							M11Debug.log(M11Debug.kSeverityDevelopment, kClassName, "log: bad write");
						if (M11Debug.Development)
							M11Debug.log(M11Debug.kSeverityDevelopment, exceptionModel, " ");
                    
                }
    }
            

    
    /*
    * Method: setLogLocation
    * Purpose: to close the current log and rewrite the logged data to the new location
    * Returns: nothing
    * Throws: InvalidValueException if the filename turns out to be garbage
    */
	public void setLogLocation(String aPathName) throws InvalidValueException
	{
        try 
            {
                // Only the output moves. The old file is left in place, and any file already at
                // the new path is replaced by the in-memory log.
                close_log();
                theLogFileName = aPathName;
                prepare_for_output();
            }
        catch (IOException e)
            {
                // If this fails, theLogFileName already holds the new path. A null path fails
                // inside File with a NullPointerException, which is not converted here.
                throw new InvalidValueException("setLogLocation: Bad File Name");
            }
    }

    /*
    * Method: setLogMaximumSize
    * Purpose: to set the integer that determines the maximum size of the log file
    * Returns: nothing
    */
    public void setLogMaximumSize(int aMaximumFileSize) throws IOException
    {
        theMaximumFileSize = aMaximumFileSize;
        // Prune at once so a lowered maximum takes effect now, not at the next log call.
        prune_log_file();
    }
}
