/*
 * Reads a debug configuration text file and turns it into calls on AliDebug: a severity line sets
 * the global filter severity, and each target block builds a DebugTarget that is registered only
 * when its closing brace is read. Parsing is a line-driven state machine kept wholly in static
 * fields: parseConfigFile reads each line and passes it to the handler for the current context,
 * and the handlers change the context on opening and closing braces, so blocks nest as target,
 * then format, then template. Inside a format, "+" and "-" lines become Filter objects gathered
 * into include and exclude lists, and the template block is collected line by line. Closing the
 * format hands the lists and the template to the target. Syntax problems are printed to standard
 * output with file name and line number, and parsing then goes on with the next line.
 */
package com.meldevo.util.AliDebug;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Has only static members and no instances. Every handler reads and writes the shared statics
 * below, so they are meaningful only during a parseConfigFile call.
 */
class DebugConfigParser
{
    // -------------------------------------------------------------------------
    //   CONSTANTS
    // -------------------------------------------------------------------------

    private static final int kNoContext       = 0;
    /**
     * The four context values nest in this order. "target x {" moves from none to target, "format
     * {" from target to format, and "template {" from format to template. Each "}" steps back one
     * level.
     */
    private static final int kTargetContext   = 1;
    private static final int kFormatContext   = 2;
    private static final int kTemplateContext = 3;

    // -------------------------------------------------------------------------
    //   STATICS
    // -------------------------------------------------------------------------

    private static String          theInputFileName = null;
    /**
     * Kept so that error messages can report the current line number through getLineNumber. This
     * is the count of lines read so far, so after readLine it is the 1-based number of the line
     * just read.
     */
    private static LineNumberReader  theInput      = null;
    /**
     * Selects which handler receives the next line. It is not reset when a parse starts, so a
     * later call begins in whatever context the previous file ended in.
     */
    private static int             theContext       = kNoContext;
    
    /**
     * The target whose block is currently open. Formats are added to it while it is open, and it
     * is passed to AliDebug when its "}" is read.
     */
    private static DebugTarget     theDebugTarget;
    /**
     * The include and exclude lists of the format being built. DebugTarget.addFormat keeps these
     * Vector objects by reference rather than copying them.
     */
    private static Vector          theIncludeFilters;
    private static Vector          theExcludeFilters;
    /**
     * Template text of the current format. It is reset only at "template {", so a format with no
     * template block passes whatever text this last held, which is null on the very first parse.
     */
    private static String          theTemplate;

    // -------------------------------------------------------------------------
    //   PUBLIC INTERFACE
    // -------------------------------------------------------------------------

    /**
     *  Parses the debug config file line by line.
     */
    public static synchronized void parseConfigFile (String inFileName)
    {
        // The method is synchronized on the class because all parse state is static, so two files
        // cannot be parsed at the same time.
        try
        {
            theInputFileName = inFileName;

            File fin = new File (theInputFileName);
            // A missing file makes FileReader throw FileNotFoundException. That exception is an
            // IOException, so it ends up in the catch block below and produces one message.
            FileReader reader = new FileReader (fin);
            theInput = new LineNumberReader (reader);

            // Reading continues while the reader reports that input is ready. Each line is handled
            // completely before the next one is read.
            while (theInput.ready ())
            {
                String line = theInput.readLine ();

                // The context is read anew for every line, so a handler that changes it decides
                // which handler receives the following line.
                switch (theContext)
                {
                case kNoContext:
                    parseLineNoContext (line);
                    break;

                case kTargetContext:
                    parseLineTargetContext (line);
                    break;

                case kFormatContext:
                    parseLineFormatContext (line);
                    break;

                case kTemplateContext:
                    parseLineTemplateContext (line);
                    break;
                }
            }
        }
        catch (IOException ioe)
        {
            // Unlike the syntax messages, this one has no line number. Targets and settings
            // applied before the failure stay in effect.
            System.out.println ("AliDebug: " +
                               "Error processing configuration file: " +
                               theInputFileName);
        }
    }

    // -------------------------------------------------------------------------
    //   PRIVATE METHODS
    // -------------------------------------------------------------------------

