package com.valbeza.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
	Convenience methods for converting to and from String.
*/
public class StringConversions {

	/**
		Converts the array of String elements to a String.
		@param elements
		the elements to convert
		@return
		a String representation of the elements
	*/
	public static String fromStrings(String[] elements) {
		StringArrayString sas = new StringArrayString();
		// A null array gives an empty list, which saves as the format token alone.
		sas.setStrings(elements);
		return sas.toString();
	}

	/**
		Converts a String to an array of String elements.
		@param s
		the element in String form to convert
		@return
		the elements in an array
	*/
	public static String[] toStrings(String s) {
		StringArrayString sas = new StringArrayString();
		sas.fromString(s);
		return sas.getStrings();
	}

	/**
		Converts a Vector of elements to a String.
		@param elements
		the Vector of elements to convert
		@return
		a String representation of the elements
	*/
	public static String fromVector(Vector elements) {
		StringArrayString sas = new StringArrayString();
		sas.setVector(elements);
		return sas.toString();
	}

	/**
		Converts a String to a Vector of elements.
		@param s
		the String to convert
		@return
		the elements in a Vector
	*/
	public static Vector toVector(String s) {
		StringArrayString sas = new StringArrayString();
		sas.fromString(s);
		// The returned Vector is a copy, not the one built from the StringArrayString.
		return (Vector)sas.getVector().clone();
	}

	/**
		Converts a List of elements to a String.
	*/
	public static String fromList(java.util.List elements) {
		return fromVector(new Vector(elements));
	}

	/**
		Converts a String to a List of elements.
	*/
	public static java.util.List toList(String s) {
		return toVector(s);
	}

	/**
		Converts a PropertyList to a String.
		@param list
		the PropertyList to convert
		@return
		a String representation of the PropertyList
	*/
	public static String fromPropertyList(PropertyList list) {
		return list.toString();
	}

	/**
		Converts a String to a PropertyList
		@param s
		the String to convert
		@return
		the PropertyList
	*/
	public static PropertyList toPropertyList(String s) {
		PropertyList list = new PropertyList();
		list.fromString(s);
		return list;
	}

	/**
		Converts a Hashtable to a String.
		@param table
		the Hashtable to convert
		@return
		a String representation of the Hashtable
	*/
	public static String fromHashtable(Hashtable table) {
		PropertyList list = new PropertyList();
		for (java.util.Enumeration keys = table.keys();
			keys.hasMoreElements(); ) {
			Object attribute = keys.nextElement();
			if (attribute instanceof String) {
				Object value = table.get(attribute);
				// Values that are neither a String nor a Vector, including nested Hashtables, are
				// left out of the result.
				if (! (value instanceof String)) {
					if (value instanceof Vector) {
						// The Vector's elements are stored by their toString() text.
						value = fromVector((Vector)value);
					}
					else {
						value = null;
					}
				}
				if (value != null) {
					list.setProperty((String)attribute, (String)value);
				}
			}
		}
		return list.toString();
	}

	/**
		Converts a String to a Hashtable
		@param s
		the String to convert
		@return
		the Hashtable
	*/
	public static Hashtable toHashtable(String s) {
		PropertyList list = new PropertyList();
		list.fromString(s);
		Hashtable table = new Hashtable();
		for (Enumeration keys = list.propertyNames();
			keys.hasMoreElements(); ) {
			String attribute = (String)keys.nextElement();
			String value = list.getProperty(attribute);
			if (value != null) {
				// If the value parses as key-value pairs, it is a PropertyList.
				PropertyList p = new PropertyList();
				// fromString() returns true for any value that does not start with the list format
				// token, because no rows are parsed. Such values are stored as empty
				// PropertyLists.
				if (p.fromString(value)) {
					table.put(attribute, p);
				}
				// Otherwise try it as a Vector.
				else {
					Vector v = toVector(value);
					// An empty Vector falls through to storing the raw string.
					if ((v != null) && (v.size() > 0)) {
						table.put(attribute, v);
					}
					else {
						// It must be just a String.
						table.put(attribute, value);
					}
				}
			}
		}
		return table;
	}

	/**
		Simply returns the String passed as a parameter.
		@param s
		the parameter
		@return
		the parameter
	*/
	public static String fromString(String s) {
		return s;
	}

	/**
		Simply returns the String passed as a parameter.
		@param s
		the parameter
		@return
		the parameter
	*/
	public static String toString(String s) {
		return s;
	}

	/**
		Converts the array of characters to a String.
		@param ca
		the character array to convert
		@return
		a String representation of the array of characters
	*/
	public static String fromCharArray(char[] ca) {
		return new String(ca);
	}

	/**
		Converts a String to an array of characters.
		@param s
		the String to convert
		@return
		an array of characters
	*/
	public static char[] toCharArray(String s) {
		return s.toCharArray();
	}
}
