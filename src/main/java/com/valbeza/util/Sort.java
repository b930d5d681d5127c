package com.valbeza.util;

import java.awt.List;
import java.util.Enumeration;
import java.util.Vector;

/**
 <p>
 The Sort class is a static utility class to provide sorting for a variety of data types.  
 </p>
 <p>
 Documentation:<br>
  JavaDoc is available for methods which access the class's data.
 </p>
 <p>
 Execution:<br>
  As a generic library, this class has no execution of its own.
 </p>
 */
public class Sort {


  /**
   Sorts the given array of strings into ascending order.
   The original array is modified as a result.
   <p>
   The array must be initialized.
   @param array A string array
   Changes the order of the strings in the array.
   */
  public static synchronized void strings(String[] array) {
    // A null array throws here before sort's own null check is reached.
    sort(array, array.length);
  }


  /**
   Sorts the first count strings of the given array into ascending order.
   The original array is modified as a result.
   <p>
   The array must be initialized.
   @param array A string array
   @param count The number of elements in the array to be sorted.
   Changes the order of the strings in the array.
   */
  public static synchronized void strings(String[] array, int count) {
    sort(array, count);
  }


  /**
   Sorts the given array of strings into ascending order,
   and then replaces the original vector with the result.
   <p>
   The vector must be initialized, or nothing happens.
   If the first element of the vector is not a String, nothing happens.
   @param vector A vector filled with strings
   Changes the order of the elements in the array.
   */
  public static synchronized void vector(Vector vector) {
    // Only the first element's type is checked; later elements are copied with toString, so
    // non-strings come back as their string form.
    if (vector != null && vector.size() > 0) {

      // Put the vector elements in an array to allow us to sort
      if (vector.elementAt(0) instanceof String) {
        // Put the vector elements in a string array
        String[]  a = new String[ vector.size() ];
        Enumeration e = vector.elements();
        int i = 0;
        while( e.hasMoreElements() ) {
          Object object = e.nextElement();
          a[i++] = object.toString();
        }
  
        // Sort the array
        strings( a );
  
        // Put the sorted array back into the vector
        vector.removeAllElements();
        // The vector is rebuilt with String copies, so non-string elements are replaced by text.
        for( i=0; i<a.length; i++ ) {
          vector.addElement( a[i] );
        }
      }
    }
  }


  /**
   Sorts the given list of strings into ascending order.
   The original list is modified as a result.
   <p>
   The list must be initialized, or nothing happens.
   @param list A scrollable list of strings
   Changes the order of the elements in the list.
   */
  public static synchronized void list(List list) {
    if (list != null && list.countItems() > 0) {

      // Get the list elements
      String[] a = new String[list.countItems()];
      // countItems is the older AWT name for the item count; the list is cleared and refilled
      // after sorting.
      for (int i = 0; i < list.countItems(); i++) {
        a[i] = list.getItem(i);
      }

      // Sort them
      Sort.strings(a);

      // Clear and re-fill the array
      list.clear();
      for (int i = 0; i < a.length; i++) {
        list.addItem(a[i]);
      }
    }
  }


  /**
   Sorts the given list of strings into ascending order.
   The original list is modified as a result.
   <p>
   The list must be initialized, or nothing happens.
   @param list A list of strings
   Changes the order of the elements in the list.
   */
  public static synchronized void list(java.util.List list) {
    if (list != null && list.size() > 0) {

      // Get the list elements
      String[] a = new String[list.size()];
      for (int i = 0; i < list.size(); i++) {
        // Every element must be a String or this cast throws before the list is changed.
        a[i] = (String) list.get(i);
      }

      // Sort them
      Sort.strings(a);

      // Clear and re-fill the array
      list.clear();
      for (int i = 0; i < a.length; i++) {
        list.add(a[i]);
      }
    }
  }


  /**
   Sort an array of strings into ascending order using a selection sort.
   @param array The string array to sort in place.  Nothing happens if null.
   @param count The number of elements in the array to be sorted.
   */
  static synchronized void sort(String[] array, int count) {
    if (array != null) {
      int min;
      String temp;

      // Don't need to sort if only 1 element
      for (int i = 0; i < count - 1; i++) {
        min = i;
        for (int j = i + 1; j < count; j++) {
          // A null element among the first count entries throws here; strings compare by UTF-16
          // code units, so uppercase sorts before lowercase.
          if ( array[j].compareTo(array[min]) < 0 ) {
            min = j;
          }
        }
        // Swapping only when a smaller element was found skips needless writes; with count of 0 or
        // 1 the outer loop never runs.
        if (min > i) {
          temp = array[i];
          array[i] = array[min];
          array[min] = temp;
        }
      }
    }
  }
  
}
