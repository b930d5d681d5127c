package com.meldevo.util.OEMDebug;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This internal class parses the OEMDebug configuration file and builds the ordered list of targets, ordered list of filters, and template specifications
 */
class DebugConfigParser {

	private static final int kNoContext = 0;
	private static final int kTargetContext = 1;
	private static final int kFormatContext = 2;
	private static final int kTemplateContext = 3;

	/**
	 * All parser state is static and shared across calls, so parseConfigFile is synchronized;
	 * theContext is never reset here, so a file that ends inside a block leaves the next parse
	 * starting in that block.
	 */
	private static String theInputFileName;
	private static LineNumberReader theInput;
	private static int theContext = kNoContext;

	private static DebugTarget theDebugTarget;
	private static Vector theIncludeFilters;
	private static Vector theExcludeFilters;
	private static Filter theLastFilter;
	private static String theTemplate;

	/**
	 * This function parses the configuration file.  It sequentially parses the file and does error handling as necessary
	 */
	public static synchronized void parseConfigFile(String theFileName) {
		
		theInputFileName = theFileName;

		/* open configuration file */
		File theDebugFile = new File(theInputFileName);

		try (FileReader theDebugFileReader = new FileReader(theDebugFile)){
			theInput = new LineNumberReader(theDebugFileReader);

			// ready() rather than a null readLine() ends the loop, so readLine can still return
			// null for a last line; only the template context checks for it, and the tokenizer in
			// the other contexts would throw on null.
			while (theInput.ready()) {
				/* process a line depending on the context */
				String theLine = theInput.readLine();
				// Each line is read in the context the previous line left behind: no context, then
				// "target ... {", then "format {", then "template {", with each "}" stepping back
				// one level.
				switch (theContext) {
				case kNoContext:
					parseLineNoContext(theLine);
					break;
				case kTargetContext:
					parseLineTargetContext(theLine);
					break;
				case kFormatContext:
					parseLineFormatContext(theLine);
					break;
				case kTemplateContext:
					parseLineTemplateContext(theLine);
					break;
				}
			}
		} catch (IOException e) {
			System.out.println("OEMDebug: Error processing configuration file: "
					+ theInputFileName);
		}
	}

	/**
	 * This function processes a line while in no context.  It handles the severity and target directives
	 */
	private static void parseLineNoContext(String theLine) {
		/* Tokenize the incoming line */
		StringTokenizer theTokenStream = new StringTokenizer(theLine);
	
		// Blank or whitespace-only lines yield no tokens and are skipped in every context except
		// templates.
		if (theTokenStream.hasMoreTokens()) {
			
			/* Get first token */
			String theToken = theTokenStream.nextToken();
			
			/* check for severity line */
			if (theToken.equalsIgnoreCase("severity")) {
				parseSeverityLine(theTokenStream);
			}
			/* check for target line */
			else if (theToken.equalsIgnoreCase("target")) {
				parseTargetLine(theTokenStream);
			} else {
				System.out.println("OEMDebug: " + theInputFileName + ":"
						+ theInput.getLineNumber()
						+ " Unknown directive: " + theToken);
			}
		}
	}

