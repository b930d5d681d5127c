package com.meldevo.m11.components.eventlogger.logger;

import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.ds.services.eventlogginggroup.ILogAccessor;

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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

//
// FileLogger
//
public class FileLogger
{
    private static final Logger logger = LogManager.getLogger(FileLogger.class);
    private static final int kDefaultLogFileMaximum = 1000;
    private static final String kDefaultLogFile = "EventLog";

    public FileLogger()
        throws IOException
    {
        theLoggedData = read_all_data();
        // The file is deleted and rewritten from the data just read, so the stream header and the
        // in-memory copy match before the first write.
        prepare_for_output();
    }

    //
    // FileLogger (public constructor)
    //
    // Initialize FileLogger with a specified log location
    //
    // Parameters aFileLocation: location of the data file
    public FileLogger(final String aFileLocation)
        throws IOException
    {
        if (aFileLocation != null)
        {
            theLogFileName = aFileLocation;
            theLoggedData = read_all_data();
            prepare_for_output();
        }
        else
        {
            throw new IOException();
        }
    }

    //
    // log (public)
    //
    // Saves the data passed as a parameter to the log
    //
    // Parameters
    // aData:  Object to be saved
    //
    //  Throws
    //InvalidValueException:  invalid aData or logging to file failed
    public void log(final Object aData)
        throws InvalidValueException
    {
        try
        {
            // Pruning runs before each write, so the log never holds more than the maximum once
            // the new entry is added.
            prune_log_file();
            save_data(aData);
        }
        catch (IOException io)
        {
            // IOExceptions from pruning are only traced, so a failed log call returns normally to
            // the caller.
            logger.trace(io);
        }
    }

    //
    // setLogMaximumSize (public)
    //
    // Sets the maximum number of entries the log file can hold
    //
    // Parameters aLogSize: new file maximum size
    //
    // Throws IOException:  problem closing output stream (if log file < new size)
    //
    public void setLogMaximumSize(final int aLogSize)
        throws IOException
    {
        theMaximumFileSize = aLogSize;
        // Shrinking the maximum takes effect at once; raising it changes nothing on disk.
        prune_log_file();
    }

    //
    // setLogLocation (public)
    //
    // Set the log's file location
    //
    // Parameters aLocation:  String representing the file location (directory path plus file name)
    //
    // Throws InvalidValueException: the log file could not be opened at aLocation
    public void setLogLocation(final String aLocation)
        throws InvalidValueException
    {
        try
        {
            // The old file is closed but not deleted; the in-memory entries are written to the new
            // location.
            close_log();
            theLogFileName = aLocation;

            prepare_for_output();
        }
        catch (IOException io)
        {
            throw new InvalidValueException("setLogLocation: Bad File Name");
        }
    }

    //
    // getLoggedData (public)
    //
    // Gets an Accessor to the log
    //
    // Returns: Accessor to a copy of the log's data
    //
    // Throws:
    // IOException: error occurred while getting the log's data
    //
    public ILogAccessor getLoggedData()
        throws IOException
    {
        return new FileLogAccessor(get_all_data());
    }

    //
    // getLocation
    //
    // Get the location of the log's file
    //
    // Returns: the String representing the location of the file
    public String getLocation()
    {
        return theLogFileName;
    }

    //
    // getLogMaximumSize (public)
    //
    // Get the maximum size of the log
    //
    // Returns: int representing maximum size of the log
    public int getLogMaximumSize()
    {
        return theMaximumFileSize;
    }

    //
    // eraseLog (public)
    //
    // Erase all items from the log
    //
    // Throws:
    // IOException: error occurred while erasing the log
    public void eraseLog()
        throws IOException
    {
        delete_all_logged_data();
        // Clearing the memory copy before prepare_for_output leaves an empty file with only a
        // stream header.
        theLoggedData.removeAllElements();
        prepare_for_output();
    }

    //
    // save_data (private)
    //
    // Save the data passed in to the Log file
    //
    // Parameters: aData: Object to be saved to file
    //
    // Throws:
    // InvalidValueException: invalid aData or logging to file failed
    //
    private void save_data(final Object aData)
        throws InvalidValueException
    {
        try
        {
            // save_data closes the stream in its finally block, so each call after the first
            // reopens it here, and that reopen rewrites the file from memory.
            if (theOutputStream == null)
                prepare_for_output();

            theOutputStream.writeObject(aData);
            theOutputStream.flush();
            // Memory is updated only after the write and flush succeed, so a failed write does not
            // add the entry.
            theLoggedData.addElement(aData);
        }
        catch (IOException io)
        {
            logger.trace(io);
            throw new InvalidValueException("save_data: logging to file failed");
        }
        finally
        {
            close_log();
        }
    }

