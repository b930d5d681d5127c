package com.meldevo.util.OEMDebug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

/*
 * Writes formatted log records to the console, to a plain file, or to a
 * size-limited file. Each added format has its own include and exclude filters.
 */
class DebugTarget {

    /**
     * One output template with its own filters; a record is written once for every format it
     * passes.
     */
    private class DebugFormat {

        Vector theIncludeFilters;
        Vector theExcludeFilters;
        String theFormatTemplate;
    }
    /**
     * Exactly one output mode is set by the constructor used: console, plain writer, or
     * size-limited random access file.
     */
    private boolean isStdOut;
    private PrintWriter theDebugWriter;
    private boolean isRandom;
    private RandomAccessFile theRandomFile;
    private String theDebugFilename;
    int theMaxSize;
    private Vector theDebugFormats = new Vector();

    /**
     * Console target; the file fields stay null.
     */
    public DebugTarget() {
        isStdOut = true;
    }

    /**
     * Overwrites the file from the start. If it cannot be opened the writer stays null and print
     * drops all output.
     */
    public DebugTarget(String baseFileName) {
        File debugLog;
        FileWriter fw;
        try {
            debugLog = new File(baseFileName);
            // Autoflush on the PrintWriter only fires on println, so print flushes by hand.
            fw = new FileWriter(debugLog);
            theDebugWriter = new PrintWriter(fw, true);
            isRandom = false;
            theRandomFile = null;
        } catch (IOException e) {
            theDebugWriter = null;
        }
    }

    /**
     * maxSize is in thousands of bytes: 50 means a limit of 50000 bytes, checked only here at
     * construction.
     */
    public DebugTarget(String baseFileName, int maxSize) {
        try {
            System.out.println("size controlled debug target");
            theRandomFile = new RandomAccessFile(baseFileName, "rw");
            theDebugFilename = baseFileName;
            theMaxSize = maxSize;
            isRandom = true;
            theDebugWriter = null;
            File f = new File(baseFileName);
            // The size check uses the file on disk; appends made later are never checked against
            // the limit.
            if (f.exists() && f.length() > maxSize * 1000) {
                System.out.println("size over " + f.length());
                truncate(f.length());
            }
        } catch (Exception e) {
            // On any failure the random file is cleared, so print writes nothing, with isRandom
            // left true.
            theRandomFile = null;
        }
    }

    // keep only the last lines of the log, about two thirds of the maximum size
    private void truncate(long size) throws IOException {
        // Reopens read-only when there is no open file, and always ends with a fresh read-write
        // handle.
        if (theRandomFile == null) {
            theRandomFile =
                    new RandomAccessFile(theDebugFilename, "r");
        }
        File tmpFile = File.createTempFile("tempdebugtarget", null);
        int bytesRead = 0;
        FileOutputStream outputFile = new FileOutputStream(tmpFile);
        PrintWriter printOutputFile = new PrintWriter(outputFile);
        int linesRead = 0;
        theRandomFile.seek(0);
        String line = theRandomFile.readLine();
        while (line != null) {
            // Counts characters without line endings, so the kept tail is somewhat larger than the
            // target.
            bytesRead = bytesRead + line.length();
            // Keeps lines once the running count passes size minus two thirds of the limit. With
            // size 90000 and limit 60000 lines after the first 50000 counted characters are kept,
            // about 40000.
            if (bytesRead > size - (theMaxSize * 1000 * 2 / 3)) {
                printOutputFile.println(line);
            } else {
                // Counts dropped lines, not bytes, for the message below.
                linesRead++;
            }
            line = theRandomFile.readLine();
        }
        System.out.println("removed " + linesRead + " lines from log");
        theRandomFile.close();
        printOutputFile.close();
        outputFile.close();
        File original = new File(theDebugFilename);
        // Delete and rename results are not checked; if rename fails the log is lost and the
        // reopened file starts empty.
        original.delete();
        tmpFile.renameTo(original);
        theRandomFile = new RandomAccessFile(theDebugFilename, "rw");
    }