	/**
	 * This function processes a line while in the target contect.  It builds up the target specification
	 * using the format specifications and any format specific filters
	 */
	private static void parseLineTargetContext(String theLine) {
		/* Tokenize the incoming line */
		StringTokenizer theTokenStream = new StringTokenizer(theLine);

		if (theTokenStream.hasMoreTokens()) {

			/* Get first token */
			String theToken = theTokenStream.nextToken();

			/* check for end of target context */
			if (theToken.equalsIgnoreCase("}")) {

				/* add debug target to the list of targets */ 
				OEMDebug.addDebugTarget(theDebugTarget);

				theContext = kNoContext;
			}
			/* check for start of a format context */
			else if (theToken.equalsIgnoreCase("format")) {
				// The "{" must be the very next token on the format line; with no match, the
				// context stays at target level and the block's lines are reported as unknown
				// directives.
				if (theTokenStream.hasMoreTokens()
						&& theTokenStream.nextToken().equals("{")) {

					/* initialize filters */
					theIncludeFilters = new Vector();
					theExcludeFilters = new Vector();
					// Clearing the last filter stops a leading "&" in a new format from chaining
					// onto a filter of the previous format.
					theLastFilter = null;

					theContext = kFormatContext;
				} else {
					System.out.println("OEMDebug: " + theInputFileName + ":"
							+ theInput.getLineNumber()
							+ " Expecting { at start of format definition");
				}
			} else {
				System.out.println("OEMDebug: " + theInputFileName + ":"
						+ theInput.getLineNumber()
						+ " Unknown directive for a target: " + theToken);
			}
		}
	}

	/**
	 * This function processes a line while in the format context.  It builds up the format filter
	 * and the formatter template for the corresponding format
	 */
	private static void parseLineFormatContext(String theLine) {
		/* Tokenize the incoming line */
		StringTokenizer theTokenStream = new StringTokenizer(theLine);

		if (theTokenStream.hasMoreTokens()) {

			/* Get first token */
			String theToken = theTokenStream.nextToken();
			
			/* check for include filter */
			if (theToken.equalsIgnoreCase("+")) {
				parseIncludeFilter(theTokenStream);
			}
			/* check for exclude filter */
			else if (theToken.equalsIgnoreCase("-")) {
				parseExcludeFilter(theTokenStream);
			}
			/* check for chained filter */
			else if (theToken.equalsIgnoreCase("&")) {
				parseChainedFilter(theTokenStream);
			}
			/* check for end of format definition */
			else if (theToken.equalsIgnoreCase("}")) {
				
				/* add format to target */
				theDebugTarget.addFormat(theIncludeFilters, theExcludeFilters,
								theTemplate);

				theContext = kTargetContext;
			}
			/* check for start of a formatter template */
			else if (theToken.equalsIgnoreCase("template")) {
				if (theTokenStream.hasMoreTokens()
						&& theTokenStream.nextToken().equals("{")) {
					// Starts the template empty; each body line is then appended with a newline,
					// so "a" and "b" on two lines give "a\nb\n".
					theTemplate = new String();
					theContext = kTemplateContext;
				} else {
					System.out.println("OEMDebug: " + theInputFileName + ":"
							+ theInput.getLineNumber()
							+ " Expecting { at start of template definition");
				}
			} else {
				System.out.println("OEMDebug: " + theInputFileName + ":"
						+ theInput.getLineNumber()
						+ " Unknown directive for a format: "
						+ theToken);
			}
		}
	}

	/**
	 * This function processes a line while in the template context.  It builds up the template specification
	 */
	private static void parseLineTemplateContext(String theLine) {
		// A null line can arrive after ready() said more input was available; it is ignored and
		// the context stays.
		if (theLine == null) {
			return;
		}

		/* check for end of template definition */
		if (theLine.trim().equalsIgnoreCase("}")) {
			theContext = kFormatContext;
		}
		/* within the body of the template */
		else {
			theTemplate += theLine + "\n";
		}
	}

