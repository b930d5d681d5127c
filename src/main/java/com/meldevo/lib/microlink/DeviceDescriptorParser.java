/*
 * Decodes a blob's device descriptor, a char array of operator bytes and usage IDs, into a map of
 * Usage objects keyed by fully qualified usage name (FQUN), and mirrors the nesting as a dom4j
 * tree of namespace, collection and usage elements. parse checks the blob and the parsing version,
 * and parseDescriptorBuffer resets the per-parse state. parseDescriptorElements then walks the
 * bytes and recurses through the namespace, collection, collection-array and atomic handlers.
 * Every method reads and advances the same instance fields: the descriptor index, the
 * described-data offset, and the current and previous usage. One parse must therefore finish
 * before another starts on the same instance. Implicit byte stuffing and atomic groups shift usage
 * offsets so that a usage or a group does not straddle a row boundary.
 */
package com.meldevo.lib.microlink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DeviceDescriptorParser {

	private static final Logger theLogger = LogManager.getLogger(DeviceDescriptorParser.class);

	/**
	 * Each namespace, collection, populated collection array or atomic group adds one level, and
	 * reaching 40 levels throws.
	 */
	private static final int kMAX_RECURSION_DEPTH = 40;

	/**
	 * Operator bytes sit at the top of the byte range, and values from 1 to kLargestUsageID are
	 * read as usage IDs.
	 */
	private static final int kEndOperator              = 0xFF; // 255
	private static final int kCollectionOperator       = 0xFE; // 254
	private static final int kCollectionArrayOperator  = 0xFD;
	private static final int kSizeOperator             = 0xFC;
	private static final int kBitMaskOperator          = 0xFB;
	private static final int kMaxMinOperator           = 0xFA;
	private static final int kDefaultOperator          = 0xF9;
	private static final int kNamespaceOperator        = 0xF8;
	private static final int kNopOperator              = 0xF7;
	private static final int kEndDescriptorOperator    = 0xF6;
	private static final int kSkipOperator             = 0xF5;
	private static final int kAtomicOperator           = 0xF4;

	/**
	 * Bytes from 0xE2 to 0xF3 are passed over. 0xE1 is neither reserved nor ESC, so it reaches
	 * recordUsageDetails and fails its range check.
	 */
	private static final int kReservedOperatorEnd      = 0xF3; 
	private static final int kReservedOperatorStart    = 0xE2;

	private static final int kEscapeOperator           = 0xE0;

	private static final int kLargestUsageID = 0x00DF;
	/**
	 * Usage IDs 1 to 3 still occupy described-data space, but they are not put in the map or the
	 * DOM, and stuffing ignores them.
	 */
	private static final int RESERVED_BYTE = 1;
	private static final int RESERVED_WORD = 2;
	private static final int RESERVED_STRING = 3;

	/**
	 * Each usage first advances the described offset by two bytes, and a Size operator adds the
	 * difference.
	 */
	private static final int kDefaultUsageSize = 2;
	private static final int kSupportedDescriptorParsingVersion = 1;

	private static final String kNamespace = "namespace";
	private static final String kCollection = "collection";
	private static final String kUsage = "usage";

	private static final String kFqun = "fqun";
	private static final String kName = "name";
	private static final String kIdHex = "idHex";
	private static final String kPath = "path";
	private static final String kIndex = "index";
	private static final String kUnknown = "Unknown";

	/**
	 * Index of the descriptor byte being decoded, shared across recursion levels; handlers consume
	 * their operand bytes by pre-incrementing it.
	 */
	private int theDescriptorOffset = 0;

	/**
	 * Offset in the described data where the next usage will be placed.
	 */
	private int theUsageOffset = 0;

	private Usage theCurrentUsage = null ;

	private Usage thePreviousUsage = null ; // used for implicit byte stuffing

	private char [] theDeviceDescriptor;

	private UsageNameDictionary theUsageNameDictionary;

	/**
	 * Row width used to keep a usage or atomic group from crossing a row boundary.
	 */
	private int theRowSize = 0;

	private boolean theImplicitStuffingUsed = false;

	/**
	 * While true, usages are gathered in theAtomicUsages and shifted together by closeAtomic
	 * instead of being stuffed one by one.
	 */
	private boolean isAtomic = false;

	private ArrayList<Usage> theAtomicUsages = new ArrayList<Usage>(20); 

	private int theAtomicDescribedStart = 0;

	/**
	 * Set by END_DESCRIPTOR, it ends the loop at the current level and at every enclosing level.
	 */
	private boolean theEndDescriptorFlag = false;
	
	/**
	 *  The DOM where top level xml document elements are appended
	 */
	private Document theMicroLinkDOM;


	/**
	 * Failures are logged, not thrown: a null blob, a null descriptor, an unsupported version or
	 * any parse exception each yield an empty map.
	 */
	public Map<String,Usage> parse(Blob theBlob) {
		
		if(theBlob==null)
			return new HashMap<String,Usage>();
		
		char [] tmpDescriptor = theBlob.copyDeviceDescriptorCharArray();
		
		if(tmpDescriptor==null)
			return new HashMap<String,Usage>();
		
		int tmpDescribedDataOffset = theBlob.getDescribedDataOffset();
		
		
		if(theBlob.getDescriptorParsingVersion()==kSupportedDescriptorParsingVersion){
			try{
				// Decoding starts at index 12 of the copied descriptor array.
				return parseDescriptorBuffer(tmpDescriptor,
						12,
						tmpDescribedDataOffset,
						theBlob.getRowSize(),
						theBlob.isImplicitStuffingUsed());
			}catch(MicroLinkParseException fwpe){
				theLogger.error("Parsing of BLOB failed at offset : "+
						fwpe.getDescriptorOffset(),fwpe);
				
				// The exception carries the descriptor, so it can be dumped at debug level.
				char [] tmpDesc = fwpe.getDescriptor();
				
				if(tmpDesc!=null)
					theLogger.debug("Device Descriptor : "+
							MicroLinkTranslator.getPrintableRow(tmpDesc) );

			} catch(Exception ex) {
				theLogger.error("Unexpected exception while parsing the BLOB, exception: "+ex);
			}
		}else{
			theLogger.error(String.format("Invalid Descriptor Parsing Version: %d",
					theBlob.getDescriptorParsingVersion()));
		}

		return new HashMap<String,Usage>();
	}

	/**
	 * The dictionary and the DOM stay set on the instance, and later parse(Blob) calls use them
	 * too.
	 */
	public Map<String,Usage> parse(Blob theBlob,UsageNameDictionary theUsageNameDictionary ,Document theMicroLinkDOM) {
		this.theMicroLinkDOM = theMicroLinkDOM;
		this.theUsageNameDictionary = theUsageNameDictionary;
		return parse(theBlob);
	}


	/**
	 * Parses device descriptor and returns the usages defined
	 * in the descriptor, keyed by their FQUN.
	 * 
	 * 
	 * @param theDeviceDescriptor The device descriptor to parse
	 * 
	 * @param theDescriptorOffset The offset where parsing of the descriptor starts
	 * 
	 * @param theUsageOffset The actual offset in the blob where described 
	 * 					  data begins.
	 * 
	 * @param theRowSize The row size of the blob
	 * 
	 * @param implicitStuffingUsed Whether implicit byte stuffing is applied
	 * 
	 * @return Map of usages
	 */
	private Map<String,Usage> parseDescriptorBuffer(char[] theDeviceDescriptor,
			int theDescriptorOffset,
			int theUsageOffset,
			int theRowSize,
			boolean implicitStuffingUsed)
					throws MicroLinkParseException{

		// LinkedHashMap keeps usages in the order they appear in the descriptor.
		Map<String,Usage> theParsedUsageList = new LinkedHashMap<String,Usage>(100);

		StringBuffer thePath = new StringBuffer();

		// Resetting the shared state lets one instance be reused for several blobs.
		this.theDeviceDescriptor = theDeviceDescriptor;
		this.theUsageOffset = theUsageOffset;
		this.theRowSize = theRowSize;
		this.theDescriptorOffset = theDescriptorOffset;
		this.theEndDescriptorFlag = false;
		this.theCurrentUsage = null;
		this.theImplicitStuffingUsed = implicitStuffingUsed;
		this.isAtomic = false;
		this.theAtomicUsages.clear();

		theLogger.debug(String.format("parseDescriptorBuffer() - theUsageOffset = %d, theRowSize = %d, " +
				                      "theDescriptorOffset = %d, theImplicitStuffingUsed = %b", 
				                      theUsageOffset, theRowSize, theDescriptorOffset, implicitStuffingUsed));
		
		if ( theDeviceDescriptor == null )
			throw new MicroLinkParseException("Cannot parse descriptor as there is no descriptor present.\n",
					theDescriptorOffset, this.theDeviceDescriptor);

		long startTime = System.currentTimeMillis();
		
		// A supplied DOM is emptied and given a new root, so each parse replaces the previous
		// tree.
		if ( this.theMicroLinkDOM != null ) {
			this.theMicroLinkDOM.clearContent();
		} else {
			this.theMicroLinkDOM = DocumentHelper.createDocument();
		}

		// parse the device descriptor looking for usages
		parseDescriptorElements(0, thePath, this.theMicroLinkDOM.addElement("root"), theParsedUsageList);
		
		if ( theLogger.isInfoEnabled() ) {
			theLogger.info("Parsing the MicroLink Blob descriptor took: "
					+ (System.currentTimeMillis() - startTime) + " ms" );
		}
		
		return theParsedUsageList;
	}


	private void throwParseSkipException(String theOperator) throws MicroLinkParseException{
		throw new MicroLinkParseException(
				"SKIP operator must be followed by a usage whereas at offset "+
						this.theDescriptorOffset+" a "+theOperator+" operator was found.\n",
						this.theDescriptorOffset, this.theDeviceDescriptor);
	}

	private void throwParseNestedAtomicException() throws MicroLinkParseException {
		throw new MicroLinkParseException(
				"Nested Atomic operator found at offset "+
						this.theDescriptorOffset+".\n",
						this.theDescriptorOffset, this.theDeviceDescriptor);
	}

	/**
	 * Handles one operator per iteration. END (0xFF) returns to the caller, which closes one
	 * nesting level. The increment at the bottom of the loop steps past the last operand byte a
	 * handler consumed. A parse completes only if END_DESCRIPTOR is seen.
	 */
	public void parseDescriptorElements(int theRecursionDepth, 
			StringBuffer thePath,
			Element theElement,
			Map<String,Usage> theUsageList)
					throws MicroLinkParseException{

		char tmpC;
		// Skip applies only to the next usage; any other operator seen while it is set throws.
		boolean skip = false; // flag for skip operator

		// size of the current usage; defaults to two bytes
		// and can be changed by the Size operator
		int usageSize = kDefaultUsageSize; 

		
		
		if (theLogger.isDebugEnabled() ) {
			String tmpPath = "";
			if ( thePath != null && thePath.length() > 0 )
				tmpPath = thePath.toString();
			String tmpNode = "";
			if ( theElement != null && theElement.getName().length() > 0 )
				tmpNode = theElement.getName();
			theLogger.debug(String.format("parseDescriptorElements(depth:%d, path:%s, element:%s)", theRecursionDepth, tmpPath, tmpNode));
		}
		
		if (theRecursionDepth >= kMAX_RECURSION_DEPTH) {
			throw new MicroLinkParseException(
					"Level of recursion (" + theRecursionDepth
					+ ") exceeded maximum depth at offset "
					+ this.theDescriptorOffset + "\n",
					this.theDescriptorOffset, this.theDeviceDescriptor);
		}

		try {
			// Both conditions are checked on every iteration, so END_DESCRIPTOR inside a nested
			// call also stops each enclosing loop once that call returns.
			while (this.theDescriptorOffset < this.theDeviceDescriptor.length &&
					this.theEndDescriptorFlag == false) {

				tmpC = theDeviceDescriptor[this.theDescriptorOffset];

				switch (tmpC) {

				case kEscapeOperator:
					if (skip)
						throwParseSkipException("Escape");

					throw new MicroLinkParseException(
							"ESC operator not supported at offset "
									+ this.theDescriptorOffset + "\n",
									this.theDescriptorOffset, this.theDeviceDescriptor);

				case kAtomicOperator:
					if ( skip)
						throwParseSkipException("Atomic");
					if ( this.isAtomic )
						throwParseNestedAtomicException();
					// The nested call parses the group's contents up to its END and then realigns
					// the whole group.
					handleAtomicOperator(theRecursionDepth, thePath,theElement,theUsageList);
					break;

				case kSkipOperator:
					if (skip)
						throwParseSkipException("Skip");
					skip = true;
					break;

				// The offset still increments past this byte before the loop condition ends the
				// loop.
				case kEndDescriptorOperator:
					if (skip)
						throwParseSkipException("EndDescriptor");
					this.theEndDescriptorFlag = true;
					break;

				case kNopOperator:
					if (skip)
						throwParseSkipException("Nop");
					break;

				case kNamespaceOperator:
					
					if (skip)
						throwParseSkipException("Namespace");
					handleNamespaceOperator(theRecursionDepth, thePath,theElement,theUsageList);
					break;

				case kDefaultOperator:
					if (skip)
						throwParseSkipException("Default");
					// Default, MaxMin and Bitmask apply to the usage already recorded and read
					// usageSize bytes each. For example, a usage followed by Size 4 and then
					// Default reads four value bytes.
					handleDefaultOperator(usageSize);
					break;

				case kMaxMinOperator:
					if (skip)
						throwParseSkipException("Maxmin");
					handleMaxMinOperator(usageSize);
					break;

				case kBitMaskOperator:
					if (skip)
						throwParseSkipException("Bitmask");
					handleBitmaskOperator(usageSize);
					break;

				case kSizeOperator:
					if (skip)
						throwParseSkipException("Size");
					// The returned size governs operand widths only until the next usage, which
					// resets it to the default.
					usageSize = handleSizeOperator();
					break;

				case kCollectionArrayOperator:
					if (skip)
						throwParseSkipException("CollectionArray");
					handleCollectionArrayOperator(theRecursionDepth, thePath,theElement,theUsageList);
					break;

				case kCollectionOperator:
					if (skip)
						throwParseSkipException("Collection");
					handleCollectionOperator(theRecursionDepth, thePath,theElement,theUsageList);
					break;

				case kEndOperator:

					if (skip)
						throwParseSkipException("End");
					// No increment happens here; the caller's loop steps past this END byte after
					// the handler returns.
					return;

				default:
					if (tmpC >= kReservedOperatorStart && tmpC <= kReservedOperatorEnd) {
						if (skip) {
							throwParseSkipException("0x" + Integer.toHexString(tmpC));
						}
						break;
					}
					
					recordUsageDetails(tmpC, theUsageList, thePath, theElement, theRecursionDepth,
							           this.theRowSize, skip);
					
					// Inside an atomic group, offsets are fixed later by closeAtomic, so stuffing
					// is not applied per usage.
					if ( this.isAtomic == true ) {
						if ( theCurrentUsage != null )
							theAtomicUsages.add(theCurrentUsage);
					}else {
						// At this point the previous usage and the current usage are both at the same level of recursion.
						doImplicitByteStuffing();
						// Stuffing may have advanced theUsageOffset, so the new usage is moved to
						// the padded position.
						if ( theCurrentUsage != null )
							theCurrentUsage.setOffset( theUsageOffset );
					}

					
					skip = false;
					usageSize = kDefaultUsageSize;

					// A following Size operator adds size minus two to reach the usage's full
					// width.
					this.theUsageOffset += kDefaultUsageSize;
					break;
				}
				++this.theDescriptorOffset;
			} // end while
		}
		catch( RuntimeException ex ) {
			// Runtime errors, such as reading an operand past the end of the array, are reported
			// as a parse failure at the current offset.
			throw new MicroLinkParseException(
					"Decoding of the device descriptor failed unexpectedly(" + ex.getClass()
								+ ") at offset " + this.theDescriptorOffset,
					this.theDescriptorOffset, this.theDeviceDescriptor);
		}

		// Reached when the loop ends without an END operator, either because the bytes ran out or
		// because END_DESCRIPTOR set the flag; only the first case throws.
		if(this.theEndDescriptorFlag==false){
		    throw new MicroLinkParseException(
			"The device descriptor did not contain an END_DESCRIPTOR operator and " +
			"therefore is not a valid descriptor.",
			this.theDescriptorOffset, this.theDeviceDescriptor);
		}

		// Do Implicit Stuffing on the last usage, since it doesn't happen
		// before an 'ESC' or 'END_DESCRIPTOR' Operator
		if (this.theCurrentUsage != null) {
			// The last usage has no successor to trigger its stuffing, so it is treated as the
			// previous usage here.
			thePreviousUsage = theCurrentUsage;
			doImplicitByteStuffing();
		}
	}

	// A namespace gets its own DOM element and its contents are parsed one level deeper.
	private void handleNamespaceOperator(int theRecursionDepth,
			StringBuffer operatorNamespaceFQUN, Element theElement,
			Map<String, Usage> theUsageList) throws MicroLinkParseException {
		
		assert(operatorNamespaceFQUN!=null);
		
		StringBuffer namespaceFQUN = new StringBuffer(operatorNamespaceFQUN);
		
		// The namespace ID byte becomes lowercase hex plus ':'; for example, ID 0x1A under an
		// empty path gives "1a:", and the DOM path is "1A:".
		char tmpNamespaceID = theDeviceDescriptor[++this.theDescriptorOffset];
		namespaceFQUN.append(Integer.toHexString(tmpNamespaceID));
		namespaceFQUN.append(':');
		++this.theDescriptorOffset;

		Element namespaceElement = addNewDomElement(theElement, kNamespace, tmpNamespaceID, namespaceFQUN.toString().toUpperCase(), -1);
		
		++theRecursionDepth;
		parseDescriptorElements(theRecursionDepth, namespaceFQUN, namespaceElement, theUsageList);
		
	}

	private void handleCollectionArrayOperator(int theRecursionDepth,
			StringBuffer thePath,Element theElement,
			Map<String, Usage> theUsageList) throws MicroLinkParseException {
		
		assert(thePath!=null);
		
		// With collection ID 0x0C and count 2 under "1a:", the entries are parsed with paths
		// "1a:C[0]." and "1a:C[1].".
		StringBuffer collectionFQUN = new StringBuffer(thePath);
		
		char tmpCollectionID;
		char tmpNumCollections;
		int theStartOffset;
		Element collectionElement = theElement;

		// Grab the CollectionID and the number of Collections from the Descriptor
		tmpCollectionID = theDeviceDescriptor[++this.theDescriptorOffset];
		tmpNumCollections = theDeviceDescriptor[++this.theDescriptorOffset];

		++this.theDescriptorOffset;

		theStartOffset = this.theDescriptorOffset;

		collectionFQUN.append(Integer.toHexString(tmpCollectionID).toUpperCase());

		// A zero count still parses the section once, with no DOM and a discarded map, only to
		// move the descriptor index past it.
		if (tmpNumCollections > 0)
			++theRecursionDepth;
		else
			skipCollectionArraySection(theRecursionDepth + 1, collectionFQUN);

		// each array entry re-parses the same descriptor section
		for (int currentCollection = 0; currentCollection < tmpNumCollections;++currentCollection) {

			// Every entry re-reads the same bytes while theUsageOffset keeps growing, so each
			// entry's usages get their own offsets.
			this.theDescriptorOffset = theStartOffset;
			StringBuffer thisFqun = new StringBuffer(collectionFQUN);

			thisFqun.append('[');
			thisFqun.append(currentCollection);
			thisFqun.append(']');
			thisFqun.append('.');

			// The DOM path omits the index, which is stored as a separate index attribute instead.
			collectionElement = addNewDomElement(theElement, kCollection, tmpCollectionID, collectionFQUN.toString().toUpperCase(), currentCollection);
			parseDescriptorElements(theRecursionDepth, thisFqun, collectionElement, theUsageList);
		}
	}

	/**
	 * Saves and restores the described offset and the usages, so a skipped section leaves no
	 * trace. Clearing theCurrentUsage keeps early operators in the section from changing the outer
	 * usage.
	 */
	private void skipCollectionArraySection(int theRecursionDepth, StringBuffer thePath) throws MicroLinkParseException {
		int tmpUsageOffset = this.theUsageOffset;
		Usage tmpCurrentUsage = this.theCurrentUsage;
		Usage tmpPreviousUsage = this.thePreviousUsage;
		this.theCurrentUsage = null;
		parseDescriptorElements(theRecursionDepth, thePath, null, new HashMap<String,Usage>());
		this.theUsageOffset = tmpUsageOffset;
		this.theCurrentUsage = tmpCurrentUsage;
		this.thePreviousUsage = tmpPreviousUsage;
	}

	private void handleCollectionOperator(int theRecursionDepth,
			StringBuffer collectionFqunBuff, Element theElement,
			Map<String, Usage> theUsageList) throws MicroLinkParseException {
		
		assert(collectionFqunBuff!=null);
		
		StringBuffer thisCollectionFqunBuff = new StringBuffer(collectionFqunBuff);
		
		char tmpCollectionID = theDeviceDescriptor[++this.theDescriptorOffset];
		thisCollectionFqunBuff.append(Integer.toHexString(tmpCollectionID));
		thisCollectionFqunBuff.append('.');

		// The DOM path is built from the original buffer, without the trailing '.' used for child
		// paths.
		Element collectionElement = addNewDomElement(theElement, kCollection, tmpCollectionID, 
				          new StringBuffer(collectionFqunBuff).append(Integer.toHexString(tmpCollectionID)).toString().toUpperCase(), -1);
		
		++this.theDescriptorOffset;
		++theRecursionDepth;

		parseDescriptorElements(theRecursionDepth, thisCollectionFqunBuff, collectionElement, theUsageList);
	}

	private void handleAtomicOperator(int theRecursionDepth,
			StringBuffer thePath, Element theElement,
			Map<String, Usage> theUsageList) throws MicroLinkParseException {
		
		assert( thePath != null );
		
		this.isAtomic = true;
		// The group's span is measured from this offset when closeAtomic runs.
		this.theAtomicDescribedStart = this.theUsageOffset;
		++this.theDescriptorOffset;
		++theRecursionDepth;
		parseDescriptorElements(theRecursionDepth, thePath, theElement, theUsageList);
		closeAtomic();
	}

	private int handleSizeOperator() {
		
		// One byte gives the width. The usage already advanced the offset by two, so for example a
		// size of 4 adds 2 more.
		char tmpUsageSize = theDeviceDescriptor[++this.theDescriptorOffset];
		if ( this.theCurrentUsage != null )
			this.theCurrentUsage.setSize(tmpUsageSize);
		
		this.theUsageOffset += tmpUsageSize-2;
		return tmpUsageSize;
	}

	private void handleBitmaskOperator(int usageSize) {
		
		assert(usageSize>0);
		
		// The mask has as many bytes as the current usage size.
		char[] tmpBitMask = new char[usageSize];
		for (int bitmaskIndex = 0; bitmaskIndex < tmpBitMask.length; ++bitmaskIndex) {
			tmpBitMask[bitmaskIndex] = theDeviceDescriptor[++this.theDescriptorOffset];
		}
		if ( theCurrentUsage != null )
			theCurrentUsage.setBitMask(tmpBitMask);
	}

	private void handleDefaultOperator(int usageSize) {
		
		assert(usageSize>0);

		char[] tmpDefaultValue = new char[usageSize];
		for (int defaultIndex = 0; defaultIndex < tmpDefaultValue.length; ++defaultIndex) {
			tmpDefaultValue[defaultIndex] = theDeviceDescriptor[++this.theDescriptorOffset];
		}
		if ( theCurrentUsage != null )
			theCurrentUsage.setDefaultValue(tmpDefaultValue);
	}

	private void recordUsageDetails(char usageID,
			Map<String, Usage> theUsageList, StringBuffer thePath,
			Element theElement, int theRecursionDepth, int theRowSize, boolean skip) throws MicroLinkParseException {
		
		// Zero and values above 0xDF are rejected; a 0xE1 byte fails here.
		if (usageID <= 0 || usageID > kLargestUsageID) {
			throw new MicroLinkParseException(
					"usage ID ("+ Integer.toHexString(usageID)+") is out of range of 1 to 0x" + Integer.toHexString(kLargestUsageID) + " at blob offset "
	                 + this.theDescriptorOffset,
							 this.theDescriptorOffset,
							 this.theDeviceDescriptor);
		}

		// The usage recorded before this one becomes the candidate for implicit stuffing.
		this.thePreviousUsage = theCurrentUsage;
		
		this.theCurrentUsage = new Usage(thePath, usageID, this.theUsageOffset, theRowSize);
		
		switch (usageID) {
		
		case RESERVED_BYTE:
		case RESERVED_WORD:
		case RESERVED_STRING:
			break;
		default:
			// A skipped usage still takes up described-data space, but it is not listed or added
			// to the DOM.
			if (skip == false) {
				// A repeated FQUN replaces the earlier entry in the map.
				theUsageList.put(this.theCurrentUsage.getFQUN(), this.theCurrentUsage);
				
				String tmpPath = new StringBuffer().append(thePath.toString())
						.append(Integer.toHexString(this.theCurrentUsage.getID())).toString();
				
				addNewDomElement(theElement, kUsage, this.theCurrentUsage.getID(),
						tmpPath.toUpperCase(), -1);
			}
			
			break;
		}
	}


	/**
	 * Doing Implicit Byte Stuffing
	 */
	private void doImplicitByteStuffing() {
		
		// thePreviousUsage can be null in the case where end descriptor is just before an ESC operator
		if ( this.theImplicitStuffingUsed == true && thePreviousUsage != null) {

			int theUsageID = thePreviousUsage.getID();
			
			switch(theUsageID) {
			
				case RESERVED_BYTE:
				case RESERVED_WORD:
				case RESERVED_STRING:
					break;
				default:
					if ( thePreviousUsage.getSize() > 8 )
						break;
					
					// A usage that starts exactly on a row boundary gets the full row size as its
					// distance, so it is never moved.
					int tmpOffsetMod = this.theRowSize - (thePreviousUsage.getOffset() % this.theRowSize);
					if (  thePreviousUsage.getSize() <= this.theRowSize && tmpOffsetMod < thePreviousUsage.getSize() ) {
						this.theUsageOffset += tmpOffsetMod;
						thePreviousUsage.setOffset( thePreviousUsage.getOffset() + tmpOffsetMod);
					}
					 break;
			}
		}
	}
	
	/**
	 * If the group's span from its start would cross a row boundary, every usage in the group and
	 * the described offset shift by the distance to the next row. For example, with row size 8, a
	 * start of 6 and a span of 4 shift by 2. A start of 8 gives a distance of 8, so nothing moves.
	 */
	private void closeAtomic() {
		
		//
		// While the thePreviousUsage is non-null, within the context of closeAtomic(),
		// current and previous usages are both addressing atomic collections
		//
		if( this.thePreviousUsage != null ) {
			
			// determine offset mod
			int tmpOffsetMod = theRowSize - (this.theAtomicDescribedStart % theRowSize);
			// determine atomic collection size
			int theCollectionSize = this.theUsageOffset - this.theAtomicDescribedStart;
			
			// ensure atomic collection size does not exceed the row size
			if ( theCollectionSize > this.theRowSize )
				theLogger.error("DeviceDescriptorParser.closeAtomic() " +
						"Atomic collection size " + theCollectionSize + " is greater than row size " + this.theRowSize +
						" at offset " + this.theDescriptorOffset);

			if ( tmpOffsetMod < theCollectionSize ) {
				Usage tmpAtomicUsage;
				Iterator<Usage> tmpAtomicUsageIter = this.theAtomicUsages.iterator();
				while( tmpAtomicUsageIter.hasNext() ) {
					tmpAtomicUsage = tmpAtomicUsageIter.next();
					tmpAtomicUsage.setOffset( tmpOffsetMod + tmpAtomicUsage.getOffset());
				}
				this.theUsageOffset += tmpOffsetMod;
			}
		}
		
		// Resetting the group state lets a later atomic operator at any level start over.
		this.isAtomic = false;
		this.theAtomicDescribedStart = 0;
		this.theAtomicUsages.clear();
	}

	/**
	 * The operand holds usageSize bytes of maximum followed by usageSize bytes of minimum.
	 */
	private void handleMaxMinOperator(int usageSize) {
		
		assert(usageSize>0);
		
		// Populate the Max/Min values based on the size of the usage - current usage
		char[] maxValue = new char[usageSize];
		char[] minValue = new char[usageSize];

		for (int maxMinIndex = 0; maxMinIndex < maxValue.length; ++maxMinIndex) {
			maxValue[maxMinIndex] = theDeviceDescriptor[++this.theDescriptorOffset];
		}

		for (int maxMinIndex = 0; maxMinIndex < minValue.length; ++maxMinIndex) {
			minValue[maxMinIndex] = theDeviceDescriptor[++this.theDescriptorOffset];
		}
		
		if ( this.theCurrentUsage != null ) {
			this.theCurrentUsage.setMaxValue(maxValue);
			this.theCurrentUsage.setMinValue(minValue);
			
			if ( theLogger.isDebugEnabled() ) {
				StringBuilder sb = new StringBuilder("min:");
				for (int index = 0; index<minValue.length; ++index ) {
					sb.append("[").append(getPrintableChar(minValue[index])).append("]");
				}
				sb.append(" max:");
				for (int index = 0; index<maxValue.length; ++index ) {
					sb.append("[").append(getPrintableChar(maxValue[index])).append("]");
				}
				theLogger.debug(String.format("Min/Max values set for usage %s, %s",this.theCurrentUsage.getFQUN(),sb));
			}
		}
	}

	
	// An arrayIndex of -1 means the element is not part of a collection array.
	private Element addNewDomElement(Element father, String elemName, char elemVal, String path, int arrayIndex){
		// Stays null if there is no parent element or no dictionary, and a null parent passed down
		// makes every deeper addition a no-op as well.
		Element theElemToRet = null;
		
		if(father!=null && elemName!=null){			
			String theIdHex = Integer.toHexString(elemVal).toUpperCase();
			String theName = kUnknown;
			String theIndex = Integer.toString(arrayIndex);
			if( theUsageNameDictionary != null) {
				if(elemName.equals(kNamespace) && theIdHex!=null) {
					theName = theUsageNameDictionary.getNamespaceName(theIdHex);
				} else if(elemName.equals(kUsage) && path != null) {
					theName = theUsageNameDictionary.getUsageName(path);
				} else if (elemName.equals(kCollection) && path != null) {
					theName = theUsageNameDictionary.getCollectionName(path);
				}

				if(elemName.equals(kUsage)) {
				}

				// If we're adding a namespace or collection we want to first check to make sure 
				// that there isn't already one of the same name. If so, reuse it.
				if(elemName.equals(kNamespace) || elemName.equals(kCollection)){
					Iterator<?> theNodeIt = father.nodeIterator();
					while(theNodeIt.hasNext()){
						Object theCurNode = theNodeIt.next();
						if(theCurNode instanceof Element){
							Element theCurElem = (Element) theCurNode;
							String theCurElemName = theCurElem.attributeValue(kName);
							if(theCurElemName!=null && theCurElemName.equals(theName)){
								String theCurElemType = theCurElem.getName();
								if(theCurElemType!=null){
									if(theCurElemType.equals(kNamespace)){
										// we found a namespace that matches - so return it
										theElemToRet = theCurElem;
										if(theLogger.isDebugEnabled()){
											theLogger.debug(String.format("\tnamespace (%s) already exists at this level",theName));
										}
										break;
									}else if(theCurElemType.equals(kCollection)){
										// So we want to see if the names match, and if the index is the same
										String theCurCollArrayIndexStr = theCurElem.attributeValue(kIndex);
										if (theCurCollArrayIndexStr==null){
											// an existing collection without an index is reused
											theElemToRet = theCurElem;
											if(theLogger.isDebugEnabled()){
												theLogger.debug(String.format("\tcollection (%s) already exists at this level",theName));
											}
											break;
										}else if(theCurCollArrayIndexStr.equals(theIndex)){
											// we found a collection that matches and has an index that matches - otherwise do not.
											theElemToRet = theCurElem;
											if(theLogger.isDebugEnabled()){
												theLogger.debug(String.format("\tcollection array (%s[%s]) already exists at this level",theName,theIndex));
											}
											break;
										}
									}
								}
							}
						}
					}
				}

				if(theElemToRet==null){
					theElemToRet = father
							.addElement(elemName)
							.addAttribute(kName, theName)
							.addAttribute(kIdHex,theIdHex);
					// Only usage and collection elements get an fqun child holding their path.
					if(elemName.equals(kUsage) || elemName.equals(kCollection) ){
						theElemToRet.addElement(kFqun).addText(path);
					}
					if(arrayIndex>-1){
						theElemToRet.addAttribute(kIndex,Integer.toString(arrayIndex));
					}
				}
			}
		}
		return theElemToRet;
	}

	/**
	 * Pads values up to 0x0F with a leading zero: 0x0A becomes "0A" and 0xAB becomes "AB".
	 */
	public static String getPrintableChar(char theChar){
		String numStr = "";
		if(theChar<=0x0F)
			numStr = "0";
		numStr+=Integer.toHexString(theChar).toUpperCase();
		return numStr;
	}
}
