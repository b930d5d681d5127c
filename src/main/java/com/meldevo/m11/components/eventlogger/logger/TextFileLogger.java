/*
 * Keeps an event log as a UTF-8 text file with one entry per line, mirrored in an in-memory list
 * that is loaded from the file when the logger is built. Logging first prunes, then turns the
 * value into a line (strings as they are, events as tab-separated date, time, formatted text and
 * object id) and appends it to both the file and the list. Once the list reaches the maximum,
 * pruning erases both and rewrites only the newest lines. Readers receive a copy of the list, so
 * later logging does not change what they see.
 */
package com.meldevo.m11.components.eventlogger.logger;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.ds.services.eventlogginggroup.ILogAccessor;
import com.meldevo.pcns.errorservice.ApplicationErrorEvent;
import com.meldevo.pcns.util.DateTimeFormatUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TextFileLogger {
	private static final Logger logger = LogManager.getLogger(TextFileLogger.class);

	private static final int kDefaultLogFileMaximum = 1000;
	private static final String kDefaultLogFile = "EventLog.txt";

	private String theLogFileName = kDefaultLogFile;
	private int theMaximumFileSize = kDefaultLogFileMaximum;

	private List<String> theLoggedData;

	private DateTimeFormatUtils dateUtils;

    public TextFileLogger(@NonNull DateTimeFormatUtils dateUtils) throws IOException
    {
        super();
        // A null date formatter is rejected before any file is read.
        if (dateUtils == null) {
			throw new IllegalArgumentException("dateUtils is marked non-null but is null");
		}
        this.dateUtils = dateUtils;
        // The default name is relative, so Paths resolves it against the process working
        // directory.
        theLoggedData = readAllData();
    }

    public TextFileLogger(String aLogFile, @NonNull DateTimeFormatUtils dateUtils) throws IOException
    {
    	if (dateUtils == null) {
			throw new IllegalArgumentException("dateUtils is marked non-null but is null");
		}
        this.dateUtils = dateUtils; 
        if (aLogFile != null) {
            theLogFileName = aLogFile;
            theLoggedData = readAllData();
            return;
        }
        // A null file name fails here, before any file is read.
        throw (new IOException());
    }

    public void log(Object aEvent)
    {
        // Pruning runs before the write, so the list is trimmed before the new entry is added to
        // it.
        pruneLogFile();
        saveData(aEvent);
    }

    public void setLogMaximumSize(int aNumber)
    {
        theMaximumFileSize = aNumber;
        // Pruning runs at once, so a lower maximum shrinks the log now: with 1000 entries and a
        // new maximum of 300, the start index is 1000 - 300 + 100 = 800, which keeps 200 lines.
        pruneLogFile();                         // Will run once the max has been reached again
    }

    public void setLogLocation(String aLocation)
    {
        // Only later appends, prunes and erases use the new path; the in-memory list is not reread
        // from it.
        theLogFileName = aLocation;
    }

    public ILogAccessor getLoggedData()
    {
        // The accessor is given a copy, so later appends or pruning do not change the list it
        // walks.
        return new FileLogAccessor(getAllData());
    }

    public String getLocation()
    { 
        return theLogFileName;
    }

    public int getLogMaximumSize()
    {
        return theMaximumFileSize;
    }

    public void eraseLog()
    {
        // The file is deleted first; if that fails the error is only logged, and the list is still
        // cleared.
        deleteAllLoggedData();
        theLoggedData.clear();
    }

    private void saveData(Object aEventOrObject)
    {
        String eventString = null;

        try {
        	// A null result means the value could not be formatted, so nothing is written.
        	eventString = getEventText(aEventOrObject);
        	logger.debug("save_data({})", eventString);
            if (eventString != null) {
                appendLine(eventString);
                theLoggedData.add(eventString);
            }
        } catch (Exception exception) {
        	logger.error(exception);
        }
    }

    private String getEventText(Object aEventOrObject)
    {
        String eventString = null;
        if (aEventOrObject != null)
        {
            if (aEventOrObject instanceof String) {
                // Strings pass through unchanged, which lets pruning feed stored lines back
                // through saveData.
                eventString = (String) aEventOrObject;
            } else {
                StringBuilder aBuffer = new StringBuilder();
                try {
                    // Any value that is neither a String nor an Event fails this cast; the catch
                    // below logs it, and null is returned.
                    Event anEvent = (Event) aEventOrObject;

                    // Application error events are stamped with the current time
                    Date aDate;
                    // The class must match exactly, so subclasses keep their own timestamp.
                    if ( anEvent.getClass().equals(ApplicationErrorEvent.class )) {
                    	aDate = new Date(System.currentTimeMillis());
                    	anEvent.setTimestamp(aDate);
                    }
                    
					aDate = anEvent.getTimestamp();

					IFormatter aFormatter = anEvent.getFormatter();
                    // An event without a formatter yields null and is not logged.
                    if (aFormatter != null) {
                        aBuffer.append(dateUtils.formatTableDate(aDate));
                        aBuffer.append("\t");
                        aBuffer.append(dateUtils.formatTableTime(aDate));
                        aBuffer.append("\t");
                        aBuffer.append(aFormatter.format(anEvent, Locale.getDefault()));
                        aBuffer.append("\t").append(anEvent.getObjectId());
                        eventString = aBuffer.toString();

                    }
                } catch (Exception exc)   {
                	logger.error("Unable to format log event due to:" + exc.toString(), exc);
                }
            }
        }
        return eventString;
    }

    /**
     * If we exceed theMaximumFileSize then take the last 2/3 of the file and rewrite.
     */
    private void pruneLogFile()
    {
        // With a maximum of zero, every call erases the log and keeps nothing, so only the entry
        // written next remains.
        if (theLoggedData.size() >= theMaximumFileSize)
        {
            logger.debug("prune now");
            List<String> allData = getAllData();

            int numLines = allData.size();
            eraseLog();
            try {
                // Pruning keeps the newest (maximum - maximum/3) lines; for example, 1000 lines
                // with a maximum of 1000 start at 1000 - 1000 + 333 = 333, which keeps 667.
                for (int i = (numLines - theMaximumFileSize + (theMaximumFileSize/3)); i < numLines ; i++) 
                { 
                	  // Each kept line goes back through saveData and is appended to the freshly
                	  // erased file and list.
                	  saveData(allData.get(i));
                }
            } catch (Exception aException)   {  logger.error(aException); }
        }
    }

    private List<String> getAllData() {
        List<String> aList = new ArrayList<String>();
        aList.addAll(theLoggedData);
        return aList;
    }

    private List<String> readAllData() throws IOException
    {
        String str;
        List<String> aList = new ArrayList<String>();
        BufferedReader aReader = null;

        try {
        	Path filePath = Paths.get(theLogFileName);
        	// A missing file gives an empty log rather than an error.
        	if(Files.exists(filePath)) {
        		aReader = Files.newBufferedReader(filePath, StandardCharsets.UTF_8);
             	str = aReader.readLine();
        		while (str!=null) {
        			aList.add(str);
        			str = aReader.readLine();
        		}
        		
        	} else {
        		logger.debug("no existing log file:" + theLogFileName);
        	}
	        
		} catch (IOException exception) {
			logger.error(exception);
            // Read failures are rethrown with a generic message, which makes the constructor fail.
            throw(new IOException("TextFileLogger read_all_data() failed"));
        } finally {
            try {
                if (aReader != null) {
                	aReader.close();
                }
            } catch (IOException exception) {
            	logger.error(exception);
            }
        }
        return aList;
    }

    /**
     * Blank or whitespace-only lines are skipped; the file is opened for each call and created if
     * it is absent.
     */
    synchronized void appendLine(String line) {
    	if (line == null || line.trim().isEmpty()) {
			return;
		}
    	
        BufferedWriter writer = null;
        try {
            Path logFile = Paths.get(theLogFileName);
            writer = Files.newBufferedWriter(logFile, StandardCharsets.UTF_8, 
            		StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND);
            writer.write(line);
            writer.newLine();
            
        } catch (IOException e) {
        	logger.error(e);
        } finally {
        	try {
				// Closing the writer flushes the buffered line to the file.
				if (writer != null) writer.close();
			} catch (IOException e1) {
				logger.error(e1);
			}
        }
    }

    private synchronized void deleteAllLoggedData() {

        try {
        	Path filepath = Paths.get(theLogFileName);
			// Files.delete throws when the file does not exist, so erasing a log that was never
			// written only logs the error.
			Files.delete(filepath);
			
		} catch (IOException exception) {
			logger.error(exception);
		}
    }

}