	/**
	 * This function parses a severity specification line
	 */
	private static void parseSeverityLine(StringTokenizer theTokenStream) {
		/* Get first token */
		if (theTokenStream.hasMoreTokens()) {

			/* Get first token */
			String theToken = theTokenStream.nextToken();

			/* check the various severities OEM */
			if (theToken.equalsIgnoreCase(OEMDebug.kSeverityOEM.toString())) {
				OEMDebug.setFilterSeverity(OEMDebug.kSeverityOEM);
			} 
			/* Critical */
			else if (theToken.equalsIgnoreCase(OEMDebug.kSeverityCritical.toString())) {
				OEMDebug.setFilterSeverity(OEMDebug.kSeverityCritical);
			} 
			/* Development */
			else if (theToken.equalsIgnoreCase(OEMDebug.kSeverityDevelopment.toString())) {
				OEMDebug.setFilterSeverity(OEMDebug.kSeverityDevelopment);
			} 
			/* Verbose */
			else if (theToken.equalsIgnoreCase(OEMDebug.kSeverityVerbose.toString())) {
				OEMDebug.setFilterSeverity(OEMDebug.kSeverityVerbose);
			} 
			/* IO */
			else if (theToken.equalsIgnoreCase(OEMDebug.kSeverityIO.toString())) {
				OEMDebug.setFilterSeverity(OEMDebug.kSeverityIO);
			} 
			/* M11 */
			else if (theToken.equalsIgnoreCase(OEMDebug.kSeverityM11.toString())) {
				OEMDebug.setFilterSeverity(OEMDebug.kSeverityM11);
			} 
			/* Invocations */
			else if (theToken.equalsIgnoreCase(OEMDebug.kSeverityInvocations.toString())) {
				OEMDebug.setFilterSeverity(OEMDebug.kSeverityInvocations);
			} else {
				System.out.println("OEMDebug: " + theInputFileName + ":"
						+ theInput.getLineNumber()
						+ " Unrecognized severity level " + theToken);
			}
		}
		else {
				System.out.println("OEMDebug: " + theInputFileName + ":"
						+ theInput.getLineNumber()
						+ " Missing severity level");
		}
	}

	/**
	 * This function parses a target specification line
	 */
	private static void parseTargetLine(StringTokenizer theTokenStream) {
		// Set when the token after the filename is neither "maxsize" nor "{", or missing, or the
		// maxsize value is not a number, so no target context is entered.
		boolean theError = false;
		
		/* Get first token */
		if (theTokenStream.hasMoreTokens()) {

			/* Get first token, the target file name or "console" */
			String theToken = theTokenStream.nextToken();

			/* check for system.out special target */
			if (theToken.equalsIgnoreCase("console")) {

				theDebugTarget = new DebugTarget();
			} 

			else if (theTokenStream.hasMoreTokens()) {

				String theNextToken = theTokenStream.nextToken().trim();
				
				// "maxsize" specification
				if (theNextToken.equalsIgnoreCase("maxsize")) {	
					
					// parse out the max size
					if(!theTokenStream.hasMoreTokens()){
						// The context still switches to target below, so theDebugTarget keeps
						// whatever the previous target line left, possibly null.
						System.out.println("hey, you forgot specifying max filesize!!!");
					}
					else {
						// A non-numeric size is reported and no target context is entered.
						try {
							int maxsize = Integer.valueOf(theTokenStream.nextToken());
						
							theDebugTarget = new DebugTarget(theToken, maxsize);
							System.out.println("size controlled debug file" + theToken + "max " + maxsize);
						} catch (NumberFormatException e) {
							System.out.println("OEMDebug: " + theInputFileName + ":"
									+ theInput.getLineNumber()
									+ " Invalid maxsize value");
							theError = true;
						}
					}
				}
				else if(theNextToken.equals("{")){
					System.out.println("infinite log " + theToken);
					theDebugTarget = new DebugTarget(theToken);
				}
				else{
					theError = true;
				}
			}
			else{
				theError = true;
			}

			if (theError) {
				System.out.println("AliDebug: " + theInputFileName + ":"
						+ theInput.getLineNumber()
						+ " Expecting { at start of target definition");
			} else {
				theContext = kTargetContext;
			}
		}

		else {
			System.out.println("OEMDebug: " + theInputFileName + ":"
					+ theInput.getLineNumber()
					+ " Missing target filename or \"console\"");
		}
	}

	/**
	 * This function parses a include filter specification
	 */
	private static void parseIncludeFilter(StringTokenizer theTokenStream) {
		/* parse filter */
		Filter theFilter = parseFilter(theTokenStream);

		/* add to filter */
		if (theFilter != null) {
			theLastFilter = theFilter;
			theIncludeFilters.add(theFilter);
		}
	}

