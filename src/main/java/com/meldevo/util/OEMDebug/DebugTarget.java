/*
 * Formats log records through string templates and writes the results to one of three sinks:
 * standard output, a plain file, or a size-limited file opened for random access. Callers register
 * formats with addFormat, each holding include filters, exclude filters and a template. Each
 * record passed to processLogRecord is tested against every format, and each format it passes is
 * expanded by write and sent to print. In the size-limited mode, the constructor trims an
 * oversized log once by copying its newer lines to a temp file that then replaces the log.
 */
package com.meldevo.util.OEMDebug;

import com.meldevo.m11.debug.Filter;
import com.meldevo.m11.debug.LogRecord;
import com.meldevo.m11.debug.LogRecordType;
import com.meldevo.m11.debug.Severity;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

/**
 * The sink is chosen by constructor. The no-argument one selects stdout, the one-argument one a
 * PrintWriter, and the two-argument one the RandomAccessFile. print checks them in that order.
 */
class DebugTarget {
    /**
     * Set only by the no-argument constructor. The file constructors leave it false, so print
     * never reaches stdout for them.
     */
    private boolean isStdOut;
    
    private String            theDebugFilename;
    private PrintWriter       theDebugWriter;
    
    private boolean isRandom;
    private java.io.RandomAccessFile theRandomFile;
    /**
     * Counted in units of 1000 bytes. The limit check and the trim target both multiply by 1000.
     */
    int theMaxSize;
    
    public DebugTarget()
    {
        isStdOut = true;
    }
    
    public DebugTarget(String filename)
    {
        try {
            File            aFile   = new File(filename);
            // A FileWriter opened this way overwrites any existing file rather than appending to
            // it.
            FileWriter      aWriter = new FileWriter(aFile);
            // Autoflush only acts on println, which is why print flushes explicitly after writing.
            theDebugWriter          = new PrintWriter(aWriter, true);
            isRandom = false;
            theRandomFile = null;
        }
        catch (IOException aEx) {
            // With no writer, print silently drops all output for this target.
            theDebugWriter      = null;
        }
    }
    
    public DebugTarget(String fileName, int maxSize)
    {
        try {
            System.out.println("size controlled debug target");
            // Mode "rw" creates the file if it is absent, so the exists check below mainly guards
            // the length test.
            theRandomFile = new java.io.RandomAccessFile(fileName, "rw");
            theDebugFilename = fileName;
            theMaxSize = maxSize;
            isRandom = true;
            theDebugWriter = null;
            
            java.io.File logFile = new java.io.File(fileName);
            // For example, with maxSize 30 the trim happens only when the file is over 30000
            // bytes.
            if ( logFile.exists() && logFile.length() > maxSize*1000 ) {
                System.out.println("size over "+logFile.length());
            	truncate(logFile.length());
            }
            
        } catch (Exception ex) {
            // Any failure, including in truncate, leaves no file, and print then skips writing.
            theRandomFile = null;
        }
    }
    
    /**
     * Keeps only the tail of the log, about two-thirds of the size limit. It streams lines into a
     * temp file, then swaps that file in place of the log and reopens it for writing.
     */
    private void truncate(long currentLogSize) throws IOException {
        if ( theRandomFile == null ) {
            // Opens read-only as a fallback. It is replaced by an "rw" handle at the end either
            // way.
            theRandomFile = new java.io.RandomAccessFile(theDebugFilename, "r");
        }
        java.io.File tempFile = java.io.File.createTempFile("tempdebugtarget", null);
        java.io.FileOutputStream fos = new java.io.FileOutputStream(tempFile);
        java.io.PrintWriter pw = new java.io.PrintWriter(fos);
        
        int charCount = 0;
        int linesRemoved = 0;
        theRandomFile.seek(0L);
        // RandomAccessFile.readLine maps each byte to one char and drops the line terminator, so
        // charCount undercounts the bytes read.
        String aLine = theRandomFile.readLine();
        while ( aLine != null ) {
            charCount += aLine.length();
            // Example: maxSize 30 and a 40000-byte log give a cutoff of 40000 - 20000 = 20000.
            // Lines are kept from the one that pushes the running count past 20000. Uncounted
            // terminators move that cut slightly later in the file.
            if ( charCount > (currentLogSize - theMaxSize*1000*2/3) ) {
                pw.println(aLine);
            } else {
                linesRemoved++;
            }
            aLine = theRandomFile.readLine();
        }
        System.out.println("removed "+linesRemoved+" lines from log");
        
        // Both handles must be closed before the log can be deleted and the temp file renamed over
        // it.
        theRandomFile.close();
        pw.close();
        fos.close();
        
        // rename the temp file as our new log.
        java.io.File logFile = new java.io.File(theDebugFilename);
        logFile.delete();
        tempFile.renameTo(logFile);
        
        // Reopening is required because the handle above was closed, and print appends through
        // this field.
        theRandomFile = new java.io.RandomAccessFile(theDebugFilename, "rw");
    }
    
    
    /**
     * Formats are tried in the order they are added. A record matching several formats is written
     * once per match.
     */
    public void addFormat(Vector anIncludeFilters, Vector anExcludeFilters, String aFormatTemplate) {
        DebugFormat aFormat = new DebugFormat();
        aFormat.theIncludeFilters   = anIncludeFilters;
        aFormat.theExcludeFilters   = anExcludeFilters;
        aFormat.theFormatTemplate   = aFormatTemplate;
        theDebugFormats.add(aFormat);
    }
    
