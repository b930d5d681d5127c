package com.meldevo.util.OEMDebug;

import com.meldevo.m11.debug.Filter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Parser for the debug configuration file
 */
class DebugConfigParser
{
      private final static int kNoContext = 0;
      private final static int kTargetContext = 1;
      private final static int kFormatContext = 2;
      private final static int kTemplateContext = 3;

      // Current parsing context
      private static int theContext = kNoContext;

      // Current debug target being created
      private static DebugTarget theDebugTarget;

      // Context variables
      private static Vector theIncludeFilters;
      private static Vector theExcludeFilters;
      private static Filter theLastFilter;
      private static String theTemplate;

      // The input file information
      private static String theInputFileName;
      private static LineNumberReader theInput;

      /**
       * Parse the debug configuration file.
       *
       * @param fileName name of the file to be parsed
       */
      public static synchronized void parseConfigFile(String fileName) 
      {
            // Save the filename
            theInputFileName = fileName;

            try 
            {
                  // Open the configuration file
                  File aFile   = new File(theInputFileName);
                  FileReader aReader = new FileReader(aFile);
                  theInput = new LineNumberReader(aReader);

                  // Lines are read only while the reader reports input ready, and a file that
                  // cannot be opened or read falls to the IOException handler below.
                  while (theInput.ready()) 
                  {
                        // Get next line
                        String aLine = theInput.readLine();

                        // The context carries over from line to line. Each handler decides the
                        // context for the next line, so blocks nest as target, then format, then
                        // template.
                        switch ( theContext )
                        {
                              case kNoContext :
                                    parseLineNoContext(aLine);
                              break;

                              case kTargetContext :
                                    parseLineTargetContext(aLine);
                              break;

                              case kFormatContext :
                                    parseLineFormatContext(aLine);
                              break;

                              case kTemplateContext :
                                    parseLineTemplateContext(aLine);
                              break;
                        }
                  }
            } 
            catch (IOException anException) 
            {
                  // Any I/O failure ends parsing of the file. Targets already closed with "}"
                  // remain installed, and the context stays wherever the failure left it.
                  System.out.println("OEMDebug: Error processing configuration file: " + theInputFileName);
            }
      }

      /**
       * Parse a configuration file line when there is no parsing context
       *
       * @param theLine the line of text to be parsed
       */
      private static void parseLineNoContext(String theLine)
      {
            // Tokenize the line
            StringTokenizer aTokenizer = new StringTokenizer(theLine);

            // If anything is there
            if ( aTokenizer.hasMoreTokens() )
            {
                  // Extract first token
                  String aToken = aTokenizer.nextToken();

                  // Global directives can appear in the configuration file
                  if ( aToken.equalsIgnoreCase("severity") )
                        parseSeverityLine(aTokenizer);
                  else if ( aToken.equalsIgnoreCase("target") )
                        parseTargetLine(aTokenizer);
                  else
                        System.out.println("OEMDebug: " + theInputFileName + ":" + theInput.getLineNumber() + " Unknown directive: " + aToken);
            }
      }

      /**
       * Parse a configuration file line when there is a target context
       *
       * @param theLine the line of text to be parsed
       */
      private static void parseLineTargetContext(String theLine)
      {
            // Tokenize the line
            StringTokenizer aTokenizer = new StringTokenizer(theLine);

            // If anything is there
            if ( aTokenizer.hasMoreTokens() )
            {
                  // Extract first token
                  String aToken = aTokenizer.nextToken();

                  // A target is only handed to OEMDebug when its closing brace is read. A file
                  // that ends inside a target block installs nothing for that target.
                  if ( aToken.equalsIgnoreCase("}") )
                  {
                        // Install debug target
                        OEMDebug.addDebugTarget(theDebugTarget);

                        // Return to no context
                        theContext = kNoContext;
                  }
                  else if ( aToken.equalsIgnoreCase("format") )
                  {
                        // Validate the opening curly brace
                        if ( aTokenizer.hasMoreTokens() && 
                             aTokenizer.nextToken().equals("{") )
                        {
                              // Initialize context variables
                              theIncludeFilters = new Vector();
                              theExcludeFilters = new Vector();
                              // The last filter is cleared for each new format, so a chain never
                              // continues into a filter from a previous format.
                              theLastFilter = null;

                              // Enter format context
                              theContext = kFormatContext;
                        }
                        else
                        {
                              // After a malformed format line the parser stays in target context,
                              // so the following lines are still read as target directives.
                              System.out.println("OEMDebug: " + theInputFileName + ":" + theInput.getLineNumber() + " Expecting { at start of format definition" );
                        }
                  }
                  else
                        System.out.println("OEMDebug: " + theInputFileName + ":" + theInput.getLineNumber() + " Unknown directive for a target: " + aToken );
            }
      }

