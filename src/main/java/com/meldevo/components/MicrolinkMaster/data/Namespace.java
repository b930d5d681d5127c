package com.meldevo.components.MicrolinkMaster.data;

import com.meldevo.components.MicrolinkMaster.util.Validator;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the collections and usages of one data dictionary namespace, each indexed twice: by name
 * and by id.
 */
public class Namespace
{

	/**
	 * Used for logging
	 */
	private static final Logger Logger = LogManager
			.getLogger(Namespace.class);

	private static final String kNEWLINE = System.getProperty("line.separator");

	/**
	 * table of collections for this namespace
	 */
	private Hashtable<String, Collection> theCollectionsTable = new Hashtable<String, Collection>();

	/**
	 * table of non-microlink usages
	 */
	private Hashtable<String, Usage> theUsagesTable = new Hashtable<String, Usage>();

	/**
	 * table of non-microlink usages keyed by id
	 */
	private Hashtable<String, Usage> theUsagesIdTable = new Hashtable<String, Usage>();

	/**
	 * table of collections for this namespace keyed by id
	 */
	private Hashtable<String, Collection> theCollectionsIDTable = new Hashtable<String, Collection>();

	/**
	 * name if any in the data dictionary
	 */
	private String theName = "";

	/**
	 * description if any in the data dictionary
	 */
	private String theDescription;

	/**
	 * id if any in the data dictionary
	 */
	private String theId;

	/**
	 * full name in dotted form
	 */
	private String theFullyQualName;

	/**
	 * fully qualified id
	 */
	private String theFquid;

	/**
	 * gets constructed with a string representing the name according to the
	 * data dictionary
	 * 
	 * @param aName
	 *            affectionate name given to the namespace embedded in the data
	 *            dictionary
	 * 
	 */
	public Namespace(String aName)
	{
		// A null name leaves the empty string, so getName and toString never return null from this
		// constructor.
		if (aName != null)
		{
			theName = aName;
		}
	}

	/**
	 * gets constructed with the id according to the data dictionary; the
	 * name is not used
	 * 
	 * @param id
	 *            id given to the namespace in the data dictionary
	 * @param aName
	 *            unused
	 * 
	 */
	public Namespace(String id, String aName)
	{
		// Only the id is kept; theName stays the empty string, so log and dump output for such a
		// namespace shows an empty name.
		if (id != null)
		{
			theId = id;
		}
	}

	/**
	 * get the affectionate name given by the data dictionary
	 * 
	 * @return String affectionate name given by the data dictionary
	 */
	public String getName()
	{
		return theName;
	}

	/**
	 * get the id given by the data dictionary
	 * 
	 * @return String the id given by the data dictionary
	 */
	public String getId()
	{
		return theId;
	}

	/**
	 * get the description contained in the data dictionary
	 * 
	 * @return String the description contained in the data dictionary
	 */
	public String getDescription()
	{
		return theDescription;
	}

	/**
	 * set the id given by the data dictionary
	 * 
	 * @param aId
	 *            the id given by the data dictionary
	 */
	public void setId(String aId)
	{
		// A null argument is ignored and the previous id is kept rather than cleared.
		if (aId != null)
		{
			theId = aId;
		}
	}

	/**
	 * set the description given by the data dictionary
	 * 
	 * @param aDescription
	 *            the description given by the data dictionary
	 */
	public void setDescription(String aDescription)
	{
		if (aDescription != null)
		{
			theDescription = aDescription;
		}
	}

	/**
	 * Add a Usage reference to a non-microlink usage defined in the
	 * usage tables
	 * 
	 * @param aUsage
	 */
	public void addUsage(Usage aUsage){
		if (aUsage != null)
		{
			Logger.trace("addUsage: " + aUsage.getName() + " to: "
					+ theName);
			// Both tables use put, so a usage with an existing name or id replaces the earlier
			// entry. A null name or id makes Hashtable throw NullPointerException.
			theUsagesTable.put(aUsage.getName(), aUsage);
			theUsagesIdTable.put(aUsage.getId(), aUsage);

		}
	}

	/**
	 * Add a Collection reference to a non-microlink Collection defined in the
	 * collection tables
	 * 
	 * @param aCollection
	 * @throws Exception 
	 */
	public void addCollection(Collection aCollection) throws Exception{
		if (aCollection != null)
		{
			// Entries with the same name or id are overwritten, and a null name or id throws
			// NullPointerException from Hashtable.
			theCollectionsTable.put(aCollection.getName(), aCollection);
			theCollectionsIDTable.put(aCollection.getId(), aCollection);

			Logger.trace("addCollection: checking:");
			// Reads the entry back by name as a check; Validator throws if the lookup fails, so an
			// empty name makes this method throw after the put has already happened.
			Collection rc = getCollection(aCollection.getName());
			Validator.nullObject("Collection", rc);
			Logger.trace(rc.toString());

		}
	}

