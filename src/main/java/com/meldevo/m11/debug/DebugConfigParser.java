/*
 * Reads a debug configuration file line by line and turns it into debug targets, each holding
 * formats made of include and exclude filter chains plus a template text. Parsing is a small state
 * machine: theContext selects which parseLine method handles the next line, and the directives
 * "target", "format {", "template {" and a lone "}" move between the no, target, format and
 * template contexts. All parse state lives in static fields shared by the helper methods, which is
 * why the single public entry point parseConfigFile is synchronized. Problems are reported to
 * standard output with the file name and line number, and the offending line is skipped without
 * leaving the current context.
 */
package com.meldevo.m11.debug;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * DebugConfigParser is responsible for parsing the debug configuration
 * file.
 * 
 */
class DebugConfigParser {
    /**
     * No context accepts severity and target lines; target context accepts format blocks and its
     * closing brace; format context accepts filter lines, a template block and its closing brace;
     * template context collects raw lines until a lone closing brace.
     */
    private static final int kNoContext = 0;        //  Context for parsing debug configuration
    private static final int kTargetContext = 1;    //  file.
    private static final int kFormatContext = 2;
    private static final int kTemplateContext = 3;

    /**
     * Kept so error messages can name the file; theInput supplies the line number, which after
     * readLine is the number of the line just read.
     */
    private static String theInputFileName;                 //  Name of the debug configuration input file
    private static LineNumberReader theInput;               //  This is the file being parsed
    /**
     * Static, so its value carries over from one parseConfigFile call to the next.
     */
    private static int theContext = kNoContext;             //  Parser context        
    /**
     * Created by parseTargetLine, given formats by each closing brace of a format block, and
     * handed to M11Debug.addDebugTarget at the target's closing brace.
     */
    private static DebugTarget theDebugTarget;              //  DebugTarget currently being constructed
    /**
     * Both lists are recreated empty at each "format {" line and passed to the target's addFormat
     * when that format closes.
     */
    private static Vector theIncludeFilters;                //  List of include and exclude Filter objects
    private static Vector theExcludeFilters;                //  while parsing a format
    /**
     * The filter that a following "&" line chains onto; cleared at each format start, so a chain
     * must begin with a "+" or "-" line inside the same format.
     */
    private static Filter theLastFilter;                    //  Last parsed filter
    /**
     * Built up in template context, each collected line followed by a newline.
     */
    private static String theTemplate;                      //  Template as its being parsed

    //----------------------------------------------------------------------
    private static void parseChainedFilter(StringTokenizer input) {
        // Handles an "&" line: the new filter is chained onto the previous one and then becomes
        // theLastFilter, so successive "&" lines build a linear chain, e.g. "+ com.x.*", "&
        // severity critical", "& type log" give package, then severity, then type. A chained
        // filter is never put in the include or exclude list itself.
        Filter chainedFilter = parseFilter(input);
        if (chainedFilter != null) {
            if (theLastFilter != null) {
                theLastFilter.addChainedFilter(chainedFilter);
                theLastFilter = chainedFilter;
            } else {
                // Without a preceding include or exclude filter in this format the parsed filter
                // is reported and dropped.
                System.out.println("M11Debug: " + theInputFileName + ":" +
                    theInput.getLineNumber() + " Chained filters must be " +
                    "preceded by an include or exclude filter");
            }
        }
    }

    //----------------------------------------------------------------------
    private static Filter parseClassFilter(String filterSpec) {
        //
        //  Data is package.class.  Create a filter for the package name
        //  and then one for the class.  The class filter will be the head
        //  of the chain and it should be evaluated first.
        //
        String packageName = filterSpec.substring(0, filterSpec.lastIndexOf("."));
        // Example: "com.x.Foo" gives a package filter on "com.x" and a class filter on "Foo";
        // parseFilter only sends specs that contain a period and do not start with one.
        Filter packge = new Filter(3, 10, packageName);
        Filter clazz = new Filter(3, 9,
            filterSpec.substring(filterSpec.lastIndexOf(".") + 1));
        clazz.addChainedFilter(packge);
        return clazz;
    }