    /**
     * Add a format instruction to this debugTarget instance, which applies to all
     * log records which pass the include Filters and do not pass the exclude Filters.
     * The template may contain tokens such as {LogMessage} or {Timestamp}, which are
     * replaced by the values of the log record.
     */
    public void addFormat(Vector theIncludeFilters, Vector theExcludeFilters,
            String theFormatTemplate) {
        // The filter vectors are stored as given, not copied, so later changes by the caller
        // affect matching.
        DebugFormat af = null;
        af = new DebugFormat();
        af.theIncludeFilters = theIncludeFilters;
        af.theExcludeFilters = theExcludeFilters;
        af.theFormatTemplate = theFormatTemplate;
        theDebugFormats.add(af);
    }

    /**
     * Hand this debug target a log record, which is written or dropped based on the
     * state of the includeFilters and excludeFilters lists. If any excludeFilters
     * match the logRecord, the log record is not written to this target.
     * If no include Filters exists that match the logRecord, the log record is not
     * written to this target.
     * If any includeFilters match the logRecord AND no excludeFilters match the
     * logRecord, then the log record is written to this target.
     */
    void processLogRecord(LogRecord theLogRecord) {
        Iterator i = theDebugFormats.iterator();
        DebugFormat af = null;
        while (i.hasNext()) {
            af = (DebugFormat) i.next();
            // A format with no include filters never writes, even when nothing excludes the
            // record.
            if (matchIncludeFilters(af, theLogRecord) && !matchExcludeFilters(af, theLogRecord)) {
                write(theLogRecord, af.theFormatTemplate);
            }
        }
    }

    private boolean matchIncludeFilters(DebugFormat af,
            LogRecord theLogRecord) {
        // returns true as soon as any include filter matches
        // if there are no include filters this method returns false
        boolean retVal = false;
        // A null include list acts like an empty one: no match.
        if (af.theIncludeFilters != null) {
            Iterator i = af.theIncludeFilters.iterator();
            while (i.hasNext()) {
                if (((Filter) i.next()).match(theLogRecord)) {
                    return true;
                }
            }
        }
        return retVal;
    }

    private boolean matchExcludeFilters(DebugFormat af,
            LogRecord theLogRecord) {
        // if any excludeFilters exist and any exclude filters generate a match,
        // return TRUE to indicate "matched exclude filters"
        boolean retVal = false;
        // A null exclude list excludes nothing.
        if (af.theExcludeFilters != null) {
            Iterator i = af.theExcludeFilters.iterator();
            while (i.hasNext()) {
                if (((Filter) i.next()).match(theLogRecord)) {
                    return true;
                }
            }
        }
        return retVal;
    }

