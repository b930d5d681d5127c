package com.meldevo.components.MicrolinkMaster.data;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * The MicroLink data dictionary: the namespaces, with their collections and usages, that the
 * master and the factory dictionary files define. A series file names usages and collections
 * by name and takes their ids, sizes and value types from here. A file of the same name in both
 * dictionaries adds to the namespace already read.
 *
 * The file is the master dictionary's XML (as MasterDictionaryXmlParser reads it too):
 * <pre>
 * &lt;ulDictionary&gt;
 *   &lt;ulDictVersion&gt;63&lt;/ulDictVersion&gt;  (a factory dictionary: &lt;ulDictFactorySeriesVersion&gt;)
 *   &lt;namespace&gt;&lt;idHex&gt;01&lt;/idHex&gt;&lt;name&gt;ups&lt;/name&gt;
 *     &lt;collection&gt;&lt;idHex&gt;05&lt;/idHex&gt;&lt;name&gt;battery&lt;/name&gt;&lt;/collection&gt;
 *     &lt;usage&gt;&lt;idHex&gt;0A&lt;/idHex&gt;&lt;name&gt;runtime&lt;/name&gt;&lt;access&gt;R&lt;/access&gt;
 *       &lt;description&gt;&lt;text&gt;...&lt;/text&gt;&lt;/description&gt;
 *       &lt;type&gt;one of:
 *         &lt;binaryPointInteger&gt;&lt;size/&gt;&lt;mode&gt;signed|unsigned&lt;/mode&gt;&lt;binPointLocation/&gt;&lt;displayUnits/&gt;&lt;displayDecPointLocation/&gt;
 *         &lt;enumeration&gt;&lt;size/&gt;&lt;enumValue&gt;&lt;enumIndex/&gt;&lt;name/&gt;&lt;description&gt;&lt;text/&gt;&lt;/description&gt;&lt;/enumValue&gt;...
 *                       &lt;enumRange&gt;&lt;enumStartIndex/&gt;&lt;enumEndIndex/&gt;&lt;description&gt;&lt;text/&gt;&lt;/description&gt;&lt;/enumRange&gt;
 *         &lt;bitField&gt;&lt;size/&gt;&lt;exclusive/&gt;&lt;bitFieldValue&gt;&lt;bitFieldIndex/&gt;&lt;name/&gt;&lt;description&gt;&lt;text/&gt;&lt;/description&gt;&lt;/bitFieldValue&gt;...
 *         &lt;string&gt;&lt;maxSize/&gt;&lt;encoding/&gt;,  &lt;binaryPointString&gt;&lt;maxSize/&gt;,  &lt;binary&gt;&lt;maxSize/&gt;
 *       &lt;/type&gt;&lt;/usage&gt;
 *   &lt;/namespace&gt;
 * &lt;/ulDictionary&gt;
 * </pre>
 */
public class DataDictionary
{
	private static final Logger Logger = LogManager.getLogger(DataDictionary.class);

	/** The namespaces by name. */
	public Hashtable<String, Namespace> theNamespaces = new Hashtable<String, Namespace>();
	/**
	 * These stay "0" until a file gives them; a later file that gives them overwrites them.
	 */
	public String ulDictMasterVersion = "0";
	public String ulDictFactorySeriesVersion = "0";

	public DataDictionary()
	{
	}

	/** Reads a dictionary file; what fails is added to theExceptions. */
	public void parseDictionaryFile(String aFileName, Vector<Throwable> theExceptions)
	{
		try
		{
			// A file that cannot be read is recorded and not thrown, so the caller can go on to
			// the other dictionary file.
			parseDictionaryFile(new SAXBuilder().build(new File(aFileName)), theExceptions);
		}
		catch (Exception e)
		{
			Logger.error("parseDictionaryFile: " + aFileName + ": " + e.getMessage());
			theExceptions.add(e);
		}
	}