    //----------------------------------------------------------------------
    public static synchronized void parseConfigFile(String fileName) {
        // An IOException from opening or reading stops parsing at that point; targets whose
        // closing brace was already read stay registered with M11Debug.
        try {
            theInputFileName = fileName;
            File theInputFile = new File(theInputFileName);
            FileReader theFileReader = new FileReader(theInputFile);
            // Kept in a static field because every helper reads its line number for error
            // messages.
            theInput = new LineNumberReader(theFileReader);
            // Each line is dispatched on the current context, and a handler may change theContext
            // so the next line goes to a different handler.
            while (theInput.ready()) {
                String theParseLine = theInput.readLine();
                switch (theContext) {
                case kNoContext:
                    parseLineNoContext(theParseLine);
                    break;
                case kTargetContext:
                    parseLineTargetContext(theParseLine);
                    break;
                case kFormatContext:
                    parseLineFormatContext(theParseLine);
                    break;
                case kTemplateContext:
                    parseLineTemplateContext(theParseLine);
                    break;
                }
            }
        } catch (IOException e) {
            // This message names the file but not the line, and no further lines are read.
            System.out.println("M11Debug: Error processing configuration file: " + theInputFileName);
        }
    }

    //----------------------------------------------------------------------
    private static void parseExcludeFilter(StringTokenizer input) {
        // A "-" line: the filter goes into the exclude list and becomes the head later "&" lines
        // chain onto; an unparseable spec adds nothing and leaves theLastFilter at the previous
        // filter.
        Filter nextFilter = parseFilter(input);
        if (nextFilter != null) {
            theLastFilter = nextFilter;
            theExcludeFilters.add(nextFilter);
        }
    }

    //----------------------------------------------------------------------
    private static Filter parseFilter(StringTokenizer input) {
        //
        //  Parse the filter specification and create a Filter object
        //  representing the whole thing.  Return the resulting filter.
        //
        Filter theResult = null;      //  Resulting filter
        // Only the next whitespace-separated token is the spec; severity and type specs also
        // consume one more token, and anything after that on the line is ignored.
        if (input.hasMoreTokens()) {
            // Branch order matters because patterns overlap: "com.x.*" and "Foo.run()" contain
            // periods and must be caught before the class branch, as must "Foo.java".
            // "Foo.java:10-20" does not end with ".java", so it falls through to the
            // source-and-line branch.
            String nextToken = input.nextToken().trim();
            if (nextToken.equalsIgnoreCase("severity")) {
                theResult = parseSeverityFilter(input);
            } else if (nextToken.equalsIgnoreCase("type")) {
                theResult = parseTypeFilter(input);
            } else if (nextToken.endsWith(".*")) {
                theResult = parsePackageFilter(nextToken);
            } else if (nextToken.indexOf("()") != -1) {
                theResult = parseMethodFilter(nextToken);
            } else if (nextToken.startsWith(".")) {
                // A spec starting with a period that matched none of the branches above yields
                // null with no message, so the caller adds nothing.
                ;   //  No filter is created for a leading period
            } else if (nextToken.endsWith(".java")) {
                theResult = parseSourceFileFilter(nextToken);
            } else if (nextToken.indexOf(".java:") != -1) {
                theResult = parseSourceAndLineFilter(nextToken);
            } else if (nextToken.indexOf(".") != -1) {
                theResult = parseClassFilter(nextToken);
            } else {
                System.out.println("M11Debug: " + theInputFileName + ":" +
                    theInput.getLineNumber() + " Unable to parse filter specification");
            }
        } else {
            System.out.println("M11Debug: " + theInputFileName + ":" +
                theInput.getLineNumber() + " Missing filter specification");
        }
        return theResult;
    }

    //----------------------------------------------------------------------
    private static void parseIncludeFilter(StringTokenizer input) {
        // A "+" line, handled like an exclude line except that the filter goes into the include
        // list.
        Filter nextFilter = parseFilter(input);
        if (nextFilter != null) {
            theLastFilter = nextFilter;
            theIncludeFilters.add(nextFilter);
        }
    }