    private void write(LogRecord theLogRecord, String formatTemplate) {
        // Each token may appear any number of times; all occurrences are replaced in the order
        // listed.
        StringBuffer sb = new StringBuffer(formatTemplate);
        replace(sb, "{LogMessage}", theLogRecord.getLogMessage());
        replace(sb, "{Timestamp}", Long.toString(theLogRecord.getTimestamp()));
        replace(sb, "{DateTimestamp}", new Date(theLogRecord.getTimestamp()).toString());
        replace(sb, "{DeltaTimestamp}", Long.toString(theLogRecord.getDeltaTimestamp()));
        replace(sb, "{StackTrace}", theLogRecord.getStackTrace("\t", "\n\t"));
        replace(sb, "{SourceFile}", theLogRecord.getSourceFile());
        replace(sb, "{SourceLine}", theLogRecord.getSourceLineAsString());
        replace(sb, "{AssociatedObjectClass}", theLogRecord.getAssociatedObjectClass());
        replace(sb, "{AssociatedObject}", theLogRecord.getAssociatedObject());
        replace(sb, "{MethodName}", theLogRecord.getMethodName());
        replace(sb, "{ClassName}", theLogRecord.getClassName());
        replace(sb, "{PackageName}", theLogRecord.getPackageName());
        replace(sb, "{ThreadName}", theLogRecord.getThreadName());
        replace(sb, "{TotalMemory}", Long.toString(theLogRecord.getTotalMemory()));
        replace(sb, "{FreeMemory}", Long.toString(theLogRecord.getFreeMemory()));
        replace(sb, "{Severity}", theLogRecord.getSeverity().toString());
        replace(sb, "{ExceptionClass}", theLogRecord.getExceptionClass());
        // {ExceptionMessage} is filled from the log message.
        replace(sb, "{ExceptionMessage}", theLogRecord.getLogMessage());
        replace(sb, "{ExceptionStackTrace}", theLogRecord.getExceptionStackTrace("    ", "\n    "));
        replace(sb, "{ExceptionOriginMethod}", theLogRecord.getExceptionMethodName());
        replace(sb, "{ExceptionOriginClassName}", theLogRecord.getExceptionOriginClassName());
        replace(sb, "{ExceptionOriginPackageName}", theLogRecord.getExceptionPackageName());
        replace(sb, "{ExceptionOriginSourceFile}", theLogRecord.getExceptionSourceFile());
        replace(sb, "{ExceptionOriginSourceLine}", theLogRecord.getExceptionSourceLineAsString());
        replace(sb, "{LogRecordType}", theLogRecord.getRecordTypeAsString());
        replace(sb, "{EventOid}", theLogRecord.getEventOidAsText());
        replace(sb, "{EventFormatterClass}", theLogRecord.getEventFormatterClass());
        replace(sb, "{EventActive}", theLogRecord.getEventActiveAsText());
        replace(sb, "{EventVariableBindings}", theLogRecord.getEventVariableBindings("    ", "\n    "));
        replace(sb, "{ObjectId}", theLogRecord.getObjectIdAsText());
        replace(sb, "{ValueClass}", theLogRecord.getValueClass());
        replace(sb, "{Value}", theLogRecord.getValueAsText());
        replace(sb, "{GetType}", theLogRecord.getGetTypeAsText());
        print(sb.toString());
    }

    private void replace(StringBuffer stringBuffer, String keyword, String string) {
        // A value that contains its own keyword would make the loop below replace forever, so it
        // is swapped for a marker. A null value throws NullPointerException here.
        if (string.indexOf(keyword) != -1) {
            string = "<bad replacement string>";
        }
        // Replacing from the start each time is quadratic in token count, but ends since the value
        // no longer holds the keyword.
        while (stringBuffer.toString().indexOf(keyword) != -1) {
            stringBuffer.replace(
                    stringBuffer.toString().indexOf(keyword),
                    stringBuffer.toString().indexOf(keyword) + keyword.length(), string);
        }
    }

    private void print(String str) {
        if (isStdOut) {
            System.out.print(str);
        } else if (isRandom && theRandomFile != null) {
            try {
                // Always appends at the end; write errors are ignored so logging never throws to
                // the caller.
                theRandomFile.seek(theRandomFile.length());
                // getBytes uses the platform default charset.
                theRandomFile.write(str.getBytes());
            } catch (Exception e) {
            }
        } else if (theDebugWriter != null) {
            theDebugWriter.print(str);
            theDebugWriter.flush();
        }
    }

    /**
     * Same routing as print, but the random file branch adds no line separator.
     */
    private void println(String str) {
        if (isStdOut) {
            System.out.println(str);
        } else if (isRandom && theRandomFile != null) {
            try {
                theRandomFile.seek(theRandomFile.length());
                theRandomFile.write(str.getBytes());
            } catch (Exception e) {
            }
        } else if (theDebugWriter != null) {
            theDebugWriter.println(str);
        }
    }
}