	/**
	 * This function parses a exclude filter specification line
	 */
	private static void parseExcludeFilter(StringTokenizer theTokenStream) {
		/* parse filter */
		Filter theFilter = parseFilter(theTokenStream);

		/* add to filter */
		if (theFilter != null) {
			theLastFilter = theFilter;
			theExcludeFilters.add(theFilter);
		}
	}

	/**
	 * This function parses a chained filter specification line
	 */
	private static void parseChainedFilter(StringTokenizer theTokenStream) {
		/* parse filter */
		Filter theFilter = parseFilter(theTokenStream);

		/* add to filter */
		if (theFilter != null) {

			// A chained filter attaches to the most recent filter, include or exclude, and then
			// becomes the new last filter, so repeated "&" lines build a chain rather than
			// attaching to the first.
			if (theLastFilter != null) {
				theLastFilter.addChainedFilter(theFilter);
				theLastFilter = theFilter;
			}
			else {
				System.out.println("OEMDebug: " + theInputFileName + ":"
						+ theInput.getLineNumber()
						+ " Chained filters must be preceded by an include or exclude filter");
			}
		}
	}

	/**
	 * This function parses a filter specification line
	 */
	private static Filter parseFilter(StringTokenizer theTokenStream) {
		Filter theFilter = null;

		/* Get first token */
		if (theTokenStream.hasMoreTokens()) {

			String theToken = theTokenStream.nextToken().trim();
			/* check for severity specification */
			if (theToken.equalsIgnoreCase("severity")) {
				theFilter = parseSeverityFilter(theTokenStream);
			} 
			/* check for log record type specification */
			else if (theToken.equalsIgnoreCase("type")) {
				theFilter = parseTypeFilter(theTokenStream);
			}
			/* check for package specification */
			else if (theToken.endsWith(".*")) {
				theFilter = parsePackageFilter(theToken);
			}
			/* check for method specification */
			else if (theToken.indexOf("()") != -1) {
				theFilter = parseMethodFilter(theToken);
			}
			/* check for the case of the file starting with a period (prevents: ".Call.java:10-18" type of matches) */
			else if (theToken.startsWith(".")) {
			}
			/* check for file name specification */
			else if (theToken.endsWith(".java")) {
				theFilter = parseSourceFileFilter(theToken);
			}
			/* check for line specification */
			else if (theToken.indexOf(".java:") != -1) {
				theFilter = parseSourceAndLineFilter(theToken);
			}
			/* check for class specification */
			else if (theToken.indexOf(".") != -1) {
				// For "com.x.Foo" this gives the package filter "com.x" chained to the class
				// filter "Foo".
				theFilter = parseClassFilter(theToken);
			} else {
				System.out.println("OEMDebug: " + theInputFileName + ":"
						+ theInput.getLineNumber()
						+ " Unable to parse filter specification");
			}
		} else {
			System.out.println("OEMDebug: " + theInputFileName + ":"
						+ theInput.getLineNumber()
						+ " Missing filter specification");
		}
		return theFilter;
	}

