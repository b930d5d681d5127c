package com.meldevo.m11.components.DataLogger.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;

public	class FileLogger 
	{
	// private fields
	private static	final	String		kDefaultLogFile = "DataLog";
	private 		String		theLogFileName          = kDefaultLogFile;
	private			RandomAccessFile	theRandomFile           = null;
	/**
	 * Chunk size for the backward line scan.
	 */
	private static 	final 	int		kBufferSize             = 512;
	private			int			currentLineNumber;
	private			long			currentLinePos;
	private                 int                     numberOfLines;
        
        /**
         * Number of live accessors; while it is nonzero, DataLogFileLogger does not rewrite the
         * file.
         */
        private                 int                     theLockCount            = 0;
		
public	FileLogger()
	throws IOException
	{
		initLog();	
                }
		
public	FileLogger(String logFileName)
	throws IOException
	{
		theLogFileName = logFileName;
		initLog();
	}
	
public void	setLogFileLocation (String logFileName) 
	throws	IOException
	{
		if(theRandomFile	!= null)
			theRandomFile.close();
		theRandomFile = null;
		currentLineNumber = 0;
		currentLinePos = 0;
		theLogFileName = logFileName;
		initLog();
	}
    
public String getLogFileLocation()
	{
        return theLogFileName;
    }
		
public void	eraseLogFile ()
	throws	IOException
	{
		if(theRandomFile	!= null)
			theRandomFile.close();
		theRandomFile = null;
		currentLineNumber = 0;
		currentLinePos = 0;
		File	logFile = new File(theLogFileName);
		logFile.delete();
		// initLog recounts lines; after a delete the count is zero and the next append rewrites
		// the header.
		initLog();
	}

 /**
     * Get logged data.  This method acquires a lock and returns a reference to
     * an accessor that can be used to traverse through the contents of the file.
    * @return Primary log accessor that can be used to navigate 
    *				freely (prev, next, top of log and end of log)
    */
    public Object getLoggedData ()
    {
        // Each accessor holds one lock, which is released only when that accessor is finalized.
        acquireLock();
        return new FileLogAccessor(this);

    }

 /** 
     * This object acts as a filter when purging records.
     */
    public abstract class PurgeFilter
        {	    
            public abstract boolean discardRecord(String record);
            }

    /**
     * Rewrites the log file, keeping the header line and every record the purge
     * filter does not discard.
     * @param filter determines whether a given record must be discarded or not.
     */
    
    public void purgeFile(PurgeFilter filter)
        throws IOException
        {
            // Survivors go to a temp file that is then renamed over the log; the header line is
            // always kept.
            File inputFile = File.createTempFile("UPS", null, new File(theLogFileName).getAbsoluteFile().getParentFile());
            FileOutputStream outputStream = new FileOutputStream (inputFile);
            PrintWriter printWriter = new PrintWriter (outputStream);

            numberOfLines = 0;
            
            if(theRandomFile	== null)
                theRandomFile = new RandomAccessFile(theLogFileName,	"rw");
                     
            theRandomFile.seek(0);
    	 
            printWriter.println (theRandomFile.readLine());// read header and copy over
           
            for (String newLine = theRandomFile.readLine(); newLine != null; newLine = theRandomFile.readLine())
            {
                if (!filter.discardRecord(newLine))
                {
                    
                        printWriter.println (newLine);
                        
                        numberOfLines++;
                }
            }
                
            // Closing the file drops the cached handle, so the next read reopens the rewritten
            // file. currentLinePos and currentLineNumber are reset to the header line.
            theRandomFile.close();
            theRandomFile = null;
            currentLineNumber = 0;
            currentLinePos = 0;
                
            printWriter.close();
            outputStream.close();
    
            File oldFile = new File(theLogFileName);
           
            oldFile.delete();
            inputFile.renameTo(oldFile);
        }
     /**
     * Retrieve line corresponding to the element at a given line number.
     * If you wish to implement a custom accessor method, then override getElementAt().
     * @param elem line number
     * @throws IOException
     * @return the line read from the file
     */
    protected String getLineAt(int elem)
    throws IOException
    {
        String		line;
        // Element 0 is the first line after the header.
        elem++;
        if(theRandomFile	== null)
            theRandomFile = new RandomAccessFile(theLogFileName,	"rw");
        // Seeks relative to the last line read, so sequential access in either direction only
        // scans nearby bytes.
        if(elem < currentLineNumber)
        {
            currentLinePos = SkipLinesBackward( currentLinePos, currentLineNumber - elem );
        }
        else
        {
            if(elem > currentLineNumber)
            {
                currentLinePos = SkipLinesForward( currentLinePos, elem - currentLineNumber );
            }
        }
        currentLineNumber = elem;
        theRandomFile.seek(currentLinePos);
        line =	theRandomFile.readLine();
        return(line);
    }

    /**
     * Retrieve the logged element at a given line number
     * @param elem line number
     * @throws IOException
     * @return the line read from the file
     */
    public Object getElementAt(int elem)
    throws IOException
    {
                return (Object) getLineAt(elem);
           
    }
        
    protected	void	appendLine(String header, String logLine)
    throws IOException
        {
            // A new file starts with the header line; records use CRLF endings, and readLine
            // strips them.
            if( !(new File (theLogFileName)).exists() || (new File (theLogFileName)).length() == 0 )
            {		
                if(theRandomFile	!= null)
                    theRandomFile.close();
                theRandomFile	=	new RandomAccessFile(theLogFileName,	"rw");
                theRandomFile.write(header.getBytes());
                theRandomFile.write("\r\n".getBytes());
            }
            else
            {
                if(theRandomFile	== null)
                    theRandomFile = new RandomAccessFile(theLogFileName,	"rw");
            }
            theRandomFile.seek(theRandomFile.length());
            theRandomFile.write(logLine.getBytes());
            theRandomFile.write("\r\n".getBytes());
            // Counts data lines only, so the header never contributes to size().
            numberOfLines++;
        }
        

    /**
     * Increment the count of clients with access to the loggedData
     */
    public synchronized void acquireLock ()
    {
	theLockCount++; 
    }
	
    /**
     * Release the count of clients with access to the loggedData
     */
    public synchronized void releaseLock ()
    {
	theLockCount--;
    }
	
    public synchronized int getLockCount ()
    {
	return theLockCount;
    }
	
    /**
     * Return the number of logged elements
     * @return number of slots filled in the existing DataLogger
     */
    public int size ()
    {
	return numberOfLines;
    }
        
//private functions
	private	long	LoadBuffer( long startPos, byte[] buffer )
	throws IOException
		{
		long		retval;
		int			offset;

		// Reads the chunk ending at startPos, aligned to 512. For example, startPos 1300 loads
		// bytes 1280..1299, and 1024 loads 512..1023.
		offset = (int)(startPos % kBufferSize);
		offset = (offset == 0) ? kBufferSize : offset;

		retval = startPos - offset;
		theRandomFile.seek(retval);
		theRandomFile.readFully(buffer, 0, offset);
		return(retval);
		}

	private	long	SkipLinesBackward( long startPos, long linesToSkip )
	throws IOException
		{
		byte	b;
		byte[]	buffer = new byte[kBufferSize];
		long	retval = startPos;
		long	bufferStart;
		
		bufferStart = startPos;
		theRandomFile.seek(startPos);
		// One extra newline is needed, because the nearest newline behind the cursor ends the
		// previous line rather than starting the target line.
		linesToSkip = (linesToSkip == 0) ? 0 : linesToSkip + 1;
		while( linesToSkip != 0 )
			{
			bufferStart--;
			if( bufferStart < startPos )
				{
				startPos    = LoadBuffer( startPos, buffer );
				}
			b = buffer[(int)(bufferStart - startPos)];
			if( (char)b == '\n' )
				{	
				retval = bufferStart+1;
				linesToSkip--;
				}
			}
		return(retval);						
		}
		
	private	long		SkipLinesForward( long startPos, long linesToSkip )
	throws IOException
		{
		long 		retval = startPos;
		
		theRandomFile.seek(startPos);
		while( linesToSkip != 0 )
			{
			if( (char)theRandomFile.readByte( ) == '\n' )
				{
				// Returns the byte just after the newline, which is the start of the next line.
				retval = startPos+=1;
				linesToSkip--;
				}
			else
				startPos+=1;			
			}
		return(retval);
		}
		
	private void	initLog( )
	throws IOException
		{
		int		ch;
		numberOfLines = 0;
		File	old = new File(theLogFileName);
		if( old.exists() )
			{
			FileInputStream		fileReader = new FileInputStream(theLogFileName);
			InputStreamReader   inputStreamReader = new InputStreamReader(fileReader);
			BufferedReader		reader	=   new BufferedReader(inputStreamReader);
			ch	=	reader.read();
			while( ch != -1 )
				{
				if( ch == '\n' )
					numberOfLines++;
				ch = reader.read();
				}
			// Excludes the header line from the count, assuming every line ends with a newline.
			numberOfLines--;
			reader.close();
                        inputStreamReader.close();
                        fileReader.close();
			}
		}	
	}