    //----------------------------------------------------------------------
    private static void parseLineFormatContext(String parseLine) {
        // Only the first token selects the directive; the filter helpers read the remaining tokens
        // from the same tokenizer, and blank lines give no tokens and are skipped.
        StringTokenizer parsedLine = new StringTokenizer(parseLine);
        if (parsedLine.hasMoreTokens()) {
            String nextToken = parsedLine.nextToken();
            if (nextToken.equalsIgnoreCase("+")) {
            //
            //  'include'
            //
                parseIncludeFilter(parsedLine);
            } else if (nextToken.equalsIgnoreCase("-")) {
            //
            //  'exclude'
            //
                parseExcludeFilter(parsedLine);
            } else if (nextToken.equalsIgnoreCase("&")) {
            //
            //  'and'
            //
                parseChainedFilter(parsedLine);
            } else if (nextToken.equalsIgnoreCase("}")) {
            //
            //  End of format spec -- process it
            //
                theDebugTarget.addFormat(theIncludeFilters, theExcludeFilters,
                    theTemplate);
                // Closing a format returns to target context; theTemplate is only replaced by a
                // "template {" line, so a format without one is added with whatever text
                // theTemplate already holds.
                theContext = kTargetContext;
            } else if (nextToken.equalsIgnoreCase("template")) {
            //
            //  Start of a template definition
            //
                if (parsedLine.hasMoreTokens() &&
                        parsedLine.nextToken().equals("{")) {
                    // The template starts empty here; the "{" must be the second token of the
                    // "template" line or the block is rejected.
                    theTemplate = new String();
                    theContext = kTemplateContext;
                } else {
                    System.out.println("M11Debug: " + theInputFileName + ":" + theInput.getLineNumber() +
                        " Expecting { at start of template definition");
                }
            } else {
                System.out.println("M11Debug: " + theInputFileName + ":" + theInput.getLineNumber() +
                    " Unknown directive for a format FOO: " + nextToken);
            }
        }
    }

    //----------------------------------------------------------------------
    private static void parseLineNoContext(String parseLine) {
        //
        //  Tokenize the line and parse it
        //
        StringTokenizer parsedLine = new StringTokenizer(parseLine);
        // Outside any block only "severity" and "target" lines are accepted; blank lines are
        // ignored.
        if (parsedLine.hasMoreTokens()) {
            String nextToken = parsedLine.nextToken();
            if (nextToken.equalsIgnoreCase("severity")) {
            //
            //  Severity level
            //
                parseSeverityLine(parsedLine);
            } else if (nextToken.equalsIgnoreCase("target")) {
            //
            //  Target for the debug logging
            //
                parseTargetLine(parsedLine);
            } else {
                System.out.println("M11Debug: " + theInputFileName + ":" + theInput.getLineNumber() +
                    " Unknown directive: " + nextToken);
            }
        }
    }

    //----------------------------------------------------------------------
    private static void parseLineTargetContext(String parseLine) {
        //
        //  Tokenize the line and parse it
        //
        StringTokenizer parsedLine = new StringTokenizer(parseLine);
        // Inside a target only "format {" blocks and the closing brace are accepted.
        if (parsedLine.hasMoreTokens()) {
            String nextToken = parsedLine.nextToken();
            if (nextToken.equalsIgnoreCase("}")) {
            //
            //  End of the target directive
            //
                M11Debug.addDebugTarget(theDebugTarget);
                // Back at top level the next line may start another target or set the severity.
                theContext = kNoContext;
            } else if (nextToken.equalsIgnoreCase("format")) {
            //
            //  Start of a format definition
            //
                if (parsedLine.hasMoreTokens() &&
                        parsedLine.nextToken().equals("{")) {
                    // Fresh lists and a cleared theLastFilter so filters from an earlier format
                    // are neither added again nor chained onto.
                    theIncludeFilters = new Vector();
                    theExcludeFilters = new Vector();
                    theLastFilter = null;
                    theContext = kFormatContext;
                } else {
                    System.out.println("M11Debug: " + theInputFileName + ":" + theInput.getLineNumber() +
                        " Expecting { at start of format definition");
                }
            } else {
                System.out.println("M11Debug: " + theInputFileName + ":" + theInput.getLineNumber() +
                    " Unknown directive for a target: " + nextToken);
            }
        }
    }

