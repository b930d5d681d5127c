package com.meldevo.m11.ds.services.eventLoggingGroup;

import com.meldevo.m11.arch.InvalidValueException;

import java.util.Vector;

/**
  *
  * Interface for log accessors.
  *
  */
public interface ILogAccessor
{

  /**
    *
    * Get next object in accessor's Vector
    *
	* @return Object The next object.
	* @exception InvalidValueException Thrown if there are no more objects in the accessor's Vector.
    *
    */
  public Object getNext() throws InvalidValueException;

  /**
   * Reverse the order of entries in the accessor's Vector.
   */
 public void reverseOrder();

  /**
    *
    * Get the accessor's Vector.
    *
	* @return The Vector of objects.
    *
    */
  public Vector getAll();


  /**
    *
    * Get the number of entries in this accessor's Vector.
    *
	* @return The number of entries this accessor has.
    *
    */
  public int getSize();

  /**
    *
    * See if there are more entries in this accessor's Vector.
    *
	* @return A true value if this accessor has more entries, false otherwise.
    *
    */
  public boolean hasMoreElements();

  /**
    *
    * Set accessor's iterator to the beginning of its Vector.
    *
    */
  public void goTop();

  /**
    *
    * Set accessor's iterator to the end of its Vector.
    *
    */
  public void goBottom();
}