    private static void parseLineNoContext (String inLine)
    {
        // Whitespace-delimited tokens, so "{" and the keywords must each stand as a separate word.
        // Blank lines yield no tokens and are skipped without a message.
        StringTokenizer st = new StringTokenizer (inLine);

        if (st.hasMoreTokens ())
        {
            String firstWord = st.nextToken ();

            // Keywords are matched case-insensitively, so "Severity" and "TARGET" are accepted.
            // Any tokens after the ones a directive needs are ignored.
            if (firstWord.equalsIgnoreCase ("severity"))
            {
                // Found the severity directive
                parseSeverityLine (st);
            }
            else if (firstWord.equalsIgnoreCase ("target"))
            {
                // Found the debug target directive
                parseTargetLine (st);
            }
            else
            {
                // This path reports the error and returns, so the bad line has no effect. Other
                // lines, like "+" filters outside a format, are also rejected here.
                System.out.println ("AliDebug: " +
                                    theInputFileName + ":" +
                                    theInput.getLineNumber () +
                                    " Unknown directive: " +
                                    firstWord);
            }
        }
    }

    /**
     * Handles lines between "target x {" and its "}". The only accepted lines are "format {" and
     * the closing brace.
     */
    private static void parseLineTargetContext (String inLine)
    {
        StringTokenizer st = new StringTokenizer (inLine);

        if (st.hasMoreTokens ())
        {
            String firstWord = st.nextToken ();

            // The target is registered only here. If the file ends before this brace, the target
            // and any formats already added to it are never passed to AliDebug.
            if (firstWord.equalsIgnoreCase ("}"))
            {
                // Found the end of target definition
                AliDebug.addDebugTarget (theDebugTarget);
                // Back at the top level, so a later "target" line can open another target. Each
                // closed target is registered separately.
                theContext = kNoContext;
            }
            else if (firstWord.equalsIgnoreCase ("format"))
            {
                // "{" is compared exactly and must be the second token. For example, "format{" is
                // one token and fails the "format" keyword test above.
                if (st.hasMoreTokens () &&
                    st.nextToken ().equals ("{"))
                {
                    // Found the beginning of a new format directive
                    theIncludeFilters = new Vector ();
                    // Fresh lists for each format, so filters of the format just closed, which its
                    // DebugTarget still holds, are not extended by later "+" or "-" lines. A
                    // format with no "+" lines matches no record, because DebugTarget needs at
                    // least one include match.
                    theExcludeFilters = new Vector ();
                    theContext = kFormatContext;
                }
                else
                {
                    System.out.println ("AliDebug: " +
                                        theInputFileName + ":" +
                                        theInput.getLineNumber () +
                                        " Expecting { at start of format " +
                                        "definition");
                }
            }
            else
            {
                System.out.println ("AliDebug: " +
                                    theInputFileName + ":" +
                                    theInput.getLineNumber () +
                                    " Unknown directive for a target: " +
                                    firstWord);
            }
        }
    }

    /**
     * Handles lines inside a format block. It accepts "+" and "-" filter lines, a "template {"
     * opener and the closing brace.
     */
    private static void parseLineFormatContext (String inLine)
    {
        StringTokenizer st = new StringTokenizer (inLine);

        if (st.hasMoreTokens ())
        {
            String firstWord = st.nextToken ();

            // The sign must be a separate token. "+ severity x" works, but "+severity x" is
            // treated as an unknown directive.
            if (firstWord.equalsIgnoreCase ("+"))
            {
                // Found an include filter
                parseIncludeFilter (st);
            }
            else if (firstWord.equalsIgnoreCase ("-"))
            {
                // Found an exclude filter
                parseExcludeFilter (st);
            }
            else if (firstWord.equalsIgnoreCase ("}"))
            {
                // Found the end of format definition
                theDebugTarget.addFormat (theIncludeFilters,
                                          theExcludeFilters,
                                          theTemplate);
                // Return to the target context so further "format {" blocks can be added to the
                // same target.
                theContext = kTargetContext;
            }            
            else if (firstWord.equalsIgnoreCase ("template"))
            {
                if (st.hasMoreTokens () &&
                    st.nextToken ().equals ("{"))
                {
                    // Found the beginning of a new template
                    theTemplate = new String ();
                    // New String() starts the template empty. From here until a closing line,
                    // every line is taken literally and is not tokenized.
                    theContext = kTemplateContext;
                }
                else
                {
                    System.out.println ("AliDebug: " +
                                        theInputFileName + ":" +
                                        theInput.getLineNumber () +
                                        " Expecting { at start of template " +
                                        "definition");
                }
            }
            else
            {
                System.out.println ("AliDebug: " +
                                    theInputFileName + ":" +
                                    theInput.getLineNumber () +
                                    " Unknown directive for a format: " +
                                    firstWord);
            }
        }
    }

