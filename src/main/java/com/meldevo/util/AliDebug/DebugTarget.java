package com.meldevo.util.AliDebug;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

/**
 * An output destination, either standard output or a file, holding an ordered list of formats.
 * Each format can write one entry per log record.
 */
class DebugTarget
{
    // -------------------------------------------------------------------------
    //   INSTANCE MEMBERS
    // -------------------------------------------------------------------------

    /**  true if this target is the standard output.  */
    private boolean isStdOut;

    /**  If this target is not the standard output, then this is the
    *    name of the file to which data will be written.  */
    private String theDebugFilename;

    /** The PrintWriter to the target file.  */
    private PrintWriter theDebugWriter;


    // -------------------------------------------------------------------------
    //   PUBLIC INTERFACE
    // -------------------------------------------------------------------------

    /**
     *  Creates a DebugTarget that writes to the standard output
     */
    public DebugTarget()
    {
        isStdOut = true;
    }

    /**
     *  Creates a debug target which writes to the indicated file
     *
     *  @param inFileName the name of the file to which to write
     *                    log records
     */
    public DebugTarget(String inFileName)
    {
        // If the file cannot be opened, the writer is left null and all output for this target is
        // dropped silently. Creating the FileWriter truncates any existing file.
        try {
            File fout = new File(inFileName);
            FileWriter writer = new FileWriter(fout);
            // Autoflush is on, but it applies only to println, so print flushes explicitly.
            theDebugWriter    = new PrintWriter(writer, true);
            
        }
        catch (IOException ioe) {
            theDebugWriter = null;
        }
    }

    /**
     *  Adds a format to this debug target. Only log records that
     *  match at least one of the include filters and none of the
     *  exclude filters are written.
     *
     *  @param inIncludeFilters a Vector of filters that are
     *                          included in this format
     *  @param inExcludeFilters a Vector of filters that are
     *                          excluded from this format
     *  @param inTemplate a template that describes this format
     */
    public void addFormat(Vector inIncludeFilters,
                          Vector inExcludeFilters,
                          String inTemplate)
    {
        DebugFormat format   = new DebugFormat();
        format.theIncludeFilters = inIncludeFilters;
        format.theExcludeFilters = inExcludeFilters;
        format.theFormatTemplate = inTemplate;
        theDebugFormats.add(format);
    }

    private class DebugFormat
    {
        Vector theIncludeFilters;
        Vector theExcludeFilters;
        String theFormatTemplate;
    }

    /**
     *  Vector of DebugFormat objects for debug files.
     */
    private Vector theDebugFormats = new Vector();

    /**
     *  Processes the specified LogRecord using the DebugFormats
     *  associated with this DebugTarget
     */
    void processLogRecord(LogRecord inLogRecord)
    {
        // Each matching format writes its own entry, so one record can appear several times in
        // this target.
        Iterator formatIterator = theDebugFormats.iterator();
        DebugFormat nextFormat;

        while (formatIterator.hasNext())
        {
            nextFormat = (DebugFormat) formatIterator.next();

            if (matchIncludeFilters(nextFormat,inLogRecord ) &&
               !matchExcludeFilters(nextFormat, inLogRecord))
            {
                write(inLogRecord, nextFormat.theFormatTemplate);
            }
        }
    }

    /**
     * An empty include list matches nothing, so a format with no "+" filters never writes.
     */
    private boolean matchIncludeFilters(DebugFormat               inFormat,
                                        LogRecord inLogRecord)
    {
        boolean matched = false;
        Iterator iter   = inFormat.theIncludeFilters.iterator();

        while (iter.hasNext())
        {
            Filter nextFilter = (Filter) iter.next();

            if (nextFilter.match(inLogRecord))
            {
                matched = true;
                break;
            }
        }

        return matched;
    }

    /**
     * An empty exclude list excludes nothing.
     */
    private boolean matchExcludeFilters(DebugFormat             inFormat,                                     
                                        LogRecord inLogRecord)
    {
        boolean matched = false;
        Iterator iter   = inFormat.theExcludeFilters.iterator();

        while (iter.hasNext())
        {
            Filter nextFilter = (Filter) iter.next();

            if (nextFilter.match(inLogRecord))
            {
                matched = true;
                break;
            }
        }

        return matched;
    }

