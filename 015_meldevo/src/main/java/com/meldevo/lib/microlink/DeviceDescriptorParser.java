package com.meldevo.lib.microlink;

import com.meldevo.m11.debug.M11Debug;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Parser for a MicroLink Blob - the Device Descriptor (part of the DMH) and the subsequent described data.
 */
public class DeviceDescriptorParser {
    /*
     * Constants
     */
    static private final Logger     theLogger                           = Logger.getLogger(DeviceDescriptorParser.class);

    static private final int        kMAX_RECURSION_DEPTH                = 40;                   // Max allowable levels of recursive
                                                                                                // descriptor operator parsing.

    /**
     * Descriptor control values
     */
    static private final int        kEndOperator                        = 0xFF;
    static private final int        kCollectionOperator                 = 0xFE;
    static private final int        kCollectionArrayOperator            = 0xFD;
    static private final int        kSizeOperator                       = 0xFC;                 // size of usage, next byte is the size
    static private final int        kBitMaskOperator                    = 0xFB;
    static private final int        kMaxMinOperator                     = 0xFA;
    static private final int        kDefaultOperator                    = 0xF9;
    static private final int        kNamespaceOperator                  = 0xF8;
    static private final int        kNopOperator                        = 0xF7;                 // no-op
    static private final int        kEndDescriptorOperator              = 0xF6;
    static private final int        kSkipOperator                       = 0xF5;
    static private final int        kAtomicOperator                     = 0xF4;                 // everything between this and the end
                                                                                                // is atomic.
    static private final int        kReservedOperatorEnd                = 0xF3;
    static private final int        kReservedOperatorStart              = 0xE2;
    static private final int        kEscapeOperator                     = 0xE0;

    static private final int        kLargestUsageID                     = 0xDF;                 // largest 8 bit usage ID of an actual
                                                                                                // usage

    // usage IDs which should be ignored on collection clone processing
    static private final int        RESERVED_BYTE                       = 1;
    static private final int        RESERVED_WORD                       = 2;
    static private final int        RESERVED_STRING                     = 3;

    static private final int        kDefaultUsageSize                   = 2;                    // Default size of a usage when not stated.

    static private final int        kSupportedDescriptorParsingVersion  = 1;
    static private final String     kNamespace                           = "namespace";
    static private final String     kCollection                         = "collection";
    static private final String     kUsage                              = "usage";

    // constants used for building the String DOM data structure from the device descriptor.

    static private final String     kFqun                               = "fqun";
    static private final String     kName                               = "name";
    static private final String     kIdHex                              = "idHex";
    static private final String     kPath                               = "path";
    static private final String     kIndex                              = "index";
    static private final String     kUnknown                            = "Unknown";

    /**
     * Members
     */
    private int                     theDescriptorOffset                 = 0;
    private int                     theUsageOffset                      = 0;
    private Usage                   theCurrentUsage                     = null;
    private Usage                   thePreviousUsage                    = null;
    private char[]                  theDeviceDescriptor;
    private int                     theRowSize                          = 0;
    private boolean                 theImplicitStuffingUsed             = false;
    private boolean                 isAtomic                            = false;
    private ArrayList<Usage>        theAtomicUsages                     = new ArrayList<Usage>(20);
    private int                     theAtomicDescribedStart             = 0;
    private boolean                 theEndDescriptorFlag                = false;

    private Document                theMicroLinkDOM;
    private UsageNameDictionary     theUsageNameDictionary;

    /**
     * Parses the supplied BLOB's device descriptor.
     * 
     * @param theBlob
     *            The BLOB to parse.
     * @return A Map of the Usages.
     */
    public Map<String, Usage> parse(Blob theBlob) {
        // A null descriptor yields null rather than an empty map, so callers must tell "nothing to
        // parse" apart from "parsed, no usages".
        char[] theDescriptor = theBlob.copyDeviceDescriptorCharArray();
        if (theDescriptor == null) {
            return null;
        }

        // The described-data offset seeds the usage offset, so every usage offset is an absolute
        // position within the Blob, not relative to the row data.
        int theFirstColumnOffset = theBlob.getDescribedDataOffset();
        Map<String, Usage> theUsageMap = null;

        // Any other parsing version is skipped silently and null is returned, the same result as a
        // failed parse.
        if (theBlob.getDescriptorParsingVersion() == kSupportedDescriptorParsingVersion) {
            try {
                // Offset 12 skips the DMH header, so descriptor parsing starts at the first
                // operator byte after it.
                theUsageMap = parseDescriptorBuffer(theDescriptor, 12, // start processing after the
                                                                       // DMH.

                theFirstColumnOffset, // the offset within the Blob
                                      // which is considered the start
                                      // of a row.
                        theBlob.getRowSize(), theBlob.isImplicitStuffingUsed());
            }
            catch (MicroLinkParseException e) {
                // Parse failures are logged and swallowed, so this method never throws for a bad
                // descriptor; it returns null instead.
                theLogger.error("Parsing of BLOB failed at offset : " + e.getDescriptorOffset(), e);

                char[] theDD = e.getDescriptor();
                if (theDD != null) {
                    theLogger.error("Device Descriptor : " + MicroLinkTranslator.getPrintableRow(theDD));
                }
            } catch (Exception e) {
                // Catches anything that is not a MicroLinkParseException so a malformed Blob
                // cannot escape to the caller.
                theLogger.error("Unexpected exception while parsing the BLOB, exception: " + e);
            }
        }

        return theUsageMap;
    }