      /**
       * Parse a configuration file line when there is a format context
       *
       * @param theLine the line of text to be parsed
       */
      private static void parseLineFormatContext(String theLine)
      {
            // Tokenize the line
            StringTokenizer aTokenizer = new StringTokenizer(theLine);

            // If anything is there
            if ( aTokenizer.hasMoreTokens() )
            {
                  // Extract first token
                  String aToken = aTokenizer.nextToken();

                  // Filters can appear in format definitions
                  if ( aToken.equalsIgnoreCase("+") )
                        parseIncludeFilter(aTokenizer);
                  else if ( aToken.equalsIgnoreCase("-") )
                        parseExcludeFilter(aTokenizer);
                  else if ( aToken.equalsIgnoreCase("&") )
                        parseChainedFilter(aTokenizer);
                  else if ( aToken.equalsIgnoreCase("}") )
                  {
                        // Install the format
                        theDebugTarget.addFormat(theIncludeFilters, theExcludeFilters, theTemplate );

                        // Return to target context
                        theContext = kTargetContext;
                  }
                  else if ( aToken.equalsIgnoreCase("template") )
                  {
                        // Validate opening curly brace
                        if ( aTokenizer.hasMoreTokens() && 
                             aTokenizer.nextToken().equals("{") )
                        {
                              // Initialize context variables
                              theTemplate = new String();

                              // Enter template context
                              theContext = kTemplateContext;
                        }
                        else
                        {
                              // After a malformed template line the parser stays in format
                              // context.
                              System.out.println("OEMDebug: " + theInputFileName + ":" + theInput.getLineNumber() + " Expecting { at start of template definition" );
                        }
                  }
                  else
                        System.out.println("OEMDebug: " + theInputFileName + ":" + theInput.getLineNumber() + " Unknown directive for a format: " + aToken );
            }
      }

      /**
       * Parse a configuration file line when there is a template context
       *
       * @param theLine the line of text to be parsed
       */
      private static void parseLineTemplateContext(String theLine)
      {
            // Check for end of template
            if ( theLine.trim().equalsIgnoreCase("}") )
            {
                  // Exit template context
                  theContext = kFormatContext;
            }
            else
            {
                  // Add the text to the existing template
                  theTemplate = theTemplate + theLine + "\n";
            }
      }

      /**
       * Parse a severity configuration line
       *
       * @param theTokens tokenizer holding the line being parsed
       */
      private static void parseSeverityLine(StringTokenizer theTokens)
      {
            // Do we have a severity level following?
            if ( theTokens.hasMoreTokens() )
            {
                  // Get severity level
                  String aSeverityLevel = theTokens.nextToken();

                  // Install the severity level
                  if ( aSeverityLevel.equalsIgnoreCase(OEMDebug.kSeverityOEM.toString()) )
                        OEMDebug.setFilterSeverity(OEMDebug.kSeverityOEM);
                  else if ( aSeverityLevel.equalsIgnoreCase(OEMDebug.kSeverityCritical.toString()) )
                        OEMDebug.setFilterSeverity(OEMDebug.kSeverityCritical);
                  else if ( aSeverityLevel.equalsIgnoreCase(OEMDebug.kSeverityDevelopment.toString()) )
                        OEMDebug.setFilterSeverity(OEMDebug.kSeverityDevelopment);
                  else if ( aSeverityLevel.equalsIgnoreCase(OEMDebug.kSeverityVerbose.toString()) )
                        OEMDebug.setFilterSeverity(OEMDebug.kSeverityVerbose);
                  else if ( aSeverityLevel.equalsIgnoreCase(OEMDebug.kSeverityIO.toString()) )
                        OEMDebug.setFilterSeverity(OEMDebug.kSeverityIO);
                  else if ( aSeverityLevel.equalsIgnoreCase(OEMDebug.kSeverityM11.toString()) )
                        OEMDebug.setFilterSeverity(OEMDebug.kSeverityM11);
                  else if ( aSeverityLevel.equalsIgnoreCase(OEMDebug.kSeverityInvocations.toString()) )
                        OEMDebug.setFilterSeverity(OEMDebug.kSeverityInvocations);
                  else
                        System.out.println("OEMDebug: " + theInputFileName + ":" + theInput.getLineNumber() + " Unrecognized severity level " + aSeverityLevel );
            }
            else
            {
                  // A bare "severity" line leaves the current filter severity unchanged.
                  System.out.println("OEMDebug: " + theInputFileName + ":" + theInput.getLineNumber() + " Missing severity level" );
            }
      }

