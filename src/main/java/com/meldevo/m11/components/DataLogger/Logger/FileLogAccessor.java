package com.meldevo.m11.components.DataLogger.Logger;

import com.meldevo.m11.ds.services.dataLoggingGroup.ILogAccessor;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Vector;

/*

This class provides access to a file log

*/

public class FileLogAccessor implements ILogAccessor
	{
            
    private FileLogger       	theLogger;			// pointer to file logger to access data from
    private boolean             theOrderIsAscending;  // order of traversal of file
    /**
     * Size is captured once at construction; lines appended later are not visible to this
     * accessor.
     */
    private int                 theTotalElements; 	// count of the number of elements in the dataLogger
    /**
     * Points between elements: ascending reads the element at the pointer, while descending reads
     * the element just before it.
     */
    private int                 theCurrentElemPtr;    // current data element pointer
        
/*
    getNext()   -- returns next element in the file
    reverseOrder -- reverses order of traversal (ascending->descending or vice-versa)
    hasMoreElements() -- checks to see if there is more elements in the file
    
    There is no setNext because this is a read-only object
*/
	
    public FileLogAccessor(FileLogger pLogger)
	    {
        theOrderIsAscending = true;
        theTotalElements    = 0;
        theCurrentElemPtr   = 0;
        theLogger           = pLogger;
        
        theTotalElements    = theLogger.size();
        theCurrentElemPtr   = 0;
        
	    }
       
	
    /**
     * Method to retrieve the next element at index pointed by theCurrentElemPtr
     * @exception java.util.NoSuchElementException
     * @return Object
     */
     public Object getNext() 
         throws NoSuchElementException,
         IOException
	    {
        Object	retval;
        
        if (theOrderIsAscending)
            retval = getNextElement();
        else
            retval = getPreviousElement();
        
	    return (retval);
	
	    }
	
    /**
     * Sets the order of seek to the opposite direction
     */
    public void reverseOrder() 
        {
            if (theOrderIsAscending)
            {
                theOrderIsAscending = false;
                // Moves the pointer so that reversing right after a read returns the same element
                // again. At the top it wraps to the bottom so a reverse walk starts at the end.
                if (theCurrentElemPtr > 0)
                {
                    theCurrentElemPtr--;
                }
                else
                {
                    theCurrentElemPtr = theTotalElements;
                }
            }
            else
            {
                theOrderIsAscending = true;
                // The mirror case: at the bottom it wraps to the top.
                if (theCurrentElemPtr < (theTotalElements))
                {
                    theCurrentElemPtr++;
                }
                else
                {
                    theCurrentElemPtr = 0;
                }
            }
           
        }
    
  
    /**
     * Returns the current order of seek
     */
    public boolean isAscendingOrder() 
        {
            return (theOrderIsAscending);
        }
    
   
    /**
     * API to return the number of elements in the file
     * @return int the number of elements in the file
     */    
    public int getSize() 
    {
        return(theTotalElements);
    }
    
   
    /**
     * Returns all elements (records) in the file packaged as a vector.
     * @return Vector whole file in one chunk.
     */
      
    public Vector getAll() 
        throws IOException
    {
        Vector fileVector = new Vector ();
            
        for (int i=0;i<getSize();i++)
        {
            // Reads through the logger's element parser, so a subclass returns parsed records
            // rather than raw lines.
            fileVector.add(theLogger.getElementAt(i));
        }
            
        return (fileVector);
    }
    
   
    /**
     * Sets the current location to the end of the file
     */
    public void goBottom()
        {
            theCurrentElemPtr = theTotalElements;
        }
    
  
    /**
     * Sets the current location to the beginning of the file
     */
    public void goTop()
        {
            theCurrentElemPtr = 0;
        }
    
    
    /**
     * Checks to see if a either end of the file is reached based on the current seek order.
     * @param none
     * @return boolean True if more elements exist at either end of the file throughout
     *                 a sequential seek.
     *                 False if either the end or beginning of the file is reached 
     *                 in the current seek order
     */
    public boolean hasMoreElements() 
        {
            boolean retval = false;
            
            if (theOrderIsAscending)
                {
                    if (theCurrentElemPtr < theTotalElements)
                        retval = true;
                }
            else
                {
                     if (theCurrentElemPtr > 0)
                        retval = true;
                }
            return (retval);           
        }
   
	        
    /**
     * Seeks and retrieves the next element in a forward direction according to object's setting
     * @param None
     * @exception java.util.NoSuchElementException
     * @return Next Object element in the file (i.e. the current element moves forward)
     */
     private Object getNextElement()
         throws NoSuchElementException,
        IOException
        {
            Object retval = null;
            
            if (theCurrentElemPtr < theTotalElements)
            {
            	  Object retval1;          			
                retval1            =  theLogger.getElementAt(theCurrentElemPtr);                		   
                theCurrentElemPtr += 1;
                return (retval1);
            }
            else
            {
            	throw new NoSuchElementException("End of elements");
            }
        
                        
        }
     
    /**
     * Seeks and retrieves the previous element in a reverse direction according to object's setting
     * @param None
     * @exception java.util.NoSuchElementException
     * @return Next Object element in the file (i.e. the current element moves backward)
     */
    
    private Object getPreviousElement() 
    			throws NoSuchElementException,
    			       IOException
        {
            Object retval = null;
              
            if (theCurrentElemPtr > 0)
            {
                theCurrentElemPtr--;
            	return theLogger.getElementAt(theCurrentElemPtr);                 	    
            }           
            else
            {
                throw new NoSuchElementException("No previous element");
            }            
        }
    	/**
	 * Release the lockcount.
	 */
	protected void finalize()
	{
		// Balances the acquireLock in getLoggedData; until the accessor is finalized,
		// DataLogFileLogger skips truncation.
		theLogger.releaseLock();
        }
}
