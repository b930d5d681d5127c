/*
 * Fills a LogRecord with call-site details taken from a printed stack trace. It stores the trace
 * lines that remain after skipping a given count, then parses the class, method, source file and
 * line from the first line kept. A caller either passes an exception it caught or lets the class
 * throw and catch its own to capture the current stack. The skip count drops the exception's
 * header line, and, when the stack is captured here, further frames as well.
 */
package com.meldevo.m11.debug;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.StringTokenizer;
import java.util.Vector;

class StackTraceParser
{
    static void fillInLogRecord(LogRecord aRecord, int stackFramesToSkip)
    {
        try
        {
            throw new Exception();
        }
        catch (Exception e)
        {
            // Adding 2 skips the header line and this method's own frame, where the exception was
            // created. For example, stackFramesToSkip 1 also drops the direct caller, so the
            // record describes the caller's caller.
            fillInLogRecord(aRecord, e, stackFramesToSkip + 2);
        }
    }
    
    static void fillInLogRecord(LogRecord aRecord, Exception e)
    {
        // Skipping 1 drops only the header line, so the first kept frame is where the given
        // exception was created.
        fillInLogRecord(aRecord, e, 1);
    }

    private static void fillInLogRecord(LogRecord aRecord, Exception e, int skip)
    {
        Vector<String> stackLines = new Vector<String>();
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.close();
        
        // Splitting on newlines leaves a tab before each frame and, on CR LF output, a trailing
        // carriage return; the trim below removes both.
        StringTokenizer tok = new StringTokenizer(sw.toString(), "\n");
        
        while ( tok.hasMoreTokens())
        {
            if (skip > 0)
            {
                tok.nextToken();
                skip--;
                continue;
            }
            stackLines.add(tok.nextToken().trim());
        }
        
        aRecord.setStackTrace(stackLines);
        
        // The first remaining line is expected as "at package.Class.method(File.java:123)";
        // the leading "at " is skipped.
        
        if (stackLines.size() > 0)
        {
            String first = stackLines.elementAt(0).trim();
            if ( (first.indexOf("(") != -1) && (first.indexOf(")") != -1))
            {
                String fqMethodName = first.substring(3, first.indexOf("("));
                String locationInfo = first.substring(first.indexOf("(")+1, first.indexOf(")"));
                
                if ( fqMethodName.lastIndexOf(".") != -1)
                {
                    aRecord.setFullyQualifiedClassName(fqMethodName.substring(0, fqMethodName.lastIndexOf(".")));
                    aRecord.setMethodName(fqMethodName.substring(fqMethodName.lastIndexOf(".") + 1));
                }
                
                // Locations without a colon, such as Native Method, leave the source file and line
                // unset.
                if ( locationInfo.indexOf(":") != -1 )
                {
                    String sourceFile = locationInfo.substring(0, locationInfo.indexOf(":"));
                    String sourceLine = locationInfo.substring(locationInfo.indexOf(":") + 1);
                    
                    aRecord.setSourceFile(sourceFile);
                    try
                    {
                        // A non-numeric line part leaves the source line unset, while the source
                        // file has already been recorded.
                        aRecord.setSourceLine((Integer.parseInt(sourceLine)));
                    }
                    catch (NumberFormatException e2)
                    {
                    }
                }
            }
            
        }
    }
}