    //----------------------------------------------------------------------
    private static void parseLineTemplateContext(String parseLine) {
        //
        //  Simply add this line verbatim to the template
        //
        if (parseLine.trim().equalsIgnoreCase("}")) {
        //
        //  End of the template definition
        //
            theContext = kFormatContext;
        } else {
        //
        //  Append this line to the template
        //
            theTemplate += parseLine + "\n";
        }
    }

    //----------------------------------------------------------------------
    private static Filter parseMethodFilter(String filterSpec) {
        //
        //  Decide wether we have a method or a class.method.
        //  Create a filter for the class name (if any) and then one for
        //  the method name.  The method filter will be the head of the
        //  chain and it should be evaluated first.
        //
        Filter method;
        // Worked cases: "com.x.Foo.run()" gives className "com.x.Foo", class "Foo", package
        // "com.x" and method "run"; "Foo.run()" gives class "Foo" and method "run"; "run()" gives
        // only a method filter. The method filter is the head, and the class and then the package
        // filter are added to it.
        if (filterSpec.indexOf(".") != -1) {
        //
        //  We have a class name to extract
        //
            if (filterSpec.indexOf(".") != filterSpec.lastIndexOf(".")) {
            //
            //  The input class name may be a package plus a class.
            //  Handle the class and package separately
            //
                String className = filterSpec.substring(0, filterSpec.lastIndexOf("."));
                Filter clazz = new Filter(3, 9,
                    className.substring(className.lastIndexOf(".") + 1));
                Filter packge = new Filter(3, 10,
                    className.substring(0, className.lastIndexOf(".")));
                // The method name runs from just after the last period up to the "()".
                method = new Filter(3, 8,
                    filterSpec.substring(filterSpec.lastIndexOf(".") + 1,
                        filterSpec.indexOf("()")));
                method.addChainedFilter(clazz);
                method.addChainedFilter(packge);
            } else {
            //
            //  We have a class name with no package name
            //
                Filter clazz = new Filter(3, 9,
                    filterSpec.substring(0, filterSpec.indexOf(".")));
                method = new Filter(3, 8,
                    filterSpec.substring(filterSpec.indexOf(".") + 1,
                    filterSpec.indexOf("()")));
                method.addChainedFilter(clazz);
            }
        } else {
        //
        //  We have a simple method name -- there is no class name component
        //
            method = new Filter(3, 8,
                filterSpec.substring(0, filterSpec.indexOf("()")));
        }
        return method;
    }

    //----------------------------------------------------------------------
    private static Filter parsePackageFilter(String nextToken) {
        // Example: "com.x.*" gives a filter on "com.x"; the ".*" and anything after it are
        // dropped.
        return new Filter(5, 10,
            nextToken.substring(0, nextToken.indexOf(".*")));
    }

    //----------------------------------------------------------------------
    private static Filter parseSeverityFilter(StringTokenizer input) {
        // The level name is matched case-insensitively against the toString of each M11Debug
        // severity constant; an unknown or missing name is reported and null is returned, so the
        // line adds no filter.
        Filter theResult = null;        //  Resulting filter
        if (input.hasMoreTokens()) {
            String severityString = input.nextToken();
            if (severityString.equalsIgnoreCase(M11Debug.kSeverityCritical.toString())) {
                theResult = new Filter(1,
                    1, M11Debug.kSeverityCritical);
            } else if (severityString.equalsIgnoreCase(M11Debug.kSeverityDevelopment.toString())) {
                theResult = new Filter(1,
                    1, M11Debug.kSeverityDevelopment);
            } else if (severityString.equalsIgnoreCase(M11Debug.kSeverityVerbose.toString())) {
                theResult = new Filter(1,
                    1, M11Debug.kSeverityVerbose);
            } else if (severityString.equalsIgnoreCase(M11Debug.kSeverityIO.toString())) {
                theResult = new Filter(1,
                    1, M11Debug.kSeverityIO);
            } else if (severityString.equalsIgnoreCase(M11Debug.kSeverityM11.toString())) {
                theResult = new Filter(1,
                    1, M11Debug.kSeverityM11);
            } else if (severityString.equalsIgnoreCase(M11Debug.kSeverityInvocations.toString())) {
                theResult = new Filter(1,
                    1, M11Debug.kSeverityInvocations);
            } else {
                System.out.println("M11Debug: " + theInputFileName + ":" +
                    theInput.getLineNumber() + " Unrecognized severity level " +
                    severityString);
            }
        } else {
            System.out.println("M11Debug: " + theInputFileName + ":" +
                theInput.getLineNumber() + " Missing severity specification");
        }
        return theResult;
    }