    /**
     * Parses the supplied BLOB's device descriptor for a specific data model.
     * 
     * @param theBlob
     *            The BLOB to parse.
     * @param theUsageNameDictionary
     *            to convert Usage IDs to names.
     * @param theMicroLinkDOM
     *            the document that will store the resulting Device Descriptor DOM
     * @return A Map of the Usages.
     */
    public Map<String, Usage> parse(Blob theBlob, UsageNameDictionary theUsageNameDictionary, Document theMicroLinkDOM) {

        // These fields persist on the instance, so a later call to parse(Blob) on the same parser
        // still writes into this DOM and uses this dictionary.
        this.theMicroLinkDOM = theMicroLinkDOM;
        this.theUsageNameDictionary = theUsageNameDictionary;

        return (parse(theBlob));
    }

    /**
     * Parse descriptor buffer
     * 
     * @param theDescriptorBlobBuffer
     *            Charray of descriptor blob
     * @param theDescriptorOffset
     *            Offset of descriptor within buffer
     * @param theUsageOffset
     *            Start of usage
     * @param theRowSize
     *            Number of bytes in a row
     * @param theImplicitStuffingUsed
     *            Flag indicating Implicit Stuffing
     * @return HashMap of Usages, FQUN as key
     * @throws MicroLinkParseException
     *             If Descriptor is invalid
     */
    public Map<String, Usage> parseDescriptorBuffer(char[] theDescriptorBlobBuffer, int theDescriptorOffset,
            int theUsageOffset, int theRowSize, boolean theImplicitStuffingUsed) throws MicroLinkParseException {
        // Insertion order is kept so iterating the map follows the order of usages in the
        // descriptor.
        LinkedHashMap<String, Usage> theUsageMap = new LinkedHashMap<String, Usage>(100);

        StringBuffer thePath = new StringBuffer();

        // All parse state lives in instance fields shared by the recursive calls, so one parser
        // instance must not be used by two threads at once.
        this.theDeviceDescriptor = theDescriptorBlobBuffer;
        this.theUsageOffset = theUsageOffset;
        this.theRowSize = theRowSize;
        this.theDescriptorOffset = theDescriptorOffset;

        // Reset so a parser reused for a second Blob does not stop at once or carry over the last
        // usage of the previous one.
        theEndDescriptorFlag = false;
        theCurrentUsage = null;
        isAtomic = false;
        theAtomicDescribedStart = 0;
        theAtomicUsages.clear();
        this.theImplicitStuffingUsed = theImplicitStuffingUsed;

        // Now process the payload data starting at the
        // end of the DMH.

        // See if we actually have anything to parse first.
        if (this.theDeviceDescriptor == null) {
            throw new MicroLinkParseException("Cannot parse descriptor as there is no descriptor present.\n",
                    theDescriptorOffset, this.theDeviceDescriptor);
        }

        long theStart = System.currentTimeMillis();

        Element root = null;

        if (theMicroLinkDOM != null) {
            // Clearing the DOM means each parse replaces, not appends to, the previous result.
            theMicroLinkDOM.clearContent(); // start with a fresh DOM

            // add an artificial root element to the DOM
            root = theMicroLinkDOM.addElement("root");
        }

        // Recursion starts at depth 0; an END_DESCRIPTOR anywhere in the nesting stops every level
        // through theEndDescriptorFlag.
        parseDescriptorElements(0, thePath, root, theUsageMap);

        if (M11Debug.Development) {
            M11Debug.log("Parsing the MicroLink Blob descriptor took: " + (System.currentTimeMillis() - theStart)
                    + " ms");
        }

        return theUsageMap;
    }

    /**
     * Throw skip operator exception - consistent exception thrown for skip operator not followed by a descriptor
     * operator
     * 
     * @param theFound
     *            String describing what follows a skip operator
     * @throws MicroLinkParseException
     *             Associated parse exception
     */
    private void throwParseSkipException(String theFound) throws MicroLinkParseException {
        throw new MicroLinkParseException("SKIP operator must be followed by a usage whereas at offset "
                + theDescriptorOffset + " a " + theFound + " operator was found.\n", theDescriptorOffset,
                theDeviceDescriptor);
    }

