package com.meldevo.m11.components.DataLogger.Logger;

import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.components.DataLogger.Logger.FileLogAccessor;
import com.meldevo.m11.ds.services.dataLoggingGroup.FileLogRangeAccessor;
import com.meldevo.m11.ds.services.dataLoggingGroup.ILogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Vector;

/*
 * This class implements a file persistent collection suitable for use
 * as a data log.
 */
public class FileLogger implements ILogger
{            
  private static final String kDefaultLogFile = "DataLog";	//default file to store line history
  /**
   * Backward seeking reads the file in chunks of this size, aligned to multiples of 512 bytes.
   */
  private static final int kBufferSize = 512;		//buffer size for binary seeking
  private String theLogFileName = kDefaultLogFile;
  /**
   * Opened lazily and reset to null after a purge; every method that reads or writes must open it
   * when null.
   */
  private RandomAccessFile theRandomFile = null;
  
  /**
   * Cached position of the last line read, so moving to a nearby line only scans the bytes between
   * the two lines instead of the whole file.
   */
  private int    theCurrentLineNumber; //current line number
  private long   theCurrentLinePosition; //current line position

  /**
   * Counts data lines only; the header line is not included.
   */
  private int theLineCount;		//the number of lines in the log

  /**
   * This class is used to filter out records from the log file at purge
   */
  public abstract class PurgeFilter
  {
    /**
     * This method is used to determine if a record should be discarded.
     *
     * @param	aLine		the record to examine
     *
     * @return	TRUE	the record should be discarded
     * 		FALSE	the record should be saved
     */
      public abstract boolean discardRecord(String aLine);
  }

  /**
   * Constructor
   */
  public FileLogger() throws IOException
  {
    initLog();
  }

  /**
   * Constructor
   *
   * @param		aLogFileName		file where sample data is stored
   */
  public FileLogger(String aLogFileName) throws IOException
  {
    theLogFileName = aLogFileName;
    initLog();
  }

  /**
   * This method is used to set the location of the log file.
   *
   * @param		aLocation		file where sample data is stored
   */
  public synchronized void setLogFileLocation(String aLocation)throws IOException
  {
    this.theLogFileName = aLocation;
    // Reopening closes any open handle, resets the cached position and recounts lines in the new
    // file.
    if (theRandomFile != null)
    {
      theRandomFile.close();
      theRandomFile = null;
    }
    theCurrentLineNumber = 0;
    theCurrentLinePosition = 0;
    initLog();
  }
  
  /**
   * This method is used to get the location of the log file.
   *
   * @return			file where sample data is stored
   */
  public synchronized String getLogFileLocation()
  {
    return theLogFileName;
  }
    
  /**
   * This method is used to erase the log file.  The file is deleted complete.
   */
  public synchronized void eraseLogFile()throws IOException
  {
    if (theRandomFile != null)
    {
      theRandomFile.close();
      theRandomFile = null;
    }
    File f = new File(theLogFileName);
    // The cached position points into the deleted file, so it is reset with the handle.
    f.delete();
    //the cached line position is no longer valid
    theCurrentLineNumber = 0;
    theCurrentLinePosition = 0;
    initLog();    
  }

  /**
   * This method is used to get access to the logged data.  The returned FileLogAccessor
   * can be used to access the log file lines without knowledge of the format of the log file.
   *
   * @return		a FileLogAccessor which may be used to access samples from the file.
   */
  public synchronized Object getLoggedData()
  {
    return new FileLogAccessor(this);
  }

  /**
   * Called by a FileLogAccessor when it is collected; this logger's methods are synchronized
   * and keep no lock count, so there is nothing to release.
   */
  public void releaseLock()
  {
  }
  
  /**
   * This method is used to get access to the logged data.  The elements are
   * between startIndex and endIndex.  The optional order tells the system
   * to return the elements in ascending or descending order.
   *
   * @param	startIndex first object to start looking
   * @param	endIndex last object to stop looking
   * @param	order The string "ASC" denotes you want them from oldest to newest.
   *		       The string "DESC" denotes you want them from newset to oldest.
   *
   * @return		a Vector of samples.
   */
  public synchronized Object getRangeLoggedData (int startIndex, int endIndex, String order)
  {
    FileLogRangeAccessor result = new FileLogRangeAccessor( this, startIndex, endIndex, order );

    // We need all of our objects.
    Vector history = null;
    try
    {
      // Errors are only logged, and the method then returns null instead of a Vector.
      history = result.getAll();
    }
    catch (Exception e)
    {
      if( M11Debug.Development )
      {
	M11Debug.log( "Exception getting range: " + e );
      }
    }
      
    return history;
  }
  