    /**
     * Handles lines inside a template block. Each one is either template text or the brace that
     * closes the block.
     */
    private static void parseLineTemplateContext (String inLine)
    {
        // Trimming lets an indented closing brace end the block. A line with anything besides the
        // brace, such as "} x", stays as template text, so a template cannot contain a line that
        // is only "}".
        if (inLine.trim().equalsIgnoreCase ("}"))
        {
            // Found the end of template definition
            theContext = kFormatContext;
        }
        else
        {
            // Found a part of the template definition
            theTemplate += inLine + "\n";
        }
    }

    /**
     * Reads the level token after "severity" and applies it at once through
     * AliDebug.setFilterSeverity. If the keyword appears more than once, the last one wins.
     */
    private static void parseSeverityLine (StringTokenizer st)
    {
        if (st.hasMoreTokens ())
        {
            String severity = st.nextToken ();

            // A level matches when it equals, ignoring case, the toString of one of AliDebug's
            // five severity constants. Any other word is reported.
            if (severity.equalsIgnoreCase (AliDebug.kSeverityCritical.toString ()))
            {
                // Set log level to Critical
                AliDebug.setFilterSeverity (AliDebug.kSeverityCritical);
            }
            else if (severity.equalsIgnoreCase (AliDebug.kSeverityDevelopment.toString ()))
            {
                // Set log level to Development
                AliDebug.setFilterSeverity (AliDebug.kSeverityDevelopment);
            }
            else if (severity.equalsIgnoreCase (AliDebug.kSeverityIO.toString ()))
            {
                // Set log level to IO
                AliDebug.setFilterSeverity (AliDebug.kSeverityIO);
            }
            else if (severity.equalsIgnoreCase (AliDebug.kSeverityM11.toString ()))
            {
                // Set log level to M11
                AliDebug.setFilterSeverity (AliDebug.kSeverityM11);
            }
            else if (severity.equalsIgnoreCase (AliDebug.kSeverityInvocations.toString ()))
            {
                // Set log level to Invocations
                AliDebug.setFilterSeverity (AliDebug.kSeverityInvocations);
            }
            else
            {
                System.out.println ("AliDebug: " +
                                    theInputFileName + ":" +
                                    theInput.getLineNumber () +
                                    " Unrecognized severity level " +
                                    severity);
            }
        }
        else
        {
            System.out.println ("AliDebug: " +
                                theInputFileName + ":" +
                                theInput.getLineNumber () +
                                " Missing severity level");
        }
    }

    /**
     * Reads the destination token and builds the target before checking for "{". If the brace is
     * missing, theDebugTarget is still replaced but the context stays at none.
     */
    private static void parseTargetLine (StringTokenizer st)
    {
        if (st.hasMoreTokens ())
        {
            String target = st.nextToken ();

            // "console", in any case, selects standard output. Because tokens are
            // whitespace-separated, a file name cannot contain spaces.
            if (target.equalsIgnoreCase ("console"))
            {
                theDebugTarget = new DebugTarget ();
                                
            }
            else
            {
                // The DebugTarget(String) constructor opens a FileWriter on this name immediately,
                // replacing any existing file. If opening fails, its writer stays null and that
                // target prints nothing.
                theDebugTarget = new DebugTarget (target);            
            }

            if (st.hasMoreTokens () &&
                st.nextToken ().equals ("{"))
            {
                theContext = kTargetContext;
            }
            else
            {
                System.out.println ("AliDebug: " +
                                    theInputFileName + ":" +
                                    theInput.getLineNumber () +
                                    " Expecting { at start of target " +
                                    "definition");
            }
        }
        else
        {
            System.out.println ("AliDebug: " +
                                theInputFileName + ":" +
                                theInput.getLineNumber () +
                                " Missing target filename or \"console\"");
        }        
    }

