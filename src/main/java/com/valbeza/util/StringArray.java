package com.valbeza.util;

import com.valbeza.ui.UiUtilities;

import java.awt.List;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.ListModel;

/**
	This class provides the capability to Store strings in an array.
	<P>
	The strings are set, retrieved, added and deleted via an index
	starting at 0.
	<P>
	The number of strings will grow automatically as required and
	initially has an array length of DeltaStrings elements.
	When the array is full, the length of the array is increased to the
	current length plus DeltaStrings.
	<P>
	This class is thread-safe for individual operations such as get and
	set.
*/
public class StringArray {

	/**
	 * The grow step is 2000, so the capacity goes 2000, 4000 and so on. After setStrings() it
	 * becomes the array's length plus 2000.
	 */
	protected int DeltaStrings;
	protected String[]strings;
	/**
	 * Slots from count onward may still hold old references. Only indexes below count are valid
	 * items.
	 */
	protected int count;

	/**
		Allocates/Reallocates a string array of maximum length DeltaStrings.
		Initializes the count to zero.
	*/
	void resetStrings() {
		strings = new String[DeltaStrings];
		count = 0;
	}

	/**
		Gets the specified item from the array (starting at 0).
		@param index
		the item index relative to 0
		@return
		the string indexed or null for invalid index values
	*/
	public synchronized String getItem(int index) {
		String s;
		if ( (index >= 0) && (index < count)) {
			// A slot below count can be null, which setItem() can leave as a gap; that gives null.
			s = (strings[index] != null) ? new String(strings[index]) : null;
		}
		else {
			s = null;
		}
		return s;
	}

	/**
		Gets the specified item from the array (starting at 0).
		@param index
		the item index relative to 0
		@return
		the boolean represented by the string or false for invalid index values
	*/
	public synchronized boolean getBooleanItem(int index) {
		boolean result = false;
		String s = getItem(index);
		// Exact, case-sensitive match with "true". Any other text, or an invalid index, gives
		// false.
		if ((s != null) && s.equals(String.valueOf(true))) {
			result = true;
		}
		return result;
	}

	/**
		Sets the specified item in the array (starting at 0).
		If the index is greater than the current count of elements in the
		string array, the count is set accordingly.
		@param index
		the item index relative to 0
		@param s
		the new string to set
		@return
		true if successful, false for invalid index values
	*/
	public synchronized boolean setItem(int index, String s) {
		boolean result;
		// Bounded by the array's capacity, not by count, and never grows the array. Setting index
		// 5 while count is 2 makes count 6 and leaves slots 2 to 4 unset.
		if ( (index >= 0) && (index < strings.length)) {
			result = true;
			strings[index] = new String(s);
			if (count <= index) {
				count = index+1;
			}
		}
		else {
			result = false;
		}
		return result;
	}

	/**
		Sets the specified item in the array (starting at 0).
		If the index is greater than the current count of elements in the
		string array, the count is set accordingly.
		@param index
		the item index relative to 0
		@param b
		the boolean to set
		@return
		true if successful, false for invalid index values
	*/
	public synchronized boolean setItem(int index, boolean b) {
		return setItem(index, String.valueOf(b));
	}

	/**
		Adds the specified item to the array (starting at 0).
		The length of the string array is increased as necessary.
		@param s
		the string to set
		@return
		true if successful
	*/
	public synchronized boolean addItem(String s) {
		boolean result = true;
		// Grows first, so the else branch is reached only if allocating the larger array fails to
		// make room.
		checkArraySpace();
		if (count < strings.length) {
			result = true;
			strings[count++] = new String(s);
		}
		else {
			result = false;
		}
		return result;
	}

	/**
		Adds the specified item to the array (starting at 0).
		The length of the string array is increased as necessary.
		@param b
		the boolean to add
		@return
		true if successful
	*/
	public synchronized boolean addItem(boolean b) {
		return addItem(String.valueOf(b));
	}

