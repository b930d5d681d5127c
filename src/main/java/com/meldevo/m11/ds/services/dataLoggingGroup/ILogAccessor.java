package com.meldevo.m11.ds.services.dataLoggingGroup;

import com.meldevo.m11.arch.InvalidValueException;

import java.io.IOException;
import java.util.Vector;

/**
 * This interface declares behaviors that are required to access log information.
 */
public interface ILogAccessor
{
	/**
	 * Retrieves the next element from this accessor
	 * 
	 * @return an object
	 * @throws InvalidValueException if the next element could not be retrieved
	 * @throws IOException if the file could not be read
	 */
	public Object getNext() throws InvalidValueException, IOException;

	/**
	 * Reverses the order of this accessor. If elements are being iterated in
	 * an ascending order they will be iterated in a descending order and vise-versa.
	 */
	public void reverseOrder();

	/**
	 * Retrieves all elements as a vector
	 * 
	 * @return a vector containing all elements
	 * @throws IOException if the log file could not be examined
	 */
	public Vector getAll() throws IOException;

	/**
	 * @return the total number of elements in this accessor
	 */
	public int getSize();

	/**
	 * Moves the focus of this accessor to the bottom of the file
	 */
	public void goBottom();

	/**
	 * Moves the focus of this accessor to the top of the file
	 */
	public void goTop();

	/**
	 * This method returns true if there are more elements to be accessed.
	 * 
	 * @return true if there are more elements in this accessor
	 */
	public boolean hasMoreElements();
}