    /**
     * A null result means the line was rejected or deliberately ignored. Either way it adds
     * nothing to the current include list.
     */
    private static void parseIncludeFilter (StringTokenizer st)
    {
        Vector filters = parseFilter (st);

        if (filters != null)
        {
            theIncludeFilters.addAll (filters);
        }
    }

    private static void parseExcludeFilter (StringTokenizer st)
    {
        Vector filters = parseFilter (st);

        if (filters != null)
        {
            theExcludeFilters.addAll(filters);
        }
    }

    /**
     * Sorts the specification token into a kind and returns the Filters for it, or null. The
     * result holds one Filter for severity or type, and two Filters for package, class or source
     * file specifications.
     */
    private static Vector parseFilter (StringTokenizer st)
    {
        Vector filters = null;

        if (st.hasMoreTokens ())
        {
            String filterSpecification = st.nextToken ().trim ();

            // These keyword checks come first, so "severity" and "type" are never treated as
            // names.
            if (filterSpecification.equalsIgnoreCase ("severity"))
            {
                Filter filter = parseSeverityFilter (st);

                if (filter != null)
                {
                    filters = new Vector ();
                    filters.add (filter);
                }
            }
            else if (filterSpecification.equalsIgnoreCase ("type"))
            {
                Filter filter = parseTypeFilter (st);

                if (filter != null)
                {
                    filters = new Vector ();
                    filters.add (filter);
                }
            }
            else if (filterSpecification.endsWith (".*"))
            {
                // "com.*" ends with ".*" and is taken here, before the general dot test below
                // would treat it as a class name.
                filters = parsePackageFilter (filterSpecification);
            }
            // the specification was not severity, method, package
            // .*, or type, now check for the name of a source file.
            // Must check for ():, and . cases (in that order)
            // because of the file.java checks.
            else if ( filterSpecification.indexOf ("()") != -1 ||
                      filterSpecification.startsWith (".")        )
            {   // Specification is method, ignore
            }
            else if (filterSpecification.endsWith (".java"))
            {
                // The ".java" test comes before the dot test because "Foo.java" also contains a
                // dot and would otherwise become a class filter.
                filters = parseSourceFileFilter (filterSpecification);
            }
            else if (filterSpecification.indexOf (".java:") != -1)
            {   // Specification is file:line, ignore
            }
            else if (filterSpecification.indexOf (".") != -1)
            {
                // Any remaining token with a dot is used as a class name. For example,
                // "com.meldevo.Foo" yields class filters, while a token with no dot, like "Foo",
                // falls through to the message below.
                filters = parseClassFilter (filterSpecification);
            }
            else
            {
                System.out.println ("AliDebug: " +
                                    theInputFileName + ":" +
                                    theInput.getLineNumber () +
                                    " Unable to parse filter specification");
            }
        }
        else
        {
            System.out.println ("AliDebug: " +
                                theInputFileName + ":" +
                                theInput.getLineNumber () +
                                " Missing filter specification");
        }

        // Null is returned for a rejected specification, a missing one, and the two kinds that are
        // ignored without a message.
        return filters;
    }

    /**
     * Builds one Filter for the level token that follows "severity". Levels match against the same
     * five AliDebug constants that the top-level severity directive uses.
     */
    private static Filter parseSeverityFilter (StringTokenizer st)
    {
        Filter filter = null;

        if (st.hasMoreTokens ())
        {
            String severity = st.nextToken ();

            if (severity.equalsIgnoreCase (AliDebug.kSeverityCritical.toString ()))
            {
                filter = new Filter (1,
                                     1,
                                     AliDebug.kSeverityCritical);
            }
            else if (severity.equalsIgnoreCase (AliDebug.kSeverityDevelopment.toString ()))
            {
                filter = new Filter (1,
                                     1,
                                     AliDebug.kSeverityDevelopment);
            }
            else if (severity.equalsIgnoreCase (AliDebug.kSeverityIO.toString ()))
            {
                filter = new Filter (1,
                                     1,
                                     AliDebug.kSeverityIO);
            }
            else if (severity.equalsIgnoreCase (AliDebug.kSeverityM11.toString ()))
            {
                filter = new Filter (1,
                                     1,
                                     AliDebug.kSeverityM11);
            }
            else if (severity.equalsIgnoreCase (AliDebug.kSeverityInvocations.toString ()))
            {
                filter = new Filter (1,
                                     1,
                                     AliDebug.kSeverityInvocations);
            }
            else
            {
                System.out.println ("AliDebug: " +
                                    theInputFileName + ":" +
                                    theInput.getLineNumber () +
                                    " Unrecognized severity level " +
                                    severity);
            }
        }
        else
        {
            System.out.println ("AliDebug: " +
                                theInputFileName + ":" +
                                theInput.getLineNumber () +
                                " Missing severity specification");
        }

        // Null when the level is missing or unknown. parseFilter then returns null and no filter
        // is added.
        return filter;
    }