	/**
	 * merge this namespace with the one passed adding in all of
	 * the collections and usages
	 * 
	 * @param that Namespace
	 * @return boolean true if successful
	 */
	public boolean copyNamespace(Namespace that)
	{
		// rc is never changed, so success returns true and every failure path returns early with
		// false.
		boolean rc = true;
		if (that == null)
		{
			return false;
		}
		// Iteration order of a Hashtable is unspecified, so the order in which collections are
		// merged is not stable.
		Enumeration e = that.theCollectionsTable.elements();
		Logger.trace("Namespace:addNamespace: loading collections");
		while (e.hasMoreElements())
		{
			Collection coll = (Collection) e.nextElement();

			Logger.trace("Namespace:addNamespace: adding Collection: "
					+ coll.getName());

			try
			{
				addCollection(coll);
			} 
			catch (Exception ex)
			{
				Logger.error("Namespace:addNamespace: error adding collection");
				// Collections merged before the failure stay in this namespace, and no usages are
				// copied.
				return false;
			}
			Logger.trace("Namespace:addNamespace: added Collection: "
					+ coll.getName());
		}
		Logger.trace("Namespace:addNamespace: adding usages");
		// Only the name-keyed table is walked; addUsage fills the id table again from each usage's
		// own id.
		Enumeration eu = that.theUsagesTable.elements();
		Usage usage = null;
		Logger.trace("Namespace:addNamespace: loading usages");
		while (eu.hasMoreElements())
		{
			usage = (Usage) eu.nextElement();
			Logger.trace("Namespace:addNamespace: adding Usage: "
					+ usage.getName());
			try
			{
				addUsage(usage);

			} 
			catch (Exception ue)
			{
				Logger.trace("Skipping usage : " + usage.getName()
						+ " because of errors.");
				// Usages added before the failure stay in place; the merge is not rolled back.
				return false;
			}

			Logger.trace("Namespace:addNamespace: added Usage: "
					+ usage.getName());
		}

		return rc;
	}

	/**
	 * Method getUsage
	 * 
	 * @param aUsageName
	 * @return Usage
	 * @throws Exception 
	 */
	public Usage getUsage(String aUsageName)throws Exception
	{
		// Throws for a null or empty name instead of returning null; a missing name returns null.
		Validator.nullOrZeroLengthString("UsageName", aUsageName);
		Usage rc = null;

		rc = theUsagesTable.get(aUsageName);
		return rc;

	}

	/**
	 * Method getUsageById
	 * 
	 * @param aId
	 * @return Usage
	 * @throws Exception 
	 */
	public Usage getUsageById(String aId)throws Exception
	{
		Validator.nullOrZeroLengthString("UsageId", aId);
		Usage rc = null;

		rc = theUsagesIdTable.get(aId);
		return rc;

	}

	/**
	 * Look up a Collection by name in the collection table
	 * 
	 * @param aCollectionName
	 * @return Collection
	 * @throws Exception 
	 */
	public Collection getCollection(String aCollectionName)throws Exception
	{
		Validator.nullOrZeroLengthString("CollectionName", aCollectionName);
		Logger.trace("Namespace:getCollection: dumping collections:");
		// Builds a full dump of every collection on each lookup, even when trace logging is off,
		// since the string is made before the logger call.
		Logger.trace(dumpCollections());
		Collection coll = null;

		coll = theCollectionsTable.get(aCollectionName);
		if (coll != null)
		{
			Logger.trace("Namespace:getCollection: rc.toString:"
					+ kNEWLINE + coll.toString());
			// This is a reference comparison, not equals, so the message only logs when the caller
			// passed the same String object that was used as the key.
			if (coll.getName() == aCollectionName)
			{
				Logger.trace("Namespace:getCollection: found: "
						+ coll.getName());
			}
		}
		return coll;
	}

	/**
	 * Method dumpCollections
	 * 
	 * @return String
	 */
	public String dumpCollections()
	{
		StringBuffer sb = new StringBuffer();
		Enumeration keys = theCollectionsTable.keys();
		Collection coll = null;
		String key = "X";
		sb.append("Namespace: \"").append(theName).append("\" has Collections:").append(kNEWLINE);
		while (keys.hasMoreElements())
		{
			key = (String) keys.nextElement();
			coll = theCollectionsTable.get(key);
			// Each collection's toString is appended with no separator added here.
			sb.append(coll.toString());
		}
		return sb.toString();
	}

	/**
	 * Method dumpUsages
	 * 
	 * @return String
	 */
	public String dumpUsages()
	{
		StringBuffer sb = new StringBuffer();
		Enumeration keys = theUsagesTable.keys();
		Usage u = null;
		String key = null;
		sb.append("Namespace: \"").append(theName).append("\" has Usages:").append(kNEWLINE);
		while (keys.hasMoreElements())
		{
			key = (String) keys.nextElement();
			Logger.debug("key:" + key);
			u = theUsagesTable.get(key);
			sb.append(u.toString());
		}
		return sb.toString();
	}

	/**
	 * Method getUsages
	 * 
	 * @return Hashtable of usages keyed by name
	 */
	public Hashtable<String, Usage> getUsages()
	{

		// Returns the live table, so changes by the caller change this namespace; the id table is
		// not updated along with it.
		return theUsagesTable;

	}

	/**
	 * Method getCollections
	 * 
	 * @return Hashtable of collections keyed by name
	 */
	public Hashtable<String, Collection> getCollections()
	{

		// Returns the live table; changes by the caller bypass the id-keyed table.
		return theCollectionsTable;

	}

	/**
	 * Method setFqn
	 * 
	 * @param aFqn
	 */
	public void setFqn(String aFqn)
	{
		theFullyQualName = aFqn;
	}

	/**
	 * Method setFquid
	 * 
	 * @param aFquid
	 */
	public void setFquid(String aFquid)
	{
		theFquid = aFquid;
	}

	public String toString()
	{
		return theName;
	}
}