      /**
       * Parse a target configuration line
       *
       * @param theTokens tokenizer holding the line being parsed
       */
      private static void parseTargetLine(StringTokenizer theTokens)
      {
            // Do we have at least one parameter following?
            if ( theTokens.hasMoreTokens() )
            {
                  // Assume everything is fine so far
                  boolean failure = false;

                  // Get next token
                  String aString = theTokens.nextToken();

                  // Is it "console" ?
                  if ( aString.equalsIgnoreCase("console") )
                  {
                        // Create debug target
                        theDebugTarget = new DebugTarget();
                  }
                  else
                  {
                        // It must be a file name, therefore there must be one more token!
                        if ( theTokens.hasMoreTokens() )
                        {
                              // get what can be either 'maxsize' or '{'
                              String aString2 = theTokens.nextToken().trim();

                              // The second token after a file name is either "maxsize", followed
                              // by a size, or "{". The form "file maxsize N" creates a
                              // size-limited target.
                              if ( aString2.equalsIgnoreCase("maxsize"))
                              {
                                    if ( theTokens.hasMoreTokens() )
                                    {
                                          // looks like the size has been also provided, create a size controlled debug target
                                          try
                                          {
                                                int size = new Integer(theTokens.nextToken()).intValue();
                                                theDebugTarget = new DebugTarget(aString, size);
                                                System.out.println("size controlled debug file"+aString+"max "+size);
                                          }
                                          catch (NumberFormatException anException)
                                          {
                                                // A size that is not a number enters no target context
                                                failure = true;
                                          }
                                    }
                                    else
                                    {
                                          // warn the user that the maximum size is missing
                                          System.out.println("hey, you forgot specifying max filesize!!!");
                                    }
                              }
                              else if (aString2.equals("{"))
                              {
                                    // in this case we have a target that will be an infinite logfile
                                    System.out.println("infinite log "+aString);
                                    // A file target without "maxsize" has no size limit.
                                    theDebugTarget = new DebugTarget(aString);
                              }
                              else 
                              {
                                    // Wrong parameter -- we tolerate just an opening curly brace
                                    failure = true;
                              }
                        }
                        else
                        {
                              // Must have been the opening curly brace -- no file name specified
                              failure = true;
                        }
                  }

                  // Report problem to the user
                  if ( failure )
                  {
                        // On failure the context is left unchanged at no context, so the lines of
                        // the intended block are read as global directives.
                        System.out.println("AliDebug: " + theInputFileName + ":" + theInput.getLineNumber() + " Expecting { at start of target definition" );
                  }
                  else
                  {
                        // Set context variable
                        theContext = kTargetContext;
                  }
            }
            else
            {
                  // A bare "target" line creates no target and leaves the parser outside any
                  // block.
                  System.out.println("OEMDebug: " + theInputFileName + ":" + theInput.getLineNumber() + " Missing target filename or \"console\"" );
            }
      }

      /**
       * Parse an include filter
       *
       * @param theTokens tokenizer holding the line being parsed
       */
      private static void parseIncludeFilter(StringTokenizer theTokens)
      {
            // Create a filter
            Filter aFilter = parseFilter(theTokens);

            // If filter created
            if ( aFilter != null )
            {
                  // Save is as last one and add to list of include filters
                  theLastFilter = aFilter;
                  // The filter is remembered as theLastFilter so that following "&" lines chain
                  // onto it.
                  theIncludeFilters.add(aFilter);
            }
      }

      /**
       * Parse an exclude filter
       *
       * @param theTokens tokenizer holding the line being parsed
       */
      private static void parseExcludeFilter(StringTokenizer theTokens)
      {
            // Create a filter
            Filter aFilter = parseFilter(theTokens);

            // If filter created
            if ( aFilter != null )
            {
                  // Save is as last one and add to list of exclude filters
                  theLastFilter = aFilter;
                  theExcludeFilters.add(aFilter);
            }
      }