	/** Reads a dictionary document; what fails is added to theExceptions. */
	public void parseDictionaryFile(Document aDocument, Vector<Throwable> theExceptions)
	{
		Element root = aDocument.getRootElement();
		// Each version changes only when this file carries it, so a file without it keeps the
		// earlier file's value.
		if (root.getChildTextTrim("ulDictVersion") != null)
		{
			ulDictMasterVersion = root.getChildTextTrim("ulDictVersion");
		}
		if (root.getChildTextTrim("ulDictFactorySeriesVersion") != null)
		{
			ulDictFactorySeriesVersion = root.getChildTextTrim("ulDictFactorySeriesVersion");
		}
		Iterator namespaces = root.getChildren("namespace").iterator();
		while (namespaces.hasNext())
		{
			// Each namespace has its own try, so one that fails does not stop the ones after it.
			try
			{
				Namespace ns = parseNamespace((Element) namespaces.next(), theExceptions);
				// The first namespace read under a name stays in the table, and a later one of the
				// same name is merged into it.
				Namespace known = theNamespaces.get(ns.getName());
				if (known == null)
				{
					theNamespaces.put(ns.getName(), ns);
				}
				else
				{
					known.copyNamespace(ns);
				}
			}
			catch (Exception e)
			{
				theExceptions.add(e);
			}
		}
	}

	private Namespace parseNamespace(Element aNamespaceElt, Vector<Throwable> theExceptions)
		throws Exception
	{
		Namespace ns = new Namespace(aNamespaceElt.getChildTextTrim("name"));
		ns.setId(aNamespaceElt.getChildTextTrim("idHex"));
		ns.setDescription(getDescription(aNamespaceElt));
		Iterator collections = aNamespaceElt.getChildren("collection").iterator();
		while (collections.hasNext())
		{
			Element collectionElt = (Element) collections.next();
			Collection collection = new Collection();
			collection.setName(collectionElt.getChildTextTrim("name"));
			collection.setId(collectionElt.getChildTextTrim("idHex"));
			collection.setDescription(getDescription(collectionElt));
			ns.addCollection(collection);
		}
		Iterator usages = aNamespaceElt.getChildren("usage").iterator();
		while (usages.hasNext())
		{
			Element usageElt = (Element) usages.next();
			// A usage that fails is logged and skipped; the namespace is still kept with its other
			// usages.
			try
			{
				ns.addUsage(parseUsage(usageElt));
			}
			catch (Exception e)
			{
				Logger.error("usage " + usageElt.getChildTextTrim("name") + " of namespace " + ns.getName() + ": " + e.getMessage());
				theExceptions.add(e);
			}
		}
		return ns;
	}

	private Usage parseUsage(Element aUsageElt)
		throws Exception
	{
		String name = aUsageElt.getChildTextTrim("name");
		String description = getDescription(aUsageElt);
		// With no description text, the usage's name serves as its description.
		Usage u = new Usage(name, (description == null) ? name : description, aUsageElt.getChildTextTrim("idHex"));
		u.setAccess(aUsageElt.getChildTextTrim("access"));
		Element typeElt = aUsageElt.getChild("type");
		if (typeElt == null)
		{
			throw new Exception("usage " + name + " has no type");
		}
		IMicroLinkDataType value = null;
		Element t;
		// The first type child found, in this order, decides the kind. Absent sizes default to 2
		// for integers, enumerations and bit fields, 32 for strings and binaries, and 16 for
		// binary point strings.
		if ((t = typeElt.getChild("binaryPointInteger")) != null)
		{
			// Signed only when the mode is exactly "signed"; any other text, or none, gives
			// unsigned.
			MicroLinkBinaryPointInteger bpi = new MicroLinkBinaryPointInteger(getInt(t, "size", 2), "signed".equals(t.getChildTextTrim("mode")));
			bpi.setBinaryPointInformation(getInt(t, "binPointLocation", 0), getInt(t, "displayDecPointLocation", 0));
			u.setUnits(t.getChildTextTrim("displayUnits"));
			value = bpi;
		}
		else if ((t = typeElt.getChild("enumeration")) != null)
		{
			MicroLinkEnum enumeration = new MicroLinkEnum(getInt(t, "size", 2));
			Iterator values = t.getChildren("enumValue").iterator();
			while (values.hasNext())
			{
				Element v = (Element) values.next();
				// A missing description becomes the text "null" through String.valueOf.
				enumeration.addEnumValueInfo(v.getChildTextTrim("enumIndex"), v.getChildTextTrim("name"), String.valueOf(getDescription(v)));
			}
			Iterator ranges = t.getChildren("enumRange").iterator();
			while (ranges.hasNext())
			{
				Element r = (Element) ranges.next();
				enumeration.addEnumRangeInfo(r.getChildTextTrim("enumStartIndex"), r.getChildTextTrim("enumEndIndex"), String.valueOf(getDescription(r)));
			}
			value = enumeration;
		}
		else if ((t = typeElt.getChild("bitField")) != null)
		{
			// Exclusive only when the text is "true" in any case; absent or other text gives
			// false.
			MicroLinkBitfield bitField = new MicroLinkBitfield(getInt(t, "size", 2), Boolean.valueOf(t.getChildTextTrim("exclusive")).booleanValue());
			Iterator bits = t.getChildren("bitFieldValue").iterator();
			while (bits.hasNext())
			{
				Element b = (Element) bits.next();
				bitField.addBitInfo(new BitFieldValue(getInt(b, "bitFieldIndex", 0), b.getChildTextTrim("name"), String.valueOf(getDescription(b))));
			}
			value = bitField;
		}
		else if ((t = typeElt.getChild("string")) != null)
		{
			value = new MicroLinkString(getInt(t, "maxSize", 32));
		}
		else if ((t = typeElt.getChild("binaryPointString")) != null)
		{
			value = new MicroLinkBinaryPointString(getInt(t, "maxSize", 16));
		}
		else if ((t = typeElt.getChild("binary")) != null)
		{
			value = new MicroLinkBinary(getInt(t, "maxSize", 32));
		}
		else
		{
			throw new Exception("usage " + name + " has a type this dictionary does not know");
		}
		u.populate(value);
		// The size is kept as the decimal string of the value's size in bytes.
		u.setSize(String.valueOf(value.getSize()));
		return u;
	}