	/**
		Deletes the specified item from the array (starting at 0).
		@param index
		the index of the item to delete
		@return
		true if successful, false for invalid index values
	*/
	public synchronized boolean deleteItem(int index) {
		boolean result;
		if ( (index >= 0) && (index < count)) {
			result=true;
			// Shifts later items down by one. The old last slot keeps its reference until it is
			// overwritten.
			for (int i=index; (i+1) < count; i++) {
				strings[i] = strings[i+1];
			}
			count--;
		}
		else {
			result = false;
		}
		return result;
	}

	/**
		Get the number of items set in the array.
		@return
		the count
	*/
	public synchronized int getCount() {
		return count;
	}

	/**
		Show the items in the array in a List.
		@param listField
		the List in which to display the array items
	*/
	public synchronized void showList(List listField) {
		// Replaces the AWT list's contents rather than appending to them.
		listField.removeAll();
		for (int i = 0; i < count; i++) {
			listField.addItem(strings[i]);
		}
	}

	/**
		Show the items in the array in a JList.
		@param listField
		the List in which to display the array items
	*/
	public synchronized void showList(JList listField) {
		UiUtilities.update(listField, getVector());
	}

	/**
		Set the items in the array from the items in the specified List.
		@param listField
		the List from which to set the array items
	*/
	public synchronized void setItems(List listField) {
		setStrings(listField.getItems());
	}

	/**
		Set the items in the array from the items in the specified List.
		@param listField
		the List from which to set the array items
	*/
	public synchronized void setItems(JList listField) {
		ListModel model = listField.getModel();
		int size = model.getSize();
		Vector newStrings = new Vector();
		for (int i = 0; i < size; i++) {
			// toString() is called on each element, so a null element throws. Non-String items are
			// stored as their text.
			String s = model.getElementAt(i).toString();
			if (s != null) {
				newStrings.addElement(s);
			}
		}
		setVector(newStrings);
	}

	/**
		Sets the items from the array specified.
		@param newStrings
		the array from which to copy items.
	*/
	public synchronized void setStrings(String[] newStrings) {
		if (newStrings != null) {
			// The array is sized exactly to the input. The next addItem() therefore grows it by
			// DeltaStrings.
			int len = count = newStrings.length;
			strings = new String[len];
			for (int i = 0; i < len; i++) {
				strings[i] = new String(newStrings[i]);
			}
		}
		else {
			resetStrings();
		}
	}

	/**
		Sets the items from the specified list to the array.
	*/
	public synchronized void setList(java.util.List newStrings) {
		setVector(new Vector(newStrings));
	}

	/**
		Gets the items from the array specified.
		@return
		a new array with all the items in this objects array
	*/
	public synchronized String[] getStrings() {
		String[] newStrings = new String[count];
		for (int i = 0; i < count; i++) {
			newStrings[i] = (strings[i] != null) ? new String(strings[i]) : null;
		}
		return newStrings;
	}

	/**
		Sets the items from the specified vector to the array.
		@param newStrings
		the vector from which to copy the entries
	*/
	public synchronized void setVector(Vector newStrings) {
		// Replaces all current items. Items are appended in the Vector's order, growing as needed.
		resetStrings();
		Enumeration e = newStrings.elements();
		while (e.hasMoreElements()) {
			addItem(e.nextElement().toString());
		}
	}

	/**
		Gets the items from the array specified.
		@return
		a new vector with all the items in this objects array
	*/
	public synchronized Vector getVector() {
		Vector newStrings = new Vector();
		for (int i = 0; i < count; i++) {
			// The returned Vector is new, but its elements are the same String objects held here.
			newStrings.addElement(strings[i]);
		}
		return newStrings;
	}

	protected void checkArraySpace() {
			// Grows only when full, copying the count items into an array DeltaStrings larger.
			if (count >= strings.length) {
				String[] newStrings = new String[count + DeltaStrings];
				for (int i = 0; i < count; i++) {
					newStrings[i] = strings[i];
				}
				strings = newStrings;
			}
	}

	// Fields *******************************************

	private final void initFields() {
		DeltaStrings = 2000;
	}


	// Constructors *************************************

	public StringArray() {
		initFields();
		resetStrings();
	}
}
