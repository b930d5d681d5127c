package com.meldevo.m11.debug;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.Vector;

/**
 * Reads a session log file
 *
 */
public class LogFile {
	
	/** The file */
	private File fFile = null;

	/** Log entry categories */
	private Vector fGroups = new Vector();
	
	private String theLogFileName;

	/** Log entries */
	private Vector fEntries = new Vector();

/**
 * Leaves the file name null, so open() returns false until setLogFileName is called.
 */
public LogFile() {
	super();
}
    /**
     * Sets the file name and reads the file if it exists.
     */
    public LogFile(String fileName) {
        super();
        setLogFileName(fileName);
        open();
    }

public void close() {
}
	/**
 * @return Vector
 */
public Vector getContents() {
	// Shallow copy: callers can reorder or drop items without changing this log, but the entry
	// objects are shared.
	return (Vector) fEntries.clone();
}
	/**
 * @return Vector
 */
public Vector getGroups() {
	// Shallow copy of the distinct groups, in first-seen order.
	return (Vector) fGroups.clone();
}
    /**
     * @return Returns the theLogFileName.
     */
    public String getLogFileName() {
        return theLogFileName;
    }
	/**
 * @return int
 */
public int getSize() {
	return fEntries.size();
}
	/**
 * Reads the file if it exists; returns true if it was read.
 */
public boolean open() {
	boolean result = false;
    if(theLogFileName != null){
      fFile = new File(theLogFileName);
      // A missing file returns false and keeps the entries and groups already loaded.
      if(fFile.exists()){
        readContents();
        // True means the file existed, not that it parsed; read errors are only printed.
        result = true;
      }
	}
    return result;
}
	/**
   * read in the current contents
   */
  private void readContents() {
    // If an exception occurs partway, the entries read before it are kept.
    try{
      // Fresh vectors make a re-open replace the contents instead of appending.
      fEntries = new Vector();
      fGroups = new Vector();

      ObjectInputStream objectInputStream =
        new ObjectInputStream(new FileInputStream(fFile));

      Object o = null;

      Object obj = null;
      boolean done = false;
      while(!done){
        try{
          o = objectInputStream.readObject();
        }catch(EOFException ex){
          // End of stream is the only normal way out of the loop.
          done = true;
          break;
        }

        // Objects that are not LogEntry are skipped silently.
        if (o instanceof LogEntry) {
          LogEntry entry = (LogEntry) o;
          // indexOf compares with equals, so each group is added once.
          if (fGroups.indexOf(entry.getGroup()) == -1)
            fGroups.addElement(entry.getGroup());
          fEntries.addElement(o);
        }
      }

      objectInputStream.close();
    }catch (StreamCorruptedException ex){
      ex.printStackTrace();
    }catch (FileNotFoundException ex){
      ex.printStackTrace();
    }catch (ClassNotFoundException ex){
      ex.printStackTrace();
    }catch(OptionalDataException ex){
      ex.printStackTrace();
    }catch(IOException ex){
      ex.printStackTrace();
    }
	}
    /**
     * @param file_name The theLogFileName to set.
     */
    public void setLogFileName(String file_name) {
        this.theLogFileName = file_name;
    }
}