	private static int getInt(Element anElt, String aChild, int aDefault)
	{
		String text = anElt.getChildTextTrim(aChild);
		// Absent or empty text gives the default. Non-numeric text throws NumberFormatException,
		// which fails only that usage.
		return ((text == null) || (text.length() == 0)) ? aDefault : Integer.parseInt(text);
	}

	private static String getDescription(Element anElt)
	{
		Element description = anElt.getChild("description");
		return (description == null) ? null : description.getChildTextTrim("text");
	}

	/** Gives the namespace the id and description of the dictionary's namespace of its name. */
	public boolean lookupNamespace(Namespace aNamespace)
	{
		// Only the id and description are copied, not the collections or usages.
		Namespace known = theNamespaces.get(aNamespace.getName());
		if (known == null)
		{
			Logger.error("lookupNamespace: no namespace " + aNamespace.getName());
			return false;
		}
		aNamespace.setId(known.getId());
		aNamespace.setDescription(known.getDescription());
		return true;
	}

	/** Gives the collection (or collection array) the id and description of the namespace's collection of its name. */
	public boolean lookupCollection(Collection aCollection, String aNamespaceName)
		throws Exception
	{
		Namespace ns = theNamespaces.get(aNamespaceName);
		// A missing namespace or collection gives false without logging.
		Collection known = (ns == null) ? null : ns.getCollection(aCollection.getName());
		if (known == null)
		{
			return false;
		}
		aCollection.setId(known.getId());
		aCollection.setDescription(known.getDescription());
		return true;
	}

	/** Fills the usage, found by its name in the namespace, from the dictionary, with a value of its own. */
	public boolean lookupUsage(Usage aUsage, String aNamespaceName)
		throws Exception
	{
		Namespace ns = theNamespaces.get(aNamespaceName);
		return fill(aUsage, (ns == null) ? null : ns.getUsage(aUsage.getName()));
	}

	/** Fills the usage, found by its id in the namespace, from the dictionary, with a value of its own. */
	public boolean lookupUsageById(Usage aUsage, String aNamespaceName)
		throws Exception
	{
		Namespace ns = theNamespaces.get(aNamespaceName);
		// On a match the usage takes the dictionary's name before it is filled.
		Usage known = (ns == null) ? null : ns.getUsageById(aUsage.getId());
		if (known != null)
		{
			aUsage.setName(known.getName());
		}
		return fill(aUsage, known);
	}

	private boolean fill(Usage aUsage, Usage aKnownUsage)
		throws Exception
	{
		if (aKnownUsage == null)
		{
			return false;
		}
		aUsage.copyDictionaryUsage(aKnownUsage);
		// The usage gets a clone of the dictionary's value rather than the dictionary's own
		// object.
		aUsage.populate((IMicroLinkDataType) aKnownUsage.getDataObject().clone());
		return true;
	}
}
