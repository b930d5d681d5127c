/*
 * Collects XML tag names as string constants, so each caller spells a tag the same way. Most
 * constants share their name with their value, but several differ. Two pairs hold the same string,
 * so a value alone cannot tell which constant it came from. XML names are case-sensitive, so each
 * value must match the document's spelling exactly.
 */
package com.meldevo.components.MicrolinkMaster.util;

/**
 * This class is used to store the set of all XML tags.
 */
final public class XmlTag
{
    /**
     * AsiConfig is the only value here that begins with a capital letter. The three asi constants
     * after it drop the prefix in their values; asiFtpPath, for example, is ftpPath.
     */
    static final public String asiConfig = "AsiConfig";
    static final public String asiMaxTableSize = "maxTableSize";
    static final public String asiDefaultRefreshInterval = "defaultRefreshInterval";
    static final public String asiFtpPath = "ftpPath";
    static final public String config = "config";
    static final public String baudRate = "baudRate";
    static final public String bitRate = "bitRate";
    static final public String dll = "dll";
    static final public String factoryMode = "factoryMode";
    static final public String linkMode = "linkMode";
    static final public String port = "port";
    static final public String canAddress = "canAddress";
    static final public String sourcePort = "sourcePort";
    static final public String destinationPort = "destinationPort";
    static final public String communicationTransport = "communicationTransport";
    /**
     * The constant name is shortened but the value is spelled out: authUsages holds
     * authenticationUsages.
     */
    static final public String authUsages = "authenticationUsages";
    static final public String serialNumberUsage = "serialNumberUsage";
    static final public String masterPWUsage = "masterPWUsage";
    static final public String slavePWUsage = "slavePWUsage";
    static final public String authStatusUsage = "authStatusUsage";
    static final public String authVersionUsage = "authVersionUsage";
    static final public String dictionary = "dictionary";
    static final public String factory = "factory";
    static final public String master = "master";
    static final public String enableFactReadWrite = "enableFactReadWrite";
    static final public String interRowDelay = "interRowDelay";
    static final public String tclScript = "tclScript";
    /**
     * The tclScript_ prefix exists only in the constant names. The values are bare, so
     * tclScript_name holds the same string as name below.
     */
    static final public String tclScript_loadOnStartup = "loadOnStartup";
    static final public String tclScript_name = "name";
    static final public String tclScript_saveOnExit = "saveOnExit";
    /**
     * The message flags pair up by level: Debug and Info have both an enable and a log form, while
     * ErrorOnly and Critical have only an enable form.
     */
    static final public String enableDebugMessages = "enableDebugMessages";
    static final public String enableInfoMessages = "enableInfoMessages";
    static final public String enableErrorOnlyLog = "enableErrorOnlyLog";
    static final public String enableCriticalMessages = "enableCriticalMessages";
    static final public String logDebugMessages = "logDebugMessages";
    static final public String logInfoMessages = "logInfoMessages";
    static final public String series = "series";
    static final public String access = "access";
    /**
     * The two values spell the same prefix differently, binary in one and bin in the other.
     */
    static final public String binaryPointInteger = "binaryPointInteger";
    static final public String binPointLocation = "binPointLocation";
    static final public String bitField = "bitField";
    /**
     * This is the one bitField constant whose value drops the prefix: it is just exclusive, while
     * bitFieldIndex and bitFieldValue keep theirs.
     */
    static final public String bitFieldExclusive = "exclusive";
    static final public String bitFieldIndex = "bitFieldIndex";
    static final public String bitFieldValue = "bitFieldValue";
    /**
     * collection, collectionArray, namespace, size and atomic are also field names in BlobTag.
     * Here they hold tag strings, not the integer tag bytes kept there.
     */
    static final public String collection = "collection";
    static final public String collectionArray = "collectionArray";
    static final public String collections = "collections";
    static final public String comment = "comment";
    static final public String date = "date";
    static final public String day = "day";
    static final public String description = "description";
    /**
     * descriptorDefault and descriptorLimits sit here, but the other descriptor names come much
     * later, so the list is not grouped by prefix.
     */
    static final public String descriptorDefault = "descriptorDefault";
    static final public String descriptorLimits = "descriptorLimits";
    static final public String displayDecPointLocation = "displayDecPointLocation";
    static final public String displayUnits = "displayUnits";
    static final public String enumeration = "enumeration";
    static final public String enumIndex = "enumIndex";
    static final public String enumValue = "enumValue";
    static final public String enumStartIndex = "enumStartIndex";
    static final public String enumEndIndex = "enumEndIndex";
    static final public String enumRange = "enumRange";
    static final public String firstName = "firstName";
    static final public String history = "history";
    static final public String idHex = "idHex";
    static final public String idOperatorHex = "idOperatorHex";
    static final public String lastName = "lastName";
    static final public String mode = "mode";
    static final public String month = "month";
    /**
     * The same string is also held by tclScript_name.
     */
    static final public String name = "name";
    static final public String namespace = "namespace";
    static final public String namespaces = "namespaces";
    static final public String operators = "operators";
    static final public String person = "person";
    static final public String size = "size";
    static final public String maxSize = "maxSize";
    static final public String string = "string";
    static final public String text = "text";
    static final public String type = "type";
    static final public String ulDictVersion = "ulDictVersion";
    static final public String ulDictLanguageVersion = "ulDictLanguageVersion";
    /**
     * The value is seriesId, the same as the seriesId constant further down, not a string that
     * starts with ul.
     */
    static final public String ulSeries = "seriesId";
    static final public String universal = "universal";
    static final public String usage = "usage";
    static final public String usageName = "usageName";
    static final public String usages = "usages";
    static final public String year = "year";
    static final public String binary = "binary";
    static final public String atomic = "atomic";
    static final public String bitMaskHex = "bitMaskHex";
    static final public String classification = "classification";
    static final public String classifications = "classifications";
    static final public String constraints = "constraints";
    static final public String data = "data";
    static final public String defaultConstraint = "defaultConstraint";
    static final public String describedDataStartRow = "describedDataStartRow";
    static final public String describedDataStartOffset = "describedDataStartOffset";
    static final public String descriptorHeaderString = "descriptorHeaderString";
    /**
     * descriptorNop and descriptorPresent sit here, while descriptorSkip follows a few lines
     * later.
     */
    static final public String descriptorNop = "descriptorNop";
    static final public String descriptorPresent = "descriptorPresent";
    static final public String firmwareUpdateNeeded = "firmwareUpdateNeeded";
    static final public String suspendSupported = "suspendSupported";
    static final public String descriptorSkip = "descriptorSkip";
    static final public String lengthOfRow = "lengthOfRow";
    static final public String limits = "limits";
    static final public String restrictions = "restrictions";
    static final public String maxHex = "maxHex";
    static final public String minHex = "minHex";
    static final public String model = "model";
    static final public String numberOfRows = "numberOfRows";
    static final public String options = "options";
    static final public String protocolVersion = "protocolVersion";
    static final public String revision = "revision";
    static final public String scripts = "scripts";
    static final public String scriptName = "scriptName";
    static final public String seriesDataVersion = "seriesDataVersion";
    /**
     * This holds the same string as ulSeries above.
     */
    static final public String seriesId = "seriesId";
    static final public String supports = "supports";
    static final public String ulHeader = "ulHeader";
    static final public String ulFlags = "ulFlags";
    static final public String authenticationRequired = "authenticationRequired";
    static final public String implicitByteStuffing = "implicitByteStuffing";
    static final public String undescribedDataByteHex = "undescribedDataByteHex";
    static final public String undescribedDataSize = "undescribedDataSize";
    /**
     * Each initVal name ends in a type word: BinaryPointIntegerHex, String, Enumeration and
     * BitFieldHex. A fifth one, initValBinaryHex, appears further down.
     */
    static final public String initValBinaryPointIntegerHex = "initValBinaryPointIntegerHex";
    static final public String initValString = "initValString";
    static final public String initValEnumeration = "initValEnumeration";
    static final public String initValBitFieldHex = "initValBitFieldHex";
    /**
     * conditionalElse and conditionalOtherwise are separate strings, so each has to be matched on
     * its own.
     */
    static final public String conditionalDescriptor = "conditionalDescriptor";
    static final public String conditionalElse = "conditionalElse";
    static final public String conditionalOtherwise = "conditionalOtherwise";
    /**
     * The constant reads seriesFileVersion, but the value is ulSeriesVersion.
     */
    static final public String seriesFileVersion = "ulSeriesVersion";
    static final public String initValBinaryHex = "initValBinaryHex";
    /**
     * The two minimum-version names differ only in Master versus Factory, matching the master and
     * factory names earlier in the list.
     */
    static final public String minReqUlDictMasterVersion = "minReqUlDictMasterVersion";
    static final public String minReqUlDictFactoryVersion = "minReqUlDictFactoryVersion";
}