  /**
   * This method returns the number of lines in the file log
   *
   * @return			the number of line in the log
   */
  public synchronized int size()
  {
    return theLineCount;
  }

  /**
   * This method is used to remove lines from the log file
   *
   * @param	aPurgeFilter		this filter is used to remove lines from the log
   */
  public synchronized void purgeFile (PurgeFilter aPurgeFilter) throws IOException
  {		
    File tmp;
    // The filtered lines go to a temporary file first; the original is replaced only after every
    // line has been read.
    tmp = File.createTempFile ("UPS", null, new File(theLogFileName).getAbsoluteFile().getParentFile());

    //Any output will be done to our temporary file;
    FileOutputStream output = new FileOutputStream (tmp);
    PrintWriter out = new PrintWriter(output);
    
    // The count is rebuilt from the lines that are kept.
    theLineCount = 0;
    //Now process the original data one 'line' at a time.
    
    if (theRandomFile == null)
    {
      theRandomFile = new RandomAccessFile(theLogFileName, "rw");
    }			
    theRandomFile.seek(0);	
    
    //iterate through each line and write it into the temp file if requested
    out.println(theRandomFile.readLine());		//first line -- column headers
    String line = theRandomFile.readLine();
    while (line != null)
    {		
      //if the record is not to be purged then store it in the temporary file
      if ( !aPurgeFilter.discardRecord(line))
      {
	out.println(line);
	theLineCount++;
      }	
      line = theRandomFile.readLine();
    }
    
    theRandomFile.close();
    // The handle must be closed before the original file can be deleted and renamed over; the next
    // access reopens it.
    theRandomFile = null;
    //the cached line position is no longer valid
    theCurrentLineNumber = 0;
    theCurrentLinePosition = 0;

    out.close();
    output.close();
    
    //Finally, put our results into the original file.
    File f = new File(theLogFileName);
    f.delete();	//get rid of the original file.
    // The rename result is not checked, so a failed rename leaves no log file under the original
    // name.
    tmp.renameTo(f);	//rename the temporary file to the original file name.
  }

  /**
   * This method is used to retrieve a line from the log file
   *
   * @param	aLineNumber	the line to retrieve from the log file
   *			note:  index zero corresponds to the first line after the column headers
   */
  public Object getElementAt(int aLineNumber)throws IOException
  {
    return getLineAt(aLineNumber);
  }

  /**
   * This method is used to retrieve a line from the log file
   *
   * @param	aLineNumber	the line to retrieve from the log file
   *			note:  index zero corresponds to the first line after the column headers
   */
  protected synchronized String getLineAt(int aLineNumber)throws IOException
  {
    String line = null;
    // File line 0 is the header, so data index 0 is file line 1.
    aLineNumber++;	//Skip the first line.  It's a header.
    
    if (theRandomFile == null)
    {
      theRandomFile =	new RandomAccessFile(theLogFileName, "rw");
    }			
    
    // The scan starts from the cached line and moves in the needed direction, so random access
    // costs the distance from the last line read.
    if (aLineNumber < theCurrentLineNumber)
    {
      theCurrentLinePosition = SkipLinesBackward(theCurrentLinePosition, theCurrentLineNumber - aLineNumber);
    }
    else if (aLineNumber > theCurrentLineNumber)
    {
      theCurrentLinePosition = SkipLinesForward(theCurrentLinePosition, aLineNumber - theCurrentLineNumber);
    }
    theCurrentLineNumber = aLineNumber;
    
    theRandomFile.seek(theCurrentLinePosition);	
    
    line = theRandomFile.readLine();
    
    return line;
  }
  