    //
    // prune_log_file (private)
    // Prunes the log file if the number of log entries exceeds maximum
    //
    private void prune_log_file()
        throws IOException
    {
        Vector logged_data = get_all_data();
        // Triggers at size >= maximum, since the caller is about to add one more entry.
        if (logged_data.size() >= theMaximumFileSize)
        {
            int total_number_of_elements = logged_data.size();
            // eraseLog empties the memory copy; the kept entries come from the clone taken above.
            eraseLog(); // automatically recreates the output stream
            try
            {
                // Keeps the newest maximum - maximum/3 entries. With 1000 entries and a maximum of
                // 1000, the loop starts at 333 and keeps 667, so pruning does not rerun on every
                // write.
                for (int element_number = total_number_of_elements - theMaximumFileSize + (theMaximumFileSize / 3);
                     element_number < total_number_of_elements; element_number++)
                {
                    save_data(logged_data.elementAt(element_number));
                }
            }
            catch (Exception e) // just incase
            {
                logger.trace("prune_log_file: cannot write data, total_number_of_elements", e);
            }
        }
    }

    //
    // close_log (private)
    //
    // Close the the log file if its open
    //
    private void close_log()
    {
        try
        {
            if (theOutputStream != null)
            {
                theOutputStream.close();
                theOutputStream = null;
            }

            if (theInputStream != null)
            {
                theInputStream.close();
                theInputStream = null;
            }
        }
        catch (IOException io)
        {
            logger.trace(io);
        }
    }

    //
    // get_all_data (private)
    //
    // Get a copy of all the data in the log file
    //
    // Returns: a Vector of Objects which were saved to the log file
    //
    private Vector get_all_data()
    {
        // A shallow copy: callers can reorder or clear it without touching the log, but the
        // elements are shared.
        return (Vector)theLoggedData.clone();
    }

    //
    // read_all_data (private)
    //
    // Read all data from the log file
    //
    // Returns: a Vector of Object which were read in the from the log file
    //
    // Throws:
    // IOException
    //
    private Vector read_all_data()
        throws IOException
    {
        Vector all_data = new Vector();
        Object next_element = null;
        // Any open input stream is closed so reading starts at the beginning of the file.
        close_log();
        try
        {
            next_element = read_next_element();
            while (next_element != null)
            {
                all_data.addElement(next_element);
                next_element = read_next_element();
            }
        }
        catch (EOFException eof) { }
        catch (FileNotFoundException fnf) { }

        return all_data;
    }

    //
    // read_next_element (private)
    //
    // Read the next object from the log file
    //
    // Returns: the next object from the log file, or null if it could not be read
    //
    // Throws:
    // EOFException - the end of the log file was reached.
    // FileNotFoundException - the log file does not exist.
    //
    private Object read_next_element()
        throws IOException
    {
        Object object = null;

        try
        {
            // keep the stream open between calls so reading continues where it stopped
            if (theInputStream == null)
            {
                theInputStream = new ObjectInputStream(
                    new FileInputStream(theLogFileName));
            }
            // Class errors return null, which read_all_data treats as the end of the data; other
            // read errors are passed on to the caller.
            object = theInputStream.readObject();
        }
        catch (FileNotFoundException ex)
        {
            throw ex;
        }
        catch (EOFException eof)
        {
            logger.trace(eof);
            close_log();
            throw eof;
        }
        catch (IOException e)
        {
            logger.trace(e);
            close_log();
            throw e;
        }
        catch (ClassNotFoundException e)
        {
            logger.trace(e);
            close_log();
        }

        return object;
    }

    //
    // prepare_for_output (private)
    //
    // Prepare for logging output to the file
    //
    // Throws:
    // IOException:  problem writing the logged data to the file
    //
    private void prepare_for_output()
        throws IOException
    {
        Vector logged_data = null;
        logged_data = get_all_data();
        // The old file is deleted before reopening, since the rewrite is the only copy written in
        // one stream with one header.
        delete_all_logged_data();

        // open output stream
        FileOutputStream log_file = new FileOutputStream(theLogFileName);
        theOutputStream = new ObjectOutputStream(log_file);

        // write all the old data to the stream
        Enumeration data_enum = logged_data.elements();
        while (data_enum.hasMoreElements())
        {
            theOutputStream.writeObject(data_enum.nextElement());
        }
        theOutputStream.flush();
    }

    //
    // delete_all_logged_data (private)
    //
    // Delete all the log file
    //
    // Logs an error if the log file could not be deleted
    private void delete_all_logged_data()
    {
        close_log();
        File log_file = new File(theLogFileName);
        // A failed delete, for example of a file that does not exist yet, is only logged and does
        // not stop the caller.
        if (!log_file.delete())
        {
            logger.error("Failed to delete: " + log_file.getName());
        }
        close_log();
    }

    private String theLogFileName = kDefaultLogFile;
    private ObjectOutputStream theOutputStream;
    private ObjectInputStream theInputStream;
    private int theMaximumFileSize = kDefaultLogFileMaximum;
    private Vector<Object> theLoggedData;
}