    /**
     * Throw a nested atomic exception
     * 
     * @throws MicroLinkParseException
     *             Associated parse exception
     */
    private void throwParseNestedAtomicException() throws MicroLinkParseException {
        throw new MicroLinkParseException("Nested Atomic operator found at offset " + theDescriptorOffset + ".\n",
                theDescriptorOffset, theDeviceDescriptor);
    }

    /**
     * Parse descriptor elements.
     * 
     * @param theRecursion
     *            Current level of recursion
     * @param thePath
     *            of descriptor element
     * @param theMicroLinkDOMElement
     *            element
     * @param theDescriptorLinkedHashMap
     *            of usages
     * @throws MicroLinkParseException
     *             If Descriptor is found invalid
     */
    public void parseDescriptorElements(int theRecursion, StringBuffer thePath, Element theMicroLinkDOMElement,
            Map<String, Usage> theDescriptorLinkedHashMap) throws MicroLinkParseException {

        boolean theSkipOperatorSet = false;
        int theUsageSize = kDefaultUsageSize;

        // Bounds nesting of collections, namespaces and atomic sections so a hostile or corrupt
        // descriptor cannot exhaust the stack.
        if (theRecursion >= kMAX_RECURSION_DEPTH) {
            throw new MicroLinkParseException("Level of recursion (" + theRecursion
                    + ") exceeded maximum depth at offset " + theDescriptorOffset + "\n", theDescriptorOffset,
                    theDeviceDescriptor);
        }

        try {
            // Both exits are needed: running off the array ends the loop too, but the check after
            // the loop then rejects the descriptor as missing END_DESCRIPTOR.
            while (theDescriptorOffset < theDeviceDescriptor.length && !theEndDescriptorFlag) {
                // Get the next character
                char theByteValue = theDeviceDescriptor[theDescriptorOffset];

                // Switch on the value
                switch (theByteValue) {
                case kEscapeOperator:
                    // Every operator case repeats this check because SKIP may only be followed by
                    // a usage byte; anything else is a parse error.
                    if (theSkipOperatorSet) {
                        throwParseSkipException("Escape");
                    }
                    throw new MicroLinkParseException("ESC operator not supported at offset " + theDescriptorOffset
                            + "\n", theDescriptorOffset, theDeviceDescriptor);

                case kCollectionOperator:
                    if (theSkipOperatorSet) {
                        throwParseSkipException("Collection");
                    }
                    handleCollectionOperator(theRecursion, thePath, theMicroLinkDOMElement,
                            theDescriptorLinkedHashMap);
                    break;

                case kCollectionArrayOperator:
                    if (theSkipOperatorSet) {
                        throwParseSkipException("CollectionArray");
                    }
                    handleCollectionArrayOperator(theRecursion, thePath, theMicroLinkDOMElement,
                            theDescriptorLinkedHashMap);
                    break;

                case kEndDescriptorOperator:
                    if (theSkipOperatorSet) {
                        throwParseSkipException("EndDescriptor");
                    }
                    // Set the flag and let the while loop deal with the breakout.
                    theEndDescriptorFlag = true;
                    break;

                case kAtomicOperator:
                    if (theSkipOperatorSet) {
                        throwParseSkipException("Atomic");
                    }
                    if (isAtomic) {
                        throwParseNestedAtomicException();
                    }
                    handleAtomicOperator(theRecursion, thePath, theMicroLinkDOMElement, theDescriptorLinkedHashMap);
                    break;

                // Returns without advancing theDescriptorOffset; the caller's loop increments past
                // this END byte when it resumes.
                case kEndOperator:
                    if (theSkipOperatorSet) {
                        throwParseSkipException("End");
                    }

                    // return from this level of recursion
                    return;

                case kSizeOperator:
                    if (theSkipOperatorSet) {
                        throwParseSkipException("Size");
                    }
                    // The size applies to the usage most recently recorded and to the BITMASK,
                    // DEFAULT and MAXMIN payloads that follow, until the next usage resets it.
                    theUsageSize = handleSizeOperator();
                    break;

                case kBitMaskOperator:
                    if (theSkipOperatorSet) {
                        throwParseSkipException("Bitmask");
                    }
                    handleBitmaskOperator(theUsageSize);
                    break;

                case kDefaultOperator:
                    if (theSkipOperatorSet) {
                        throwParseSkipException("Default");
                    }
                    handleDefaultOperator(theUsageSize);
                    break;

                case kMaxMinOperator:
                    if (theSkipOperatorSet) {
                        throwParseSkipException("Maxmin");
                    }
                    handleMaxMinOperator(theUsageSize);
                    break;

                case kNopOperator:
                    if (theSkipOperatorSet) {
                        throwParseSkipException("Nop");
                    }
                    // Intentionally do nothing since this is a no-op.
                    break;

                case kNamespaceOperator:
                    if (theSkipOperatorSet) {
                        throwParseSkipException("Namespace");
                    }
                    handleNamespaceOperator(theRecursion, thePath, theMicroLinkDOMElement, theDescriptorLinkedHashMap);
                    break;

                case kSkipOperator:
                    if (theSkipOperatorSet) {
                        throwParseSkipException("Skip");
                    }
                    theSkipOperatorSet = true;
                    break;

                default:
                    // Reserved operators are accepted and ignored; they consume only their own
                    // byte, so any payload they carry would be read as further operators.
                    if ((theByteValue >= kReservedOperatorStart) && (theByteValue <= kReservedOperatorEnd)) {
                        if (theSkipOperatorSet) {
                            throwParseSkipException("0x" + Integer.toHexString(theByteValue));
                        }

                        // reserved collection operator
                        break;
                    } else {
                        // standard usage
                        recordUsageDetails(theByteValue, theDescriptorLinkedHashMap, thePath,
                                theMicroLinkDOMElement, theRecursion, theRowSize, theSkipOperatorSet);
                        // Inside an atomic section the usages keep their provisional offsets and
                        // are collected so closeAtomic can shift them together.
                        if (isAtomic == true) {
                            if (theCurrentUsage != null) {
                                theAtomicUsages.add(theCurrentUsage);
                            }
                        } else {
                            // Stuffing is applied before the offset is set, because it may move
                            // theUsageOffset forward to the next row boundary.
                            doImplicitByteStuffing();
                            if (theCurrentUsage != null) {
                                theCurrentUsage.setOffset(theUsageOffset);
                            }
                        }
                        theSkipOperatorSet = false;
                        // Every usage first advances by the default size of 2; a following SIZE
                        // operator corrects this by adding size minus 2.
                        theUsageOffset += 2;
                        theUsageSize = kDefaultUsageSize; // reset usage size for the next usage
                    }
                    break;
                }

                // Handlers leave theDescriptorOffset on the last byte they consumed, so this
                // single increment steps to the next operator.
                theDescriptorOffset++;
            }
        } catch (RuntimeException e) {
            throw new MicroLinkParseException("Decoding of the device descriptor failed unexpectedly("
                    + e.getClass() + ") at offset " + theDescriptorOffset, theDescriptorOffset, theDeviceDescriptor);
        }

        if (!theEndDescriptorFlag) {
            throw new MicroLinkParseException(
                    "The device descriptor did not contain an END_DESCRIPTOR operator and therefore is not a valid descriptor.",
                    theDescriptorOffset, theDeviceDescriptor);
        }

        // Runs after the outer loop so the last usage is stuffed too, even though no usage follows
        // it; this runs at every recursion level on return.
        if (theCurrentUsage != null) {
            thePreviousUsage = theCurrentUsage;
            doImplicitByteStuffing();
        }
    }

