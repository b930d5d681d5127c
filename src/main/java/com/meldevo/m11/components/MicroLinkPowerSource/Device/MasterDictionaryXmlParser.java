/*
 * Reads a master dictionary XML file with dom4j and fills a UsageDescriptorFactory with templates:
 * one per namespace, collection and usage element, keyed by a normalized "namespace:id" pair plus
 * a type suffix. parse builds a fresh factory on each call, records the ulDictVersion text, then
 * walks each namespace, its collections and its usages, choosing a descriptor class from the
 * usage's type child. getMasterUsageMap reads from the factory the last parse left behind, so it
 * needs a successful parse first. Any exception during parsing discards the factory and parse
 * returns null.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.Device;

import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects.AbstractMicroLinkUsageDescriptor;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects.MicroLinkBinaryPointIntegerDescriptor;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects.MicroLinkBitFieldDescriptor;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects.MicroLinkEnumRange;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects.MicroLinkEnumerationDescriptor;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects.MicroLinkStringDescriptor;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects.MicroLinkValue;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects.UsageNameDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageDescriptorFactory;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IValue;
import com.meldevo.m11.debug.M11Debug;

import java.io.FileInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class MasterDictionaryXmlParser {
	
	/**
	 * Returned by the text lookup when a node or path is absent, so callers see an empty string
	 * rather than null.
	 */
	private static String kEmptyString = "";
	private static final String kNameSpace = "//namespace";
	private static final String kUsage = "//usage";
	private static final String kCollection = "//collection";
	private static final String kulDictVersion = "//ulDictVersion";
	private static final String kIdHexAttribute ="idHex";
	private static final String klifeCycleAttribute ="lifeCycle";
	private static final String kAccessAttribute ="access";
	private static final String kType ="type";
	private static final String kBinaryPointIntegerType ="type/binaryPointInteger";
	private static final String kSizeAttribute ="size";
	private static final String kModeAttribute ="mode";
	private static final String kBinPointLocationAttribute ="binPointLocation";
	private static final String kDisplayUnitsAttribute ="displayUnits";
	private static final String kDisplayDecPointLocationAttribute ="displayDecPointLocation";
	private static final String kEnumerationType ="type/enumeration";
	private static final String kEnumIndexAttribute ="enumIndex";
	private static final String kNameAttribute ="name";
	private static final String kDescriptionTextAttribute ="description/text";
	private static final String kEnumValue ="enumValue";
	private static final String kEnumRange ="enumRange";
	private static final String kEnumEndIndex ="enumEndIndex";
	private static final String kEnumStartIndex ="enumStartIndex";
	private static final String kStringType ="type/string";
	private static final String kMaxSizeAttribute ="maxSize";
	private static final String kEncodingAttribute ="encoding";
	private static final String kBitFieldType ="type/bitField";
	private static final String kExclusiveAttribute ="exclusive";
	private static final String kBitFieldValue ="bitFieldValue";
	private static final String kBitFieldIndexAttribute ="bitFieldIndex";

	private static final String kApproved="approved";
	
	/**
	 * Suffixes keep namespace, collection and usage keys apart even when their ids match;
	 * namespace "A" becomes "0A:__:NS".
	 */
	public static final String kNamespaceTypeIndicator=":NS";
	public static final String kCollectionTypeIndicator=":C";
	public static final String kUsageTypeIndicator=":U";
	public static final String kUsageMapComponentID="MicroLinkPowerSource";
	public static final String kUsageMapKey="MasterDictionary";
	/**
	 * Every bit-field descriptor gets this size, whatever the XML says.
	 */
	private static final int kMaxBitfieldSize = 8;
	private String theMasterXmlPath = null;
	private UsageDescriptorFactory theUsageDescriptorFactory = null;
	/**
	 * Stays "n/a" unless a non-empty ulDictVersion element is found.
	 */
	private String theUlDictversion = "n/a"; 
	
	public MasterDictionaryXmlParser(String aMasterXmlPath)
	{
		if(M11Debug.Development){
			M11Debug.log("MasterDictionaryXmlParser(" + aMasterXmlPath + ")");
		}
		theMasterXmlPath = aMasterXmlPath;
	}
	
	@SuppressWarnings("unchecked")
	public IUsageDescriptorFactory parse(){
        Document theMasterXmlDocument = null;
		try {
			// A new factory per call, so re-parsing drops the templates from any earlier parse.
			theUsageDescriptorFactory = new UsageDescriptorFactory();
			FileInputStream theXmlStream = new FileInputStream(theMasterXmlPath);
			SAXReader reader = new SAXReader();
			// External general and parameter entities and external DTD loading are turned off
			// before the read, so the parse uses only the file's own content.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			theMasterXmlDocument = reader.read(theXmlStream);
			// Normalizing merges adjacent text nodes, so getText returns each value whole.
			theMasterXmlDocument.normalize();
			
			{
				List nodes = null;
				// The "//" path searches the whole document; if several non-empty versions exist,
				// the last one wins and is passed to the factory each time.
				nodes = theMasterXmlDocument.selectNodes( kulDictVersion );
				for(Element eDictVersion : (List<Element>) nodes){
					
					String textValue = eDictVersion.getText();
					if(null != textValue && textValue.length() > 0)
					{
						theUlDictversion = textValue;
						theUsageDescriptorFactory.setVersion(theUlDictversion);
					}
				}
			}			
			List nameSpaceNodes = null;
			nameSpaceNodes = theMasterXmlDocument.selectNodes( kNameSpace );
			for ( Node libraryXnode : (List<Node>) nameSpaceNodes) {
				// Missing children give "", which the key builder turns into the "__" placeholder.
				String idHex=MasterDictionaryXmlParser.getTextValueOfFirstMatchingNode(libraryXnode, kIdHexAttribute);
				String name=MasterDictionaryXmlParser.getTextValueOfFirstMatchingNode(libraryXnode, kNameAttribute);
				String lifeCycle=MasterDictionaryXmlParser.getTextValueOfFirstMatchingNode(libraryXnode, klifeCycleAttribute);
				if(!lifeCycle.equals(kApproved)){
				}
				if(M11Debug.Development){
					M11Debug.log(String.format("Processing Microlink Namespace: %s ('%s')",idHex,name));
				}
				// Add namespace root into the dictionary
				UsageNameDescriptor namespace = new UsageNameDescriptor();
				namespace.setName(name);
				// With no usage id the second half of the key is "__".
				String namespaceIdKey = MasterDictionaryXmlParser.createNamespaceUsageIDPair(idHex,null);
				namespaceIdKey += MasterDictionaryXmlParser.kNamespaceTypeIndicator;
				theUsageDescriptorFactory.addUsageTemplate(namespaceIdKey, namespace);
				if(M11Debug.Development)
					M11Debug.log("Added: ("+namespaceIdKey+", "+UsageNameDescriptor.class.getSimpleName()+")");
				// Making this namespace element the document root means the absolute "//" queries
				// below match only collections and usages inside it.
				theMasterXmlDocument.setRootElement((Element)libraryXnode);
				
				List<Node> collectionNodes = libraryXnode.selectNodes(kCollection);
				for ( Node libraryCollection : collectionNodes) {
					String cIdHex=MasterDictionaryXmlParser.getTextValueOfFirstMatchingNode(libraryCollection, kIdHexAttribute);
					// A collection with no name child makes selectSingleNode return null and this
					// line throws, which the outer catch turns into a null result.
					String cName = libraryCollection.selectSingleNode(kNameAttribute).getText();
					UsageNameDescriptor collection = new UsageNameDescriptor();
					collection.setName(cName);
					
					
					// Key joins the namespace id with the collection id; namespace "3" and
					// collection "1f" give "03:1F:C".
					String collectionPairId = MasterDictionaryXmlParser.createNamespaceUsageIDPair(idHex,cIdHex); 
					collectionPairId += kCollectionTypeIndicator;
					theUsageDescriptorFactory.addUsageTemplate(collectionPairId, collection);
					if(M11Debug.Development)
						M11Debug.log("Added: ("+ collectionPairId +", "+collection.getClass().getSimpleName()+")");
				}

				theMasterXmlDocument.setRootElement((Element)libraryXnode);
				List<Node> usageNodes = libraryXnode.selectNodes(kUsage);
				for ( Node libraryUsage : usageNodes) {
					String uIdHex=MasterDictionaryXmlParser.getTextValueOfFirstMatchingNode(libraryUsage, kIdHexAttribute);
					String uName = libraryUsage.selectSingleNode(kNameAttribute).getText();
					String uAccess = MasterDictionaryXmlParser.getTextValueOfFirstMatchingNode(libraryUsage, kAccessAttribute);
					// The type is parsed first; access and name are then set on the returned
					// descriptor, and the usage is keyed like a collection but with ":U".
					IUsageDescriptor usageObj =  parseUsageType(libraryUsage);
					usageObj.setAccess(uAccess);					
					usageObj.setName(uName);
					String usageId = MasterDictionaryXmlParser.createNamespaceUsageIDPair(idHex,uIdHex);
					usageId += kUsageTypeIndicator;
					theUsageDescriptorFactory.addUsageTemplate(usageId, usageObj);
					if(M11Debug.Development)
						M11Debug.log("Added: ("+ usageId +", "+usageObj.getClass().getSimpleName()+")");
				}
			}
			
		} catch (Exception ex) {
			// Any failure, whether an unreadable file, bad XML, a non-numeric field or a missing
			// node, leaves the factory null; the stack trace is printed and nothing is rethrown.
			theUsageDescriptorFactory = null;
			ex.printStackTrace();
		}
		
		return theUsageDescriptorFactory;
	}

	public Map<String, Serializable> getMasterUsageMap(){
		// Needs a successful parse first; before one, or after a failed one, the factory field is
		// null.
		return theUsageDescriptorFactory.getMasterUsageMap();
	}
	
	public String getUlDictVersion(){
		return theUlDictversion;
	}

	/**
	 * Each id is padded to two characters: one character gets a leading "0", two are kept, and
	 * null or any other length becomes "__"; the pair is then uppercased, so "a" and "7" give
	 * "0A:07".
	 */
	private static String createNamespaceUsageIDPair(String namespaceId, String usageId) {
			
		//check for invalid values
		String norm_usageId = "__";
		String norm_namespaceId ="__";
		
		if(namespaceId != null ){
			if(namespaceId.length() == 1){
				norm_namespaceId = "0" + namespaceId;
			}
			else if(namespaceId.length() == 2){
				norm_namespaceId = namespaceId;
			}			
		}
		if(usageId != null ){
			if(usageId.length() == 1){
				norm_usageId = "0" + usageId;
			}
			else if(usageId.length() == 2){
				norm_usageId = usageId;
			}			
		}
		String nsUsg = norm_namespaceId + ":" + norm_usageId;
		nsUsg = nsUsg.toUpperCase();
		return nsUsg;
	}
	private IUsageDescriptor parseUsageType(Node aLibraryUsage) {
		AbstractMicroLinkUsageDescriptor oUsage = null;
		
		// Type children are tried in a fixed order, binaryPointInteger, bitField, string,
		// enumeration, and the first one present decides the descriptor.
		Node oType = aLibraryUsage.selectSingleNode(kBinaryPointIntegerType);
		if(oType!=null){
			oUsage = parseBinaryPointInteger(oType);
		}
		if(oUsage==null){
			 oType = aLibraryUsage.selectSingleNode(kBitFieldType);
			if(oType!=null){
				oUsage = parseBitField(oType);
			}
			 
		}
		if(oUsage==null){
			 oType = aLibraryUsage.selectSingleNode(kStringType);
			if(oType!=null){
				oUsage = parseString(oType);
			}
			 
		}

		if(oUsage==null){
			 oType = aLibraryUsage.selectSingleNode(kEnumerationType);
			if(oType!=null){
				oUsage = parseEnumeration(oType);
			}
			 
		}
		
		// A usage with none of the known types falls back to a 32-size UTF-8 string descriptor.
		if(oUsage==null){
			oUsage = new MicroLinkStringDescriptor(32, "UTF-8");
			 
		}
		
		
		return oUsage;
	}


	private MicroLinkBinaryPointIntegerDescriptor parseBinaryPointInteger(Node oType) {
		// Missing numeric fields come back as "", so parseInt throws and the whole parse returns
		// null.
		int size = Integer.parseInt(MasterDictionaryXmlParser.getTextValueOfFirstMatchingNode(oType, kSizeAttribute));
		String modeString = MasterDictionaryXmlParser.getTextValueOfFirstMatchingNode(oType, kModeAttribute);
		int binPointLocation = Integer.parseInt(MasterDictionaryXmlParser.getTextValueOfFirstMatchingNode(oType, kBinPointLocationAttribute));
		String displayUnits = MasterDictionaryXmlParser.getTextValueOfFirstMatchingNode(oType, kDisplayUnitsAttribute);
		int displayDecPointLocation = Integer.parseInt(MasterDictionaryXmlParser.getTextValueOfFirstMatchingNode(oType, kDisplayDecPointLocationAttribute));
		// Only the exact text "signed" gives a signed descriptor; any other mode, including a
		// missing one, is unsigned.
		boolean signed = modeString.equals("signed");
		return new MicroLinkBinaryPointIntegerDescriptor(size,signed,binPointLocation,displayUnits,displayDecPointLocation,null,null);
	}
	
	private MicroLinkEnumerationDescriptor parseEnumeration(Node oType) {
		// Each enumValue child becomes a value of index, name and description, in document order.
		int size = Integer.parseInt(MasterDictionaryXmlParser.getTextValueOfFirstMatchingNode(oType, kSizeAttribute));
		List <MicroLinkValue> theMicroLinkValues = new ArrayList <MicroLinkValue>();
		for(Node eVal : oType.selectNodes( kEnumValue )){
			int enumValIndex = Integer.parseInt(MasterDictionaryXmlParser.getTextValueOfFirstMatchingNode(eVal, kEnumIndexAttribute));
			String valName =MasterDictionaryXmlParser.getTextValueOfFirstMatchingNode(eVal, kNameAttribute);
			String description =MasterDictionaryXmlParser.getTextValueOfFirstMatchingNode(eVal, kDescriptionTextAttribute);
			MicroLinkValue enumValue = new MicroLinkValue(enumValIndex, valName, description);
			theMicroLinkValues.add(enumValue);
		}
		
		// Without an enumRange child the lookups below return "", so parseInt throws and the whole
		// parse fails.
		Node enumRange = oType.selectSingleNode(kEnumRange);
		int startIndex = Integer.parseInt(MasterDictionaryXmlParser.getTextValueOfFirstMatchingNode(enumRange, kEnumStartIndex));
		int endIndex = Integer.parseInt(MasterDictionaryXmlParser.getTextValueOfFirstMatchingNode(enumRange, kEnumEndIndex));
		String description =  MasterDictionaryXmlParser.getTextValueOfFirstMatchingNode(enumRange, kDescriptionTextAttribute);
		MicroLinkEnumRange theEnumRange = new MicroLinkEnumRange(startIndex, endIndex, description);

		return new MicroLinkEnumerationDescriptor(size,new ArrayList<IValue>(theMicroLinkValues),theEnumRange);
	}

	private MicroLinkStringDescriptor parseString(Node oType) {
		int maxSize = Integer.parseInt(MasterDictionaryXmlParser.getTextValueOfFirstMatchingNode(oType, kMaxSizeAttribute));
		String encoding =  MasterDictionaryXmlParser.getTextValueOfFirstMatchingNode(oType, kEncodingAttribute);
		return new MicroLinkStringDescriptor(maxSize, encoding);
	}

	private MicroLinkBitFieldDescriptor parseBitField(Node oType) {
		// Boolean.valueOf gives true only for "true" in any letter case, so a missing exclusive
		// field means false.
		boolean xclsv =Boolean.valueOf( MasterDictionaryXmlParser.getTextValueOfFirstMatchingNode(oType, kExclusiveAttribute) );
		List <MicroLinkValue> theMicroLinkValues = new ArrayList <MicroLinkValue>();
		for(Node eVal : oType.selectNodes( kBitFieldValue )){
			int enumValIndex = Integer.parseInt(MasterDictionaryXmlParser.getTextValueOfFirstMatchingNode(eVal, kBitFieldIndexAttribute));
			String valName =MasterDictionaryXmlParser.getTextValueOfFirstMatchingNode(eVal, kNameAttribute);
			String description =MasterDictionaryXmlParser.getTextValueOfFirstMatchingNode(eVal, kDescriptionTextAttribute);
			MicroLinkValue enumValue = new MicroLinkValue(enumValIndex, valName, description);
			theMicroLinkValues.add(enumValue);
		}
		// Bit values are parsed like enum values but keyed by bitFieldIndex; the descriptor starts
		// from the value 0.
		return new MicroLinkBitFieldDescriptor(kMaxBitfieldSize, xclsv, new ArrayList<IValue>(theMicroLinkValues), 0L);
	}

	/**
	 * Returns the text of the first node matching the path under the parent, or "" when the
	 * parent, path or match is null.
	 */
	private static String getTextValueOfFirstMatchingNode(Node parent, String path){
		String retValue = kEmptyString;
		if(parent != null && path != null){
			Node libraryXnode;
			libraryXnode = parent.selectSingleNode(path);
			if(libraryXnode != null){
				retValue= libraryXnode.getText();
			}
		}
		return retValue;
	}

}
