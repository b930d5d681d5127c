package com.meldevo.m11.ds.services.dataLoggingGroup;

import java.io.IOException;
import java.io.Serializable;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * This class provides access to a filtered range of elements in a file.
 */
public class FileLogRangeAccessor implements ILogAccessor, Serializable
{
	/**
	 * A Constant that defines the order of this logged data
	 */
	private static final String kAscending = "ASC";

	/**
	 * A Flag that indicates whether order is ascending or not
	 */
	private boolean theOrderIsAscending = true;

	/**
	 * Holds the total number of elements in this range
	 */
	private int theTotalElements = 0;

	/**
	 * Holds the current element pointer
	 */
	private int theCurrentElemPtr = 0;

	/**
	 * Points to the logger itself
	 */
	private ILogger theLogger;

	/**
	 * The beginning point of the accessed elements
	 */
	private int theStartPoint;

	/**
	 * The end point of the accessed elements
	 */
	private int theEndPoint;

	/**
	 * Constructor for the class.
	 * 
	 * @param theLogger the logger for this access
	 * @param start the index from which to start retrieval of the data
	 * @param end the index at which retrieve of the data ends
	 * @param order the order of the elements to access. If it is "ASC" order is
	 * considered to be ascending otherwise descending.
	 */
	public FileLogRangeAccessor(ILogger theLogger, int start, int end, String order)
	{
		// A null order keeps the default ascending order; any other text than "ASC" (in any letter
		// case) selects descending.
		if (order != null)
		{
			this.theOrderIsAscending = order.equalsIgnoreCase(kAscending);
		}
		this.theStartPoint = start;
		this.theEndPoint = end;
		// The size is end minus start, so start 10 and end 15 give 5; it stays fixed when the
		// pointer moves or the order is reversed.
		this.theTotalElements = theEndPoint - theStartPoint;
		this.theLogger = theLogger;

		// Descending iteration starts one below the end point, so start 10 and end 15 begin at 14.
		if (theOrderIsAscending)
		{
			theCurrentElemPtr = theStartPoint;
		}
		else
		{
			theCurrentElemPtr = theEndPoint - 1;
		}
	}

	/**
	 * @return the next element from the collection.
	 * @throws NoSuchElementException if there are no more elements to return
	 * @throws IOException if there is an error reading the underlying file
	 */
	public Object getNext() throws NoSuchElementException, IOException
	{
		// Each call reads through the logger at the current pointer and then moves the pointer one
		// step in the current direction.
		Object obj = null;
		if (theOrderIsAscending)
		{
			obj = getNextElement();
		}
		else
		{
			obj = getPreviousElement();
		}

		return obj;
	}

	/**
	 * Reverses the order of this accessor
	 */
	public void reverseOrder()
	{
		// Reversing moves the pointer one step back so the element just returned is not read twice
		// in the new direction, unless the pointer already sits at the boundary.
		if (theOrderIsAscending)
		{
			theOrderIsAscending = false;
			if (theCurrentElemPtr > theStartPoint)
			{
				theCurrentElemPtr--;
			}
			else
			{
				// At the start boundary the pointer jumps to the last element before the end point,
				// so descending iteration restarts from the far end of the range.
				theCurrentElemPtr = theEndPoint - 1;
			}
		}
		else
		{
			theOrderIsAscending = true;
			if (theCurrentElemPtr < theEndPoint)
			{
				theCurrentElemPtr++;
			}
			else
			{
				// At the end boundary the pointer wraps back to the start point.
				theCurrentElemPtr = theStartPoint;
			}
		}
	}

	/**
	 * @return true if the order of this accessor is "ASC"
	 */
	public boolean isAscendingOrder()
	{
		return theOrderIsAscending;
	}

	/**
	 * @return the total number of elements contained in this range
	 */
	public int getSize()
	{
		return theTotalElements;
	}

	/**
	 * @return a vector containing all the elements accessible from this
	 * instance of a file accessor.
	 * @throws IOException if there is an error reading the underlying file
	 */
	public Vector getAll() throws IOException
	{
		// Null elements returned by the logger are dropped, so the vector can hold fewer items
		// than getSize() reports.
		Vector allLoggedData = new Vector();
		Object element;

		// Iteration begins at the current pointer, not at the top, and leaves the pointer past the
		// range; call goTop() or goBottom() first to read the whole range again.
		while (hasMoreElements())
		{
			element = getNext();
			if (element != null)
			{
				allLoggedData.add(element);
			}
		}

		return allLoggedData;
	}

	/**
	 * Sets the pointer of this accessor to point to the end of the range
	 */
	public void goBottom()
	{
		// This places the pointer on the first element read in descending order; it does not
		// change the order itself.
		theCurrentElemPtr = theEndPoint - 1;
	}

	/**
	 * Sets the pointer of this accessor to point to the beginning of the range
	 */
	public void goTop()
	{
		theCurrentElemPtr = theStartPoint;
	}

	/**
	 * @return true if there are more elements avaiable in this accessor
	 */
	public boolean hasMoreElements()
	{
		boolean atEnd;

		// The test depends on the current order, so its result can change after reverseOrder().
		if (theOrderIsAscending)
		{
			atEnd = theCurrentElemPtr < theEndPoint;
		}
		else
		{
			atEnd = theCurrentElemPtr >= theStartPoint;
		}

		return atEnd;
	}

	/**
	 * @return the next element from the collection.
	 * @throws NoSuchElementException if there are no more elements to return
	 * @throws IOException if there is an error reading the underlying file
	 */
	private Object getNextElement() throws NoSuchElementException, IOException
	{
		Object obj = null;
		if (theCurrentElemPtr < theEndPoint)
		{
			// The pointer advances only after a successful read; if getElementAt throws
			// IOException the same index is tried again on the next call.
			obj = theLogger.getElementAt(theCurrentElemPtr);
			theCurrentElemPtr++;
		}
		else
		{
			throw new NoSuchElementException("End of elements");
		}

		return obj;
	}

	/**
	 * @return the previous element from the collection.
	 * @throws NoSuchElementException if there are no more elements to return
	 * @throws IOException if there is an error reading the underlying file
	 */
	private Object getPreviousElement() throws NoSuchElementException, IOException
	{
		Object obj = null;
		if (theCurrentElemPtr >= theStartPoint)
		{
			// The pointer moves back only after a successful read, as in getNextElement.
			obj = theLogger.getElementAt(theCurrentElemPtr);
			theCurrentElemPtr--;
		}
		else
		{
			throw new NoSuchElementException("No previous element");
		}

		return obj;
	}
}