    /**
     * Handle namespace operator
     * 
     * @param theRecursion
     *            Current level of recursion
     * @param thePath
     *            of descriptor element
     * @param theMicroLinkDOMElement
     *            element
     * @param theDescriptorLinkedHashMap
     *            of usages
     * @throws MicroLinkParseException
     *             If Descriptor is found invalid
     */
    private void handleNamespaceOperator(int theRecursion, StringBuffer thePath, Element theMicroLinkDOMElement,
            Map<String, Usage> theDescriptorLinkedHashMap) throws MicroLinkParseException {
        assert (thePath != null);
        StringBuffer theRecursionPath = new StringBuffer(thePath);
        // The namespace ID is the byte right after the operator; the path gets "id:" appended,
        // e.g. ID 0x2A gives "2a:".
        char theNamespaceID = theDeviceDescriptor[++theDescriptorOffset];
        // extract the namespace ID.
        theRecursionPath.append(Integer.toHexString(theNamespaceID));
        theRecursionPath.append(':');
        // Moves past the ID byte so the nested parse starts at the first operator inside the
        // namespace.
        theDescriptorOffset++;

        // Process the current namespace... -1 indicates that there is no index
        Element theNewElement = addNewDomElement(theMicroLinkDOMElement, kNamespace, theNamespaceID,
                theRecursionPath.toString().toUpperCase(), -1);
        theRecursion++;

        parseDescriptorElements(theRecursion, theRecursionPath, theNewElement, theDescriptorLinkedHashMap);
    }