    private class DebugFormat {
        Vector  theIncludeFilters;
        Vector  theExcludeFilters;
        String  theFormatTemplate;
    }
    
    /**
     * Field initializers run before any constructor body, so this list exists whichever
     * constructor was used.
     */
    private Vector theDebugFormats = new Vector();
    
	void processLogRecord(LogRecord aLogRecord) {
        for ( Iterator anIter = theDebugFormats.iterator(); anIter.hasNext(); ) {
            DebugFormat aFormat = (DebugFormat )anIter.next();
            // Exclusion only matters for records an include filter has already accepted.
            if ( matchIncludeFilters(aFormat, aLogRecord) && !matchExcludeFilters(aFormat, aLogRecord) ) {
                write(aLogRecord, aFormat.theFormatTemplate);
            }
        }
	}
    
    private boolean matchIncludeFilters(DebugFormat aFormat, LogRecord aLogRecord) {
        boolean aMatch = false;
        
        // A null or empty include list matches nothing, so such a format never writes anything.
        if ( aFormat.theIncludeFilters != null ) {
            for ( Iterator anIter = aFormat.theIncludeFilters.iterator(); anIter.hasNext(); ) {
                if ( ((Filter )anIter.next()).match(aLogRecord) ) {
                    aMatch = true;
                    break;
                }
            }
        }
        
        return aMatch;
    }
    
    private boolean matchExcludeFilters(DebugFormat aFormat, LogRecord aLogRecord) {
        boolean aMatch = false;
        
        // A null or empty exclude list excludes nothing.
        if ( aFormat.theExcludeFilters != null ) {
            for ( Iterator anIter = aFormat.theExcludeFilters.iterator(); anIter.hasNext(); ) {
                if ( ((Filter )anIter.next()).match(aLogRecord) ) {
                    aMatch = true;
                    break;
                }
            }
        }
        
        return aMatch;
    }
    