    //----------------------------------------------------------------------
    private static void parseSeverityLine(StringTokenizer input) {
        // A top-level "severity" line sets the global level through M11Debug.setFilterSeverity
        // instead of building a Filter, using the same case-insensitive matching.
        if (input.hasMoreTokens()) {
            String severityString = input.nextToken();
            if (severityString.equalsIgnoreCase(M11Debug.kSeverityCritical.toString())) {
                M11Debug.setFilterSeverity(M11Debug.kSeverityCritical);
            } else if (severityString.equalsIgnoreCase(M11Debug.kSeverityDevelopment.toString())) {
                M11Debug.setFilterSeverity(M11Debug.kSeverityDevelopment);
            } else if (severityString.equalsIgnoreCase(M11Debug.kSeverityVerbose.toString())) {
                M11Debug.setFilterSeverity(M11Debug.kSeverityVerbose);
            } else if (severityString.equalsIgnoreCase(M11Debug.kSeverityIO.toString())) {
                M11Debug.setFilterSeverity(M11Debug.kSeverityIO);
            } else if (severityString.equalsIgnoreCase(M11Debug.kSeverityM11.toString())) {
                M11Debug.setFilterSeverity(M11Debug.kSeverityM11);
            } else if (severityString.equalsIgnoreCase(M11Debug.kSeverityInvocations.toString())) {
                M11Debug.setFilterSeverity(M11Debug.kSeverityInvocations);
            } else {
                System.out.println("M11Debug: " + theInputFileName + ":" +
                    theInput.getLineNumber() + " Unrecognized severity level " +
                    severityString);
            }
        } else {
            System.out.println("M11Debug: " + theInputFileName + ":" +
                theInput.getLineNumber() + " Missing severity level");
        }
    }

    //----------------------------------------------------------------------
    private static Filter parseSourceAndLineFilter(String nextToken) {
        //
        //  This is a source file name, colon, line or line range
        //
        String fileName = nextToken.substring(0, nextToken.lastIndexOf(":"));
        String beginLine, endLine;
        if (nextToken.lastIndexOf("-") > nextToken.lastIndexOf(":")) {
            beginLine = nextToken.substring(nextToken.lastIndexOf(":") + 1,
                nextToken.lastIndexOf("-"));
            endLine = nextToken.substring(nextToken.lastIndexOf("-") + 1);
        } else {
            beginLine = nextToken.substring(nextToken.lastIndexOf(":") + 1);
            endLine = beginLine;
        }
        Integer beginningLine;
        try {
            // A line value that is not an integer becomes 0 rather than rejecting the filter.
            beginningLine = new Integer(beginLine);
        } catch (NumberFormatException e) {
            beginningLine = new Integer(0);
        }
        Integer endingLine;
        try {
            endingLine = new Integer(endLine);
        } catch (NumberFormatException e) {
            endingLine = new Integer(0);
        }
        //
        //  Chain the 'source' and 'range' Filter objects
        //
        Filter fileFilter = new Filter(3, 5,
            fileName);
        Filter rangeFilter = new Filter(4,
            6, beginningLine, endingLine);
        // The file filter is the head and the line range is chained behind it.
        fileFilter.addChainedFilter(rangeFilter);
        return fileFilter;
    }

    //----------------------------------------------------------------------
    private static Filter parseSourceFileFilter(String nextToken) {
        return new Filter(3, 5,
            nextToken);
    }