    /**
     * Handle a collections array operator
     * 
     * @param theRecursion
     *            Current level of recursion
     * @param thePath
     *            of descriptor element
     * @param theMicroLinkDOMElement
     *            element
     * @param theDescriptorLinkedHashMap
     *            of usages
     * @throws MicroLinkParseException
     *             If Descriptor is found invalid
     */
    private void handleCollectionArrayOperator(int theRecursion, StringBuffer thePath, Element theMicroLinkDOMElement,
            Map<String, Usage> theDescriptorLinkedHashMap) throws MicroLinkParseException {

        assert (thePath != null);
        StringBuffer theRecursionPath = new StringBuffer(thePath);

        // extract the collection ID and count of arrays
        char theCollectionID = theDeviceDescriptor[++theDescriptorOffset];
        // Layout is operator, collection ID, count; a count of 0 skips the body entirely without
        // parsing it, and the offset is left at the body start.
        char theCount = theDeviceDescriptor[++theDescriptorOffset];

        theDescriptorOffset++;
        // Every array element re-parses the same descriptor bytes from this saved offset, while
        // theUsageOffset keeps growing, so each element gets its own data offsets.
        int theIdex = theDescriptorOffset; // save offset (remember index
                                           // of the first collection).
        theRecursionPath.append(Integer.toHexString(theCollectionID).toUpperCase());
        // Process the current collection array ... So pick up the ID and
        // the count. If there is at least one array, bump the
        // theRecursion value...
        if (theCount > 0) {
            // Depth is raised once for the whole array, not per element, since the elements are
            // siblings.
            theRecursion++;
        }

        for (int i = 0; i < theCount; i++) { // multiple arrays of a
             // collection? loop and extract
             // usages from each array, each element carrying its array index
            // use the saved index of the first collection to parse each iteration of the collection array.
            theDescriptorOffset = theIdex;
            // Each element gets its own path, e.g. ID 0x18, index 2 gives "18[2]." as the prefix
            // of its usages' FQUNs.
            StringBuffer theLocalPath = new StringBuffer(theRecursionPath);
            theLocalPath.append('[');
            theLocalPath.append(i);
            theLocalPath.append(']');
            theLocalPath.append('.');
            // The DOM element stores the bare collection path without the index; the index goes in
            // its own attribute so elements of the same array can be told apart.
            Element theNewElement = addNewDomElement(theMicroLinkDOMElement, kCollection, theCollectionID, theRecursionPath.toString().toUpperCase(), i);
            parseDescriptorElements(theRecursion, theLocalPath, theNewElement, theDescriptorLinkedHashMap);
        }
    }

    /**
     * Handle a collections operator
     * 
     * @param theRecursion
     *            Current level of recursion
     * @param thePath
     *            of descriptor element
     * @param theMicroLinkDOMElement
     *            element
     * @param theDescriptorLinkedHashMap
     *            of usages
     * @throws MicroLinkParseException
     *             If Descriptor is found invalid
     */
    private void handleCollectionOperator(int theRecursion, StringBuffer thePath, Element theMicroLinkDOMElement,
            Map<String, Usage> theDescriptorLinkedHashMap) throws MicroLinkParseException {
        assert (thePath != null);
        StringBuffer theRecursionPath = new StringBuffer(thePath);

        // Extract the ID; the recursion path will have the full FQUN
        char theCollectionID = theDeviceDescriptor[++theDescriptorOffset];
        // The path keeps the lower-case hex ID plus a dot for the usages inside; the DOM FQUN
        // below is upper-cased and has no trailing dot.
        theRecursionPath.append(Integer.toHexString(theCollectionID));
        theRecursionPath.append('.');
        theDescriptorOffset++;

        // Process the current collection ... -1 indicates that there is no index
        Element theNewElement = addNewDomElement(theMicroLinkDOMElement, kCollection, theCollectionID, new StringBuffer(thePath).append(Integer.toHexString(theCollectionID)).toString().toUpperCase(), -1);
        
        theRecursion++;

        parseDescriptorElements(theRecursion, theRecursionPath, theNewElement, theDescriptorLinkedHashMap);
    }

    /**
     * Handle an atomic operator
     * 
     * @param theRecursion
     *            Current level of recursion
     * @param thePath
     *            of descriptor element
     * @param theMicroLinkDOMElement
     *            DOM element
     * @param theDescriptorLinkedHashMap
     *            of usages
     * @throws MicroLinkParseException
     *             If Descriptor is found invalid
     */
    private void handleAtomicOperator(int theRecursion, StringBuffer thePath, Element theMicroLinkDOMElement,
            Map<String, Usage> theDescriptorLinkedHashMap) throws MicroLinkParseException {
        assert (thePath != null);
        // isAtomic is a single flag, which is why a nested ATOMIC operator is rejected before
        // reaching this handler.
        isAtomic = true;
        // Records where the atomic section starts in described data, so closeAtomic can measure
        // its total size.
        theAtomicDescribedStart = theUsageOffset;
        theDescriptorOffset++;
        theRecursion++;
        // The section runs until its END operator; the same path and DOM element are used, so
        // atomic adds no level to the FQUN.
        parseDescriptorElements(theRecursion, thePath, theMicroLinkDOMElement, theDescriptorLinkedHashMap);
        // Occurs once as a bookend for the atomic collection section
        closeAtomic();
    }