    /**
     *  Writes the indicated message to the target using the indicated
     *  template to format the entry.
     */
    private void write(LogRecord inLogRecord,
                       String                      inTemplate)
    {
        // Every known placeholder is replaced, and placeholders absent from the template cost only
        // a search. Text in braces that is not a placeholder is left as written.
        StringBuffer text = new StringBuffer(inTemplate);

        replace(text, "{LogMessage}",
                inLogRecord.getLogMessage());
        replace(text, "{Timestamp}",
                Long.toString(inLogRecord.getTimestamp()));
        replace(text, "{DateTimestamp}",
                new Date(inLogRecord.getTimestamp()).toString());
        replace(text, "{DeltaTimestamp}",
                Long.toString(inLogRecord.getDeltaTimestamp()));
        replace(text, "{StackTrace}",
                 inLogRecord.getStackTrace("\t", "\n\t"));
        replace(text, "{SourceFile}",
                inLogRecord.getSourceFile());
        replace(text, "{SourceLine}",
                inLogRecord.getSourceLineAsString());
        replace(text, "{AssociatedObjectClass}",
                inLogRecord.getAssociatedObjectClass());
        replace(text, "{AssociatedObject}",
                inLogRecord.getAssociatedObject());
        replace(text, "{MethodName}",
                inLogRecord.getMethodName());
        replace(text, "{ClassName}",
                inLogRecord.getClassName());
        replace(text, "{PackageName}",
                inLogRecord.getPackageName());
        replace(text, "{ThreadName}",
                inLogRecord.getThreadName());
        replace(text, "{TotalMemory}",
                Long.toString(inLogRecord.getTotalMemory()));
        replace(text, "{FreeMemory}",
                Long.toString(inLogRecord.getFreeMemory()));
        replace(text, "{Severity}",
                inLogRecord.getSeverity().toString());
        replace(text, "{ExceptionClass}",
                inLogRecord.getExceptionClass());
        // {ExceptionMessage} is filled from the log message, the same source as {LogMessage}.
        replace(text, "{ExceptionMessage}",
                inLogRecord.getLogMessage());
        replace(text, "{ExceptionStackTrace}",
                inLogRecord.getExceptionStackTrace("    ","\n    "));
        replace(text, "{ExceptionOriginMethod}",
                inLogRecord.getExceptionMethodName());
        replace(text, "{ExceptionOriginClassName}",
                inLogRecord.getExceptionOriginClassName());
        replace(text, "{ExceptionOriginPackageName}",
                inLogRecord.getExceptionPackageName());
        replace(text, "{ExceptionOriginSourceFile}",
                inLogRecord.getExceptionSourceFile());
        replace(text, "{ExceptionOriginSourceLine}",
                inLogRecord.getExceptionSourceLineAsString());
        replace(text, "{LogRecordType}",
                inLogRecord.getRecordTypeAsString());
        replace(text, "{EventOid}",
                inLogRecord.getEventOidAsText());
        replace(text, "{EventFormatterClass}",
                inLogRecord.getEventFormatterClass());
        replace(text, "{EventActive}",
                inLogRecord.getEventActiveAsText());
        replace(text, "{EventVariableBindings}",
                inLogRecord.getEventVariableBindings("    ","\n    "));
        replace(text, "{ObjectId}",
                inLogRecord.getObjectIdAsText());
        replace(text, "{ValueClass}",
                inLogRecord.getValueClass());
        replace(text, "{Value}",
                inLogRecord.getValueAsText());
        replace(text, "{GetType}",
                inLogRecord.getGetTypeAsText());

        // No newline is added, so line breaks come only from the template, whose lines each end in
        // "\n".
        print(text.toString());
    }

    private void replace(StringBuffer ioBuffer,
                         String       inField,
                         String       inValue)
    {
        String safeValue;

        // There is a problem in that if some problem occurred
        // with getting the value, the value returned by the
        // LogRecord may well be the string used to initialize
        // the StringBuffer (e.g. {Value}).  Ugly, infinite
        // loop results.  Should provide a better diagnostic when
        // this happens but for now a simple safeValue check does
        // the trick

        if (inValue.indexOf(inField) != -1)
        {
            safeValue = "<bad replacement string>";
        }
        else
        {
            safeValue = inValue;
        }

        // Each pass replaces the first remaining occurrence of the field and then searches again
        // from the start. This ends only because safeValue cannot contain inField. For example,
        // with template "{Value}-{Value}" and value "7", the first pass gives "7-{Value}", the
        // second gives "7-7", and the third search finds nothing.
        while (   ioBuffer.toString().indexOf (inField)
               != -1)
        {
            ioBuffer.replace (ioBuffer.toString().indexOf (inField),
                              ioBuffer.toString().indexOf (inField) +
                              inField.length(),
                              safeValue);
        }
    }

    /**
     *  Prints the indicated text to the target file or standard out
     *  as indicated
     */
    private void print(String inText)
    {
        if (isStdOut)
        {
            System.out.print(inText);
        }
        else if (theDebugWriter != null)
        {
            // The explicit flush pushes each entry to the file immediately, since autoflush covers
            // only println.
            theDebugWriter.print(inText);
            theDebugWriter.flush();
        }
    }

    /**
     *  Prints the indicated text to the target file or standard out
     *  as indicated and includes a new line in the output.
     */
    private void println(String inText)
    {
        if (isStdOut)
        {
            System.out.println(inText);
        }
        else if (theDebugWriter != null)
        {
            theDebugWriter.println(inText);
        }
    }
}