      /**
       * Parse a chained filter
       *
       * @param theTokens tokenizer holding the line being parsed
       */
      private static void parseChainedFilter(StringTokenizer theTokens)
      {
            // Create a filter
            Filter aFilter = parseFilter(theTokens);

            // If filter created
            if ( aFilter != null )
            {
                  // A "&" line attaches to the most recent "+", "-" or "&" filter of the current
                  // format. Because theLastFilter then moves to the new filter, successive "&"
                  // lines form a single chain rather than fanning out from the first filter.
                  if ( theLastFilter != null )
                  {
                        // Append as chained filter
                        theLastFilter.addChainedFilter(aFilter);
                        theLastFilter = aFilter;
                  }
                  else
                  {
                        // A chained filter with no preceding filter in this format is dropped
                        // after the message.
                        System.out.println("OEMDebug: " + theInputFileName + ":" + theInput.getLineNumber() + " Chained filters must be preceded by an include or exclude filter" );
                  }
            }
      }

      /**
       * Parse a filter specification
       *
       * @param theTokens tokenizer holding the line being parsed
       * @return the filter or null
       */
      private static Filter parseFilter(StringTokenizer theTokens)
      {
            // Stays null on every error path, and the callers skip null filters.
            Filter aFilter = null;

            // Do we have at least one parameter following?
            if ( theTokens.hasMoreTokens() )
            {
                  // Get filter specification
                  String aSpecification = theTokens.nextToken().trim();

                  // The order of these tests matters. "Foo.java:12" does not end with ".java", so
                  // it reaches the ".java:" test. "Foo.java" contains a dot, so the source file
                  // test must come before the catch-all class test. A "()" or ".*" pattern must be
                  // recognised before the plain dot test claims it.
                  if ( aSpecification.equalsIgnoreCase("severity") )
                  {
                        aFilter = parseSeverityFilter(theTokens);
                  }
                  else if ( aSpecification.equalsIgnoreCase("type") )
                  {
                        aFilter = parseTypeFilter(theTokens);
                  }
                  else if ( aSpecification.endsWith(".*") )
                  {
                        aFilter = parsePackageFilter(aSpecification);
                  }
                  else if ( aSpecification.indexOf("()") != -1  )
                  {
                        aFilter = parseMethodFilter(aSpecification);
                  }
                  else if ( aSpecification.startsWith(".")  )
                  {
                        // Specifications starting with a dot are silently ignored
                  }
                  else if ( aSpecification.endsWith(".java") )
                  {
                        aFilter = parseSourceFileFilter(aSpecification);
                  }
                  else if ( aSpecification.indexOf(".java:") != -1  )
                  {
                        aFilter = parseSourceAndLineFilter(aSpecification);
                  }
                  else if ( aSpecification.indexOf(".") != -1 )
                  {
                        aFilter = parseClassFilter(aSpecification);
                  }
                  else
                  {
                        // An unrecognised specification yields null, and the caller then adds
                        // nothing.
                        System.out.println("OEMDebug: " + theInputFileName + ":" + theInput.getLineNumber() + " Unable to parse filter specification" );
                  }
            }
            else
            {
                  System.out.println("OEMDebug: " + theInputFileName + ":" + theInput.getLineNumber() + " Missing filter specification" );
            }

            return aFilter;
      }

      /**
       * Parse a severity filter
       *
       * @param theTokens tokenizer holding the line being parsed
       * @return a severity filter, or null
       */
      private static Filter parseSeverityFilter(StringTokenizer theTokens)
      {
            // Stays null when the level is missing or unknown, so no filter is added.
            Filter aFilter = null;

            // Do we have a severity level following?
            if ( theTokens.hasMoreTokens() )
            {
                  // Get severity level
                  String aSeverityLevel = theTokens.nextToken();

                  // Generate filter
                  if ( aSeverityLevel.equalsIgnoreCase(OEMDebug.kSeverityOEM.toString()) )
                        aFilter = new Filter(1, 1, OEMDebug.kSeverityOEM);
                  else if ( aSeverityLevel.equalsIgnoreCase(OEMDebug.kSeverityCritical.toString()) )
                        aFilter = new Filter(1, 1, OEMDebug.kSeverityCritical);
                  else if ( aSeverityLevel.equalsIgnoreCase(OEMDebug.kSeverityDevelopment.toString()) )
                        aFilter = new Filter(1, 1, OEMDebug.kSeverityDevelopment);
                  else if ( aSeverityLevel.equalsIgnoreCase(OEMDebug.kSeverityVerbose.toString()) )
                        aFilter = new Filter(1, 1, OEMDebug.kSeverityVerbose);
                  else if ( aSeverityLevel.equalsIgnoreCase(OEMDebug.kSeverityIO.toString()) )
                        aFilter = new Filter(1, 1, OEMDebug.kSeverityIO);
                  else if ( aSeverityLevel.equalsIgnoreCase(OEMDebug.kSeverityM11.toString()) )
                        aFilter = new Filter(1, 1, OEMDebug.kSeverityM11);
                  else if ( aSeverityLevel.equalsIgnoreCase(OEMDebug.kSeverityInvocations.toString()) )
                        aFilter = new Filter(1, 1, OEMDebug.kSeverityInvocations);
                  else
                        System.out.println("OEMDebug: " + theInputFileName + ":" + theInput.getLineNumber() + " Unrecognized severity level " + aSeverityLevel );
            }
            else
            {
                  System.out.println("OEMDebug: " + theInputFileName + ":" + theInput.getLineNumber() + " Missing severity specification" );
            }

            return aFilter;
      }

