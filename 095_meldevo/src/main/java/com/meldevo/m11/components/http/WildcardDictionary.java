package com.meldevo.m11.components.http;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A Dictionary whose keys are patterns. Lookup returns the value of the first stored pattern that
 * matches, while put and remove work on exact keys. Keys and values are kept in two parallel
 * Vectors, and index i in one always belongs to index i in the other.
 */
public class WildcardDictionary extends Dictionary {
	
	private Vector keys         = new Vector();
	private Vector elements     = new Vector();
	/**
	 * Returns the number of elements contained in the dictionary.
	 */
	public int size() {
		// This count equals the key count because every change adds, replaces or removes at the
		// same index in both Vectors.
		return elements.size();
	}
	
	/**
	 * Returns true if the dictionary contains no elements.
	 */
	public boolean isEmpty() {
		return size() == 0;
	}
	
	/**
	 * Returns an enumeration of the keys in this dictionary.
	 *
	 * @see java.util.Enumeration
	 */
	public Enumeration keys() {
		return keys.elements();
	}
	
	/**
	 * Returns an enumeration of the values in this dictionary.
	 * Use the Enumeration methods on the returned object to fetch the elements
	 * sequentially.
	 *
	 * @see java.util.Enumeration
	 */
	public Enumeration elements() {
		return elements.elements();
	}
	
	/**
	 * Returns the element of the first stored key pattern that matches the
	 * given key.
 	 *
	 * @see java.util.Dictionary
	 */
	public synchronized Object get(Object aKey) {
		String key = (String) aKey;
		// Patterns are tried in insertion order and the first match wins. An earlier, broader
		// pattern therefore hides later, narrower ones.
		for(int i = 0; i<keys.size(); i++) {
			// The stored key is the pattern and the requested key is the text matched against it.
			// A key that is not a String throws ClassCastException.
			if(Utils.match((String) keys.elementAt(i), key)) {
				return elements.elementAt(i);
			}
		}
		return null;		
	}

	/**
	 *
	 * Puts the specified element into the dictionary, using the specified
	 * key. An element already stored under an equal key is replaced.
	 *
	 * @param aKey the specified key
	 * @param aValue the specified element
	 * @return the previous element for the key, or null if there was none
	 */
	public synchronized Object put(Object aKey, Object aValue) {
		// indexOf uses equals, not pattern matching, so a new pattern that overlaps an existing
		// one is appended after it rather than replacing it.
		int oldIdx = keys.indexOf(aKey);
		if(oldIdx != -1){
			Object oldElement = elements.elementAt(oldIdx);
			elements.setElementAt(aValue,oldIdx);
			return oldElement;
		}
		else {
			keys.addElement(aKey);
			elements.addElement(aValue);
			return null;
		}
	}

	/**
	 * Removes the element corresponding to the key. Does nothing if the
	 * key is not present.
	 *
	 * @return the element that was removed
	 */
	public synchronized Object remove(Object aKey) {
		int idx = keys.indexOf(aKey);
		if(idx != -1) {
			Object oldElement = elements.elementAt(idx);
			// Both Vectors drop the same index so that later pairs stay aligned.
			keys.removeElementAt(idx);
			elements.removeElementAt(idx);
			return oldElement;
		}
		else {
			return null;
		}
	}
}