	/**
	 * This function parses a severity specification line
	 */
	private static Filter parseSeverityFilter(StringTokenizer theTokenStream) {
		Filter theFilter = null;

		/* Get first token */
		if (theTokenStream.hasMoreTokens()) {

			/* Get first token */
			String theToken = theTokenStream.nextToken();

			/* check the various severities */
			if (theToken.equalsIgnoreCase(OEMDebug.kSeverityOEM.toString())) {
				theFilter = new Filter(1, 1,
						OEMDebug.kSeverityOEM);
			} else if (theToken.equalsIgnoreCase(OEMDebug.kSeverityCritical.toString())) {
				theFilter = new Filter(1, 1,
						OEMDebug.kSeverityCritical);
			} else if (theToken.equalsIgnoreCase(OEMDebug.kSeverityDevelopment.toString())) {
				theFilter = new Filter(1, 1,
						OEMDebug.kSeverityDevelopment);
			} else if (theToken.equalsIgnoreCase(OEMDebug.kSeverityVerbose.toString())) {
				theFilter = new Filter(1, 1,
						OEMDebug.kSeverityVerbose);
			} else if (theToken.equalsIgnoreCase(OEMDebug.kSeverityIO.toString())) {
				theFilter = new Filter(1, 1,
						OEMDebug.kSeverityIO);
			} else if (theToken.equalsIgnoreCase(OEMDebug.kSeverityM11.toString())) {
				theFilter = new Filter(1, 1,
						OEMDebug.kSeverityM11);
			} else if (theToken.equalsIgnoreCase(OEMDebug.kSeverityInvocations.toString())) {
				theFilter = new Filter(1, 1,
						OEMDebug.kSeverityInvocations);
			} else {
				System.out.println("OEMDebug: " + theInputFileName + ":"
						+ theInput.getLineNumber()
						+ " Unrecognized severity level " + theToken);
			}
		} else {
			System.out.println("OEMDebug: " + theInputFileName + ":"
					+ theInput.getLineNumber()
					+ " Missing severity specification");
		}

		return theFilter;
	}

	/**
	 * This function parses a log record type specification line
	 */
	private static Filter parseTypeFilter(StringTokenizer theTokenStream) {
		Filter theFilter = null;

		/* Get first token */
		if (theTokenStream.hasMoreTokens()) {

			/* Get first token */
			String theToken = theTokenStream.nextToken();

			/* check the various log record types */
			if (theToken.equalsIgnoreCase(OEMDebug.kLog.toString())) {
				theFilter = new Filter(2, 2,
						OEMDebug.kLog);
			} else if (theToken.equalsIgnoreCase(OEMDebug.kException.toString())) {
				theFilter = new Filter(2, 2,
						OEMDebug.kException);
			} else if (theToken.equalsIgnoreCase(OEMDebug.kEnter.toString())) {
				theFilter = new Filter(2, 2,
						OEMDebug.kEnter);
			} else if (theToken.equalsIgnoreCase(OEMDebug.kExit.toString())) {
				theFilter = new Filter(2, 2,
						OEMDebug.kExit);
			} else if (theToken.equalsIgnoreCase(OEMDebug.kUpdate.toString())) {
				theFilter = new Filter(2, 2,
						OEMDebug.kUpdate);
			} else if (theToken.equalsIgnoreCase(OEMDebug.kGet.toString())) {
				theFilter = new Filter(2, 2,
						OEMDebug.kGet);
			} else if (theToken.equalsIgnoreCase(OEMDebug.kSet.toString())) {
				theFilter = new Filter(2, 2,
						OEMDebug.kSet);
			} else if (theToken.equalsIgnoreCase(OEMDebug.kThreadStart.toString())) {
				theFilter = new Filter(2, 2,
						OEMDebug.kThreadStart);
			} else if (theToken.equalsIgnoreCase(OEMDebug.kGetResult.toString())) {
				theFilter = new Filter(2, 2,
						OEMDebug.kGetResult);
			} else {
				System.out.println("OEMDebug: " + theInputFileName + ":"
						+ theInput.getLineNumber()
						+ " Unrecognized log record type " + theToken);
			}
		} else {
			System.out.println("OEMDebug: " + theInputFileName + ":"
					+ theInput.getLineNumber()
					+ " Missing type specification");
		}

		return theFilter;
	}

	/**
	 * This function parses a package specification line
	 */
	private static Filter parsePackageFilter(String theToken) {
		// "com.x.*" yields the package name "com.x".
		Filter thePackageFilter = new Filter(5,
				10, theToken.substring(0, theToken
						.indexOf(".*")));
		return thePackageFilter;
	}