      /**
       * Parse a type filter
       *
       * @param theTokens tokenizer holding the line being parsed
       * @return a type filter or null
       */
      private static Filter parseTypeFilter(StringTokenizer theTokens)
      {
            // Stays null when the record type is missing or unknown, so no filter is added.
            Filter aFilter = null;

            // Do we have a record type following?
            if ( theTokens.hasMoreTokens() )
            {
                  // Get record type
                  String aRecordType = theTokens.nextToken();

                  // Generate filter
                  if ( aRecordType.equalsIgnoreCase(OEMDebug.kLog.toString()) )
                        aFilter = new Filter(2, 2, OEMDebug.kLog);
                  else if ( aRecordType.equalsIgnoreCase(OEMDebug.kException.toString()) )
                        aFilter = new Filter(2, 2, OEMDebug.kException);
                  else if ( aRecordType.equalsIgnoreCase(OEMDebug.kEnter.toString()) )
                        aFilter = new Filter(2, 2, OEMDebug.kEnter);
                  else if ( aRecordType.equalsIgnoreCase(OEMDebug.kExit.toString()) )
                        aFilter = new Filter(2, 2, OEMDebug.kExit);
                  else if ( aRecordType.equalsIgnoreCase(OEMDebug.kUpdate.toString()) )
                        aFilter = new Filter(2, 2, OEMDebug.kUpdate);
                  else if ( aRecordType.equalsIgnoreCase(OEMDebug.kGet.toString()) )
                        aFilter = new Filter(2, 2, OEMDebug.kGet);
                  else if ( aRecordType.equalsIgnoreCase(OEMDebug.kSet.toString()) )
                        aFilter = new Filter(2, 2, OEMDebug.kSet);
                  else if ( aRecordType.equalsIgnoreCase(OEMDebug.kThreadStart.toString()) )
                        aFilter = new Filter(2, 2, OEMDebug.kThreadStart);
                  else if ( aRecordType.equalsIgnoreCase(OEMDebug.kGetResult.toString()) )
                        aFilter = new Filter(2, 2, OEMDebug.kGetResult);
                  else
                        System.out.println("OEMDebug: " + theInputFileName + ":" + theInput.getLineNumber() + " Unrecognized log record type " + aRecordType );
            }
            else
            {
                  System.out.println("OEMDebug: " + theInputFileName + ":" + theInput.getLineNumber() + " Missing type specification" );
            }

            return aFilter;
      }

      /**
       * Parse a package filter
       *
       * @param theSpecification string containing the specification of the filter
       * @return a package filter
       */
      private static Filter parsePackageFilter(String theSpecification)
      {
            Filter aFilter;

            // Create package filter
            aFilter = new Filter(5, 10, theSpecification.substring(0, theSpecification.indexOf(".*")));

            return aFilter;
      }

      /**
       * Parse a class filter
       *
       * @param theSpecification string containing the specification of the filter
       * @return a class filter
       */
      private static Filter parseClassFilter(String theSpecification)
      {
            Filter aFilter;
            Filter aChainedFilter;

            // Create package filter
            aChainedFilter = new Filter(3, 10, theSpecification.substring(0, theSpecification.lastIndexOf(".")));

            // Create class filter
            aFilter = new Filter(3, 9, theSpecification.substring(theSpecification.lastIndexOf(".")+1));
            // The package filter hangs off the class filter, so the class filter is the one the
            // caller stores and chains onto.
            aFilter.addChainedFilter(aChainedFilter);

            return aFilter;
      }

