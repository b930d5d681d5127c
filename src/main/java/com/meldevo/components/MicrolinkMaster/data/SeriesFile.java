package com.meldevo.components.MicrolinkMaster.data;

import com.meldevo.components.MicrolinkMaster.util.TypeUtil;
import com.meldevo.components.MicrolinkMaster.util.Validator;

import java.io.File;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class SeriesFile {
	/**
	 * Named like the log4j type, so inside this class every Logger.debug, trace or error call goes
	 * to this static instance rather than to a static method.
	 */
	private static final Logger Logger = LogManager.getLogger(SeriesFile.class);

	/**
	 * Platform line separator that ends each dump line built by printUsageStyleA, printUsageStyleC
	 * and getElementStr.
	 */
	private static final String kNEWLINE = System.getProperty("line.separator");

	// List of exceptions encountered while using this object.
	private Vector<Exception> theExceptions = new Vector<Exception>();

	// Series file name.
	public String theFilename;

	// Header elements.
	protected Element theRootElt;
	/**
	 * Top-level children captured by getTopElements. The classifications and scripts elements may
	 * stay null, while a missing ulHeader or data element makes getTopElements throw before these
	 * are used.
	 */
	protected Element theClassificationsElt;
	protected Element theScriptsElt;
	protected Element theHeaderElt;
	protected Element theDataElt;
	/**
	 * Children of the optional options element. Each stays null when absent, and
	 * parseUndescribedDataElt and parseDescribedDataStartElt then fall back to "00" or "0".
	 */
	protected Element theUndescribedDataByteElt;
	protected Element theDescribedDataStartRowElt;
	protected Element theDescribedDataStartOffsetElt;
	/**
	 * Filled from the optional simulatorTest element. Both boolean flags turn true when that
	 * element exists, and theDHStr holds the trimmed text of its descriptorHeaderString child.
	 */
	protected Element theSimTestElt;
	protected boolean theHasSimTestElt;
	protected boolean theHasSimTest;
	protected Element theDHStrElt;
	protected String theDHStr;

	/**
	 * Dictionary used for every name-to-id lookup of namespaces, collections and usages. Each
	 * constructor validates it before init stores it, so it is not null once construction returns.
	 */
	protected DataDictionary theDict;
	/**
	 * The master vector receives the flat element sequence from parseDataElement and is what
	 * iterator, getAllDataElements and getDescriptorBytes(false) walk. The script vector holds
	 * only script files found on disk.
	 */
	protected Vector<DataElement> theMasterDataElementVector;
	protected Vector<File> theScriptFilesVector;

	// Whether this series is locked.
	protected boolean theLocked;

	// Current status description.
	protected String theStatusStr;

	// vector of classification objects
	public Vector<SeriesClassification> theClassifications = null;

	// Key for this set of classifications.
	protected String theClassificationKey;

	/**
	 * Static and shared by all instances, so changing it changes which constraint setInitialValue
	 * applies for every SeriesFile.
	 */
	protected static String initialValueConstraintName = "default";

	// Number of usages appended so far.
	protected int theUsageCount;

	// Always keep track of the first usage.
	protected DataElement theFirstUsage;

	// Keep track of the last usage. If theLastUsage == theFirstUsage, then there
	// is only one.
	protected DataElement theLastUsage;

	/**
	 * Index bookkeeping written by appendUsage. init sets both to -1 before any usage is appended.
	 */
	protected int theFirstUsageIndex;
	protected int theLastUsageIndex;

	/**
	 * Incremented once per appendUsage call. init does not reset it, so it starts from the Java
	 * default of 0.
	 */
	protected int theCurrentUsageIndex;

	// Series header values
	protected String theProtocolVersion;
	/**
	 * Header strings set by parseHeaderElt from trimmed element text. A missing required child
	 * leaves null and an empty one leaves an empty string; both cases add an exception instead of
	 * throwing.
	 */
	protected String theSeriesNum;
	protected String theSeriesVersion;
	protected String theRowLength;
	protected String theNumberOfRows;
	/**
	 * Hex text of the ulFlags bits, "00" when no ulFlags element exists.
	 */
	protected String theFlag;

	/**
	 * Inclusive bounds for lengthOfRow. parseHeaderElt records an exception for values outside
	 * 8..239, for example 7 or 240, but keeps the text.
	 */
	private static final int MIN_ROW_LENGTH = 8;
	private static final int MAX_ROW_LENGTH = 239;

	protected String theUndescribedDataSize;
	protected String theUndescribedDataByteHex;

	/**
	 * Row and offset where described data starts, kept as text and each "0" when its options child
	 * is absent.
	 */
	protected String theDescribedDataStartRow;
	protected String theDescribedDataStartOffset;

	// Cached byteSize member, use getByteSize() to access.
	protected int theByteSize;

	// Deepest nesting reached while parsing
	private int theNestDepth = 0;
	// Keep track of the current nest depth
	private int currentNestDepth = 0;

	// Indicates whether the Series parsing went well or not
	// Parsing Error results in this set to True
	private boolean theXMLParsingError = false;

	// This is a stack implementation of the current FQUN.
	private Stack<String> theCurrentFQUN = new Stack<String>();

	// This is a stack implementation of the current FQUID.
	private Stack<String> theCurrentFQUID = new Stack<String>();

	/**
	 * Id segments joined bottom to top form the prefix of each Fquid and usage NewFquid in
	 * processDataChild: "nsId:" for a namespace, "collId." for a collection and "collId[k]." for
	 * each array instance.
	 */
	private Stack<String> theCurrentNEWFQUID = new Stack<String>();

	// Id of the namespace currently being parsed at top level
	protected String topLevelNameSpace;
	// previous top level namespace , useful to recall the prvious top level ns
	// when return from a nested namespace
	protected Stack<String> prevTopLevelNameSpace = new Stack<String>();

	/**
	 * Prefix glued to log text without a separator, so a message reads for example
	 * "SeriesFileparse: starting".
	 */
	private String theMsghdr = "SeriesFile";

	/**
	 * Ids of the reserved byte, word and string usages. getDescriptorBytes looks up the same ids,
	 * written as literals "01", "02" and "03", in the universal namespace.
	 */
	private static final String kReservedByteID = "01";
	private static final String kReservedWordID = "02";
	private static final String kReservedStrID = "03";

	/**
	 * Holds the id, not the name, of the innermost open namespace. processDataChild pushes the old
	 * value onto prevTopLevelNameSpace before replacing it and restores it when the namespace
	 * closes.
	 */
	private void setTopLevelNameSpace(String topLevelNameSpace) {

		this.topLevelNameSpace = topLevelNameSpace;
	}

	private String getTopLevelNameSpace() {

		return topLevelNameSpace;
	}

	/**
	 * Keeps theNestDepth as the deepest level reached so far; a smaller value is ignored. For
	 * example, calls with 1, 4 and 2 leave 4.
	 */
	private void setNestDepth(int nestDepth) {

		if (nestDepth > theNestDepth) {
			theNestDepth = nestDepth;
		}
	}

	public int getLastUsageIndex() {
		return theLastUsageIndex;
	}

	/**
	 * Head of the usage chain built by appendUsage. It throws while no usage has been appended,
	 * which makes computeByteSize, getAllUsages, getAllUsageValuesString and removeUsage fail on a
	 * series without usages.
	 */
	public DataElement getFirstUsage() throws Exception {
		if (null == theFirstUsage) {
			Logger.error("theFirstUsage is null.");
			throw new Exception("theFirstUsage is null." );
		}
		return theFirstUsage;
	}

	/**
	 * Iterator over all data elements of the series.
	 * 
	 * @return Iterator for all data elements.
	 */
	public Iterator<DataElement> iterator() {
		// The vector also holds operator, namespace and collection elements, so callers must check
		// each element's type before casting its data to Usage.
		return theMasterDataElementVector.iterator();
	}

	/**
	 * Constructor that sets the series file name and the dictionary. Use the
	 * {@link #parse(String, String)} method to load a series file.
	 * 
	 * @throws Exception
	 *             if the DataDictionary parameter is null.
	 */
	public SeriesFile(String sFilename, DataDictionary pDataDictionary)
			throws Exception {

		// The dictionary is checked first, so a null dictionary throws before theFilename is
		// assigned.
		Validator.nullObject("DataDictionary", pDataDictionary);
        this.theFilename = sFilename;
        init(pDataDictionary);
	}

	/**
	 * Simple constructor that only sets the dictionary. Use the
	 * {@link #parse(String, String)} method to associate with a series
	 * file.
	 * 
	 * @throws Exception
	 *             if the DataDictionary parameter is null.
	 */
	public SeriesFile(DataDictionary pDataDictionary) throws Exception {

		Validator.nullObject("DataDictionary", pDataDictionary);

		// No filename here!
		theFilename = null;
		init(pDataDictionary);
	}

    /**
     * Stores a classification selected earlier; parseClassifications uses it ahead of any
     * classification name passed to parse.
     */
    public SeriesFile(DataDictionary pDataDictionary, SeriesClassification oldClassification) throws Exception {

        Validator.nullObject("DataDictionary", pDataDictionary);

        // No filename here!
        theFilename = null;
        init(pDataDictionary);
        // Field initialisers run before a constructor body, so the null initialiser on
        // oldClassification does not overwrite this assignment.
        this.oldClassification = oldClassification;
    }

    /**
	 * Sets the basic default initial values for members.
	 * 
	 * @param pDataDictionary
	 *            The DataDictionary.
	 * 
	 */
	private void init(DataDictionary pDataDictionary) {

		assert pDataDictionary != null;

        // Empty vectors, a zero count and last indices of -1 are the state appendUsage and
        // appendUsageWCondDesc expect. appendUsage recognises its first call by theUsageCount
        // being 0.
        theDict = pDataDictionary;
        theMasterDataElementVector = new Vector<DataElement>();
        theScriptFilesVector = new Vector<File>();
        theLocked = false;
        theUsageCount = 0;
        theFirstUsageIndex = -1;
        theLastUsageIndex = -1;
        theFirstUsage = null;
        theLastUsage = null;
        theHasSimTest = false;

        // The conditional-descriptor chain is kept apart from the master chain, so
        // getDescriptorBytes(true) can walk dataElementVectorWCondDesc without touching
        // theFirstUsage or theUsageCount.
        dataElementVectorWCondDesc = new Vector<DataElement>();
        theUsageCountWCondDesc = 0;
        theLastUsageIndexWCondDesc = -1;
        theLastUsageWCondDesc = null;
    }

	/**
	 * Get the associated Exceptions.
	 * 
	 * @return The contained Exception list.
	 */
	public Vector<Exception> getExceptions() {
		// Returns the live vector, not a copy. Its contents are discarded at the start of every
		// parse call.
		return theExceptions;
	}

	/**
	 * Check for the existance of any exceptions.
	 * 
	 * @return <i>true</i> if there are exceptions.
	 */
	public boolean hasExceptions() {
		// Also true for the warnings added by validateBitFieldValuesAgainstMask, because they are
		// stored as plain exceptions.
		return theExceptions.size() > 0;
	}


	/**
	 * Runs the same sequence as parse(String, String) on a document that is already built. It does
	 * not set theFilename, so script names are resolved against whatever file name the constructor
	 * stored, or null.
	 */
	public boolean parse(Document pDocument, String pClassificationName) {

		// Remove any previous extraneous exceptions.
		theExceptions.removeAllElements();

		// A locked series is only logged; parsing still goes ahead.
		if (theLocked) {
			Logger.debug(theMsghdr + "parse: not loading ");
			Logger.debug(theMsghdr + "parse: Series is locked");
		}

		try {
			Logger.debug(theMsghdr + "parse: starting");

			// Must come first: every later step reads the element fields that getTopElements
			// fills.
			getTopElements(pDocument);
			// Classifications are parsed before the data so that isConditionalDescValid has a
			// selected classification and conditionalUsageSize when branches are chosen. A false
			// result returns at once, leaving the header and data unparsed.
			if (theClassificationsElt != null) {
				if (!parseClassifications(pClassificationName)) {
					return false;
				}
			}
			// Missing header fields are recorded rather than thrown, so the data is still parsed;
			// only non-numeric lengthOfRow text throws out of this step.
			parseHeaderElt();

			Logger.debug(theMsghdr + "parse: parsing Described Data elements");
			parseUndescribedDataElt();
			parseDescribedDataStartElt();
			parseScriptsElt();
			// Each top-level data child that fails is recorded, and the next child is still
			// processed.
			parseDataElement();

			Logger.debug("parse: computing size");
			// Needs at least one usage in the chain. A series with none stops here, with
			// getFirstUsage's exception recorded by the catch below.
			computeByteSize();

			// The argument is built before log4j checks the level, so the full dump is computed
			// even when debug output is off.
			Logger.debug(getAllUsageValuesString());
            Logger.debug("parse:Done");
		} catch (Exception e) {
			theExceptions.add(e);
		}
		// True only when nothing was recorded, including errors and warnings that steps collected
		// without throwing.
		return theExceptions.size() == 0;
	}

	/**
	 * Loads the named file and then runs the same sequence as the Document overload.
	 */
	public boolean parse(String pFilename, String pClassificationName) {

		// Remove any previous extraneous exceptions.
		theExceptions.removeAllElements();

		if (theLocked) {
			Logger.debug(theMsghdr + "parse: not loading: " + pFilename);
			Logger.debug(theMsghdr + "parse: Series is locked");
		}

		try {

			// A null or empty name throws before theFilename is changed.
			Validator.nullOrZeroLengthString("SeriesFileName", pFilename);

			// theFilename becomes absolute before the existence check, so it is updated even when
			// the file turns out to be missing.
			theFilename = new File(pFilename).getAbsolutePath();
			// A missing file throws and is recorded by the catch below, so parse returns false
			// without reading anything.
			if (Validator.fileExists(pFilename) == false) {
				Logger.error("file not found : " + pFilename);
				throw new Exception(
						"file not found : " + pFilename);
			}

			Logger.debug(theMsghdr + "parse: starting");

            getTopElements(pFilename);
			if (theClassificationsElt != null) {
                if (!parseClassifications(pClassificationName)) {
                    return false;
                }
            }
            parseHeaderElt();

			Logger.debug(theMsghdr + "parse: parsing Described Data elements");
			parseUndescribedDataElt();
			parseDescribedDataStartElt();
			// Script names are resolved against the absolute theFilename set above.
			parseScriptsElt();
			parseDataElement();

			Logger.debug("parse: computing size");
			computeByteSize();

			Logger.debug(getAllUsageValuesString());
            Logger.debug("parse:Done");
		} catch (Exception e) {
			theExceptions.add(e);
		}
		return theExceptions.size() == 0;
	}

	/**
	 * Every direct child of data is processed with "DATA_ELEMENT" as the parent namespace name and
	 * the factory flag off, appending into theMasterDataElementVector.
	 */
	protected void parseDataElement() {
		Logger.debug(theMsghdr + "parseDataElement: parsing its children");
		boolean parsingFactoryData = false;
		Iterator i = theDataElt.getChildren().iterator();
		String elementName = "DATA_ELEMENT";
		while (i.hasNext()) {
			try {
				Logger.debug(theMsghdr
						+ "parseDataElment: parsing next namespace");
				Element data = (Element) i.next();
				Logger.debug(theMsghdr + "parseDataElement: processing");
                // A child's exception is caught here, so one bad child does not stop the others.
                processDataChild(data, elementName, theMasterDataElementVector,parsingFactoryData);
            } catch (Exception e) {
				theExceptions.add(e);
			}
		}
	}

	protected Document getDocument(String pFilename) throws Exception {

		String method = theMsghdr + "getDocument: ";

		Logger.debug(method + "Creating SAXBuilder");
		// Builds without DTD validation. The two features below stop external general and
		// parameter entities from being resolved.
		SAXBuilder builder = new SAXBuilder(false);
		// Do not resolve external entities
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		Logger.debug(method + "Creating Document from: " + pFilename);
		return builder.build(new File(pFilename));
	}

	protected void getTopElements(Document doc) throws Exception {

		String method = theMsghdr + "getTopElements: ";

		// theXMLParsingError stays true if any check below throws and is cleared only after all of
		// them pass.
		theXMLParsingError = true;
		Logger.debug(method + " getting top level XML elements ");
		
		Logger.debug(method + "rootElt");
		theRootElt = doc.getRootElement();
		if (theRootElt == null) {
			Logger.error("Root element is not is Series file.");
			throw new Exception(
					"Root element is not is Series file.");
		}

		Logger.debug(method + "get series file version");
		if (theRootElt.getChild("ulSeriesVersion") != null) {
			theSeriesFileVersion = theRootElt.getChild("ulSeriesVersion").getText();
		}
		else {
			Logger.error(method + "seriesFileVersion is null");
		}

		Logger.debug(method + "minimum Master dictionary file version");
		if (theRootElt.getChild("minReqUlDictMasterVersion") != null) {
			theMinReqUlDictMasterVersion = theRootElt.getChild("minReqUlDictMasterVersion").getText();
			try {
				// The check runs only when both values parse as integers; a NumberFormatException
				// on either side skips it. For example, master version "3" with a required "4"
				// throws, while "4" with "4" passes.
				if( Integer.valueOf(theDict.ulDictMasterVersion) < Integer.valueOf(theMinReqUlDictMasterVersion)) {
					throw new Exception("The current version of Master dictionary is less than required minimum version");
				}
			} catch(NumberFormatException ex) {
				//continue as we don't have numerical value in xml file
			}
			
		}
		else {
			Logger.error(method + "Master dictionary file version is null");
		}	
		
		Logger.debug(method + "minimum Factory dictionary file version");
		if (theRootElt.getChild("minReqUlDictFactoryVersion") != null) {
			theMinReqUlDictFactoryVersion = theRootElt.getChild("minReqUlDictFactoryVersion").getText();
			try {
				// Same rule for the factory dictionary: "5" against a required "6" throws, and
				// non-numeric text on either side skips the check.
				if( Integer.valueOf(theDict.ulDictFactorySeriesVersion) < Integer.valueOf(theMinReqUlDictFactoryVersion)) {
					throw new Exception("The current version of Factory dictionary is less than required minimum version");
				}
			} catch(NumberFormatException ex) {
				//continue as we don't have numerical value in xml file
			}
			
		}
		else {
			Logger.error(method + "Factory dictionary file version is null");
		}	

		Logger.debug(method + "get classificationsElt");
		// Optional: without it parse skips classification handling, so no classification is
		// selected and every conditional mask test fails.
		theClassificationsElt = theRootElt.getChild("classifications");
		if (theClassificationsElt == null) {
			Logger.error(method + "classifications is null");
		}

		Logger.debug(method + "get scriptsElt");
		theScriptsElt = theRootElt.getChild("scripts");
		if (theScriptsElt == null) {
			Logger.error(method + "scriptsElt is null");
		}

		Logger.debug(method + "get ulHeaderElt");
		// ulHeader and data are required, and their absence throws. Classifications and scripts
		// are only logged when missing.
		theHeaderElt = theRootElt.getChild("ulHeader");
		if (theHeaderElt == null) {
			Logger.error("<ulHeader> element is not in Series file.");
			throw new Exception(
					"<ulHeader> element is not in Series file.");
		}

		Logger.debug(method + "get dataElt");
		theDataElt = theRootElt.getChild("data");
		if (theDataElt == null) {
			Logger.error("<data> element is not in Series file.");
			throw new Exception("<data> element is not in Series file.");
		}

		Logger.debug(method + "get undescribedDataByteElt");
		// Each options child is read only when options exists; otherwise the three fields keep
		// their earlier values.
		Element options = theRootElt.getChild("options");
		if (null != options) {
			theUndescribedDataByteElt = options.getChild("undescribedDataByteHex");
			theDescribedDataStartRowElt = options.getChild("describedDataStartRow");
			theDescribedDataStartOffsetElt = options.getChild("describedDataStartOffset");
		} 

		Logger.debug(method + "get simulatorTestElt");
		// A simulatorTest element must carry a descriptorHeaderString child, because that child's
		// text is read without a null check.
		theSimTestElt = theRootElt.getChild("simulatorTest");
		if (theSimTestElt == null) {
			Logger.debug(method + "simulatorTestElt is null");
			theHasSimTestElt = false;
		} else {
			theHasSimTestElt = true;
			Logger.debug(method + "descriptorHeaderString");
			theDHStrElt = theSimTestElt.getChild("descriptorHeaderString");
			// Reached only when simulatorTest exists.
			theDHStr = theDHStrElt.getTextTrim();
			theHasSimTest = true;
		}
		theXMLParsingError = false;
	}

	/**
	 * Builds the document from the file and hands it to the Document overload, so both parse paths
	 * share the same checks.
	 */
	protected void getTopElements(String pFilename) throws Exception {

		getTopElements(getDocument(pFilename));

	}

	/**
	 * Recursive walker for the single-branch view. The element name is tested against each handled
	 * name in turn, and matching work appends DataElement objects to dataEltVector. Names with no
	 * branch, such as name, size or bitMaskHex, add nothing. parentNameSpaceName feeds dictionary
	 * lookups and isFactoryNamespace, and a true isFactoryData is passed down to every descendant.
	 */
	void processDataChild(Element pElt, String parentNameSpaceName,
			Vector<DataElement> dataEltVector, boolean isFactoryData) throws Exception {

		String method = theMsghdr + "processDataChild: ";

		Validator.nullObject("Element", pElt);
		Validator.nullOrZeroLengthString("ParentNameSpaceName",
				parentNameSpaceName);
		Validator.nullObject("dataEltVector", dataEltVector);

		String eltName = pElt.getName().trim();
		Logger.debug(method + "Parent.eltName: " + parentNameSpaceName + "."
				+ eltName);
		Namespace ns = null;

		// Exactly one branch is used: the descriptor itself when its mask overlaps the selected
		// classification, else the first matching conditionalElse, else conditionalOtherwise. With
		// no classification selected every mask test is false, so only conditionalOtherwise can
		// apply.
		if (eltName.equals("conditionalDescriptor")) {
			Logger.trace(method + "parsing bitmask of conditionalDescriptor");
			String bitMaskHex = pElt.getChildTextTrim("bitMaskHex");
			List conditionalElseElts = pElt.getChildren("conditionalElse");

			boolean parsed = false;
			Element conditionalOtherwiseElt = pElt
					.getChild("conditionalOtherwise");

			if (isConditionalDescValid( bitMaskHex)) {
				parsed = true;
				Logger.trace(method
						+ "parsing children of conditionalDescriptor elements");

				// All children of the descriptor are walked, including bitMaskHex and the nested
				// conditionalElse and conditionalOtherwise elements. Those names have no branch
				// here, so only the descriptor's own content is added.
				Iterator j = pElt.getChildren().iterator();
				while (j.hasNext()) {
					Logger.trace(method + "parsing next child");
					try {
						processDataChild((Element) j.next(),
								parentNameSpaceName, dataEltVector, isFactoryData);
					} catch (Exception e) {
						Logger.trace(method
								+ "failed to process child of conditionalDescriptor element");
						theExceptions.add(e);
					}
				}

				Logger.debug(method + "closing conditionalDescriptor elements");
			}

			// Runs only when the descriptor's own mask did not match.
			if (conditionalElseElts != null && conditionalElseElts.size() >= 1
					&& parsed == false) {

				int condElseCount1 = conditionalElseElts.size();
				for (int condElseNum = 0; condElseNum < condElseCount1; condElseNum++) {
					Element condElse = (Element) conditionalElseElts
							.get(condElseNum);
					Logger.trace(method + "parsing bitmask of conditionalElse");
					bitMaskHex = condElse.getChildTextTrim("bitMaskHex");

					if (isConditionalDescValid( bitMaskHex)) {
						parsed = true;
						Logger.trace(method
								+ "parsing children of conditionalElse elements");

						Iterator j = condElse.getChildren().iterator();
						while (j.hasNext()) {
							Logger.trace(method + "parsing next child");
							try {
								processDataChild((Element) j.next(),
										parentNameSpaceName, dataEltVector, isFactoryData);
							} catch (Exception e) {
								Logger.trace(method
										+ "failed to process child of conditionalElse element");
								theExceptions.add(e);
							}
						}

						Logger.debug(method + "closing conditionalElse elements");
						// Stops at the first matching conditionalElse, so later ones are ignored
						// even if they also match.
						break;
					}
				}
			}

			// The fallback, used only when neither the descriptor nor any conditionalElse matched.
			if (conditionalOtherwiseElt != null && parsed == false) {

				Logger.trace(method
						+ "parsing children of eltotherwisechild elements");

				Iterator j = conditionalOtherwiseElt.getChildren().iterator();
				while (j.hasNext()) {
					Logger.trace(method + "parsing next child");
					try {
						processDataChild((Element) j.next(),
								parentNameSpaceName, dataEltVector, isFactoryData);
					} catch (Exception e) {
						Logger.trace(method
								+ "failed to process child of eltotherwisechild element");
						theExceptions.add(e);
					}
				}

				Logger.debug(method + "closing eltotherwisechild elements");
			}

		}

		// A namespace adds its operator and itself, pushes its name and id onto the stacks, walks
		// its children with its own name as parent, and then unwinds.
		if (eltName.equals("namespace")) {
			Logger.trace(method + "parsing namespace");

			String fqunName = "";
			String fquidName = "";

			String name = pElt.getChildTextTrim("name");

			// A namespace named upsf, in any letter case, turns the factory flag on for itself and
			// everything below it.
			if(name!= null && name.equalsIgnoreCase("upsf")) {
            	isFactoryData = true;
            }

			ns = doOpenNamespace(pElt, dataEltVector, isFactoryData);


			assert ns != null;
			
			//set to new nest depth
			currentNestDepth++;
			// A namespace adds 1 to the depth, a collection or collection array adds 3, and a
			// usage adds 1 while it is processed. For example, namespace, collection, usage
			// reaches 5.
			setNestDepth(currentNestDepth);

			// The FQN is joined from the stack before this namespace is pushed. With stack [sys:],
			// a namespace cfg gets FQN sys:cfg and then pushes cfg:.
			Enumeration fqunIt = theCurrentFQUN.elements();
			while (fqunIt.hasMoreElements()) {
				fqunName += fqunIt.nextElement().toString();
			}
			ns.setFqn(fqunName + ns.getName());
			theCurrentFQUN.push(ns.getName() + ":");

			// when start of a new namspace entered , set top levle nameSpace accordingly
			// and remember the previous one
			if( getTopLevelNameSpace() != null) {

				prevTopLevelNameSpace.push(getTopLevelNameSpace());
				}

			setTopLevelNameSpace(ns.getId().toString() );

			// The Fquid is built the same way from the id stack. With stack [05:], a namespace
			// whose id is 0A gets 05:0A and then pushes 0A:.
			Enumeration fquidIt = theCurrentNEWFQUID.elements();
			while (fquidIt.hasMoreElements()) {
				fquidName += fquidIt.nextElement();
			}
			ns.setFquid(fquidName + ns.getId());
			theCurrentNEWFQUID.push(ns.getId() + ":");

			Logger.trace(method + "parsing children of: " + ns.getName());

			// Children get this namespace's name as their parent, so their dictionary lookups
			// happen inside it.
			Iterator j = pElt.getChildren().iterator();
			while (j.hasNext()) {
				Logger.trace(method + "parsing next child");
				Object o = j.next();
				try {
					processDataChild((Element) o,
							ns.getName(), dataEltVector, isFactoryData);
				} catch (Exception e) {
					Logger.trace(method + "failed to process child element");
					theExceptions.add(e);
				}
			}

			Logger.debug(method + "closing namespace:" + ns.getName());
			// The end element, depth, name stacks and top-level id are unwound only when the
			// namespace has an id.
			if(ns.getId() !=null) {
			doCloseNamespace(ns, dataEltVector, isFactoryData);
			
			//dont forget to set back to previous nest depth
			currentNestDepth--;
			
			theCurrentFQUN.pop();
			theCurrentNEWFQUID.pop();
			// The stack top is taken as the parent's id and then removed. With an empty stack, the
			// current id stays in place.
			if( !prevTopLevelNameSpace.isEmpty()) {

				//previous top level namespace which should be the immediate parent
				setTopLevelNameSpace( prevTopLevelNameSpace.lastElement().toString());
				prevTopLevelNameSpace.pop();
			}
			}
			// Resets only this call's copy of the parameter; callers keep their own value.
			isFactoryData = false;
		}

		// Plain collection: a collection with no size child, whose first conditionalDescriptor
		// child, if any, has no size either.
		if (eltName.equals("collection") && null == pElt.getChild("size") && 
				(null == pElt.getChild("conditionalDescriptor") || null == pElt.getChild("conditionalDescriptor").getChild("size"))) {

			String fqunName = "";
			String fquidName = "";

			Collection cc;

			Logger.trace(method + "parsing collection");
			Logger.trace(method + "opening collection");
			cc = doOpenCollection(pElt, parentNameSpaceName, dataEltVector, isFactoryData);

			assert cc != null;

			// Depth grows by 3 for a collection against 1 for a namespace; see the namespace
			// branch for a worked depth.
			currentNestDepth+=3;
			setNestDepth(currentNestDepth);

			Enumeration fqunIt = theCurrentFQUN.elements();
			while (fqunIt.hasMoreElements()) {
				fqunName += fqunIt.nextElement().toString();
			}
			cc.setFqn(fqunName + cc.getName());
			// Collections push "name." rather than "name:", so a usage rate in collection cfg of
			// namespace sys gets the FQUN sys:cfg.rate.
			theCurrentFQUN.push(cc.getName() + ".");

			Enumeration fquidIt = theCurrentNEWFQUID.elements();
			while (fquidIt.hasMoreElements()) {
				fquidName += fquidIt.nextElement();
			}
			cc.setFquid(fquidName + cc.getId());

			theCurrentNEWFQUID.push(cc.getId() + ".");

			// FQUID prefix for the children: top level namespace, collection id, index 0x00
			theCurrentFQUID.push("0x" + getTopLevelNameSpace() + ", 0x" +cc.getId() + ", 0x00, ");
			Logger.trace(method + "opened collection: " + cc.getName());
			Iterator i = pElt.getChildren().iterator();
			while (i.hasNext()) {
				Logger.trace(method + "processing children of Collection: "
						+ cc.getName());
				Object o = i.next();
				try {
					Element e = (Element) o;
					Logger.trace(method + "");
					// Children get the enclosing namespace name, not the collection name, as
					// parent, so nested usages are looked up in that namespace.
					processDataChild(e, parentNameSpaceName,
							dataEltVector, isFactoryData);
				} catch (Exception e) {
					theExceptions.add(e);
				}
			}
			// Close Collection and add it to vector
			Logger.trace(method + "closing collection: " + cc.getName());
			// The end element, depth and stack pops happen only when the collection has an id.
			if(cc.getId() !=null) {
			doCloseCollection(cc, parentNameSpaceName, dataEltVector, isFactoryData);
			currentNestDepth-=3;
			theCurrentFQUN.pop();
			theCurrentFQUID.pop();
			theCurrentNEWFQUID.pop();
			}
		}

		// Taken when the element is a collection with its own size child, or whenever its first
		// conditionalDescriptor child carries a size.
		if (eltName.equals("collection") && null != pElt.getChild("size") ||
				(null != pElt.getChild("conditionalDescriptor") && null != pElt.getChild("conditionalDescriptor").getChild("size"))) {

			CollectionArray cc;

			Logger.trace(method + "parsing collectionArray");
			Logger.trace(method + "opening collectionArray");
			cc = doOpenCollectionArray(pElt, parentNameSpaceName,
					dataEltVector, isFactoryData);
			currentNestDepth+=3;
			setNestDepth(currentNestDepth);

			assert cc != null;
			Logger.trace(method + "opened collectionArray: " + cc.getName());

			// Every instance reuses the same child list and one shared elementsVector, so
			// afterwards it holds size times the per-instance elements, in instance order. For
			// example, size 3 with 2 usages gives 6.
			List colChildren = pElt.getChildren();
			Vector elementsVector = new Vector();

			for (int k = 0; k < cc.getSize(); k++) {

				String fqunName = "";
				String fquidName = "";

				Enumeration fqunIt = theCurrentFQUN.elements();
				while (fqunIt.hasMoreElements()) {
					fqunName += fqunIt.nextElement().toString();
				}
				cc.setFqn(fqunName + cc.getName());
				// Each instance pushes its index, so usage names below read like arr[k].rate with
				// k in hex.
				theCurrentFQUN
						.push(cc.getName() + "[" + TypeUtil.convertToHexString(k)
								+ "].");

				Enumeration fquidIt = theCurrentNEWFQUID.elements();
				while (fquidIt.hasMoreElements()) {
					fquidName += fquidIt.nextElement();
				}
				cc.setFquid(fquidName + cc.getId());
				theCurrentNEWFQUID.push(cc.getId() + "["
						+ TypeUtil.convertToHexString(k) + "].");

				// FQUID prefix for the children: top level namespace, array id, element index
				theCurrentFQUID.push("0x" + getTopLevelNameSpace() + ", 0x" +cc.getId() + ", 0x" + 
				TypeUtil.convertToHexString(k) + ", ");

				Iterator i = colChildren.iterator();

				assert i != null;

				while (i.hasNext()) {
					Logger.trace(method
							+ "processing children of CollectionArray: "
							+ cc.getName());
					Object o = i.next();
					try {
						Element e = (Element) o;
						Logger.trace(method + "processDataChild");
						// Children go into elementsVector, not dataEltVector, so the array's
						// members live inside the CollectionArray rather than the flat sequence.
						// Their usages still join the usage chain through appendUsage.
						processDataChild(e, parentNameSpaceName,
								elementsVector,isFactoryData);
					} catch (Exception e) {
						theExceptions.add(e);
					}
				}
				// Undoes this instance's three pushes, so the next index starts from the same
				// prefix.
				theCurrentFQUN.pop();
				theCurrentFQUID.pop();
				theCurrentNEWFQUID.pop();
			}
			cc.setDataElements(elementsVector);

			// Close Collection and add it to vector
			Logger.trace(method + "closing collectionArray: " + cc.getName());
			// The depth is restored only when the array has an id; the name stacks were already
			// popped for each instance.
			if(cc.getId() !=null) {
			doCloseCollectionArray(cc, parentNameSpaceName, dataEltVector, isFactoryData);
			currentNestDepth-=3;
			}

		}

	// Depth is raised only for the duration of the usage, so siblings return to the same level.
	if (eltName.equals("usage")) {
		currentNestDepth++;
		setNestDepth(currentNestDepth);
		Logger.trace(method + "parsing usage");
		processUsage(pElt, parentNameSpaceName, dataEltVector, isFactoryData);
		currentNestDepth--;
	}

	// The text is a repeat count parsed as an integer. The same DataElement object is added that
	// many times: "3" adds one instance three times, "0" adds none, and non-numeric text throws to
	// the caller's loop.
	if (eltName.equals("descriptorNop")) {
		Logger.trace(method + "parsing descriptorNop");
		DataElement opElt = new DataElement(105, ReservedOperators.kNopOp
				.getId(), ReservedOperators.kNopOp, theDict);
		
		if(isFactoryData == false) {
			opElt.setFactoryData(isFactoryNamespace(theDict.theNamespaces.get(parentNameSpaceName)));
		}
		else {
			opElt.setFactoryData(isFactoryData);
		}
		
		int nopInt = Integer.valueOf(pElt.getTextTrim());
		for (int n = 0; n < nopInt; n++) {

			dataEltVector.add(opElt);
		}
	}

	// A single skip operator, with its factory flag derived from the parent namespace unless the
	// flag was passed in as true.
	if (eltName.equals("descriptorSkip")) {
		Logger.trace(method + "parsing descriptorSkip");

		DataElement opElt = new DataElement(105, ReservedOperators.kSkipOp
				.getId(), ReservedOperators.kSkipOp, theDict);
		if(isFactoryData == false) {
			opElt.setFactoryData(isFactoryNamespace(theDict.theNamespaces.get(parentNameSpaceName)));
		}
		else {
			opElt.setFactoryData(isFactoryData);
		}
		dataEltVector.add(opElt);
	}

	// Frames its children between an atomic container element and an end element. Meanwhile
	// processUsage adds each usage's byte width to theAtomicDataLength; for example, usages 2 and
	// 4 bytes wide give a data length of 6.
	if (eltName.equals("atomic")) {

		Logger.trace(method + "parsing atomic operator");
		AtomicDataContainer c1 = new AtomicDataContainer();
		DataElement opElt = new DataElement(105,
				c1.getId(), c1, theDict);

		if(isFactoryData == false) {
			opElt.setFactoryData(isFactoryNamespace(theDict.theNamespaces.get(parentNameSpaceName)));
		}
		else {
			opElt.setFactoryData(isFactoryData);
		}

		dataEltVector.add(opElt);

		Iterator k = pElt.getChildren().iterator();

		// The flag and running total are instance fields shared across the recursion. They are set
		// here and cleared after the children have been walked.
		isAtomicDataFlag = true;
		theAtomicDataLength = 0;
		while (k.hasNext()) {
			Logger.trace(method + "processing children of Atomic data");
			Object o = k.next();
			try {
				Element e = (Element) o;
				Logger.trace(method + "");
				processDataChild(e, parentNameSpaceName,
						dataEltVector, isFactoryData);
			} catch (Exception e) {
				theExceptions.add(e);
			}
		}
		
		// Stored on the container after all children, once the total is known.
		c1.setDataLength(theAtomicDataLength);
		isAtomicDataFlag = false;
		theAtomicDataLength = 0;

		DataElement opElt1 = new DataElement(105, ReservedOperators.kEndOp
				.getId(), ReservedOperators.kEndOp, theDict);
		if(isFactoryData == false) {
			opElt1.setFactoryData(isFactoryNamespace(theDict.theNamespaces.get(parentNameSpaceName)));
		}
		else {
			opElt1.setFactoryData(isFactoryData);
		}
		dataEltVector.add(opElt1);
	}

	Logger.trace(method + "done");

}

/**
 * Requires a non-empty name child, and the dictionary lookup assigns the namespace id. Appends a
 * namespace operator (type 105) and then the namespace itself (type 106). Both are marked factory
 * when isFactoryData is set or when the namespace id is 0 or 1.
 */
protected Namespace doOpenNamespace(Element pNameSpaceElt,
		Vector dataEltVector, boolean isFactoryData) throws Exception {

	Validator.nullObject("NameSpaceElement", pNameSpaceElt);
	Validator.nullObject("dataEltVector", dataEltVector);
	Validator.nullObject("DataDictionary", theDict);

	// Search the dictionary
	theXMLParsingError = true;
	String nsName = pNameSpaceElt.getChildTextTrim("name");
	Validator.nullOrZeroLengthString(pNameSpaceElt + " NameSpaceName", nsName);
	// Validator receives the element's own text form as part of its label, so a failure message
	// names the offending element.
	Namespace ns = new Namespace(nsName);
	// lookup the namespace and assign its ID from the dictionary
	theDict.lookupNamespace(ns);

	DataElement opElt2 = new DataElement(105, ReservedOperators.kNamespaceOp
			.getId(), ReservedOperators.kNamespaceOp, theDict);
	if(isFactoryData == false) {
		opElt2.setFactoryData(isFactoryNamespace(ns));
	}
	else {
		opElt2.setFactoryData(isFactoryData);
	}
	dataEltVector.add(opElt2);

	DataElement nsElt = new DataElement(106, ns
			.getId(), ns, theDict);
	if(isFactoryData == false) {
		nsElt.setFactoryData(isFactoryNamespace(ns));
	}
	else {
		nsElt.setFactoryData(isFactoryData);
	}
	dataEltVector.add(nsElt);

	theXMLParsingError = false;
	return ns;
}

/**
 * Appends the end operator. An exception while building it is dropped without being recorded.
 */
protected void doCloseNamespace(Namespace pNS, Vector<DataElement> dataEltVector, boolean isFactoryData) {
	try {
		DataElement opElt3 = new DataElement(105,
				ReservedOperators.kEndOp.getId(), ReservedOperators.kEndOp, theDict);

		if(isFactoryData == false) {
			opElt3.setFactoryData(isFactoryNamespace(pNS));
		}
		else {
			opElt3.setFactoryData(isFactoryData);
		}
		dataEltVector.add(opElt3);
	} catch (Exception e) {
	}
}

/**
 * Requires a non-empty name child and a collection of that name in the parent namespace. Appends a
 * collection operator and a type 102 element for the collection.
 */
private Collection doOpenCollection(Element pCollectionElt,
		String parentNameSpaceName, Vector<DataElement> dataEltVector, boolean isFactoryData)
throws Exception {

	String method = theMsghdr + "doOpenCollection: ";

	theXMLParsingError = true;
	assert pCollectionElt != null;
	assert parentNameSpaceName != null;
	assert dataEltVector != null;
	assert theDict != null;

	String ccName = pCollectionElt.getChildTextTrim("name");
	Validator.nullOrZeroLengthString(pCollectionElt + " CollectionName", ccName);
	Collection cc = new Collection();
	// lookup the collection and assign its ID from the dictionary
	cc.setName(ccName);
	// An unknown collection throws. The caller's child loop records it and the collection's
	// children are skipped.
	if (!theDict.lookupCollection(cc, parentNameSpaceName)) {
		Logger.error("Collection: " + ccName + " of Namespace: "
				+ parentNameSpaceName + " could not be found in dictionaries");
		throw new Exception("Collection: " + ccName + " of Namespace: "
				+ parentNameSpaceName + " could not be found in dictionaries");
	}

	// Each appended element takes the factory flag that was passed in, or else derives it from the
	// parent namespace found by name in the dictionary.
	DataElement opElt = new DataElement(105,
			ReservedOperators.kCollectionOp.getId(), ReservedOperators.kCollectionOp,
			theDict);


	if(isFactoryData == false) {
		opElt.setFactoryData(isFactoryNamespace(theDict.theNamespaces.get(parentNameSpaceName)));
	}
	else {
		opElt.setFactoryData(isFactoryData);
	}
	dataEltVector.add(opElt);

	DataElement opElt2 = new DataElement(102, cc
			.getId(), cc, theDict);


	if(isFactoryData == false) {
		opElt2.setFactoryData(isFactoryNamespace(theDict.theNamespaces.get(parentNameSpaceName)));
	}
	else {
		opElt2.setFactoryData(isFactoryData);
	}
	dataEltVector.add(opElt2);
	Logger.debug(method + "added Collection cc.id :" + cc.getId());

	theXMLParsingError = false;
	return cc;
}

/**
 * Appends the end operator for a plain collection, marked factory by the same rule as its opening
 * elements.
 */
private void doCloseCollection(Collection pCollection,
		String parentNameSpaceName, Vector<DataElement> dataEltVector, boolean isFactoryData) throws Exception {

	Validator.nullObject("Collection", pCollection);
	DataElement opElt3 = new DataElement(105, ReservedOperators.kEndOp
			.getId(), ReservedOperators.kEndOp, theDict);
	if(isFactoryData == false) {
		opElt3.setFactoryData(isFactoryNamespace(theDict.theNamespaces.get(parentNameSpaceName)));
	}
	else {
		opElt3.setFactoryData(isFactoryData);
	}
	dataEltVector.add(opElt3);
}

/**
 * Takes the array size from the element's own size child, or from the one conditionalDescriptor
 * whose mask matches the selected classification. It then looks the array up and appends an array
 * operator and a type 107 element that carries the size text.
 */
private CollectionArray doOpenCollectionArray(Element pCollectionElt,
		String parentNameSpaceName, Vector<DataElement> dataEltVector, boolean isFactoryData)
throws Exception {

	String method = theMsghdr + "doOpenCollectionArray: ";

	theXMLParsingError = true;
	String sSize = "";

	Validator.nullObject("Element", pCollectionElt);
	Validator.nullOrZeroLengthString("NameSpaceName", parentNameSpaceName);
	Validator.nullOrZeroLengthString("NameSpaceName", parentNameSpaceName);
	Validator.nullObject("dataEltVector", dataEltVector);
	assert theDict != null;

	Logger.trace(method + "Starting");
	String ccName = pCollectionElt.getChildTextTrim("name");
	Validator.nullOrZeroLengthString(pCollectionElt + " CollectionArrayName",
			ccName);
	if (null != pCollectionElt.getChild("size")) {
		sSize = pCollectionElt.getChildTextTrim("size");
	} else if (null != pCollectionElt.getChild("conditionalDescriptor") && null != pCollectionElt.getChild("conditionalDescriptor").getChild("size")) {
		final List condDescriptors = pCollectionElt.getChildren("conditionalDescriptor");
		int condDescValidCount = 0;
		for (int quals = 0; quals < condDescriptors.size(); quals++) {
			final Element cd = ((Element) condDescriptors.get(quals));
			int parsedQuals = 0;
			String bitMaskHex = cd.getChildTextTrim("bitMaskHex");
			if (isConditionalDescValid( bitMaskHex)) {
				// This loop body runs once: the first matching descriptor supplies the size and
				// raises the count, and a second match throws. A matching descriptor without a
				// size child leaves sSize empty.
				while (parsedQuals == 0) {
					if (condDescValidCount == 0) {
						condDescValidCount++;
						if (cd.getChild("size") != null)
							sSize = cd.getChildTextTrim("size");
						parsedQuals++;
					} else {
						Logger.error("More than one conditional descriptor have valid classification Mask, CollectionArray size should have only one valid conditional descriptor Mask");
						throw new Exception("More than one conditional descriptor have valid classification Mask, CollectionArray size should have only one valid conditional descriptor Mask");
					}
				}
			}
		}
	}
	// Throws when no size was found, for example when no descriptor matched the classification.
	Validator.nullOrZeroLengthString(pCollectionElt + " " + ccName
			+ " CollectionArraySizeString", sSize);
	CollectionArray cc = new CollectionArray(sSize);
	cc.setName(ccName);

	if (!theDict.lookupCollection(cc, parentNameSpaceName)) {
		Logger.error(theMsghdr + ".doOpenCollectionArray:" + "Collection Array: "
				+ ccName + " of Namespace: " + parentNameSpaceName
				+ " could not be found in dictionaries");
		throw new Exception("Collection Array: " + ccName
				+ " of Namespace: " + parentNameSpaceName
				+ " could not be found in dictionaries");
	}

	// The operator's id comes from kCollectionArrayOp.
	DataElement opElt1 = new DataElement(105,
			ReservedOperators.kCollectionArrayOp.getId(),
			ReservedOperators.kCollectionOp, theDict);

	if(isFactoryData == false) {
		opElt1.setFactoryData(isFactoryNamespace(theDict.theNamespaces.get(parentNameSpaceName)));
	}
	else {
		opElt1.setFactoryData(isFactoryData);
	}
	dataEltVector.add(opElt1);

	DataElement opElt2 = new DataElement(107, cc
			.getId(), cc, theDict);

	if(isFactoryData == false) {
		opElt2.setFactoryData(isFactoryNamespace(theDict.theNamespaces.get(parentNameSpaceName)));
	}
	else {
		opElt2.setFactoryData(isFactoryData);
	}
	// The size text also travels on the element itself, next to the CollectionArray it was built
	// from.
	opElt2.collectionSize = sSize;
	dataEltVector.add(opElt2);
	Logger.debug(method + "doOpenCollectionArray: added CollectionArray cc.id :"
			+ cc.getId());

	theXMLParsingError = false;
	return cc;
}



/**
 * Variant for the all-branches view. The size is chosen as in doOpenCollectionArray. When it comes
 * from conditional descriptors, the array also gets, for every descriptor whether or not it
 * matches, an escape, a conditional-descriptor operator, the mask, a one-byte size element of type
 * 110, and a closing escape and end.
 */
private CollectionArray doOpenCollectionArrayWCondDesc(Element pCollectionElt,
		String parentNameSpaceName, Vector<DataElement> dataEltVector, boolean isFactoryData)
throws Exception {

	String method = theMsghdr + "doOpenCollectionArrayWCondDesc: ";

	theXMLParsingError = true;
	String sSize = "";

	Validator.nullObject("Element", pCollectionElt);
	Validator.nullOrZeroLengthString("NameSpaceName", parentNameSpaceName);
	Validator.nullOrZeroLengthString("NameSpaceName", parentNameSpaceName);
	Validator.nullObject("dataEltVector", dataEltVector);
	assert theDict != null;

	Logger.trace(method + "Starting");
	String ccName = pCollectionElt.getChildTextTrim("name");
	Validator.nullOrZeroLengthString(pCollectionElt + " CollectionArrayName",
			ccName);
	CollectionArray cc = null;
	if (null != pCollectionElt.getChild("size")) {
		sSize = pCollectionElt.getChildTextTrim("size");
		Validator.nullOrZeroLengthString(pCollectionElt + " " + ccName
				+ " CollectionArraySizeString", sSize);
		cc = new CollectionArray(sSize);
	} else if (null != pCollectionElt.getChild("conditionalDescriptor") && null != pCollectionElt.getChild("conditionalDescriptor").getChild("size")) {
		final List condDescriptors = pCollectionElt.getChildren("conditionalDescriptor");
		int condDescValidCount = 0;
		for (int quals = 0; quals < condDescriptors.size(); quals++) {
			final Element cd = ((Element) condDescriptors.get(quals));
			int parsedQuals = 0;
			String bitMaskHex = cd.getChildTextTrim("bitMaskHex");
			if (isConditionalDescValid( bitMaskHex)) {
				while (parsedQuals == 0) {
					if (condDescValidCount == 0) {
						condDescValidCount++;
						if (cd.getChild("size") != null)
							sSize = cd.getChildTextTrim("size");
						parsedQuals++;
					} else {
						Logger.error(theMsghdr + ".doOpenCollectionArrayWCondDesc:More than one conditional descriptor have valid classification Mask, CollectionArray size should have only one valid conditional descriptor Mask");
						throw new Exception("More than one conditional descriptor have valid classification Mask, CollectionArray size should have only one valid conditional descriptor Mask");
					}
				}
			}
		}
		Validator.nullOrZeroLengthString(pCollectionElt + " " + ccName
				+ " CollectionArraySizeString", sSize);
		// Built only on the conditional path, using the size of the single matching descriptor.
		cc = new CollectionArray(sSize, true);
		Vector conditionalDescSize = new Vector();
		final List condDescriptors1 = pCollectionElt
		.getChildren("conditionalDescriptor");
		// Walks all descriptors, matching or not, so each size is recorded with its mask.
		for (int quals = 0; quals < condDescriptors1.size(); quals++) {

            Logger.trace(method + "parsing bitmask of conditionalDescriptor");
            String bitMaskHex = ((Element)condDescriptors1.get(quals)).getChildTextTrim("bitMaskHex");
			doOpenConditionalDescriptor(bitMaskHex,
                    parentNameSpaceName, conditionalDescSize,isFactoryData);

            Logger.trace(method + "parsing size of  conditionalDescriptor elements");
            String sizeStr = ((Element)condDescriptors1.get(quals)).getChildTextTrim("size");
            // Parsed as a short and masked to its low byte, so sizes above 255 wrap: 4 becomes
            // 0x04 and 300 (0x12C) becomes 0x2C. A descriptor without a size child makes
            // parseShort throw.
            final short usageSize = Short.parseShort(sizeStr);
            // the size is written as a single byte, in hex
            byte[] sizeBytesArray = null;
            sizeBytesArray = new byte[1];
            sizeBytesArray[0] = (byte) (usageSize & 0xFF);
            String sizeHex = TypeUtil.byteArrayToHexString(sizeBytesArray);
            DataElement se = new DataElement(110,
            						   sizeHex, cc, theDict);
            if(isFactoryData == false) {
				se.setFactoryData(isFactoryNamespace(theDict.theNamespaces.get(parentNameSpaceName)));
			}
			else {
				se.setFactoryData(isFactoryData);
			}
			conditionalDescSize.add(se);
			Logger.debug(method + "closing conditionalDescriptor elements");
			
			doCloseConditionalDescriptor(parentNameSpaceName, conditionalDescSize,isFactoryData);
		}
		// The framed size elements are kept on the array rather than in dataEltVector.
		cc.setCondDescSizeElements(conditionalDescSize);
	}

	assert cc != null;
	cc.setName(ccName);

	if (!theDict.lookupCollection(cc, parentNameSpaceName)) {
		Logger.error(theMsghdr + ".doOpenCollectionArrayWCondDescCollection: " + ccName
				+ " of Namespace: " + parentNameSpaceName
				+ " could not be found in dictionaries");
		throw new Exception("Collection: " + ccName
				+ " of Namespace: " + parentNameSpaceName
				+ " could not be found in dictionaries");
	}

	DataElement opElt1 = new DataElement(105,
			ReservedOperators.kCollectionArrayOp.getId(),
			ReservedOperators.kCollectionOp, theDict);

	if(isFactoryData == false) {
		opElt1.setFactoryData(isFactoryNamespace(theDict.theNamespaces.get(parentNameSpaceName)));
	}
	else {
		opElt1.setFactoryData(isFactoryData);
	}
	dataEltVector.add(opElt1);

	DataElement opElt2 = new DataElement(107, cc
			.getId(), cc, theDict);

	if(isFactoryData == false) {
		opElt2.setFactoryData(isFactoryNamespace(theDict.theNamespaces.get(parentNameSpaceName)));
	}
	else {
		opElt2.setFactoryData(isFactoryData);
	}
	opElt2.collectionSize = sSize;
	dataEltVector.add(opElt2);
	Logger.debug(method
			+ "doOpenCollectionArrayWCondDesc: added CollectionArray cc.id :"
			+ cc.getId());

	theXMLParsingError = false;
	return cc;
}

/**
 * Appends the end operator that closes a collection array, marked factory by the shared rule.
 */
private void doCloseCollectionArray(Collection pCollection,String parentNameSpaceName, Vector<DataElement> dataEltVector, boolean isFactoryData)
throws Exception {

	assert pCollection != null;
	assert parentNameSpaceName != null;
	assert dataEltVector != null;
	DataElement opElt3 = new DataElement(105, ReservedOperators.kEndOp
			.getId(), ReservedOperators.kEndOp, theDict);
	if(isFactoryData == false) {
		opElt3.setFactoryData(isFactoryNamespace(theDict.theNamespaces.get(parentNameSpaceName)));
	}
	else {
		opElt3.setFactoryData(isFactoryData);
	}
	dataEltVector.add(opElt3);
}

/**
 * Builds one Usage from a usage element. Name and size children are read as they come, and the
 * first other child triggers the dictionary lookup and name building, so name must come before any
 * constraint child. Each plain child is parsed as a constraint container and appends a data
 * element; a conditionalDescriptor does so only for its selected branch.
 */
private void processUsage(Element pUsageElement, String parentNameSpaceName,
		Vector dataEltVector, boolean isFactoryData) throws Exception {

	String method = theMsghdr + "processUsage: ";

	assert pUsageElement != null;
	assert parentNameSpaceName != null;
	assert dataEltVector != null;
	Usage u = new Usage();
	String usageName = "";
	String size = "";
	boolean usageFound = false;

	List usageChildren = pUsageElement.getChildren();

	Validator.nullObject("ChildrenList", usageChildren);
	Iterator j = usageChildren.iterator();
	Validator.nullObject("Iterator", j);

	// Only the first conditionalDescriptor that selects a branch adds constraints and a data
	// element. Later conditionalDescriptor children of the same usage are skipped.
	boolean consDescParsed = false;

	while (j.hasNext()) {
		Element childUsageElt = (Element) j.next();

		assert childUsageElt != null;
		assert childUsageElt.getName() != null;
		String chldname = childUsageElt.getName().trim();
		if (chldname.equals("name")) {
			usageName = childUsageElt.getTextTrim();
			Validator.nullOrZeroLengthString(childUsageElt + " Name", usageName);
			u.setName(usageName);
			Logger.debug(method + "name: " + usageName);
		} else if (chldname.equals("size")) {
			size = childUsageElt.getTextTrim();
			Validator.nullOrZeroLengthString(childUsageElt + " Size", size);
			u.setSize(size);
			Logger
					.debug(method
							+ "Usage has a size, it's a String Array, so handle as collection");
		} else {
			// Runs once, on the first child that is neither name nor size.
			if (usageFound == false) {
				usageFound = true;
				if (!theDict.lookupUsage(u, parentNameSpaceName)) {
					Logger.error(theMsghdr + ".processUsage" + "Error looking up usage: "
							+ u.getName() + " in namespace "
							+ parentNameSpaceName);
					throw new Exception("Error looking up usage: "
							+ u.getName() + " in namespace "
							+ parentNameSpaceName);
				}

				String fqunName = "";
				String fquidName = "";
				String newfquidName = "";

				Enumeration fqunIt = theCurrentFQUN.elements();
				Enumeration fquidIt = theCurrentFQUID.elements();
				Enumeration newfquidIt = theCurrentNEWFQUID.elements();

				assert fqunIt != null;
				assert fquidIt != null;

				while (fqunIt.hasMoreElements()) {
					fqunName += fqunIt.nextElement().toString();
				}
				// With stack [sys:, cfg.] and name rate, the FQUN is sys:cfg.rate.
				u.setFqun(fqunName + usageName);

				while (fquidIt.hasMoreElements()) {
					fquidName += fquidIt.nextElement();
				}
				// With top-level namespace 05 and usage 0A directly in it, the Fquid is "0x05,
				// 0x0A". Inside a collection 03, the pushed prefix makes it "0x05, 0x03, 0x00,
				// 0x05, 0x0A".
				u.setFquid(fquidName + "0x" + getTopLevelNameSpace() +", 0x" + u.getId() );


				while (newfquidIt.hasMoreElements()) {
					newfquidName += newfquidIt.nextElement();
				}
				// For namespace 05, collection 03 and usage 0A, the NewFquid is 05:03.0A.
				u.setNewFquid(newfquidName + u.getId());
			}
			Logger.trace(method + "parsing constraints");

			if (chldname.equals("conditionalDescriptor")) {
				boolean parsed = false;

               String bitMaskHex = childUsageElt.getChildTextTrim("bitMaskHex");
			   List conditionalElseElts = childUsageElt.getChildren("conditionalElse");
				Element conditionalOtherwiseElt = childUsageElt.getChild("conditionalOtherwise");
				if (isConditionalDescValid( bitMaskHex) && consDescParsed==false) {
					parsed = true;
					consDescParsed = true;
					Element constraintsElt = childUsageElt.getChild("constraints");
					// The chosen branch must contain a constraints child; without one,
					// parseConstraints throws and the rest of this usage element is not processed.
					boolean hasUsageName = parseConstraints(pUsageElement,
							constraintsElt, u);

					// parseConstraints returns true whenever it returns, so this block runs once
					// its constraints are parsed.
					if (hasUsageName) {
						// set the usage to its initial value
						setInitialValue(u);
						Logger.trace(method + "appendUsage: creating DataElement");
						DataElement dataElt = new DataElement(103,
								u.getId(), u, theDict);
						if(isFactoryData == false) {
							dataElt.setFactoryData(isFactoryNamespace(theDict.theNamespaces.get(parentNameSpaceName)));
						}
						else {
							dataElt.setFactoryData(isFactoryData);
						}
						appendUsage(dataElt, dataEltVector);
						dataElt.link();
						Logger.debug(method + "processed Usage ID: [" + u.getId()
								+ "]");
					}

				}
				// Tried only when the descriptor's own mask did not match; the first matching
				// conditionalElse wins.
				if (conditionalElseElts != null && conditionalElseElts.size() >= 1 && parsed == false) {
					int condElseCount1 = conditionalElseElts.size();
					for (int condElseNum = 0; condElseNum < condElseCount1; condElseNum++) {
						Element condElse = (Element) conditionalElseElts.get(condElseNum);
						Element constraintsElt = null;
						Logger.trace(method + "parsing bitmask of conditionalElse");

						bitMaskHex = null;
						bitMaskHex = condElse.getChildTextTrim("bitMaskHex");

						if (isConditionalDescValid( bitMaskHex)&& consDescParsed==false) {
							parsed = true;
							consDescParsed = true;
							constraintsElt = condElse.getChild("constraints");
							boolean hasUsageName = parseConstraints(pUsageElement, constraintsElt,u);

							if (hasUsageName) {
								setInitialValue(u);

								Logger.trace(method + "appendUsage: creating DataElement");
								DataElement dataElt = new DataElement(103,
										u.getId(), u, theDict);
								if(isFactoryData == false) {
									dataElt.setFactoryData(isFactoryNamespace(theDict.theNamespaces.get(parentNameSpaceName)));
								}
								else {
									dataElt.setFactoryData(isFactoryData);
								}
								appendUsage(dataElt, dataEltVector);
								dataElt.link();
								Logger.debug(method + "processed Usage ID: [" + u.getId()
										+ "]");
							}
							break;
						}
					}
				}

				// The fallback branch, used only when no earlier branch of any
				// conditionalDescriptor of this usage was taken.
				if (conditionalOtherwiseElt != null && parsed == false&& consDescParsed==false) {
					consDescParsed = true;
					final Element conditionalOtherwiseConstraintsElt = conditionalOtherwiseElt.getChild("constraints");
					boolean hasUsageName = parseConstraints(pUsageElement,conditionalOtherwiseConstraintsElt, u);

					if (hasUsageName) {
						setInitialValue(u);

						Logger.trace(method + "appendUsage: creating DataElement");
						DataElement dataElt = new DataElement(103,
								u.getId(), u, theDict);
						if(isFactoryData == false) {
							dataElt.setFactoryData(isFactoryNamespace(theDict.theNamespaces.get(parentNameSpaceName)));
						}
						else {
							dataElt.setFactoryData(isFactoryData);
						}
						appendUsage(dataElt, dataEltVector);
						dataElt.link();
						Logger.debug(method + "processed Usage ID: [" + u.getId()
								+ "]");
					}
				}

			} else {
				// A plain child is treated as the constraint container itself, and each such child
				// appends its own data element for the same Usage.
				boolean hasUsageName = parseConstraints(pUsageElement,childUsageElt, u);
				if (hasUsageName) {
					setInitialValue(u);
					Logger.trace(method + "appendUsage: creating DataElement");
					DataElement dataElt = new DataElement(103,u.getId(), u, theDict);
					if(isFactoryData == false) {
						dataElt.setFactoryData(isFactoryNamespace(theDict.theNamespaces.get(parentNameSpaceName)));
					}
					else {
						dataElt.setFactoryData(isFactoryData);
					}
					appendUsage(dataElt, dataEltVector);
					dataElt.link();
					Logger.debug(method + "processed Usage ID: [" + u.getId() + "]");
				}
			}
		}
	}
	
	// Inside an atomic block, the usage's byte width is added after its constraints may have
	// changed the size.
	if(isAtomicDataFlag) {
		theAtomicDataLength+=u.getByteWidth();
	}


	// if usage is the classification usage then its hex value is set to the bitMask

	if( conditionalUsageName != null && conditionalUsageName.equals(u.getName())) {
		// The usage name must equal conditionalUsageName exactly. Without a selected
		// classification, the value becomes the literal "0000".
		if(classification != null) {
		u.setHexValue(classification.getBitMask());
		}
		else {
		u.setHexValue("0000");
		}
	}
}

/**
 * Adds a type 103 element to the given vector and links it after theLastUsage. The chain therefore
 * runs in parse order across the master vector and the collection-array element vectors alike.
 */
private void appendUsage(DataElement dataElt, Vector dataEltVector)
throws Exception {

	String method = theMsghdr + "appendUsage: ";

	assert dataElt != null;
	assert dataEltVector != null;
	
	Validator
			.nullObject(dataElt + ".getData()", dataElt.getData());
	Validator.nullObject("dataEltVector", dataEltVector);
	assert (dataElt.getData() != null);
	assert (dataElt.getType() == 103);
	theCurrentUsageIndex++;

	dataEltVector.add(dataElt);

	int lastUsageIndex = getLastUsageIndex();

	Logger.debug(method + "usageCount: " + theUsageCount);

	// theUsageCount of 0 marks the first append; only then is theFirstUsage set, and only
	// afterwards does theLastUsage exist to link from.
	if (theUsageCount == 0) {
		Logger.trace(method + "adding the first usage _1u1_");
		theFirstUsageIndex = lastUsageIndex;
		theFirstUsage = dataElt;
	} else {
		Logger.trace(method + "adding usage");
		theLastUsage.setNextUsage(dataElt);
	}
	// The new element becomes the tail that the next append links from.
	theLastUsage = dataElt;

	theLastUsageIndex = lastUsageIndex;
	theUsageCount++;

	Logger.debug(method + "usageCount: " + theUsageCount);
}

/**
 * Set usage's current value to the initial value defined in a constraint.
 * 
 * @param pUsage
 *            the usage
 * @throws Exception
 *             if a problem is encountered while setting the usage's value.
 */
public void setInitialValue(Usage pUsage) throws Exception {

	// Applies the constraint named by the static initialValueConstraintName, "default", to the
	// usage. A null or empty name is only logged and is still passed on.
	String method = theMsghdr + "setInitialValue: ";

	String constraintName = initialValueConstraintName;
	
	
	
	if (constraintName == null) {
		Logger.error(method + "constraint name is null");
	} else if (constraintName.length() < 1) {
		Logger.error(method + "constrinat name.length is < 1" + " : ["
				+ constraintName + "]");
	}
	Logger.debug(method + "constriant name: " + constraintName);

	Logger.debug(method + "setting value using constraint: "
			+ constraintName);
	pUsage.setValueByConstraint(initialValueConstraintName);

}


/**
 * Adds each scriptName that resolves to an existing file. Empty names are skipped and files not on
 * disk are only logged at debug level.
 */
public void parseScriptsElt() {
	if (theScriptsElt != null) {
		Iterator i = theScriptsElt.getChildren("scriptName").iterator();
		while (i.hasNext()) {
			try {
				String name = ((Element) i.next()).getTextTrim();
				// getTextTrim returns an empty string rather than null, so this length check is
				// enough to skip blank entries.
				if (name.length() > 0) {
					// The name is resolved relative to theFilename, so the parse(String) path uses
					// the series file's absolute path.
					String newName = Config.getAbsolutePathnameRelativeToGivenPathName( 
							name, theFilename);
					File pScript = new File(newName);
					// Only save if it exists!
					if (pScript.exists()) {
						// A single failing script is recorded and the loop moves on to the next
						// name.
						theScriptFilesVector.add(pScript);
					} else {
						Logger.debug(newName + " cannot be found!");
					}
				}
			} catch (Exception e) {
				theExceptions.add(e);
			}
		}
	}
}

/**
 * "00" is used when options has no undescribedDataByteHex child.
 */
private void parseUndescribedDataElt() {
	if( theUndescribedDataByteElt != null) {
		theUndescribedDataByteHex = theUndescribedDataByteElt.getTextTrim();
	} else {
		theUndescribedDataByteHex = "00";
	}
}

/**
 * Each value defaults to "0" on its own, so one can be given without the other.
 */
private void parseDescribedDataStartElt() {
	if( theDescribedDataStartRowElt != null) {
		theDescribedDataStartRow = theDescribedDataStartRowElt.getTextTrim();
	} else {
		theDescribedDataStartRow = "0";
	}
	if( theDescribedDataStartOffsetElt != null) {
		theDescribedDataStartOffset= theDescribedDataStartOffsetElt.getTextTrim();
	} else {
		theDescribedDataStartOffset = "0";
	}
}

// Private utility method to reduce ugliness of required element processing.
private String getRequiredChildElement(Element pParent, String pChildName) {

	// Returns the trimmed text, null when the child is absent or empty text when it has none. Both
	// problem cases add an exception and return normally, leaving the decision to the caller.
	String result = null;
	assert pParent != null;
	assert pChildName != null;

	Element child = pParent.getChild(pChildName);
	if (child == null) {
		theExceptions.add(new Exception("Required element <" + pChildName
				+ "> is missing from the series file."));
	} else {
		result = child.getTextTrim();
		if (result == null || result.length() == 0) {
			theExceptions.add(new Exception("Element <" + pChildName
					+ "> is required to contain a non-empty value"
					+ " in the series file."));
		}
	}

	return result;
}

/**
 * Reads the required header values, checks the row length and packs the optional flags into
 * theFlag. Missing values are collected rather than thrown.
 */
private void parseHeaderElt() throws Exception {

	assert theHeaderElt != null;

	theProtocolVersion = getRequiredChildElement(theHeaderElt,
			"protocolVersion");
	theRowLength = getRequiredChildElement(theHeaderElt, "lengthOfRow");
	// Checked only when a value was found. Non-numeric text throws NumberFormatException out of
	// parse's sequence.
	if (theRowLength != null && theRowLength.length() > 0) {
		int i = Integer.parseInt(theRowLength);
		if (i < MIN_ROW_LENGTH || i > MAX_ROW_LENGTH) {
			theExceptions.add(new Exception("A value of " + i
					+ " for <lengthOfRow> is not within specification"
					+ " as defined by the MicroLink 2 Specificaiton version 0.7"));
		}
	}
	theNumberOfRows = getRequiredChildElement(theHeaderElt, "numberOfRows");
	theSeriesNum = getRequiredChildElement(theHeaderElt, "seriesId");
	theSeriesVersion = getRequiredChildElement(theHeaderElt, "seriesDataVersion");

	theFlag = "00";
	// Each true flag child sets one bit: authenticationRequired 1, implicitByteStuffing 2,
	// descriptorPresent 8, firmwareUpdateNeeded 0x10 and suspendSupported 0x20. Boolean.valueOf
	// treats anything but "true", in any case, as false.
	int flags = 0;
	Element flagsElt = theHeaderElt.getChild("ulFlags");
	if (null != flagsElt ) {

		Element authElt = flagsElt.getChild("authenticationRequired");
		if (null != authElt) {
			if (Boolean.valueOf(authElt.getTextTrim())) {
				flags |= 1;
			}
		}

		Element stuffingElt = flagsElt.getChild("implicitByteStuffing");
		if (null != stuffingElt) {
			if (Boolean.valueOf(stuffingElt.getTextTrim())) {
				flags |= 2;
			}
		}

		Element descriptorElt = flagsElt.getChild("descriptorPresent");
		if (null != descriptorElt) {
			if (Boolean.valueOf(descriptorElt.getTextTrim())) {
				flags |= 8;
			}
		}

		Element firmwareElt = flagsElt.getChild("firmwareUpdateNeeded");
		if (null != firmwareElt) {
			if (Boolean
					.valueOf(firmwareElt.getTextTrim())) {
				flags |= 0x10;
			}
		}

		Element suspendElt = flagsElt.getChild("suspendSupported");
		if (null != suspendElt) {
			if (Boolean
					.valueOf(suspendElt.getTextTrim())) {
				flags |= 0x20;
			}
		}

		// toHexString adds no padding. With ulFlags present but no flag true the result is "0",
		// not "00"; authenticationRequired plus suspendSupported gives "21".
		theFlag = Integer.toHexString(flags);
	}

	assert theFlag != null && theFlag.length() > 0;
}

/**
 * Reads usageName, size and the classification list, then selects one classification. It returns
 * false if any child was rejected, and throws when the selection fails.
 */
private boolean parseClassifications(String clsName) throws Exception {

    boolean exception = false;

	assert theClassificationsElt != null;
	// With assertions on, a second parse of a file with classifications fails here, because
	// theClassifications is already set.
	assert theClassifications == null;

	boolean classificationFound = false;
	boolean foundClassification = false;
	theClassifications = new Vector<SeriesClassification>();

	for (Element childCollElt : (List<Element>) theClassificationsElt.getChildren()) {

		assert childCollElt != null;
		String chldname = childCollElt.getName().trim();

		try {
			if (chldname.equals("usageName")) {
				conditionalUsageName = childCollElt.getTextTrim();
				Validator.nullOrZeroLengthString("<usage>", conditionalUsageName);
			} else if (chldname.equals("size")) {
				conditionalUsageSize = childCollElt.getTextTrim();
				Validator.nullOrZeroLengthString("<size>", conditionalUsageSize);
			} else if (chldname.equals("classification")) {
				String className = childCollElt.getChildTextTrim("name");
				Validator.nullOrZeroLengthString("<classification>", className);
				// An entry with a supports child gets the description "Not supported" and mask
				// "0000" and does not count as a declared classification.
				if( childCollElt.getChild("supports") != null) {

					SeriesClassification cc1 = new SeriesClassification( className , "Not supported", "0000");
					theClassifications.add(cc1);


				} else {


					// A missing description child raises a NullPointerException, which is recorded
					// like the other per-child errors.
					String description = childCollElt.getChild("description").getChildTextTrim("text");
					Validator.nullOrZeroLengthString("<text>", description); 
					String bitMaskHex = childCollElt.getChildTextTrim("bitMaskHex");
					Validator.nullOrZeroLengthString( "<bitMaskHex>", bitMaskHex);

					byte[] bitMaskBytes = TypeUtil.getByteArrayFromHexString( bitMaskHex );
					assert bitMaskBytes != null;
					// The mask must convert to exactly size bytes. If size has not been read yet,
					// parseInt(null) throws NumberFormatException and this entry is skipped with
					// the error recorded.
					if(bitMaskBytes.length != Integer.parseInt(conditionalUsageSize)){
						throw new Exception("<classification>" + className + " bitMask size does not match the classifications size.");
					}

					SeriesClassification cc = new SeriesClassification( className , description, bitMaskHex);
					theClassifications.add(cc);
					classificationFound = true;
				}
			}
			else {
				throw new Exception(
						"<classifications> contains unsupported child element: <"
						+ childCollElt.getName().trim() + ">");
			}
		} catch (Exception e) {
			// A failing child is recorded and the next one is still read, but the method will
			// return false.
			theExceptions.add(e);
            exception = true;
		}
	}
	// Selection order: an earlier classification from the constructor, then a name match from
	// parse. If neither applies but a masked classification was declared, it throws. With only
	// supports entries and no name, nothing is selected and no error is raised.
	if ( oldClassification != null) {
        classification = oldClassification;
    }
	else if (clsName != null) {
		for (SeriesClassification cc : theClassifications) {
			if (clsName.equals(cc.getName())) {
				foundClassification = true;
				classification = cc;
				break;
			}
		}
		if (foundClassification == false) {
			Logger.error(Config.getClassificationModel()
					+ " does not match any declared classifications in series file.");
			throw new Exception(
					Config.getClassificationModel()
					+ " does not match any declared classifications in series file.");

		}

	} else if ( classificationFound ) {
        Logger.error("Classification not selected in config file.");
        throw new Exception("Classification not selected in config file.");
    }

    // False when any child error was recorded, even if a classification was selected.
    return exception == false;
}

/**
 * Both elements must be non-null, so a branch without a constraints child throws here. Each
 * constraint child is parsed on its own, and its errors are recorded.
 */
private boolean parseConstraints(Element pUsageElement, Element pConstraintElt,
		Usage u) throws Exception {

	Validator.nullObject("Element", pUsageElement);
	// pConstraintElt is null when the caller's getChild found no constraints element.
	Validator.nullObject("Element", pConstraintElt);

	List constraintChildren = pConstraintElt.getChildren();
	Validator.nullObject("ChildrenList", constraintChildren);
	Iterator constItr = constraintChildren.iterator();
	Validator.nullObject("Iterator", constItr);

	while (constItr.hasNext()) {
		try 
		{
			Element child = (Element) constItr.next();

			assert child != null;
			assert child.getName() != null;

			parseCondConstraints(pUsageElement, child, u);
		}
		catch (Exception e) 
		{
			// One bad constraint does not stop the remaining ones.
			theExceptions.add(e);
		}
	}

	// Returned regardless of what the loop recorded.
	return true;
}

/**
 * Handles one constraint-tree element in one of two modes. In the all-branches mode
 * (u.forCondDescParsing) it writes escape, operator and mask bytes into the usage. Otherwise it
 * keeps only the branch that matches the classification. descriptorDefault, descriptorLimits and
 * defaultConstraint are the leaves that change the usage.
 */
void parseCondConstraints(Element pUsageElement, Element pConstraintElt,
		Usage u) throws Exception {

	String method = theMsghdr + "processConstaraints: ";

	String eltName = pConstraintElt.getName().trim();
	Logger.debug(method + "Parent.eltName: " + eltName);

	if (eltName.equals("conditionalDescriptor")) {
		Logger.trace(method + "parsing bitmask of conditionalDescriptor");
		String bitMaskHex = pConstraintElt.getChildTextTrim("bitMaskHex");
		List conditionalElseElts = pConstraintElt.getChildren("conditionalElse");

		boolean parsed = false;

		Element conditionalOtherwiseChild = pConstraintElt.getChild("conditionalOtherwise");

		// Set by processUsageWCondDesc, so this mode is used only on the all-branches path.
		if (u.forCondDescParsing) {
			Logger.trace(method + "parsing children of conditionalDescriptor elements");

			Iterator j = pConstraintElt.getChildren().iterator();

			boolean defaultConstraint = false;
			while (j.hasNext()) {
				Logger.trace(method + "parsing next child");
				try {
					Element l = (Element) j.next();
					// Each defaultConstraint is preceded by an escape, the conditional-descriptor
					// operator and the descriptor's mask in the usage's byte list, and it marks
					// that a closing pair is needed.
					if (l.getName().trim().equals("defaultConstraint"))
					{
						u.addUsageDescBytesWCondDesc(ReservedOperators.kEscapeSeqOp.getId());
						u.addUsageDescBytesWCondDesc(ReservedOperators.kCondDescOp.getId());
						u.addUsageDescBytesWCondDesc(bitMaskHex);
						defaultConstraint = true;
						parseCondConstraints(pUsageElement, l ,u);
					}
					// Even in this mode, descriptorDefault and descriptorLimits are applied only
					// when the descriptor's mask matches the selected classification.
					if (l.getName().trim().equals("descriptorDefault")
						|| l.getName().trim().equals("descriptorLimits")){
							if (isConditionalDescValid( bitMaskHex)) {
								parseCondConstraints(pUsageElement, l ,u);
							}
					}
					try 
					{
						// A conditionalElse adds an escape, the else operator and its own mask.
						// Failures in this step are silently dropped.
						if (l.getName().trim().equals("conditionalElse"))
						{
						u.addUsageDescBytesWCondDesc(ReservedOperators.kEscapeSeqOp.getId());
						u.addUsageDescBytesWCondDesc(ReservedOperators.kCondElseOp.getId());
						u.addUsageDescBytesWCondDesc(l.getChildTextTrim("bitMaskHex"));
						parseCondConstraints(pUsageElement, l ,u);
						}
					}
					catch (Exception e)
					{}
					try 
					{
						if (l.getName().trim().equals("conditionalOtherwise"))
						{
							u.addUsageDescBytesWCondDesc(ReservedOperators.kEscapeSeqOp.getId());
							u.addUsageDescBytesWCondDesc(ReservedOperators.kCondOtherOp.getId());
							u.addUsageDescBytesWCondDesc(l.getChildTextTrim("bitMaskHex"));
							parseCondConstraints(pUsageElement, l ,u);
						}
					}
					catch (Exception e){
                    //No code to be added as it's optional element no need ti raise an error here!
                    }
				} catch (Exception e) {
					Logger.trace(method + "failed to process child element");
					theExceptions.add(e);
				}
			}

			Logger.debug(method + "closing conditionalDescriptor elements");
			// The closing escape and end are added only when a defaultConstraint was seen.
			if(defaultConstraint){
				u.addUsageDescBytesWCondDesc(ReservedOperators.kEscapeSeqOp.getId());
				u.addUsageDescBytesWCondDesc(ReservedOperators.kEndOp.getId());
			}

		}
		else {


			// Selection mode, following the same rule as processDataChild: the descriptor, else
			// the first matching conditionalElse, else conditionalOtherwise.
			if (isConditionalDescValid( bitMaskHex)) {
				parsed = true;
				Logger.trace(method + "parsing children of conditionalDescriptor elements");

				Iterator j = pConstraintElt.getChildren().iterator();
				while (j.hasNext()) {
					Logger.trace(method + "parsing next child");
					try {
						parseCondConstraints(pUsageElement, (Element) j.next(),u);
					} catch (Exception e) {
						Logger.trace(method + "failed to process child element");
						theExceptions.add(e);
					}
				}

				Logger.debug(method + "closing conditionalDescriptor elements");
			}

			// Tried only when the descriptor's mask did not match; the first matching
			// conditionalElse is used.
			if (conditionalElseElts != null && conditionalElseElts.size() >= 1
					&& parsed == false) {

				int condElseCount1 = conditionalElseElts.size();
				for (int condElseNum = 0; condElseNum < condElseCount1; condElseNum++) {
					Element condElse = (Element) conditionalElseElts.get(condElseNum);
					Logger.trace(method + "parsing bitmask of conditionalElse");
					bitMaskHex = condElse.getChildTextTrim("bitMaskHex");

					if (isConditionalDescValid( bitMaskHex)) {
						parsed = true;
						Logger.trace(method + "parsing children of conditionalElse elements");

						Iterator j = condElse.getChildren().iterator();
						while (j.hasNext()) {
							Logger.trace(method + "parsing next child");
							try {
								parseCondConstraints(pUsageElement, (Element) j.next(),u);
							} catch (Exception e) {
								Logger.trace(method + "failed to process child element");
								theExceptions.add(e);
							}
						}

						Logger.debug(method + "closing conditionalElse elements");
						break;
					}
				}
			}
			if (conditionalOtherwiseChild != null && parsed == false) {

				Logger.trace(method + "parsing children of conditionalElse elements");

				Iterator j = conditionalOtherwiseChild.getChildren().iterator();
				while (j.hasNext()) {
					Logger.trace(method + "parsing next child");
					try {
						parseCondConstraints(pUsageElement, (Element) j.next(),u);
					} catch (Exception e) {
						Logger.trace(method + "failed to process child element");
						theExceptions.add(e);
					}
				}

				Logger.debug(method + "closing conditionalElse elements");
			}
		}
	}

	// The text is required to be non-empty and is stored as given; no true or false check happens
	// here.
	if (eltName.equals("descriptorDefault")) {
		String ddStr = pConstraintElt.getTextTrim();

		Validator.nullOrZeroLengthString("<"+eltName+"> must specify \"true\" or \"false\".", ddStr);
		u.setDescriptorDefault(ddStr);
	}

	if (eltName.equals("descriptorLimits")) {
		String dlStr = pConstraintElt.getTextTrim();
		Validator.nullOrZeroLengthString("<"+eltName+"> must specify \"true\" or \"false\".", dlStr);
		u.setDescriptorLimits(dlStr);
	}

	// A failing defaultConstraint is recorded and parsing of the remaining constraints continues.
	if (eltName.equals("defaultConstraint")) {
		try {
			parseSubConstraint(pUsageElement, u, pConstraintElt);
		} catch (Exception e) {

			theExceptions.add(e);
		}
	}	                           


}

/**
 * Validates a constraint against it's usage and logs any problems.
 * 
 * @param pUsageElement
 * @param u
 * @throws Exception
 */
private void parseSubConstraint(Element pUsageElement, Usage u,
		Element childConstraintUsage) throws Exception {

	// -1 means not yet known, so validateLimits adopts whatever this constraint has: 1 with
	// limits, 0 without.
	int enumLimitsFlag = -1;

	int defaultConstraintType = 0;
	
	// The Constraint is built from the element with this SeriesFile and the usage; its type and
	// initial value come from there.
	Constraint cc = new Constraint(childConstraintUsage, this, u);
	assert cc != null;
	int constraintType = u.getDataType();

	// make sure the type matches the usage's type;
	// a binary point usage with a binary point integer constraint is not logged
	if (cc.getType() != u.getDataType()) {
		// For usage type 905 with constraint type 903 only the log line is skipped; the exception
		// below is thrown for every mismatch.
		if ((u.getDataType() != 905)
				|| (cc.getType() != 903)) {
			Logger.error(theMsghdr
					+ ".parseConstraintsThe type \""
					+ cc.getType()
					+ "\" specified for constraint \""
					+ cc.getName()
					+ "\" doesn't match with type specified in dictionary \""
					+ u.getDataType() + "\" for usage \"" + u.getFqun() + "\".");
		}
		throw new Exception("The type \""
				+ cc.getType()
				+ "\" specified for constraint \""
				+ cc.getName()
				+ "\" doesn't match with type specified in dictionary \""
				+ u.getDataType() + "\" for usage \"" + u.getFqun() + "\".");
	}

	// make sure the constraint agrees with the default constraint type
		if (cc.isDefaultConstraint()) {
			// When the constraint is the default one, its own type becomes the reference, so the
			// comparison below passes.
			defaultConstraintType = cc.getType();
		}
		if (cc.getType() != defaultConstraintType) {
			Logger.error(theMsghdr
					+ ".parseConstraintsThe type \""
					+ cc.getType()
					+ "\" specified for constraint \""
					+ cc.getName()
					+ "\" doesn't match with type specified for the default constraint \""
					+ defaultConstraintType + "\" for usage \"" + u.getFqun() + "\".");
			throw new Exception("The type \""
					+ cc.getType()
					+ "\" specified for constraint \""
					+ cc.getName()
					+ "\" doesn't match with type specified for the default constraint \""
					+ defaultConstraintType + "\" for usage \"" + u.getFqun() + "\".");
		}
	
	// Dispatch on the usage's data type: 901 to the enumeration check, 902 to the bit field check,
	// 903 and 905 to the binary point check, 904 to the string check and 906 to the binary check.
	// Any other code adds the constraint unchecked.
	switch (constraintType) {
	case 901:
		validateEnumerationConstraint(enumLimitsFlag, pUsageElement, u,
				cc);
		break;
	case 902:
		parseBitFieldConstraint(pUsageElement, u, cc);
		break;
	case 903:
		validateBinaryPointIntegerConstraint(enumLimitsFlag, pUsageElement, u,
				cc);
		break;
	case 904:
		parseStringConstraint(pUsageElement, u, cc);
		break;
	case 905:
		// A result of 1 turns limits on and 0 turns them off. -1, returned when the data object is
		// neither binary point class, changes nothing.
		int result = validateBinaryPointIntegerConstraint(enumLimitsFlag, pUsageElement, u,
				cc);
		if (result == 1){
			cc.hasMaxMin = true;
			u.setDescriptorLimits("true");
		}
		else 
		if (result == 0){
			cc.hasMaxMin = false;
			u.setDescriptorLimits("false");
		}
		break;
	case 906:
		parseBinaryConstraint(pUsageElement, u, cc);
		break;
	default: // no type specified, nothing to check
		break;
	}

	// add the new constraint to the usage
	u.addConstraint(cc);
}

/**
 * Parses a String constraint.
 */
private void parseStringConstraint(Element pUsageElement, Usage pUsage,
		Constraint pC) throws Exception {
	// The size child is required and may range from 0 to the string object's maximum size.
	assert pUsage != null;
	assert pUsage.getDataObject() instanceof MicroLinkString;
	MicroLinkString stringObj = (MicroLinkString) pUsage.theValRef;
	int sizeOfString = parseSizeConstraint(true, pUsageElement, pUsage, 0, stringObj
			.getMaxSize());
	String initValHex = pC.getInitValString();

	// Compares the character count of the initial text with the size: size 4 with ABCDE, five
	// characters, throws.
	if (initValHex.length() > sizeOfString) {
		Logger.error(theMsghdr + ".parseConstraintsSize of initStringVal: " + initValHex
				+ " for Usage \"" + pUsage.getFqun() + "\" is longer than" + " declared size: " + sizeOfString);
		throw new Exception("Size of initStringVal: "
				+ initValHex + " for Usage \""
				+ pUsage.getFqun() + "\" is longer than" + " declared size: " + sizeOfString);
	}

	// initialize the usage with new constraint values
	stringObj.setValueFromSizedString(sizeOfString, initValHex);
}


/**
 * The size is required and bounded by the binary object's maximum; the initial value is then
 * applied without a length check here.
 */
private void parseBinaryConstraint(Element pUsageElement, Usage pUsage,
		Constraint pC) throws Exception {
	assert pUsage != null;
	assert pUsage.getDataObject() instanceof MicroLinkBinary;
	MicroLinkBinary bigObj = (MicroLinkBinary) pUsage.theValRef;
	int sizeOfBinary= parseSizeConstraint(true, pUsageElement, pUsage, 0, bigObj
			.getMaxSize());                           
	String initValHex = pC.getInitValString();
	bigObj.setValueFromSizedString(sizeOfBinary, initValHex);
}

/**
 * Validates an enumeration constraint and returns its limits flag.
 */
private int validateEnumerationConstraint(int enumLimitsFlag, Element pUsageElement, Usage pUsage,
		Constraint pC) throws Exception {

	assert pUsage != null;
	assert pUsage.getDataObject() instanceof MicroLinkEnum;
	// The size child is optional and, when present, must be 1 to 8.
	parseSizeConstraint(false, pUsageElement, pUsage, 1, 8);

	String initValString = pC.getInitValString();
	long initValLong = 0;

	// parse the initValString and check to see if it is in the valid list of
	// enumVal and enumRange in the usage.
	initValLong = Long.parseLong(initValString);
	// The initial value is decimal text read by Long.parseLong, so "12" is checked as twelve and
	// "0x0C" throws NumberFormatException.
	if (!(((MicroLinkEnum) pUsage.getDataObject()).checkIsValueSupported(initValLong))) {
		Logger.error(theMsghdr + ".validateEnumerationConstaintInvalid value for initEnumVal \"" + initValLong
				+ "\". Does not match" + " defined enumVals or within defined enumRanges for Usage \"" + pUsage.getFqun()
				+ "\".");
		throw new Exception("Invalid value for initEnumVal \""
				+ initValLong + "\". Does not match" + " defined enumVals or within defined enumRanges for Usage \""
				+ pUsage.getFqun() + "\".");
	}
	return validateLimits(enumLimitsFlag, pUsage, pC);

}

/**
 * Checks that the constraint's limits agree with the given flag
 * (-1 = not yet known, 0 = no limits, 1 = limits).
 */
private int validateLimits(int enumLimitsFlag, Usage pUsage, Constraint pC) throws Exception {

	// The constraint counts as having limits when it has both max and min.
	boolean constraintHasLimits = pC.hasMaxMin();
	int currentLimits = 0;
	if( constraintHasLimits )
		currentLimits = 1;

	// enumLimitsFlag is a parameter, so adopting a value here only changes what is returned.
	// Passing a known 0 or 1 enforces a match; for example, 1 against a constraint without limits
	// throws.
	if( enumLimitsFlag == -1 )
		enumLimitsFlag = currentLimits;
	else {
			if(( currentLimits != enumLimitsFlag )){
				Logger.error(theMsghdr + ".validateLimitsLimits are inconsistent in Usage: "+pUsage.getFqun());
				throw new Exception("Limits are inconsistent in Usage: "+pUsage.getFqun());
			}
	}
	return enumLimitsFlag;
}

/**
 * Validates a binary point string or integer constraint and returns its limits flag.
 */
private int validateBinaryPointIntegerConstraint(int limitsFlag, Element pUsageElement, Usage pUsage,
		Constraint pC) throws Exception {

	assert pUsage != null;
	// A binary point string usage allows a size of 7 to 16.
	if (pUsage.getDataObject() instanceof MicroLinkBinaryPointString) {
		parseSizeConstraint(false, pUsageElement, pUsage, 7, 16);
		int hasLimits = validateLimits(limitsFlag, pUsage, pC);
		String initValString = pC.getInitValString();
		assert initValString != null;
		byte[] initValBytes = TypeUtil.getByteArrayFromHexString(initValString);
		// An odd number of hex characters is rejected before the size comparison.
		if (initValString.length() % 2 != 0) {
            Logger.error(theMsghdr + ".parseConstraintsInvalid length of initBinaryPointIntegerVal for Usage \"" + pUsage.getFqun() + "\".");
            throw new Exception("Invalid length of initBinaryPointIntegerVal for Usage \"" + pUsage.getFqun()
					+ "\".");
		}
		// Two characters count as one byte: 0A0B0C is 3 bytes, so a declared size of 2 throws and
		// 3 passes.
		if (initValString.length() / 2 > Integer.parseInt(pUsage.getSize())) {
			Logger.error(theMsghdr + ".parseConstraintsspecified value (" + initValString + ") too large for Usage \""
					+ pUsage.getFqun() + "\". Declared size: " + pUsage.getSize());
            throw new Exception("specified value (" + initValString + ") too large for Usage \"" + pUsage.getFqun()
					+ "\". Declared size: " + pUsage.getSize());
		}
		return hasLimits;
	}
	else if (pUsage.getDataObject() instanceof MicroLinkBinaryPointInteger) {
		// A binary point integer usage allows a size of 1 to 8, with the same even-length and size
		// checks as above.
		parseSizeConstraint(false, pUsageElement, pUsage, 1, 8);
		int hasLimits = validateLimits(limitsFlag, pUsage, pC);
		String initValString = pC.getInitValString();
		assert initValString != null;
		byte[] initValBytes = TypeUtil.getByteArrayFromHexString(initValString);
		if (initValString.length() % 2 != 0) {
                  Logger.error(theMsghdr + ".parseConstraintsInvalid length of initBinaryPointIntegerVal for Usage \""
							+ pUsage.getFqun() + "\".");
                  throw new Exception("Invalid length of initBinaryPointIntegerVal for Usage \""
                              + pUsage.getFqun() + "\".");
						}
              if (initValString.length() / 2 > Integer.parseInt(pUsage.getSize())) {
                    Logger.error(theMsghdr + ".parseConstraintsspecified value (" + initValString + ") too large for Usage \""
                            + pUsage.getFqun() + "\". Declared size: " + pUsage.getSize());
                  throw new Exception("specified value (" + initValString + ") too large for Usage \"" + pUsage.getFqun()
                              + "\". Declared size: " + pUsage.getSize());
       }
       return hasLimits;
	}
	// Neither class matched, so the flag is returned unchanged.
	return limitsFlag;
	
}

/**
 * Reads the usage's size element, stores it on the usage and checks it
 * against min and max.
 * 
 * @return the size, or 2 if an optional size is missing
 * @throws Exception
 */
private int parseSizeConstraint(boolean required, Element pUsageElement, Usage pUsage, int min,
		int max) throws Exception {
	// check size
	String sizeString = pUsageElement.getChildTextTrim("size");
	// When required, a blank or absent size child throws and names the usage.
	if (required == true) {
		if (sizeString == null || sizeString.length() == 0) {
			throw new Exception(
					"A <size> element, containing a value >= 1,"
					+ " is required for this type of constraint for Usage \""
					+ pUsage.getFqun() + "\".");
		}
	} else {
		// When optional and absent, 2 is returned and the usage's size is left untouched.
		if (sizeString == null || sizeString.length() == 0) {
			// no usage subconstraints found
			return 2;
		}
	}

	assert sizeString != null && sizeString.length() > 0;
	// The size is stored on the usage before the range check, so an out-of-range value such as 9
	// with bounds 1 to 8 is kept and then thrown.
	pUsage.setSize(sizeString);
	int size = Integer.parseInt(sizeString);
	if (size < min || size > max) {
		Logger.error(theMsghdr + ".parseBitFieldConstaintInvalid <size> \"" + size + "\" (maxSize=" + max
				+ ") found for Usage " + "\"" + pUsage.getFqun() + "\".");
		throw new Exception("Invalid <size> \""
				+ size + "\" (maxSize=" + max + ") found for Usage " + "\"" + pUsage.getFqun() + "\".");
	}
	return size;
}

/**
 * Checks that a hex value fits into maxSize bytes.
 */
private void validateHexVal(String initValString, Usage pUsage, int maxSize, String attrName)
		throws Exception {
	// Converts the hex text and compares its byte count with maxSize.
	assert initValString != null;
	byte[] initValBytes = TypeUtil.getByteArrayFromHexString(initValString);
	assert initValBytes != null;
	// Throws when the converted value needs more bytes than the declared size allows.
	if (initValBytes.length > maxSize) {
		Logger.error(theMsghdr + ".parseBitFieldConstaint<" + attrName + "> \"" + initValString
				+ "\" is too big for declared size for" 
				+ " Usage \"" + pUsage.getFqun()
				+ "\". Declared size: " + pUsage.getSize());
		throw new Exception("<" + attrName + "> \"" + initValString
				+ "\" is too big for declared size for" 
				+ " Usage \"" + pUsage.getFqun()
				+ "\". Declared size: " + pUsage.getSize());
		
	}
}

/**
 * Checks that the initial value only uses bits of the mask.
 */
private void validateValueAgainstMask(String initValString, long bValue,
		String bitMaskHex, long b, Usage pUsage) throws Exception {
	assert pUsage != null;
	// Every set bit of the value must also be set in the mask. Value 5 with mask 4 gives 4, not 5,
	// and throws; mask 7 gives 5 and passes.
	if ((bValue & b) != bValue) {
		Logger.error(theMsghdr + ".validateValueAgainstMaskUsage: " + pUsage.getFqun() + " <initValBitFieldHex>"
				+ " \"" + initValString + "\" is not a valid value given the specified <bitMaskHex> "
				+ "\"" + bitMaskHex + "\"");
		throw new Exception("Usage: " + pUsage.getFqun()
				+ " <initValBitFieldHex>"
				+ " \"" + initValString + "\" is not a valid value given the specified <bitMaskHex> "
				+ "\"" + bitMaskHex + "\"");
	}
}

/**
 * Adds a warning if the mask has bits not defined in the dictionary for this usage.
 */
private void validateBitFieldValuesAgainstMask(MicroLinkBitfield pMicroLinkBitFieldObj,
		String bitMaskHex, long bitMask, Usage pUsage)
		throws Exception {
	assert pMicroLinkBitFieldObj != null;
	assert pUsage != null;
	// Collects one bit per dictionary bitFieldValue index; indices 0 and 1 give 3.
	long definedBits = 0;
	Vector bitFieldVector = pMicroLinkBitFieldObj.getBitInfoVector();
	Iterator iter = bitFieldVector.iterator();
	while (iter.hasNext()) {
		BitFieldValue bv = ((BitFieldValue) iter.next());
		int index = bv.getBitFieldIndex();
		assert index < 64;
		definedBits |= 1L << index;
	}

	// With defined bits 3 and mask 5, the AND gives 1, not 5. The resulting warning is stored, not
	// thrown, yet it still makes parse return false.
	if ((bitMask & definedBits) != bitMask) {
		theExceptions.add(new Exception("Warning: <bitMaskHex> " + bitMaskHex + " for Usage " + "\"" + pUsage.getFqun()
				+ "\" includes bits not defined in the dictionary <bitFieldValue> entries for this usage."));
	}
}

/**
 * Validates a bit field constraint.
 */
private void parseBitFieldConstraint(Element pUsageElement, Usage pUsage,
		Constraint pC) throws Exception {
	// The size is required and 1 to 8 bytes. The initial value and mask must each fit in it, the
	// value must lie inside the mask, and mask bits outside the dictionary's bitFieldValue entries
	// raise a warning.
	assert pUsage != null;
	assert pUsage.getDataObject() instanceof MicroLinkBitfield;
	int sizeBytes = parseSizeConstraint(true, pUsageElement, pUsage, 1, 8);
	validateHexVal(pC.getInitValString(), pUsage, sizeBytes, "initValBitFieldHex");
	validateHexVal(pC.getBitMaskHex(), pUsage, sizeBytes, "bitMaskHex");

	// make sure the initial value is valid given the specified bitmask
	byte[] initValBytes = TypeUtil.getByteArrayFromHexString(pC.getInitValString());
	byte[] maskBytes = TypeUtil.getByteArrayFromHexString(pC.getBitMaskHex());
	assert initValBytes != null;
	assert maskBytes != null;
	assert initValBytes.length <= pUsage.getByteWidth();
	assert maskBytes.length <= pUsage.getByteWidth();
	// Both are read as unsigned numbers so the mask test compares plain bits.
	long initValLong = TypeUtil.unsignedBytesToLong(initValBytes);
	long bitMask = TypeUtil.unsignedBytesToLong(maskBytes);
	validateValueAgainstMask(pC.getInitValString(), initValLong, pC
			.getBitMaskHex(), bitMask, pUsage);

	// validate the bits in the mask to check if they have been defined in the
	// dictionary
	assert pUsage.getDataObject() instanceof MicroLinkBitfield;
	MicroLinkBitfield microLinkBitFieldObj = (MicroLinkBitfield) pUsage
			.getDataObject();
	validateBitFieldValuesAgainstMask(microLinkBitFieldObj, pC.getBitMaskHex(),
			bitMask, pUsage);
}

/**
 * @param pDataEle
 * @return a one-line description of the data element
 */
public String getElementToStringStyleA(DataElement pDataEle) {

	// Builds "[descriptor bytes]", tab, id, tab, "*", tab, name, tab and type name, without
	// reserved strings.
	StringBuffer resultBuffer = new StringBuffer();

	resultBuffer.append("[");
	pDataEle.getDescBytesWOReservedStr(resultBuffer, false);
	resultBuffer.append("]\t");
	resultBuffer.append(pDataEle.getId());
	resultBuffer.append("\t*\t");
	// Types 102, 104 and 107 are read as Collection, 105 as Operator and 106 as Namespace.
	// Anything else prints ??TYPE?? and logs an error.
	if ((pDataEle.getType() == 102)
			|| (pDataEle.getType() == 104)
			|| (pDataEle.getType() == 107)) {
		resultBuffer.append((((Collection) pDataEle.getData()).getName()));
	} else if (pDataEle.getType() == 105)
		resultBuffer.append((((Operator) pDataEle.getData()).getName()));
	else if (pDataEle.getType() == 106)
		resultBuffer.append((((Namespace) pDataEle.getData()).getName()));
	else {
		resultBuffer.append("??TYPE??");
		Logger.error("SeriesFile: getElementToStringStyleA: could not get type");
	}
	resultBuffer.append("\t");
	resultBuffer.append(DataElement.getTypeNameString(pDataEle.getType()));

	return resultBuffer.toString();
}

/**
 * getDescriptorBytes - returns all the descriptor bytes from the Element
 * vector.
 * 
 * @return String : all the descriptor bytes formatted hex.
 */
public String getDescriptorBytes(boolean withConDesc) {
	// Concatenates the descriptor bytes of every element of the chosen vector and closes with the
	// end-descriptor operator. Runs of factory usages are replaced by reserved filler usages.
	Iterator descItr = null;
	if( withConDesc == true )
		descItr = dataElementVectorWCondDesc.iterator();
	else
		descItr = theMasterDataElementVector.iterator();

	Logger.debug(
			"getDescriptorBytes: size: " + theMasterDataElementVector.size());

	// The capacity is only a hint based on the cached theByteSize; the buffer grows as needed.
	StringBuffer resultBuffer = new StringBuffer(theByteSize * 2);
	int descInfoLength = 0;
	while (descItr.hasNext()) {
		DataElement e = (DataElement) descItr.next();

		// Factory data is described by reserved filler usages
		if (e.isFactoryData())
		{
			// Only factory usages (103) and arrays (107) add to the filler length; other factory
			// elements contribute nothing to the output.
			if (e.getType() == 103 
					|| e.getType() == 107) {


				if (e.getType() == 103){
					descInfoLength += Integer.valueOf(((Usage) e.getData()).getSize()).intValue();
				}
				else if(e.getType() == 107) {
					// An array adds the sizes of those members whose data is a Usage.
					CollectionArray tempAr = ((CollectionArray) e.getData());
					for (int ind = 0; ind < tempAr.getElementCount(); ind++) {
							if(tempAr.getElementAtIndex(ind).getData() instanceof Usage){
								descInfoLength += Integer.valueOf(((Usage)(tempAr.getElementAtIndex(ind)).getData()).getSize()).intValue();
							}
					}
				}
				// Consecutive factory usages accumulate. Filler is written only when the next
				// usage in the chain exists and is not factory data; then the total restarts at 0.
				DataElement nextElt = e.getNextUsage();
				if (nextElt != null && !nextElt.isFactoryData()) {

					// 7 bytes or more: one reserved string of that size
					if (descInfoLength >= 7) {
						try {
							final Usage pp3 = new Usage();
							String rUName = "03";
							pp3.setId(rUName);
							theDict.lookupUsageById(pp3, "universal");
							pp3.setSize(Integer.valueOf(descInfoLength).toString());

							assert pp3.getId() != null;
							assert ReservedOperators.kSizeOp.getId() != null;
							assert pp3.getSizeAsHexStr() != null;
							resultBuffer.append(pp3.getId());
							resultBuffer.append(ReservedOperators.kSizeOp.getId());
							resultBuffer.append(pp3.getSizeAsHexStr());
						} catch (Exception e1) {
							Logger.error("SeriesFile: getDescriptorBytes(): Error creating ReservedString");
							// Ignore this exception since we've already verified
							// the usage, there should be no issue.
						}
					}
					// fewer bytes: reserved words, plus one reserved byte if odd
					else if (descInfoLength < 7) {
						try {
							// Under seven bytes, an odd total first writes one reserved byte with
							// size 1, then total/2 reserved words. 5 gives one byte and two words,
							// 4 gives two words and no byte.
							if (descInfoLength % 2 == 1) {
								final Usage pp1 = new Usage();
								String rBName = "01";
								pp1.setId(rBName);
								theDict.lookupUsageById(pp1, "universal");
								pp1.setSize(Integer.valueOf(1).toString());
								assert pp1.getId() != null;
								resultBuffer.append(pp1.getId());
								resultBuffer.append(ReservedOperators.kSizeOp.getId());
								resultBuffer.append(pp1.getSizeAsHexStr());
							}
							final Usage pp2 = new Usage();
							String rWName = "02";
							pp2.setId(rWName);
							theDict.lookupUsageById(pp2, "universal");
							for (int j = 0; j < descInfoLength/2; j++) {
								assert pp2.getId() != null;
								resultBuffer.append(pp2.getId());
							}
						} catch (Exception e1) {
							Logger.error("SeriesFile: getDescriptorBytes(): Error creating ReservedWord");
							// Ignore this exception since we've already verified
							// the usage, there should be no issue.
						}
					}
                    descInfoLength = 0;
                }
			}
		} else {
			// Non-factory elements write their own bytes, with or without conditional-descriptor
			// content as requested.
			e.getDescriptorBytes(resultBuffer,withConDesc);
		}
	}

	// Need to close this series off

	assert ReservedOperators.kEndDescriptorOp
	.getId() != null;
	// Appended even when the vector is empty, so the result always ends with this operator.
	resultBuffer.append(
			ReservedOperators.kEndDescriptorOp.getId());

	String result = resultBuffer.toString();
	Logger.debug("getDescriptorBytes: " + kNEWLINE + "[" + result + "]");
	return result;

}

/**
 * Get protocol version.
 * 
 * @return The protocol version.
 */
public String getProtocolVersion() {
	return theProtocolVersion;
}

/**
 * Get row length.
 * 
 * @return the number of bytes in row.
 */
public String getRowLength() {
	return theRowLength;
}

/**
 * Get number of rows.
 * 
 * @return The number of rows of "described" user data.
 */
public String getNumberOfRows() {
	return theNumberOfRows;
}

/**
 * Get series number.
 * 
 * @return The internal ID of the user data series.
 */
public String getSeriesNum() {
	return theSeriesNum;
}

/**
 * Get series version number.
 * 
 * @return The version number for this data series.
 */
public String getSeriesVersion() {
	return theSeriesVersion;
}

/**
 * Get flag information.
 * 
 * @return The flags given at the top of this series file.
 */
public String getFlags() {
	return theFlag;
}

/**
 * Gets the size in bytes of all usages of the series.
 * 
 * @return The byte size.
 * @throws Exception
 */
public int getByteSize() throws Exception {
	// Recomputes from the usage chain on each call and refreshes theByteSize as a side effect.
	return computeByteSize();
}

/**
 * Get undescribed data byte.
 * @return
 */
public String getUndescribedDataByte() {
	return theUndescribedDataByteHex;
}

/**
 * Get offsets to the described data row.
 * @return
 */
public String getDescribedDataStartRow() {
	return theDescribedDataStartRow;
}

/**
 * Get offset within the the described data row.
 * @return
 */
public String getDescribedDataStartOffset() {
	return theDescribedDataStartOffset;
}

/**
 * this function counts the total bytes from all of its Usage initial value
 * 
 * @throws Exception
 */
public int computeByteSize() throws Exception {

	// Adds the byte width of every usage in the chain, starting from theFirstUsage; for example,
	// widths 1, 2 and 4 give 7.
	int byteSize = 0;

	DataElement pCurElt = getFirstUsage();
	assert pCurElt != null;

	DataElement pNextElt = null;
	Usage u1 = null;
	u1 = (Usage) pCurElt.getData();
	byteSize += u1.getByteWidth();
	Logger.trace("computeByteSize: " + u1.getName() + " : "
			+ u1.getSize() + " byteSize: + "
			+ byteSize);

	// Follows the next-usage links until one is null, so usages inside collection arrays are
	// counted along with the others.
	while ( (pNextElt = pCurElt.getNextUsage()) != null) {
		u1 = (Usage) pNextElt.getData();
		byteSize += u1.getByteWidth();
		Logger.trace("computeByteSize: " + u1.getName() + " : "
				+ u1.getSize() + " byteSize: + "
				+ byteSize);
		pCurElt = pNextElt;
	}

	Logger.debug("SeriesFile: computeByteSize: Total Usage byte size: "
			+ byteSize);

	// Cached for the buffer size hint in getDescriptorBytes.
	theByteSize = byteSize;
	return byteSize;
}

/**
 * A header row followed by one printUsageStyleA line per usage, in chain order.
 */
public String getAllUsageValuesString() throws Exception {

	StringBuffer retString = new StringBuffer();

	retString.append("UsageDump").append(kNEWLINE);
	retString
			.append(
					"ID  ROW#/OFFSET BLOBOFFSET\tNAME\t\t\t\t\t\tSIZE\tSIGNED\tACCESS\tCHECKSIZE\tMIN\tMAX\tBITMASK\tDEFAULT(Value)\tCURRENT(Value)")
			.append(kNEWLINE);
	Usage u = null;
	DataElement pCurElt = getFirstUsage();
	assert pCurElt != null;

	DataElement pNextElt = null;

	u = (Usage) pCurElt.getData();
	assert printUsageStyleA(u) != null;
	retString.append(printUsageStyleA(u));

	while ( (pNextElt = pCurElt.getNextUsage()) != null) {
		u = (Usage) pNextElt.getData();

		assert printUsageStyleA(u) != null;
		retString.append(printUsageStyleA(u));
		pCurElt = pNextElt;
	}

	return retString.toString();
}

public Usage[] getAllUsages() throws Exception {

	// Sized from theUsageCount and filled by walking the chain from the first usage.
	Usage[] retVal = new Usage[theUsageCount];
	Usage u = null;

	DataElement pCurElt = getFirstUsage();
	assert pCurElt != null;

	u = (Usage) pCurElt.getData();
	assert u != null;
	retVal[0] = u;
	DataElement pNextElt = null;
	int index = 1;

	while ( (pNextElt = pCurElt.getNextUsage()) != null) {
		u = (Usage) pNextElt.getData();
		assert u != null;

		retVal[index++] = u;
		pCurElt = pNextElt;
	}

	return retVal;
}

/**
 * Unlinks a usage from the chain and removes its element from the master vector, then returns
 * after the first match.
 */
public void removeUsage(Usage toRemove) throws Exception {

	DataElement pCurElt = getFirstUsage();

	DataElement pNextElt = null;
	// The comparison starts at the second usage; the first is only used as the starting link.
	while ((pNextElt = pCurElt.getNextUsage()) != null) {
		Usage u = (Usage) pNextElt.getData();
		if (u.equals(toRemove)) {
			pCurElt.setNextUsage(pNextElt.getNextUsage());
			theMasterDataElementVector.remove(pNextElt);
			pCurElt.getNextUsage();
			return;
		}
		pCurElt = pNextElt;
	}
}

/**
 * @param u
 * @return one tab separated line describing the usage
 */
public String printUsageStyleA(Usage u) throws Exception {
	// One tab-separated line: id, row/offset, blob offset, FQUN, byte width, signedness, access,
	// checkSize, min and max with hex, bitmask, initial value and current hex value.
	StringBuffer retString = new StringBuffer();
	DataElement dataElementRef = u.getParentRef();

	IMicroLinkDataType obj = u.getDataObject();

	assert u.getId() != null;
	retString.append(u.getId());
	retString.append("\t");
	assert dataElementRef != null;
	retString.append(dataElementRef.getBlobRow() + "/"
			+ dataElementRef.getBlobOffsetInRow());
	retString.append("\t");
	retString.append(dataElementRef.getDescribedDataBlobOffset());
	retString.append("\t");
	assert u.getFqun() != null;
	retString.append(u.getFqun());
	retString.append("\t\t");
	retString.append(u.getByteWidth());
	retString.append("\t");

	// 901 is always printed as Signed, 903 asks the binary point object, and every other type
	// prints Unsigned.
	switch (u.getDataType()) {

	case 901: {
		retString.append("Signed");
		break;
	}

	case 903: {
		if (((MicroLinkBinaryPointInteger) u.theValRef).isSigned()) {

			retString.append("Signed");

		} else {
			retString.append("Unsigned");

		}
		break;
	}

	default:
		retString.append("Unsigned");
	break;
	}

	retString.append("\t");
	assert u.getAccess() != null;
	retString.append(u.getAccess());
	retString.append("\t");
	retString.append(u.checkSize());
	retString.append("\t");


	// Only AbstractMicroLinkDataType values have min and max columns; other data objects print NA
	// twice.
	if (obj instanceof AbstractMicroLinkDataType) {
		AbstractMicroLinkDataType o = (AbstractMicroLinkDataType) obj;

		MicroLinkBinaryPointInteger mb = null;
		String min = " ";
		String max = " ";
		String minH = " ";
		String maxH = " ";
		// A binary point integer formats min and max through its own BPI strings. Other types use
		// numeric strings, or the possible minimum and maximum when no limits are set.
		if (o instanceof MicroLinkBinaryPointInteger) {

			mb = (MicroLinkBinaryPointInteger) o;
			if (o.hasMaxMinValue()) {			
				min = mb.getBPIMinAsString(); 
			}
			else {
				min =  mb.getBPIString(o.getMinPossibleValue());
			}
		} else {
			if (o.hasMaxMinValue()) {			
				min = o.getMinAsNumericString(1);	
			}
			else {
				min = Long.valueOf(o.getMinPossibleValue()).toString();
			}
		}

		// add in hex value
		if (min.length() == 0) {
			// With a min text of 0 and an empty hex text, the column reads 0(0x0), because empty
			// hex becomes "0".
			minH = " ";
		} else {
			min += "(0x";
			String minHstr = "0";

			if (o.hasMaxMinValue()) {			
				minHstr = o.getMinAsNumericString(2);
			}
			else {
				minHstr = o.getMinPossibleValueHexString();
			}
			if (minHstr.length() == 0) {
				minHstr = "0";
			}

			minH = min + minHstr;
			minH += ")";
		}

		if (mb != null) {
			if (o.hasMaxMinValue()) {			
				max = mb.getBPIMaxAsString(); 		
			}
			else {
				max =  mb.getBPIString(o.getMaxPossibleValue());
			}

		} else {
			if (o.hasMaxMinValue()) {			
				max = o.getMaxAsNumericString(1); 		
			}
			else {
				max = Long.valueOf(o.getMaxPossibleValue()).toString();
			}
		}

		// min and max columns are only written when there is a max value
		if (max.length() != 0) {
			// Built like the min column: a max text of 255 with hex text FF gives 255(0xFF).
			maxH = max + "(0x";
			String maxHstr = "0";

			if (o.hasMaxMinValue()) {			
				maxHstr = o.getMaxAsNumericString(2);
			}
			else {
				maxHstr = o.getMaxPossibleValueHexString();
			}

			if (maxHstr.length() == 0) {
				maxHstr = "0";
			}
			maxH = maxH + maxHstr;
			maxH += ")";

			// When max is empty, neither column is written, so the following columns move two
			// fields left.
			retString.append(minH);
			retString.append("\t");
			retString.append(maxH);
		}

	} else {
		// Non-abstract data objects always get two NA fields here.
		retString.append("NA");
		retString.append("\t");
		retString.append("NA");
		
	}

	retString.append("\t");

	// Only bit field usages (902) print a mask; all others print NA.
	switch (u.getDataType()) {

	case 902: {
		retString.append(((MicroLinkBitfield) obj)
				.getMaskHexStr());
		break;
	}

	default:
		retString.append("NA");
	}

	//add Default value
	retString.append("\t");
	retString.append(u.getInitialValue());

	//add Current value
	retString.append("\t");
	assert u.getStringHexValue() != null;
	retString.append(u.getStringHexValue());

	retString.append("\t");

	retString.append(SeriesFile.kNEWLINE);
	return retString.toString();
}

/**
 * Parses the namespace id as hexadecimal and treats ids 0 and 1 as factory: "01" is factory, "0A"
 * (10) is not. A null namespace is not factory, and a non-hex id throws NumberFormatException.
 */
public boolean isFactoryNamespace(Namespace ns) {
	boolean isFactoryNs = false;
	if ( null != ns )
	{
		int nsId = Integer.parseInt(ns.getId(), 16);
		if (nsId == 0 || nsId == 1)
		{
			isFactoryNs = true;
		}
	}
	return isFactoryNs;
}

/**
 * "0" until getTopElements reads the minimum versions the file requires.
 */
private String theMinReqUlDictMasterVersion ="0";
private String theMinReqUlDictFactoryVersion = "0";

/**
 * The live master vector, not a copy.
 */
public Vector getAllDataElements() {
	return theMasterDataElementVector;
}

// Returns true if the bit mask shares at least one bit with the selected
// classification's mask; false if no classification is selected.
public boolean isConditionalDescValid(String bitMaskHex) {
	// True when the mask shares a bit with the selected classification's mask: masks worth 3 and 2
	// give 2, true; 4 and 2 give 0, false. It is always false without a selected classification.
	if(classification != null){
	byte[] currentbitMaskBytes = TypeUtil.getByteArrayFromHexString( bitMaskHex);
	assert currentbitMaskBytes != null;
    // With assertions on, the mask must convert to exactly conditionalUsageSize bytes.
    assert currentbitMaskBytes.length == Integer.parseInt(conditionalUsageSize) ;
	long mixedClass = TypeUtil.unsignedBytesToLong( currentbitMaskBytes );
	byte[] classBytes = TypeUtil.getByteArrayFromHexString( classification.getBitMask() );
	assert classBytes != null;
	long classificationMaskLong = TypeUtil.unsignedBytesToLong( classBytes );
	long result = mixedClass & classificationMaskLong;

	if(result !=  0 ) {
		return true;
	               	
	} else {
		return false;
	}
    } else {
		return false;	 
	}
}

/**
 * Recursive walker for the all-branches view. Every conditional branch is written into the vector,
 * framed by escape, operator and mask elements, instead of one being chosen. It uses theFQUN and
 * theNEWFQUID and tracks neither the top-level namespace, the FQUID prefix, the nest depth nor
 * atomic length.
 */
void processDataChildWCondDesc(Element pElt,
		String parentNameSpaceName,
		Vector<DataElement> dataEltVector,
		boolean isFactoryData              )
throws Exception {

	String method = theMsghdr + "processDataChildWCondDesc: ";

	Validator.nullObject("Element",pElt );
	Validator.nullOrZeroLengthString("ParentNameSpaceName", parentNameSpaceName);
	Validator.nullObject("dataEltVector", dataEltVector);

	String eltName = pElt.getName().trim();
	Logger.debug(method + "Parent.eltName: " + parentNameSpaceName + "." + eltName);
	Namespace ns = null;

	// The conditionalElse and conditionalOtherwise children are walked before the close, so the
	// output reads: escape, descriptor operator, mask, content, escape, else operator, mask,
	// content, escape, otherwise operator, empty mask, content, escape, end.
	if (eltName.equals("conditionalDescriptor")) {
		Logger.trace(method + "parsing bitmask of conditionalDescriptor");
		doOpenConditionalDescriptor(pElt.getChildTextTrim("bitMaskHex"), parentNameSpaceName, dataEltVector,isFactoryData);
		Logger.trace(method + "parsing children of conditionalDescriptor elements");
		Iterator i = pElt.getChildren().iterator();
		while ( i.hasNext() ) {
			Logger.trace(method + "parsing next child");
			try {
				    processDataChildWCondDesc( (Element)i.next(), parentNameSpaceName, dataEltVector, isFactoryData);
			}catch ( Exception e){
				    Logger.trace(method + "failed to process child element");
				    theExceptions.add(e);
	        }
        }
		Logger.debug(method + "closing conditionalDescriptor elements");
		doCloseConditionalDescriptor(parentNameSpaceName,dataEltVector,isFactoryData);
	}

	// Opens an else branch but adds no close of its own; the enclosing descriptor's close ends it.
	if (eltName.equals("conditionalElse")) {
		Logger.trace(method + "parsing bitmask of conditionalDescriptor");
		doOpenConditionalElse(pElt.getChildTextTrim("bitMaskHex"), parentNameSpaceName, dataEltVector, isFactoryData);
		Logger.trace(method + "parsing children of conditionalDescriptor elements");
		Iterator i = pElt.getChildren().iterator();
		while ( i.hasNext() ) {
			Logger.trace(method + "parsing next child");
			try {
				processDataChildWCondDesc( (Element)i.next(), parentNameSpaceName, dataEltVector, isFactoryData);
			}catch ( Exception e){
				Logger.trace(method + "failed to process child element");
				theExceptions.add(e);
			}
		}
	}

	if (eltName.equals("conditionalOtherwise")) {
		Logger.trace(method + "parsing bitmask of conditionalDescriptor");
		// The otherwise branch carries no mask, so an empty string is passed.
		doOpenConditionalOtherwise("", parentNameSpaceName, dataEltVector, isFactoryData);
		Logger.trace(method + "parsing children of conditionalDescriptor elements");
		Iterator i = pElt.getChildren().iterator();
		while ( i.hasNext() ) {
			Logger.trace(method + "parsing next child");
			try {
			   processDataChildWCondDesc( (Element)i.next(), parentNameSpaceName, dataEltVector, isFactoryData);
			}catch ( Exception e){
			   Logger.trace(method + "failed to process child element");
			   theExceptions.add(e);
			}
		}
		Logger.debug(method + "closing conditionalDescriptor elements");

	}
		// A namespace named upsf turns the factory flag on for its subtree, as in
		// processDataChild.
		if (eltName.equals("namespace"))
		{
		    Logger.trace(method + "parsing namespace");
			  String fqunName = "";
			  String fquidName = "";
			  String name = pElt.getChildTextTrim("name");

			  if(name!= null && name.equalsIgnoreCase("upsf")) {
				  isFactoryData = true;
			  }

			  ns = doOpenNamespace(pElt,dataEltVector, isFactoryData);

			  assert ns != null;

			  Enumeration fqunIt = theFQUN.elements();
			  while (fqunIt.hasMoreElements()) {
				  fqunName += fqunIt.nextElement().toString();
			  }
			  ns.setFqn(fqunName + ns.getName());
			  theFQUN.push(ns.getName() + ":");

			  Enumeration fquidIt = theNEWFQUID.elements();
			  while (fquidIt.hasMoreElements()) {
				  fquidName += fquidIt.nextElement().toString();
			  }
			  ns.setFquid(fquidName + ns.getId());
			  theNEWFQUID.push(ns.getId() + ":");

			  Logger.trace(method + "parsing children of: " + ns.getName());

			  Iterator j = pElt.getChildren().iterator();
			  while (j.hasNext()) {
				  Logger.trace(method + "parsing next child");
				  Object o = j.next();
				  try {
						processDataChildWCondDesc((Element) o, ns.getName(),dataEltVector, isFactoryData);
				  }
				  catch (Exception e) {
						Logger.trace(method + "failed to process child element");
						theExceptions.add(e);
				  }
			  }
			  Logger.debug(method + "closing namespace:" + ns.getName());
			  if(ns.getId() !=null) {
				  doCloseNamespace(ns, dataEltVector, isFactoryData);
				  theFQUN.pop();
				  theNEWFQUID.pop();
			  }
			  isFactoryData = false;
		}

	// Same plain-collection test as in processDataChild, with names pushed onto theFQUN and
	// theNEWFQUID.
	if (eltName.equals("collection") && null == pElt.getChild("size") &&
	  (null == pElt.getChild("conditionalDescriptor") || null == pElt.getChild("conditionalDescriptor").getChild("size"))) {
		String fqunName = "";
		String fquidName = "";

		Collection cc;

		Logger.trace(method + "parsing collection");
		Logger.trace(method + "opening collection");

		cc = doOpenCollection(pElt, parentNameSpaceName, dataEltVector, isFactoryData);

		assert cc != null;

		Enumeration fqunIt = theFQUN.elements();
		while (fqunIt.hasMoreElements()) {
			fqunName += fqunIt.nextElement().toString();
		}
		cc.setFqn(fqunName + cc.getName());
		theFQUN.push(cc.getName() + ".");

		Enumeration fquidIt = theNEWFQUID.elements();
		while (fquidIt.hasMoreElements()) {
			fquidName += fquidIt.nextElement().toString();
		}
		cc.setFquid(fquidName + cc.getId());
		theNEWFQUID.push(cc.getId() + ".");

		Logger.trace(method + "opened collection: " + cc.getName());
		Iterator i = pElt.getChildren().iterator();
		while (i.hasNext()) {
			Logger.trace(method + "processing children of Collection: " +
					cc.getName());
			Object o = i.next();
			try {
				Element e = (Element) o;
				Logger.trace(method + "");
				processDataChildWCondDesc(e, parentNameSpaceName, dataEltVector, isFactoryData);
			}
			catch (Exception e) {
				theExceptions.add(e);
			}
		}
		// Close Collection and add it to vector
		Logger.trace(method + "closing collection: " + cc.getName());
		if(cc.getId() !=null) {
			doCloseCollection(cc, parentNameSpaceName, dataEltVector, isFactoryData);
			theFQUN.pop();
			theNEWFQUID.pop();
		}
	}


	// Collection-array case, opened with doOpenCollectionArrayWCondDesc so the framed size
	// elements are built as well.
	if (eltName.equals("collection") && null != pElt.getChild("size") ||
			(null != pElt.getChild("conditionalDescriptor") && null != pElt.getChild("conditionalDescriptor").getChild("size"))) {

		CollectionArray cc;

		Logger.trace(method + "parsing collectionArray");
		Logger.trace(method + "opening collectionArray");

		cc = doOpenCollectionArrayWCondDesc( pElt, parentNameSpaceName, dataEltVector, isFactoryData );

		Logger.trace(method + "opened collectionArray: " + cc.getName());
		List colChildren = pElt.getChildren();
		Vector elementsVector = new Vector();
		
		// As in processDataChild, every instance adds its elements to one shared elementsVector.
		for(int k = 0; k < cc.getSize(); k ++) {
			
			String fqunName = "";
			String fquidName = "";

			Enumeration fqunIt = theFQUN.elements();
			while( fqunIt.hasMoreElements() ){
				fqunName += fqunIt.nextElement().toString();
			}
			cc.setFqn(fqunName + cc.getName());
			theFQUN.push(cc.getName()+"[" + TypeUtil.convertToHexString(k) +  "].");
			
			Enumeration fquidIt = theNEWFQUID.elements();
			while( fquidIt.hasMoreElements() ){
				fquidName += fquidIt.nextElement().toString();
			}
			cc.setFquid(fquidName+ cc.getId()); 
			theNEWFQUID.push(cc.getId()+"[" + TypeUtil.convertToHexString(k) +  "].");
			
			Iterator i = colChildren.iterator();
			assert i != null;
			while (i.hasNext()) {
				Logger.trace(method + "processing children of CollectionArray: " + cc.getName());
				Object o = i.next();
				try {
					Element e = (Element) o;
					// A conditionalDescriptor carrying a size only supplied the array size, which
					// doOpenCollectionArrayWCondDesc has already written, so it is skipped here.
					if ( e.getName().equals("conditionalDescriptor") && null != e.getChild("size"))
						continue;
					else {
						Logger.trace(method + "processDataChildWCondDesc");
						processDataChildWCondDesc(e, parentNameSpaceName, elementsVector, isFactoryData);
					}
				}
				catch (Exception e) {
					theExceptions.add(e);
				}
			}
			theFQUN.pop();
			theNEWFQUID.pop();
		}
		cc.setDataElements(elementsVector);
		Logger.trace(method + "closing collectionArray: " + cc.getName());
		if(cc.getId() !=null) {
			doCloseCollectionArray(cc, parentNameSpaceName, dataEltVector, isFactoryData);		
		}
	}

	// Usages go through processUsageWCondDesc, which records every branch's constraints.
	if (eltName.equals("usage")) {
		Logger.trace(method + "parsing usage");
		processUsageWCondDesc(pElt, parentNameSpaceName, dataEltVector,  isFactoryData);
	}

	if (eltName.equals("descriptorNop")) {
		Logger.trace(method + "parsing descriptorNop");
		DataElement opElt = new DataElement(105, ReservedOperators.kNopOp
				.getId(), ReservedOperators.kNopOp, theDict);
		if(isFactoryData == false) {
			opElt.setFactoryData(isFactoryNamespace(theDict.theNamespaces.get(parentNameSpaceName)));
		}
		else {
			opElt.setFactoryData(isFactoryData);
		}

		int nopInt = Integer.valueOf(pElt.getTextTrim());
		for (int n = 0; n < nopInt; n++)
		{
			dataEltVector.add(opElt);
		}
	}

	

	if (eltName.equals("descriptorSkip")) {
		Logger.trace(method + "parsing descriptorSkip");

		DataElement opElt = new DataElement(105, ReservedOperators.kSkipOp
				.getId(), ReservedOperators.kSkipOp, theDict);
		if(isFactoryData == false) {
			opElt.setFactoryData(isFactoryNamespace(theDict.theNamespaces.get(parentNameSpaceName)));
		}
		else {
			opElt.setFactoryData(isFactoryData);
		}
		dataEltVector.add(opElt);
	}


	// Same framing as processDataChild's atomic branch, but no data length is accumulated or set
	// on the container.
	if (eltName.equals("atomic")) {

		Logger.trace(method + "parsing atomic operator");
		AtomicDataContainer c1 = new AtomicDataContainer();
		DataElement opElt = new DataElement(105,
				c1.getId(), c1, theDict);

		if(isFactoryData == false) {
			opElt.setFactoryData(isFactoryNamespace(theDict.theNamespaces.get(parentNameSpaceName)));
		}
		else {
			opElt.setFactoryData(isFactoryData);
		}

		dataEltVector.add(opElt);

		Iterator k = pElt.getChildren().iterator();

		while (k.hasNext()) {
			Logger.trace(method + "processing children of Atomic data");
			Object o = k.next();
			try {
				Element e = (Element) o;
				Logger.trace(method + "");
				processDataChildWCondDesc(e, parentNameSpaceName,
						dataEltVector, isFactoryData);
			} catch (Exception e) {
				theExceptions.add(e);
			}
		}

		DataElement opElt1 = new DataElement(105, ReservedOperators.kEndOp
				.getId(), ReservedOperators.kEndOp, theDict);
		if(isFactoryData == false) {
			opElt1.setFactoryData(isFactoryNamespace(theDict.theNamespaces.get(parentNameSpaceName)));
		}
		else {
			opElt1.setFactoryData(isFactoryData);
		}
		dataEltVector.add(opElt1);
	}

	Logger.trace(method + "done");

}

/**
 * Appends three elements: an escape, the conditional-descriptor operator and a type 109 element
 * whose id is the mask text. The factory flag follows the shared rule.
 */
private void doOpenConditionalDescriptor(String Mask, String parentNameSpaceName, Vector dataEltVector, boolean isFactoryData ) throws
Exception {

	DataElement escapeOpElt = new DataElement(105, ReservedOperators.kEscapeSeqOp.getId(), ReservedOperators.kEscapeSeqOp, theDict);
	if(isFactoryData == false) {
		escapeOpElt.setFactoryData(isFactoryNamespace(theDict.theNamespaces.get(parentNameSpaceName)));
	}
	else {
		escapeOpElt.setFactoryData(isFactoryData);
	}
	dataEltVector.add(escapeOpElt);

	DataElement condDescOpElt = new DataElement(105, ReservedOperators.kCondDescOp.getId(),
			ReservedOperators.kCondDescOp, theDict);
	if(isFactoryData == false) {
		condDescOpElt.setFactoryData(isFactoryNamespace(theDict.theNamespaces.get(parentNameSpaceName)));
	}
	else {
		condDescOpElt.setFactoryData(isFactoryData);
	}
	dataEltVector.add(condDescOpElt);

	// The mask is stored as the element's id, and the data is the operator's text followed by "
	// Mask".
	DataElement mask = new DataElement(109, Mask, ReservedOperators.kCondDescOp + " Mask", theDict);
	if(isFactoryData == false) {
		mask.setFactoryData(isFactoryNamespace(theDict.theNamespaces.get(parentNameSpaceName)));
	}
	else {
		mask.setFactoryData(isFactoryData);
	}
	dataEltVector.add(mask);
}

private void doOpenConditionalElse(String Mask, String parentNameSpaceName,
		Vector dataEltVector, boolean isFactoryData) throws Exception {

	DataElement escapeOpElt1 = new DataElement(105, ReservedOperators.kEscapeSeqOp.getId(), ReservedOperators.kEscapeSeqOp, theDict);
	if(isFactoryData == false) {
		escapeOpElt1.setFactoryData(isFactoryNamespace(theDict.theNamespaces.get(parentNameSpaceName)));
	}
	else {
		escapeOpElt1.setFactoryData(isFactoryData);
	}
	dataEltVector.add(escapeOpElt1);

	DataElement condElseElt = new DataElement(105, ReservedOperators.kCondElseOp.getId(),
			ReservedOperators.kCondElseOp, theDict);
	if(isFactoryData == false) {
		condElseElt.setFactoryData(isFactoryNamespace(theDict.theNamespaces.get(parentNameSpaceName)));
	}
	else {
		condElseElt.setFactoryData(isFactoryData);
	}
	dataEltVector.add(condElseElt);

	// Else masks use type 111, so they can be told apart from descriptor masks (109) in
	// getElementToStringStyleB.
	DataElement mask2 = new DataElement(111, Mask, ReservedOperators.kCondElseOp + " Mask", theDict);
	if(isFactoryData == false) {
		mask2.setFactoryData(isFactoryNamespace(theDict.theNamespaces.get(parentNameSpaceName)));
	}
	else {
		mask2.setFactoryData(isFactoryData);
	}
	dataEltVector.add(mask2);
}

/**
 * Appends an escape, the otherwise operator and a type 112 mask element.
 */
private void doOpenConditionalOtherwise(String Mask, String parentNameSpaceName,
		Vector dataEltVector, boolean isFactoryData) throws Exception {

	DataElement escapeOpElt = new DataElement(105, ReservedOperators.kEscapeSeqOp.getId(), ReservedOperators.kEscapeSeqOp, theDict);
	if(isFactoryData == false) {
		escapeOpElt.setFactoryData(isFactoryNamespace(theDict.theNamespaces.get(parentNameSpaceName)));
	}
	else {
		escapeOpElt.setFactoryData(isFactoryData);
	}
	dataEltVector.add(escapeOpElt);

	DataElement condOtherElt = new DataElement(105, ReservedOperators.kCondOtherOp.getId(),
			ReservedOperators.kCondOtherOp, theDict);
	if(isFactoryData == false) {
		condOtherElt.setFactoryData(isFactoryNamespace(theDict.theNamespaces.get(parentNameSpaceName)));
	}
	else {
		condOtherElt.setFactoryData(isFactoryData);
	}
	dataEltVector.add(condOtherElt);

	// The mask element is created with an empty id.
	DataElement mask3 = new DataElement(112, "", ReservedOperators.kCondOtherOp + " Mask", theDict);
	if(isFactoryData == false) {
		mask3.setFactoryData(isFactoryNamespace(theDict.theNamespaces.get(parentNameSpaceName)));
	}
	else {
		mask3.setFactoryData(isFactoryData);
	}
	dataEltVector.add(mask3);
}


/**
 * Appends the escape and end pair that closes a conditional descriptor and all the else and
 * otherwise branches written after it.
 */
private void doCloseConditionalDescriptor(String parentNameSpaceName,
		Vector dataEltVector, boolean isFactoryData) throws Exception {
	  DataElement escapeOpElt = new DataElement(105, ReservedOperators.kEscapeSeqOp.getId(), ReservedOperators.kEscapeSeqOp, theDict);
	  if(isFactoryData == false) {
		  escapeOpElt.setFactoryData(isFactoryNamespace(theDict.theNamespaces.get(parentNameSpaceName)));
	  }
	  else {
		  escapeOpElt.setFactoryData(isFactoryData);
	  }
	  dataEltVector.add(escapeOpElt);

	  DataElement endElt = new DataElement(105, ReservedOperators.kEndOp.getId(),
			  ReservedOperators.kEndOp, theDict);
	  if(isFactoryData == false) {
		  endElt.setFactoryData(isFactoryNamespace(theDict.theNamespaces.get(parentNameSpaceName)));
	  }
	  else {
		  endElt.setFactoryData(isFactoryData);
	  }
	  dataEltVector.add(endElt);
}

/**
 * Builds one Usage for the all-branches view. Every conditional branch's operator bytes and
 * constraints are written into the usage itself, and a single data element is appended after all
 * children.
 */
private void processUsageWCondDesc(Element pUsageElement,
		String parentNameSpaceName,
		Vector dataEltVector,
		boolean isFactoryData   )
throws Exception {

	String method = theMsghdr + "processUsage: ";

	assert pUsageElement != null;
	assert parentNameSpaceName != null;
	assert dataEltVector != null;
	Usage u = new Usage();
	String usageName = "";
	String size = "";
	boolean usageFound = false;

	List usageChildren = pUsageElement.getChildren();

	Validator.nullObject("ChildrenList", usageChildren);
	Iterator j = usageChildren.iterator();
	Validator.nullObject("Iterator", j);

	// Switches parseCondConstraints to the mode that records escape, operator and mask bytes.
	u.forCondDescParsing = true;
	
	while (j.hasNext()) {
		Element childUsageElt = (Element) j.next();

		assert childUsageElt != null;
		assert childUsageElt.getName() != null;
		String chldname = childUsageElt.getName().trim();
		if (chldname.equals("name")) {
			usageName = childUsageElt.getTextTrim();
			Validator.nullOrZeroLengthString(childUsageElt + " Name", usageName);
			u.setName(usageName);
			Logger.debug(method + "name: " + usageName);
		}
		else if (chldname.equals("size")) {
			size = childUsageElt.getTextTrim();
			Validator.nullOrZeroLengthString(childUsageElt + " Size",
					size);
			u.setSize(size);
			Logger.debug(method + "Usage has a size, it's a String Array, so handle as collection");
		}
		else {
			if (usageFound == false) {
				usageFound = true;
				// An unknown usage name in the parent namespace throws, and the caller records it.
				if (!theDict.lookupUsage(u, parentNameSpaceName)) {
					Logger.error(theMsghdr + ".processUsage" + "Error looking up usage: "
							+ u.getName() + " in namespace "
							+ parentNameSpaceName);
					throw new Exception("Error looking up usage: "
							+ u.getName() + " in namespace "
							+ parentNameSpaceName);
				}
				// Re-applies the size read from the usage element after the dictionary lookup.
				if (size != null && size.length() > 0) {
					u.setSize(size);
				}
				String fqunName = "";
				String fquidName = "";
				Enumeration fqunIt = theFQUN.elements();
				assert fqunIt != null;

				while (fqunIt.hasMoreElements()) {
					fqunName += fqunIt.nextElement().toString();
				}
				u.setFqun(fqunName + usageName);

				Enumeration fquidIt = theNEWFQUID.elements();
				assert fquidIt != null;

				while (fquidIt.hasMoreElements()) {
					fquidName += fquidIt.nextElement().toString();
				}
				u.setNewFquid(fquidName + u.getId());
			}

			Logger.trace(method + "parsing constraints");

			// Writes the descriptor's escape, operator and mask, then its constraints, then every
			// conditionalElse and the otherwise branch, and finally an escape and end.
			if( chldname.equals("conditionalDescriptor")){

				u.addUsageDescBytesWCondDesc(ReservedOperators.kEscapeSeqOp.getId());
				u.addUsageDescBytesWCondDesc(ReservedOperators.kCondDescOp.getId());
				u.addUsageDescBytesWCondDesc(childUsageElt.getChildTextTrim("bitMaskHex"));
				Element constraintsElt = childUsageElt.getChild("constraints");
				parseConstraints(pUsageElement, constraintsElt,u);

				List conditionalElseElts = childUsageElt.getChildren("conditionalElse");
				// Every conditionalElse is written, matching or not, each with its own mask and
				// constraints.
				if (conditionalElseElts != null && conditionalElseElts.size() >= 1 ) {
					int condElseCount1 = conditionalElseElts.size();
					for (int condElseNum = 0; condElseNum < condElseCount1; condElseNum++) {
						Element condElse = (Element) conditionalElseElts.get(condElseNum);
						String bitMaskHex = condElse.getChildTextTrim("bitMaskHex");
						u.addUsageDescBytesWCondDesc(ReservedOperators.kEscapeSeqOp.getId());
						u.addUsageDescBytesWCondDesc(ReservedOperators.kCondElseOp.getId());
						u.addUsageDescBytesWCondDesc(bitMaskHex);
						constraintsElt = condElse.getChild("constraints");
						parseConstraints(pUsageElement, constraintsElt,u);
					}
				}
				// The otherwise branch is written without a mask.
				Element conditionalOtherwiseElt = childUsageElt.getChild("conditionalOtherwise");
				if(conditionalOtherwiseElt != null  ) {
					u.addUsageDescBytesWCondDesc(ReservedOperators.kEscapeSeqOp.getId());
					u.addUsageDescBytesWCondDesc(ReservedOperators.kCondOtherOp.getId());
					constraintsElt = conditionalOtherwiseElt.getChild("constraints");
					parseConstraints(pUsageElement, constraintsElt,u);
				}

				// The closing pair is written even when there are no else or otherwise branches.
				u.addUsageDescBytesWCondDesc(ReservedOperators.kEscapeSeqOp.getId());
				u.addUsageDescBytesWCondDesc(ReservedOperators.kEndOp.getId());

			} else {
				parseConstraints(pUsageElement,childUsageElt, u);

			}
		}
	}

	Logger.trace(method + "appendUsage: creating DataElement");

	// One element per usage element, added after the loop, whatever number of constraint children
	// it had.
	DataElement dataElt = new DataElement(103,
			u.getId(), u, theDict);
	if(isFactoryData == false) {
		dataElt.setFactoryData(isFactoryNamespace(theDict.theNamespaces.get(parentNameSpaceName)));
	}
	else {
		dataElt.setFactoryData(isFactoryData);
	}
	appendUsageWCondDesc(dataElt, dataEltVector);
	dataElt.link();
	Logger.debug(method + "processed Usage ID: [" + u.getId() + "]");
}

/**
 * @param u
 * @return a short tab separated line describing the usage
 */
public String printUsageStyleC(Usage u) throws Exception {
	// A short line: id, FQUN, byte width, signedness and access, using the same signedness rule as
	// printUsageStyleA.
	StringBuffer retString = new StringBuffer();
	assert u.getId() != null;
	retString.append(u.getId());
	retString.append("\t");
	assert u.getFqun() != null;
	retString.append(u.getFqun());
	retString.append("\t");
	retString.append(u.getByteWidth());
	retString.append("\t");

	switch (u.getDataType()) {

	case 901:
		retString.append("Signed");
		break;

	case 903:

		if (((MicroLinkBinaryPointInteger) u.theValRef).isSigned()) {

			retString.append("Signed");

		} else {
			retString.append("Unsigned");

		}
		break;

	default:
		retString.append("Unsigned");
	break;
	}

	retString.append("\t");

	assert u.getAccess() != null;
	retString.append(u.getAccess());
	retString.append(SeriesFile.kNEWLINE);
	return retString.toString();
}

/**
 * Same layout as getElementToStringStyleA, but with conditional-descriptor bytes included and with
 * mask elements printed.
 */
public String getElementToStringStyleB(DataElement pDataEle) {

	StringBuffer resultBuffer = new StringBuffer();

	resultBuffer.append("[");
	pDataEle.getDescBytesWOReservedStr(resultBuffer,true);
	resultBuffer.append("]\t");
	resultBuffer.append(pDataEle.getId());
	resultBuffer.append("\t*\t");
	// Types 109, 111 and 112 are the descriptor, else and otherwise mask elements, and their data
	// string is printed directly.
	if ((pDataEle.getType() == 102)
			|| (pDataEle.getType() == 104)
			|| (pDataEle.getType() == 107)) {
		resultBuffer.append((((Collection) pDataEle.getData()).getName()));
	} else if (pDataEle.getType() == 105)
		resultBuffer.append((((Operator) pDataEle.getData()).getName()));
	else if (pDataEle.getType() == 106)
		resultBuffer.append((((Namespace) pDataEle.getData()).getName()));
	else if ((pDataEle.getType() == 109)
			|| (pDataEle.getType() == 111)
			|| (pDataEle.getType() == 112))
		resultBuffer.append((pDataEle.getData()));
	else {
		resultBuffer.append("??TYPE??");
		Logger.error("SeriesFile: getElementToStringStyleA: could not get type");
	}
	resultBuffer.append("\t");
	resultBuffer.append(DataElement.getTypeNameString(pDataEle.getType()));
	return resultBuffer.toString();
}

/**
 * When set, parseClassifications uses it instead of matching a name.
 */
private SeriesClassification oldClassification = null;
private boolean parseSeriesWCondDesc = false;
/**
 * Separate name stacks for the all-branches walker, so it does not disturb processDataChild's
 * stacks.
 */
private Stack<String> theFQUN =
	new Stack<String>();
private Stack<String> theNEWFQUID =
	new Stack<String>();
/**
 * Appends a type 103 element and links it after theLastUsageWCondDesc. Unlike appendUsage it
 * records no first usage and does not update theCurrentUsageIndex.
 */
private void appendUsageWCondDesc(DataElement pDataElt,
		Vector dataEltVector)
throws Exception {

	String method = theMsghdr + "appendUsageWCondDesc: ";

	assert pDataElt != null;
	assert dataEltVector != null;
	Validator.nullObject(pDataElt + ".getData()", pDataElt.getData());
	Validator.nullObject("dataEltVector", dataEltVector);
	assert (pDataElt.getData() != null);
	assert (pDataElt.getType() == 103);

	dataEltVector.add(pDataElt);

	int lastIndex = getLastUsageIndexWCondDesc();

	Logger.debug(method + "usageCountWCondDesc: " + theUsageCountWCondDesc);

	// theUsageCountWCondDesc of 0 marks the first append, when there is no previous element to
	// link from.
	if (theUsageCountWCondDesc != 0) {
		Logger.trace(method + "adding usageWCondDesc");
		theLastUsageWCondDesc.setNextUsage(pDataElt);
	}
	theLastUsageWCondDesc = pDataElt;
	theLastUsageIndexWCondDesc = lastIndex;
	theUsageCountWCondDesc++;
}

public int getLastUsageIndexWCondDesc() {
	return theLastUsageIndexWCondDesc;
}

  /**
   * State of the conditional-descriptor usage chain, reset by init.
   */
  protected int theUsageCountWCondDesc;
  //Keep track of the last usage appended with conditional descriptors.
  protected DataElement theLastUsageWCondDesc;
  protected int theLastUsageIndexWCondDesc;

protected Vector<DataElement> dataElementVectorWCondDesc;
/**
 * The selected classification, set by parseClassifications and read by isConditionalDescValid and
 * processUsage.
 */
public SeriesClassification classification = null;

/**
 * Text of ulSeriesVersion, left null when the root has no such child.
 */
protected String theSeriesFileVersion;
private int theAtomicDataLength = 0;
private boolean isAtomicDataFlag = false;
/**
 * Set from classifications/size and classifications/usageName. The size drives the mask length
 * checks, and the named usage receives the classification mask as its value.
 */
private String conditionalUsageSize;
public String conditionalUsageName;

/**
 * Appends a readable form of one element. A usage gets "[descriptor bytes]" plus a style A or C
 * line, a collection array gets a header line followed by its members, and anything else gets a
 * style A or B line. Print failures are recorded and logged, not thrown.
 */
public void getElementStr(StringBuffer resultBuffer, DataElement pCurrentDataElement,boolean withConDesc, String type) {
	
	Usage u = null;
                              
	if (pCurrentDataElement.getType() == 103)
	{
		u = (Usage) pCurrentDataElement.getData();
		try {
			resultBuffer.append("[");
			pCurrentDataElement.getDescBytesWOReservedStr(resultBuffer,withConDesc);
			resultBuffer.append("]\t");
			if( withConDesc == true )
				resultBuffer.append(printUsageStyleC(u)); 
			else
				resultBuffer.append(printUsageStyleA(u)); 
		} catch (Exception e) {
			theExceptions.add(e);
			if( withConDesc == true )
				Logger.error(type + "printUsageStyleC: failed");
			else
				Logger.error(type + "printUsageStyleA: failed");
				
			Logger.error(e.getMessage());
		}
	}
	else if (pCurrentDataElement.getType() == 107) {								
		if( withConDesc == true )
			resultBuffer.append(getElementToStringStyleB(pCurrentDataElement));
		else
			resultBuffer.append(getElementToStringStyleA(pCurrentDataElement));
		resultBuffer.append(SeriesFile.kNEWLINE);
		CollectionArray tempC = (CollectionArray) pCurrentDataElement
		.getData();
		// Walks elementCount divided by size members, that is one instance's worth: an array of
		// size 3 holding 6 elements prints its first 2.
		for (int i = 0; i < (tempC.getElementCount() / tempC.getSize()); i++) {
			DataElement elementsVector = null;
			elementsVector = tempC.getElementAtIndex(i);
			getElementStr(resultBuffer, elementsVector, withConDesc, type);
		}	
	}
	else {					
 		if( withConDesc == true )
			resultBuffer.append(getElementToStringStyleB(pCurrentDataElement));
		else
			resultBuffer.append(getElementToStringStyleA(pCurrentDataElement));
		resultBuffer.append(SeriesFile.kNEWLINE);
	}
}

}