  /**
   * This method is used to append a line to the end of the file.  If the file does not exist
   * one is created for the caller.
   *
   * @param	aHeader		the first line of the log file (column headers)
   * @param	aLine		the line to append to the end of the file
   */
  protected synchronized void appendLine(String aHeader, String aLine)throws IOException
  {
    File f = new File(theLogFileName);
    
    if (!f.exists() || f.length() == 0)
    {
      //a new file starts with the column headers
      if (theRandomFile != null)
      {
        theRandomFile.close();
      }
      theRandomFile = new RandomAccessFile(theLogFileName, "rw");
      theRandomFile.write(aHeader.getBytes());
      theRandomFile.write("\r\n".getBytes());
    }
    else if (theRandomFile == null)
    {
      theRandomFile = new RandomAccessFile(theLogFileName, "rw");
    }
    
    // Seeking to the end is needed because reads may have left the file pointer anywhere.
    theRandomFile.seek(theRandomFile.length());
    theRandomFile.write(aLine.getBytes());
    theRandomFile.write("\r\n".getBytes());
    
    theLineCount++;
  }
    
  /*
   * LoadBuffer fills the buffer with data appropriate for the
   * specified search position.  It will try to load whole
   * buffers as needed.
   */
  private synchronized long LoadBuffer(long aPosition, byte[] aBuffer) throws IOException
  {
    int bytesToRead;
    long searchPosition;
    
    // Reads the bytes back to the previous 512-byte boundary; at position 1030 it reads 6 bytes
    // from 1024, and at an exact boundary such as 1024 it reads the full 512 from 512.
    bytesToRead = (int) (aPosition % kBufferSize);
    if (0 == bytesToRead)
    {
      bytesToRead = kBufferSize;
    }
    searchPosition = aPosition - bytesToRead;
    theRandomFile.seek(searchPosition);
    theRandomFile.readFully(aBuffer, 0, bytesToRead);
    return searchPosition;
  }
  
  private synchronized long SkipLinesBackward(long aPosition, long theNumberLines) throws IOException
  {
    //Load the buffer for the file postition we are at.
    //If it fills up, read in the next buffer.
    byte[] buffer = new byte[kBufferSize];
    long searchPosition, match;

    match = aPosition;
    searchPosition = aPosition;
    theRandomFile.seek(searchPosition);
    
    if ( theNumberLines != 0 )
    {
      // One extra newline is sought because the first newline found going back ends the line just
      // before the current position; going back 1 line needs 2 newlines.
      theNumberLines++;
    }
    
    while (theNumberLines != 0)
    {
      searchPosition--;

      // When the search moves in front of the loaded chunk, the previous chunk is loaded and
      // aPosition becomes its start offset.
      if (searchPosition < aPosition)
      {
	aPosition = LoadBuffer(aPosition, buffer);
      }

      // The index is relative to the chunk start returned by LoadBuffer.
      if (buffer[(int)(searchPosition - aPosition)] == '\n')
      {
	// A line starts one byte after a newline.
	match = searchPosition + 1;
	theNumberLines--;
      }			
    }
    
    return match;
  }
  
  private synchronized long SkipLinesForward(long aPosition, long theNumberLines) throws IOException
  {
    long match, searchPosition;
    byte currentChar;
    
    match = aPosition;
    searchPosition = aPosition;
    theRandomFile.seek(searchPosition);
    
    // Each newline passed moves forward one line; readByte throws EOFException if the file ends
    // first.
    while (theNumberLines != 0)
    {
      currentChar = theRandomFile.readByte();
      searchPosition++;
      if (currentChar == '\n')
      {
	match = searchPosition;
	  theNumberLines--;
      }
    }
        
    return match;
  }
  
  private void initLog()throws IOException
  {
    theLineCount = 0;
    //now we read the existing log file (if present)
    File f = new File(theLogFileName);
    if (f.exists())
    {
      FileInputStream input = new FileInputStream(theLogFileName);
      InputStreamReader inputReader = new InputStreamReader(input);
      BufferedReader bufferedReader = new BufferedReader(inputReader);
      
      int ch = bufferedReader.read();
      while (ch != -1)
	{
	  if (ch == '\n') theLineCount++;
	  ch = bufferedReader.read();
	}
      
      // The header line is counted with the rest and then subtracted, so a file with a header and
      // 3 data lines gives 3. This assumes every line ends with a newline.
      theLineCount--;
	  
      bufferedReader.close();
      inputReader.close();
      input.close();
    }
  }
}
