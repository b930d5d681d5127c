package com.meldevo.m11.components.EventLogger.Logger;

import com.meldevo.m11.ds.services.eventLoggingGroup.ILogAccessor;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Bidirectional cursor over a Vector of logged entries. The pointer ranges from 0 to
 * theTotalElements; ascending reads take the element at the pointer and then advance it,
 * descending reads step back first and then read.
 */
public class FileLogAccessor
  implements ILogAccessor
{
  private boolean theOrderIsAscending = true;
  private Vector theLoggedData = null;
  private Enumeration theDataEnum = null;
  /**
   * Captured once in the constructor, so elements added to the Vector afterwards are never reached
   * by the cursor.
   */
  private int theTotalElements = 0;
  private int theCurrentElemPtr = 0;
  
  
  /**
   * Public constructor for FileLogAccessor class
   *
   * @param theLoggedData : the logged elements to access
   */
  public FileLogAccessor( Vector theLoggedData )
  {
    this.theLoggedData = theLoggedData;
    // Needs a non-null Vector, or getSize throws here.
    theTotalElements = getSize();
    theCurrentElemPtr = 0;
  } // FileLogAccessor( Vector theLoggedData )

  
  //----------------------------------------------------------------------------
  
  /**
   * Returns the next element in the internal Vector.
   * If the ascending order is set, get the next element starting from
   * the BOL (beginning of the log), otherwise, start from the EOL.
   * @return the next element
   */
  public Object getNext()
    throws NoSuchElementException
  {
    Object currValue;
      
    // An empty log throws NoSuchElementException in either direction, so callers should check
    // hasMoreElements first.
    if (theOrderIsAscending)
      currValue = getNextElement();
    else
      currValue = getPreviousElement();
      
    return currValue;

  } // getNext()
  
  //----------------------------------------------------------------------------
  
  /**
   * Reverse the order of 'searching' for the next element in the internal Vector.
   * If the order is set to ascending, that is, we are going from BOL to EOL,
   *     set the order to descending and decrement the currentElemPtr.
   * If the order is set to descending, that is, we are going from EOL to BOL,
   *     set the order to ascending and increment the currentElemPtr.
   */
  public void reverseOrder()
  {
    // Moving the pointer one step keeps reversal from returning the same element twice. Reading 0,
    // 1, 2 leaves it at 3; reversing sets it to 2, so the next descending read returns 1.
    if (theOrderIsAscending) // going from BOL to EOL
    {
      theOrderIsAscending = false;
      // When the Order was ascending, the ptr
      // was pointing to the element after the current element, so
      // we need to 'decrement' the ptr
      if (theCurrentElemPtr > 0)  theCurrentElemPtr--;
    }
    else                    // going from EOL to BOL
    {
      theOrderIsAscending = true;
      // When the Order was descending, the ptr
      // was pointing to the current element, so
      // we need to 'increment' the ptr
      if (theCurrentElemPtr < theTotalElements) theCurrentElemPtr++;
    }

  } // reverseOrder()
  
  // ---------------------------------------------------------------------------

  /**
   * Returns the total log size for the the log.
   * @return the number of elements in the log
   */
  public int getSize()
  {
    return theLoggedData.size();

  } // getSize()

  // ---------------------------------------------------------------------------

  /**
   * Returns all the elements in the log.
   * @return the logged elements
   */
  public Vector getAll()
  {
    return theLoggedData;

  } // getAll()

  // ---------------------------------------------------------------------------

  /**
   * This method is similar to a pointer movement in C.  It changes the implict
   * pointer to the end of the Log.
   */
  public void goBottom()
  {
    // The pointer is one past the last element, so only a descending read returns anything from
    // here.
    theCurrentElemPtr = getSize();
  } // goBottom()

  // ---------------------------------------------------------------------------

  /**
   * This method is similar to a pointer movement in C.  It changes the implict
   * pointer to the beginning of the Log.
   */
  public void goTop()
  {
    theCurrentElemPtr = 0;
  } // goTop()

  // ---------------------------------------------------------------------------

  /**
   * Returns true if there are more elements in the accesor, otherwise false.
   * @return true if there are more elements
   */
  public boolean hasMoreElements()
  {
    boolean returnValue = false;
    
    if (theOrderIsAscending)
    {  
      // Compares with the element count captured at construction, not with the current Vector
      // size.
      if (theCurrentElemPtr < theTotalElements)
        returnValue = true;
    }
    else
    {
      if (theCurrentElemPtr > 0)
        returnValue = true;
    }
    
    return returnValue;
  } // hasMoreElements()

  // ---------------------------------------------------------------------------
 
  /**
  *  Get the Next element in the fileDataLOG
  */
  private Object getNextElement() 
    throws NoSuchElementException
  {
    Object currValue = null;
    
    if (theCurrentElemPtr < theTotalElements)
    {
      currValue       = theLoggedData.elementAt( theCurrentElemPtr );
      theCurrentElemPtr++;
    }
    else
    {
      throw new NoSuchElementException("End of elements");
    }
    
    return currValue;
    
  } // getNextElement()
  
  //----------------------------------------------------------------------------
  
  /**
  *  Get the Prev element in the fileDataLOG
  */
  private Object getPreviousElement() 
    throws NoSuchElementException
  {
    Object returnValue = null;
    
    if (theCurrentElemPtr > 0)
    {
      theCurrentElemPtr--;
      returnValue = theLoggedData.elementAt( theCurrentElemPtr );
    }
    else
    {
      throw new NoSuchElementException("No previous element");
    }
    
    return returnValue;
    
  } // getPreviousElement()

} // public class FileLogAccessor