	/**
	 * This function parses a class specification line
	 */
	private static Filter parseClassFilter(String theToken) {
		Filter thePackageFilter = new Filter(3,
				10, theToken.substring(0, theToken
						.lastIndexOf(".")));
		Filter theClassFilter = new Filter(3, 9,
				theToken.substring(theToken.lastIndexOf(".") + 1));
		theClassFilter.addChainedFilter(thePackageFilter);

		return theClassFilter;
	}

	/**
	 * This function parses a method specification line
	 */
	private static Filter parseMethodFilter(String theToken) {
		Filter theFilter;

		// No dot: "run()" becomes a method filter on "run" alone.
		if (theToken.indexOf(".") == -1) {
			theFilter = new Filter(3, 8,
					theToken.substring(0, theToken.indexOf("()")));
		}

		else {

			// Two or more dots: "com.x.Foo.run()" splits into method "run", class "Foo" and
			// package "com.x", all chained to the method filter.
			if (theToken.indexOf(".") != theToken.lastIndexOf(".")) {

				String theClassPackageName = theToken.substring(0, theToken
						.lastIndexOf("."));

				Filter theClassFilter = new Filter(3,
						9, theClassPackageName
								.substring(theClassPackageName
										.lastIndexOf(".") + 1));
				Filter thePackageFilter = new Filter(3,
						10, theClassPackageName.substring(0,
								theClassPackageName.lastIndexOf(".")));

				theFilter = new Filter(3, 8,
						theToken.substring(theToken.lastIndexOf(".") + 1,
								theToken.indexOf("()")));

				theFilter.addChainedFilter(theClassFilter);
				theFilter.addChainedFilter(thePackageFilter);
			} else {

				// Exactly one dot: "Foo.run()" gives method "run" chained to class "Foo" with no
				// package.
				Filter theClassFilter = new Filter(3,
						9, theToken.substring(0, theToken
								.indexOf(".")));

				theFilter = new Filter(3, 8,
						theToken.substring(theToken.indexOf(".") + 1, theToken
								.indexOf("()")));

				theFilter.addChainedFilter(theClassFilter);
			}
		}

		return theFilter;
	}

	/**
	 * This function parses a source file specification line
	 */
	private static Filter parseSourceFileFilter(String theToken) {
		Filter theFilter = new Filter(3, 5,
				theToken);
		return theFilter;
	}

	/**
	 * This function parses a source file and line range specification (file.java:start-end)
	 */
	private static Filter parseSourceAndLineFilter(String theToken) {
		String theSourceFileName = theToken.substring(0, theToken
				.lastIndexOf(":"));
		String theStartLine;
		String theEndLine;

		// A dash only counts as a range when it comes after the colon: "A.java:10-18" gives 10 to
		// 18, "A.java:12" gives 12 to 12.
		if (theToken.lastIndexOf("-") > theToken.lastIndexOf(":")) {
			theStartLine = theToken.substring(theToken.lastIndexOf(":") + 1,
					theToken.lastIndexOf("-"));
			theEndLine = theToken.substring(theToken.lastIndexOf("-") + 1);
		}

		else {
			theStartLine = theToken.substring(theToken.lastIndexOf(":") + 1);
			theEndLine = theStartLine;
		}

		Integer theStart;
		Integer theEnd;
		// Unparseable line numbers become 0 rather than rejecting the filter.
		try {
			theStart = Integer.valueOf(theStartLine);
		} catch (NumberFormatException e) {
			theStart = 0;
		}

		try {
			theEnd = Integer.valueOf(theEndLine);
		} catch (NumberFormatException e) {
			theEnd = 0;
		}

		Filter theFileFilter = new Filter(3, 5,
				theSourceFileName);
		Filter theLineFilter = new Filter(4, 6,
				theStart, theEnd);

		theFileFilter.addChainedFilter(theLineFilter);
		return theFileFilter;
	}
}