    /**
     * Matches the token, ignoring case, against the toString of nine AliDebug record-type
     * constants. It builds one Filter for the first match and returns null for no match.
     */
    private static Filter parseTypeFilter (StringTokenizer st)
    {
        Filter filter = null;

        if (st.hasMoreTokens ())
        {
            String type = st.nextToken ();

            if (type.equalsIgnoreCase (AliDebug.kLog.toString ()))
            {
                filter = new Filter (2,
                                     2,
                                     AliDebug.kLog);
            }
            else if (type.equalsIgnoreCase (AliDebug.kException.toString ()))
            {
                filter = new Filter (2,
                                     2,
                                     AliDebug.kException);
            }
            else if (type.equalsIgnoreCase (AliDebug.kEnter.toString ()))
            {
                filter = new Filter (2,
                                     2,
                                     AliDebug.kEnter);
            }
            else if (type.equalsIgnoreCase (AliDebug.kExit.toString ()))
            {
                filter = new Filter (2,
                                     2,
                                     AliDebug.kExit);
            }
            else if (type.equalsIgnoreCase (AliDebug.kUpdate.toString ()))
            {
                filter = new Filter (2,
                                     2,
                                     AliDebug.kUpdate);
            }
            else if (type.equalsIgnoreCase (AliDebug.kGet.toString ()))
            {
                filter = new Filter (2,
                                     2,
                                     AliDebug.kGet);
            }
            else if (type.equalsIgnoreCase (AliDebug.kSet.toString ()))
            {
                filter = new Filter (2,
                                     2,
                                     AliDebug.kSet);
            }
            else if (type.equalsIgnoreCase (AliDebug.kThreadStart.toString ()))
            {
                filter = new Filter (2,
                                     2,
                                     AliDebug.kThreadStart);
            }
            else if (type.equalsIgnoreCase (AliDebug.kGetResult.toString ()))
            {
                filter = new Filter (2,
                                     2,
                                     AliDebug.kGetResult);
            }
            else
            {
                System.out.println ("AliDebug: " +
                                    theInputFileName + ":" +
                                    theInput.getLineNumber () +
                                    " Unrecognized log record type " +
                                    type);
            }
        }
        else
        {
            System.out.println ("AliDebug: " +
                                theInputFileName + ":" +
                                theInput.getLineNumber () +
                                " Missing type specification");
        }

        return filter;
    }

    /**
     * Returns two Filters that share the same package text and differ only in their numeric
     * arguments.
     */
    private static Vector parsePackageFilter (String filterSpecification)
    {
        Vector theFilters = new Vector();
        // The package name is the text before the first ".*". For example, "com.meldevo.*" gives
        // "com.meldevo".
        String thePackage = filterSpecification.substring (0, filterSpecification.indexOf (".*"));
        theFilters.add( new Filter (5,
                                    10,
                                    thePackage));
        theFilters.add( new Filter (5,
                                    23,
                                    thePackage));
        return theFilters;
    }
    
    /**
     * The whole specification, dots included, is passed unchanged to both Filters.
     */
    private static Vector parseClassFilter (String filterSpecification)
    {
        Vector theFilters = new Vector();
        theFilters.add( new Filter (3,
                                    9,
                                    filterSpecification));
        theFilters.add( new Filter (3,
                                    17,
                                    filterSpecification));
        return theFilters;
    }
    
    /**
     * The specification includes its ".java" suffix and is passed unchanged to two Filters that
     * differ only in their second argument.
     */
    private static Vector parseSourceFileFilter (String filterSpecification)
    {
        Vector theFilters = new Vector();
        theFilters.add( new Filter (3,
                                    5,
                                    filterSpecification));
        theFilters.add( new Filter (3,
                                    19,
                                    filterSpecification));
        return theFilters;
    }

}