    /**
     * Handle size operator
     * 
     * @return the size of the usage
     */
    private int handleSizeOperator() {
        // The size byte follows the operator and is applied to the usage already recorded, i.e.
        // SIZE comes after the usage it describes.
        char theSize = theDeviceDescriptor[++theDescriptorOffset];
        if (theCurrentUsage != null) {
            theCurrentUsage.setSize(theSize);
        }
        // Alter usage offset to new row size, -2 subtracts default usage size
        theUsageOffset += theSize - DeviceDescriptorParser.kDefaultUsageSize;

        return theSize;
    }

    /**
     * Handle bitmask operator
     * 
     * @param theSize
     *            size of array
     */
    private void handleBitmaskOperator(int theSize) {
        // Reads theSize payload bytes after the operator, so it must follow any SIZE operator for
        // the same usage to read the right length.
        assert (theSize > 0);
        char[] theBitmask = new char[theSize];
        for (int i = 0; i < theBitmask.length; i++) {
            theBitmask[i] = theDeviceDescriptor[++theDescriptorOffset];
        }
        if (theCurrentUsage != null) {
            theCurrentUsage.setBitMask(theBitmask);
        }
    }

    /**
     * Handle default operator
     * 
     * @param theSize
     *            size of array
     */
    private void handleDefaultOperator(int theSize) {
        assert (theSize > 0);
        char[] theDefaultValue = new char[theSize];
        for (int i = 0; i < theDefaultValue.length; i++) {
            theDefaultValue[i] = theDeviceDescriptor[++theDescriptorOffset];
        }
        if (theCurrentUsage != null) {
            theCurrentUsage.setDefaultValue(theDefaultValue);
        }
    }

    /**
     * Record usage details
     * 
     * @param theByte
     *            current usage
     * @param theDescriptorLinkedHashMap
     *            of usages
     * @param thePath
     *            of usage
     * @param theMicroLinkDOMElement
     *            DOM element
     * @param theRecursion
     *            Current level of recursion
     * @param theRowSize
     *            Number of bytes in a row
     * @param theSkipFlag
     *            If set, usage should not be recorded in the map or the DOM
     * @throws MicroLinkParseException
     *             If Usage is invalid
     */
    private void recordUsageDetails(char theByte, Map<String, Usage> theDescriptorLinkedHashMap,

    StringBuffer thePath, Element theMicroLinkDOMElement, int theRecursion,

    int theRowSize, boolean theSkipFlag)

    throws MicroLinkParseException {

        // Usage ID should be between 0x01 and 0xDF
        if (theByte <= 0 || theByte > kLargestUsageID) { // illegal usage value
            throw new MicroLinkParseException("usage ID (" + Integer.toHexString(theByte) + ") is out of range of 1 to 0x"
                    + Integer.toHexString(kLargestUsageID) + " at blob offset "
                    + theDescriptorOffset, theDescriptorOffset, theDeviceDescriptor);
        }

        // Otherwise this must be a valid usage
        thePreviousUsage = theCurrentUsage;

        // Create a new node
        theCurrentUsage = new Usage(thePath, theByte, theUsageOffset, theRowSize);

        // Reserved padding usages still take up described-data space but are kept out of the map
        // and the DOM.
        switch (theByte) {
        case RESERVED_BYTE:
        case RESERVED_WORD:
        case RESERVED_STRING:
            // Don't process clone data
            break;

        default:
            // Store the usage in the hash; because it really isn't
            // just the path onto itself we must differentiate by
            // adding the path to the name.
            if (!theSkipFlag) {

                // the usage map
                theDescriptorLinkedHashMap.put(theCurrentUsage.getFQUN(), theCurrentUsage);

                // the DOM tree
                String theFqun = thePath.toString() + Integer.toHexString(theCurrentUsage.getID());
                addNewDomElement(theMicroLinkDOMElement, kUsage, theCurrentUsage.getID(),
                        theFqun.toUpperCase(), -1);
            }
            break;
        }
    }