      /**
       * Parse a method filter
       *
       * @param theSpecification string containing the specification of the filter
       * @return a method filter
       */
      private static Filter parseMethodFilter(String theSpecification)
      {
            Filter aFilter;

            // Qualified method name?
            if ( theSpecification.indexOf(".") != -1 )
            {
                  // Is it just a class and method?
                  if ( theSpecification.indexOf(".") == theSpecification.lastIndexOf(".") )
                  {
                        Filter aChainedFilter;

                        // Create class filter
                        aChainedFilter = new Filter(3, 9, theSpecification.substring(0, theSpecification.indexOf(".")));

                        // Create method filter
                        aFilter = new Filter(3, 8, theSpecification.substring(theSpecification.indexOf(".")+1, theSpecification.indexOf("()")) );
                        // The class filter hangs off the method filter, so the method filter is
                        // the one the caller stores and chains onto.
                        aFilter.addChainedFilter(aChainedFilter);
                  }
                  else
                  {
                        Filter aChainedFilter;

                        // Create class filter
                        String aTempString = theSpecification.substring(0, theSpecification.lastIndexOf("."));
                        aChainedFilter = new Filter(3, 9, aTempString.substring(aTempString.lastIndexOf(".")+1));

                        // Create packge filter
                        Filter aPackageFilter = new Filter(3, 10, aTempString.substring(0, aTempString.lastIndexOf(".")));
                        aFilter = new Filter(3, 8, theSpecification.substring(theSpecification.lastIndexOf(".")+1, theSpecification.indexOf("()")));
                        aFilter.addChainedFilter(aChainedFilter);
                        aFilter.addChainedFilter(aPackageFilter);
                  }
            }
            else
            {
                  // Must be just a method name
                  aFilter = new Filter(3, 8, theSpecification.substring(0, theSpecification.indexOf("()")));
            }

            return aFilter;
      }

      /**
       * Parse a source file filter
       *
       * @param theSpecification string containing the specification of the filter
       * @return a source file filter
       */
      private static Filter parseSourceFileFilter(String theSpecification)
      {
            Filter aFilter;

            // Create source file filter
            aFilter = new Filter(3, 5, theSpecification);

            return aFilter;
      }

      /**
       * Parse a source file filter including line numbers
       *
       * @param theSpecification string containing the specification of the filter
       * @return a source file filter
       */
      private static Filter parseSourceAndLineFilter(String theSpecification)
      {
            Filter aFilter;
            Filter aChainedFilter;

            // The file name
            String aFileName = theSpecification.substring(0, theSpecification.lastIndexOf(":"));

            // The line number(s)
            String aFirstString;
            String aSecondString;
            // A dash after the last colon marks a line range. "Foo.java:10-20" gives 10 and 20,
            // and "Foo.java:15" gives 15 for both ends. A dash before the colon, as in
            // "my-File.java:7", is not taken as a range.
            if ( theSpecification.lastIndexOf("-") > theSpecification.lastIndexOf(":")  )
            {
                  aFirstString = theSpecification.substring( theSpecification.lastIndexOf(":")+1, theSpecification.lastIndexOf("-") );
                  aSecondString = theSpecification.substring( theSpecification.lastIndexOf("-")+1 );
            }
            else
            {
                  aFirstString = theSpecification.substring( theSpecification.lastIndexOf(":")+1 );
                  aSecondString = aFirstString;
            }

            // Convert to numbers
            Integer aFirstNumber;
            Integer aSecondNumber;
            // A bound that is not a number, such as an empty text after the colon or a range like
            // "Foo.java:x-5", becomes 0 instead of aborting the filter. So "Foo.java:x-5" yields
            // the range 0 to 5.
            try {
                  aFirstNumber = new Integer(aFirstString);
            } catch (NumberFormatException e) {
                  aFirstNumber = new Integer(0);
            }
            try {
                  aSecondNumber = new Integer(aSecondString);
            } catch (NumberFormatException e) {
                  aSecondNumber = new Integer(0);
            }

            // The source file filter
            aFilter = new Filter(3, 5, aFileName);

            // The chained line filter
            aChainedFilter = new Filter(4, 6, aFirstNumber, aSecondNumber);
            // A filter for "Foo.java:10-20" matches the file "Foo.java" with the line range 10 to
            // 20 chained to it.
            aFilter.addChainedFilter(aChainedFilter);

            return aFilter;
      }
}