    private void write(LogRecord aLogRecord, String aFormatTemplate) {
		StringBuffer aTemplateBuffer    = new StringBuffer(aFormatTemplate);
        
        // Placeholders are matched with their braces, so {Timestamp} does not hit {DateTimestamp},
        // nor {Value} hit {ValueClass}. Text inserted earlier is still scanned by later calls, so
        // a message containing a later placeholder gets it expanded too.
        replace(aTemplateBuffer, "{LogMessage}",        aLogRecord.getLogMessage());
        replace(aTemplateBuffer, "{Timestamp}",         Long.toString(aLogRecord.getTimestamp()));
        
        Date aDate = new Date(aLogRecord.getTimestamp());
        replace(aTemplateBuffer, "{DateTimestamp}",     aDate.toString());
        replace(aTemplateBuffer, "{DeltaTimestamp}",    Long.toString(aLogRecord.getDeltaTimestamp()));
        replace(aTemplateBuffer, "{StackTrace}",        aLogRecord.getStackTrace("\t", "\n\t"));
        
        replace(aTemplateBuffer, "{SourceFile}",        aLogRecord.getSourceFile());
        replace(aTemplateBuffer, "{SourceLine}",        aLogRecord.getSourceLineAsString());
        
        replace(aTemplateBuffer, "{AssociatedObjectClass}", aLogRecord.getAssociatedObjectClass());
        replace(aTemplateBuffer, "{AssociatedObject}",  aLogRecord.getAssociatedObject());
        
        replace(aTemplateBuffer, "{MethodName}",        aLogRecord.getMethodName());
        replace(aTemplateBuffer, "{ClassName}",         aLogRecord.getClassName());
        replace(aTemplateBuffer, "{PackageName}",       aLogRecord.getPackageName());
        
        replace(aTemplateBuffer, "{ThreadName}",        aLogRecord.getThreadName());
        
        replace(aTemplateBuffer, "{TotalMemory}",       Long.toString(aLogRecord.getTotalMemory()));
        replace(aTemplateBuffer, "{FreeMemory}",        Long.toString(aLogRecord.getFreeMemory()));
        
        // Throws NullPointerException if the record has no severity.
        replace(aTemplateBuffer, "{Severity}",          aLogRecord.getSeverity().toString());
        replace(aTemplateBuffer, "{ExceptionClass}",    aLogRecord.getExceptionClass());
        
        replace(aTemplateBuffer, "{ExceptionMessage}",  aLogRecord.getLogMessage());
        replace(aTemplateBuffer, "{ExceptionStackTrace}",   aLogRecord.getExceptionStackTrace("    ", "\n    "));
        replace(aTemplateBuffer, "{ExceptionOriginMethod}",          aLogRecord.getExceptionMethodName());
        replace(aTemplateBuffer, "{ExceptionOriginClassName}",       aLogRecord.getExceptionOriginClassName());
        replace(aTemplateBuffer, "{ExceptionOriginPackageName}",     aLogRecord.getExceptionPackageName());
        replace(aTemplateBuffer, "{ExceptionOriginSourceFile}",      aLogRecord.getExceptionSourceFile());
        replace(aTemplateBuffer, "{ExceptionOriginSourceLine}",      aLogRecord.getExceptionSourceLineAsString());
        
        replace(aTemplateBuffer, "{LogRecordType}",     aLogRecord.getRecordTypeAsString());
        
        replace(aTemplateBuffer, "{EventOid}",          aLogRecord.getEventOidAsText());
        replace(aTemplateBuffer, "{EventFormatterClass}",          aLogRecord.getEventFormatterClass());
        replace(aTemplateBuffer, "{EventActive}",          aLogRecord.getEventActiveAsText());
        replace(aTemplateBuffer, "{EventVariableBindings}",          aLogRecord.getEventVariableBindings("    ", "\n    "));
        
        replace(aTemplateBuffer, "{ObjectId}",          aLogRecord.getObjectIdAsText());
        replace(aTemplateBuffer, "{ValueClass}",          aLogRecord.getValueClass());
        replace(aTemplateBuffer, "{Value}",             aLogRecord.getValueAsText());
        replace(aTemplateBuffer, "{GetType}",           aLogRecord.getGetTypeAsText());
        
        // print adds no line break. Templates must supply their own newline.
        print(aTemplateBuffer.toString());
	}
	
    private void replace(StringBuffer aBuffer, String aSearchString, String aReplacementString) {
        // If the value contained the placeholder, the loop below would keep re-finding it and
        // never finish. This substitution prevents that.
        if ( aReplacementString.indexOf(aSearchString) != -1 ) {
            aReplacementString = "<bad replacement string>";
        }
        
        // Each pass searches from the start of the buffer and replaces the first occurrence, so
        // every occurrence is replaced.
        while ( aBuffer.toString().indexOf(aSearchString) != -1 ) {
            aBuffer.replace(aBuffer.toString().indexOf(aSearchString),
                            aBuffer.toString().indexOf(aSearchString)+aSearchString.length(),
                            aReplacementString);
        }
    }
    
    private void print(String aText) {
        if ( isStdOut ) {
            System.out.print(aText);
        } else if ( isRandom && theRandomFile != null ) {
            try {
            	// move to the end
            	theRandomFile.seek(theRandomFile.length());
            	// getBytes uses the platform default charset. Write errors are swallowed, so a
            	// failed write loses the record silently.
            	theRandomFile.write(aText.getBytes());
            } catch (Exception e) {}
        } else if ( theDebugWriter != null ) {
        	theDebugWriter.print(aText);
        	// Needed because the autoflush set in the constructor does not fire for print.
        	theDebugWriter.flush();
        }
    }
    
    private void println(String aText) {
        if ( isStdOut ) {
            System.out.println(aText);
        } else if ( isRandom && theRandomFile != null ) {
            try {
            	// move to the end
            	theRandomFile.seek(theRandomFile.length());
            	theRandomFile.write(aText.getBytes());
            } catch (Exception e) {}
        } else if ( theDebugWriter != null ) {
        	theDebugWriter.println(aText);
        }
    }

}