    /**
     * Do implicit stuffing
     */
    private void doImplicitByteStuffing() {
        // Applies only when the Blob declares implicit stuffing and a usage has already been
        // recorded.
        if (this.theImplicitStuffingUsed && thePreviousUsage != null) {
            switch (this.thePreviousUsage.getID()) {
            case RESERVED_BYTE:
            case RESERVED_WORD:
            case RESERVED_STRING:
                // Purposely do nothing since these are
                // clone paddings.
                break;
            default:
                // Usages larger than 8 bytes may cross row boundaries and are never moved.
                if (this.thePreviousUsage.getSize() > 8) {
                    // we don't alter the row size of any usages
                    // larger than 8.
                    break;
                }
                // Bytes left in the row from the previous usage's offset; e.g. row size 8, offset
                // 13 gives 8 - 5 = 3.
                int theStuffing = theRowSize - (this.thePreviousUsage.getOffset() % theRowSize);
                // If last byte can fit inside the row without going over
                // then we do not perform any padding between last usage
                // & the current usage. Otherwise we stuff the row to keep
                // the usage from crossing row boundaries.
                if ((this.thePreviousUsage.getSize() <= theRowSize) && (theStuffing < this.thePreviousUsage.getSize())) {
                    // Stuffing is really padding. So we need to pad and
                    // then adjust the overall usage address and the previous
                    // usage's address (which is the current usage's address).
                    this.theUsageOffset += theStuffing;
                    this.thePreviousUsage.setOffset(this.thePreviousUsage.getOffset() + theStuffing);
                }
                break;
            }
        }
    }

    /**
     * Change usage padding if atomic resulting in page stuffing.
     */
    private void closeAtomic() {
        if (thePreviousUsage != null) {
            // Space left in the row where the section began; e.g. row size 8, start 6 leaves 2
            // bytes.
            int theStuffing = theRowSize - (theAtomicDescribedStart % theRowSize);
            int theSizeOfAtomicSection = theUsageOffset - theAtomicDescribedStart;
            // Oversized sections are only logged; the shift below is still applied and the section
            // will still cross a row.
            if (theSizeOfAtomicSection > theRowSize) {
                theLogger.error("DeviceDescriptorParser.closeAtomic() Atomic collection size "
                        + theSizeOfAtomicSection + " is greater than row size " + theRowSize + " at offset "
                        + theDescriptorOffset);
            }
            // If the atomic section would cross a row boundary, stuff it
            // to the start of the next row
            if (theStuffing < theSizeOfAtomicSection) {
                int theOffset;
                // For every usage returned in the atomic section
                for (Usage u : theAtomicUsages) {
                    // set it back to the location it should be against
                    // a row size
                    theOffset = u.getOffset();
                    u.setOffset(theOffset + theStuffing);
                }
                // increase the usage offset to accomodate the correct location
                // of the next usage.
                theUsageOffset += theStuffing;
            }
        }

        // Reset values
        isAtomic = false;
        theAtomicDescribedStart = 0;
        theAtomicUsages.clear();
    }

    /**
     * Handle Maxmin
     * 
     * @param theSize
     *            Size of array
     */
    private void handleMaxMinOperator(int theSize) {
        assert (theSize > 0);
        char[] theMaxValue = new char[theSize];
        char[] theMinValue = new char[theSize];

        // Payload is max bytes first, then min bytes, each theSize long, e.g. size 2 consumes four
        // bytes after the operator.
        for (int i = 0; i < theMaxValue.length; i++) {
            theMaxValue[i] = theDeviceDescriptor[++theDescriptorOffset];
        }
        for (int i = 0; i < theMinValue.length; i++) {
            theMinValue[i] = theDeviceDescriptor[++theDescriptorOffset];
        }
        if (theCurrentUsage != null) {
            theCurrentUsage.setMaxValue(theMaxValue);
            theCurrentUsage.setMinValue(theMinValue);
        }
    }

