/*
 * Fills a LogRecord with stack details by printing an exception's stack trace to a string,
 * dropping a given number of leading lines and storing the rest, trimmed, as the record's stack
 * trace. The first kept line is then parsed into class name, method name, source file and line
 * number. The level overload throws and catches a new exception to capture the caller's own stack,
 * while the exception overload uses the stack of an exception it is given.
 */
package com.meldevo.util.AliDebug;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.StringTokenizer;
import java.util.Vector;

class StackTraceParser
{
	static void fillInLogRecord(LogRecord logRecord,int level)
	{
		try
		{
			// The extra 2 skip the trace's header line and this method's own frame, so level 0
			// keeps the caller's frame first.
			throw new Exception();
		}
		catch (Exception e)
		{
			fillInLogRecord(logRecord,e,level + 2);
		}
	}

	static void fillInLogRecord(LogRecord logRecord,Exception exception)
	{
		// Skips only the header line, e.g. "java.lang.Exception", so the first kept line is the
		// frame where the exception was created.
		fillInLogRecord(logRecord,exception,1);
	}

/////////////////////////////////////////////////////////////////////////////
// private methods
/////////////////////////////////////////////////////////////////////////////

	private static void fillInLogRecord(LogRecord logRecord,Exception exception, int level)
	{
		Vector stackTraceVector;
		StringWriter stringWriter;
		PrintWriter printWriter;
		StringTokenizer stringTokenizer;
		String token;

		stackTraceVector = new Vector();

		stringWriter = new StringWriter();
		printWriter = new PrintWriter(stringWriter);

		exception.printStackTrace(printWriter);

		printWriter.close();

		// Splitting on "\n" alone can leave a trailing "\r" on each line; the trim below removes
		// it.
		stringTokenizer = new StringTokenizer(stringWriter.toString(),"\n");

		while (stringTokenizer.hasMoreTokens())
		{
			if (level > 0)
			{
				--level;
				stringTokenizer.nextToken();
			}
			else
			{
				token = stringTokenizer.nextToken().trim();

				stackTraceVector.add(token);
			}
		}

		logRecord.setStackTrace(stackTraceVector);

// extract 'fully qualified class name',  'method name', 'source file', and 'source line'
// from the first remaining stack frame

		if (stackTraceVector.size() > 0)
		{
			token = ((String) stackTraceVector.elementAt(0)).trim();

			if (token.indexOf("(") != -1 && token.indexOf(")") != -1)
			{
				String readFullyQualifiedClassAndMethodName = token.substring(3, token.indexOf("("));
				String readFileAndLine = token.substring(token.indexOf("(") + 1, token.indexOf(")"));

				if (readFullyQualifiedClassAndMethodName.lastIndexOf(".") != -1)
				{
					logRecord.setFullyQualifiedClassName(readFullyQualifiedClassAndMethodName.substring(0, readFullyQualifiedClassAndMethodName.lastIndexOf(".")));
					logRecord.setMethodName(readFullyQualifiedClassAndMethodName.substring(readFullyQualifiedClassAndMethodName.lastIndexOf(".") + 1));
				}

				// Frames such as "(Native Method)" have no colon, leaving file and line unset; a
				// non-numeric line is likewise ignored.
				if (readFileAndLine.indexOf(":") != -1)
				{
					String readSourceFile = readFileAndLine.substring(0, readFileAndLine.indexOf(":"));
					String readSourceLine = readFileAndLine.substring(readFileAndLine.indexOf(":") + 1);

					logRecord.setSourceFile(readSourceFile);

					try
					{
						logRecord.setSourceLine(Integer.parseInt(readSourceLine));
					}
					catch (NumberFormatException e)
					{

					}
				}
			}
		}
	}
}