    //----------------------------------------------------------------------
    private static void parseTargetLine(StringTokenizer input) {
        //
        //  The next thing on the line should be the debug target -- either
        //  a filename or the string "console".
        //
        if (input.hasMoreTokens()) {
            String targetToken = input.nextToken();
            boolean errorSw = false;
            if (targetToken.equalsIgnoreCase("console")) {
                theDebugTarget = new DebugTarget();
            } else {
                //  A file target is followed by either "maxsize <n>" or "{"
                if (input.hasMoreTokens()) {
                    String patternToken = input.nextToken().trim();
                    // A maxsize value that is not an integer is an error, so no target context is
                    // entered.
                    if (patternToken.equalsIgnoreCase("maxsize")) {
                        if (!input.hasMoreTokens()) {
                            System.out.println("hey, you forgot specifying max filesize!!!");
                        } else {
                            try {
                                // A size that is not an integer, such as "10k", throws
                                // NumberFormatException, which sets errorSw so no target is
                                // created from this line.
                                int maxlen = (new Integer(input.nextToken())).intValue();
                                theDebugTarget = new DebugTarget(targetToken, maxlen);
                                System.out.println("size controlled debug file" + targetToken + "max " + maxlen);
                            } catch (NumberFormatException e) {
                                errorSw = true;
                            }
                        }
                    } else if (patternToken.equals("{")) {
                        System.out.println("infinite log " + targetToken);
                        theDebugTarget = new DebugTarget(targetToken);
                    } else {
                        errorSw = true;
                    }
                } else {
                    errorSw = true;
                }
            }
            if (errorSw) {
                System.out.println("DevDebug: " + theInputFileName + ":" + theInput.getLineNumber() + " Expecting { at start of target definition");
            } else {
                // From here the following lines are read as format blocks until a lone "}"
                // registers theDebugTarget.
                theContext = kTargetContext;
            }
        } else {
            System.out.println("M11Debug: " + theInputFileName + ":" +
                theInput.getLineNumber() + " Missing target filename or \"console\"");
        }
    }

    //----------------------------------------------------------------------
    private static Filter parseTypeFilter(StringTokenizer input) {
        // Same pattern as severity filters but matched case-insensitively against M11Debug's log
        // record type constants; an unknown or missing type is reported and yields null.
        Filter theResult = null;
        if (input.hasMoreTokens()) {
            String typeString = input.nextToken();
            if (typeString.equalsIgnoreCase(M11Debug.kLog.toString())) {
                theResult = new Filter (2,
                    2, M11Debug.kLog);
            } else if (typeString.equalsIgnoreCase(M11Debug.kException.toString())) {
                theResult = new Filter (2,
                    2, M11Debug.kException);
            } else if (typeString.equalsIgnoreCase(M11Debug.kEnter.toString())) {
                theResult = new Filter (2,
                    2, M11Debug.kEnter);
            } else if (typeString.equalsIgnoreCase(M11Debug.kExit.toString())) {
                theResult = new Filter (2,
                    2, M11Debug.kExit);
            } else if (typeString.equalsIgnoreCase(M11Debug.kUpdate.toString())) {
                theResult = new Filter (2,
                    2, M11Debug.kUpdate);
            } else if (typeString.equalsIgnoreCase(M11Debug.kGet.toString())) {
                theResult = new Filter (2,
                    2, M11Debug.kGet);
            } else if (typeString.equalsIgnoreCase(M11Debug.kSet.toString())) {
                theResult = new Filter (2,
                    2, M11Debug.kSet);
            } else if (typeString.equalsIgnoreCase(M11Debug.kThreadStart.toString())) {
                theResult = new Filter (2,
                    2, M11Debug.kThreadStart);
            } else if (typeString.equalsIgnoreCase(M11Debug.kGetResult.toString())) {
                theResult = new Filter (2,
                    2, M11Debug.kGetResult);
            } else {
                System.out.println("M11Debug: " + theInputFileName + ":" +
                    theInput.getLineNumber() + " Unrecognized log record type " +
                    typeString);
            }
        } else {
            System.out.println("M11Debug: " + theInputFileName + ":" +
                theInput.getLineNumber() + " Missing type specification");
        }
        return theResult;
    }

}