    /**
     * Add the DOM element to the Document object model (DOM). Starts at the end of the given element.
     * 
     * @param theMicroLinkDOMElement
     *            DOM element.
     * @param theElementType
     *            for the added element
     * @param theID
     *            identifies the descriptor offset
     * @param thePath
     *            is the FQUN, e.g. 'FF.86.30'
     * @return The new or already existing MicroLink DOM element, or null if no DOM element or usage name
     *         dictionary is available.
     */
    private Element addNewDomElement(Element theMicroLinkDOMElement, String theElementType, char theID,
            String thePath, int theIndex) {
        Element theNewElement = null;

        // verify that we have a DOM and a element type
        if ((theMicroLinkDOMElement == null) || (theElementType == null)) {
            // No DOM was requested; callers then pass null down and every nested element also
            // stays out of the DOM.
            return theNewElement; // null
        }

        String theHexId = Integer.toHexString(theID).toUpperCase();
        // Names come only from the dictionary; without a dictionary no element is added at all,
        // and null is returned.
        String theName = kUnknown; // in case we cannot find a name for the usage, we will supply our own name
        String theIdx = Integer.toString(theIndex);

        if (theUsageNameDictionary != null) {
            if (theElementType.equals(kNamespace) && theHexId != null) {
                theName = theUsageNameDictionary.getNamespaceName(theHexId);
            }
            else if (theElementType.equals(kUsage) && thePath != null) {
                theName = theUsageNameDictionary.getUsageName(thePath);
            }
            else if (theElementType.equals(kCollection) && thePath != null) {
                theName = theUsageNameDictionary.getCollectionName(thePath);
            }

            {
                // Here we deal with the case of a namespace that has collections and each collection has a usage list.
                // Example: 0xF8.0xFF.0xFD.0x18.0xF1.0xFF.0xFF. In this case collection 0xFF (the player collection) is
                // stored twice at the same level but has different
                // sets of usages because they are simply arrays of the collection.
                // However, we would like to store the usages in a WaldoElement like the rest of the WaldoElement
                // hierarchy, so we need to find any already existing
                // collection element to add another usage element if we encounter a duplicate fqun.
                // This loop is not performed for usages contained in collections etc., only for usages at the
                // top/player level.

                if (theElementType.equals(kNamespace) || theElementType.equals(kCollection)) {
                    // Reuses an existing sibling with the same name and type so repeated
                    // namespaces or collections merge, rather than duplicate, in the DOM.
                    Iterator itr = theMicroLinkDOMElement.nodeIterator();
                    Element tempElement;
                    Object tempObject;
                    String objectName;

                    while (itr.hasNext()) {
                        tempObject = itr.next();

                        if (tempObject instanceof Element) {
                            tempElement = (Element) tempObject;
                            objectName = tempElement.attributeValue(kName);
                            // Matching is by dictionary name, so two different IDs that both map
                            // to "Unknown" are merged into one element.
                            if (objectName != null && objectName.equals(theName)) {
                                objectName = tempElement.getName();

                                if (objectName != null) {
                                    if (objectName.equals(kNamespace)) {
                                        theNewElement = tempElement;
                                        if (M11Debug.Development) {
                                            M11Debug.log(String.format("\tnamespace (%s) already exists at this level",
                                                    theName));
                                        }
                                        break;
                                    }
                                    else if (objectName.equals(kCollection)) {
                                        String theIndexValue = tempElement.attributeValue(kIndex); // use "index" to deal
                                                                                                   // with arrays of
                                        // collection named with the same FQUN
                                        if (theIndexValue == null) { // if there is no index attribute, we have
                                                                     // encountered an existing collection element, so
                                            // return it.
                                            theNewElement = tempElement;
                                            if (M11Debug.Development) {
                                                M11Debug.log(String.format("\tcollection (%s) already exists at this level", theName));
                                            }
                                            break;
                                        }
                                        else {          // we have encountered a collection array. Compare the index;
                                                        // if they are equal, the element already exists...
                                            if (theIndexValue.equals(theIdx)) {
                                                theNewElement = tempElement; // no need to add a new element, setting
                                                                             // theNewElement
                                                // so we don't add a new element again later
                                                if (M11Debug.Development) {
                                                    M11Debug.log(String.format("\tcollection array (%s[%s]) already exists at this level",
                                                            theName, theIdx));
                                                }
                                                break;
                                            }
                                        }
                                    } // end checking 'collection' tags
                                } // end checking name
                            } // end checking that tag contains an attribute
                        } // end checking object type
                    } // end looping over child elements
                } // end test that the current tag is a namespace or collection

                if (theNewElement == null) { // didn't find duplicate element, so we add a new one
                    theNewElement = theMicroLinkDOMElement.addElement(theElementType).addAttribute(kName, theName)
                            .addAttribute(kIdHex, theHexId);

                    if (theElementType.equals(kUsage) || theElementType.equals(kCollection)) {
                        theNewElement.addElement(kFqun).addText(thePath); // add FQUN
                    }
                    
                    if (theIndex > -1) {
                    	theNewElement.addAttribute(kIndex, Integer.toString(theIndex) ); // add index of the collection array 
                    }
                } // end adding an element to the DOM
            }
        } // end if dictionary exists

        return theNewElement; // null if DOM storage was not requested or no dictionary is available; otherwise the
        // already existing element at this level or the newly created element.
    }

    /**
     * Convert usage char to printable form
     * 
     * @param c
     *            char to be printed
     * @return printable char in String form
     */
    public static String getPrintableChar(char c) {
        String printable = "";

        // Pads to two hex digits, e.g. 0x0A gives "0A"; values above 0xFF give more than two
        // digits.
        if (c <= 0x0F) {
            printable = "0";
        }

        printable += Integer.toHexString(c).toUpperCase();
        return printable;
    }
}
