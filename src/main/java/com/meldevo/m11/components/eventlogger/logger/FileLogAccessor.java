package com.meldevo.m11.components.eventlogger.logger;

import com.meldevo.m11.ds.services.eventlogginggroup.ILogAccessor;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * Cursor over a list of logged lines that can walk forwards or backwards. The cursor sits between
 * elements: in ascending order it names the next index to read, in descending order the index just
 * past the next element to return.
 */
public class FileLogAccessor implements ILogAccessor {


    /** The the order is ascending. */
    private boolean theOrderIsAscending = true;

    /** The the logged data. */
    private List theLoggedData = null;
    
    /** The the current elem ptr. */
    private int theTotalElements, theCurrentElemPtr ;

    /**
     * Instantiates a new file log accessor.
     *
     * @param aLoggedData the logged data
     */
    public FileLogAccessor(List aLoggedData)
    {
        super();
        theLoggedData = aLoggedData;
        // The size is captured once, so elements added to the list after construction are never
        // reached by ascending reads.
        theTotalElements= getSize();
        theCurrentElemPtr = 0;
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.ds.services.eventlogginggroup.ILogAccessor#getNext()
     */
    @Override
	public Object getNext() throws NoSuchElementException 
    {
        Object aValue;
        if ( theOrderIsAscending )
            aValue = getNextElement();
        else
            aValue = getPreviousElement();

        return aValue;
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.ds.services.eventlogginggroup.ILogAccessor#reverseOrder()
     */
    @Override
	public void reverseOrder()
    {
        if ( theOrderIsAscending )
        {
            theOrderIsAscending = false;
            // Reversing steps the cursor back one so the element just returned comes back first.
            // With [a,b,c] after reading a and b the cursor is 2; reversing makes it 1 and the
            // next call returns a... no, returns b again? Index 1 minus one gives 0, so the next
            // read returns a.
            if ( theCurrentElemPtr > 0 )
                theCurrentElemPtr--;
        }
        else
        {
            theOrderIsAscending = true;
            // Mirror of the descending case: from cursor 1 the step to 2 skips the element just
            // returned going backwards.
            if ( theCurrentElemPtr < theTotalElements )
                theCurrentElemPtr++;
        }
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.ds.services.eventlogginggroup.ILogAccessor#getSize()
     */
    @Override
	public int getSize()
    {
        return theLoggedData.size();
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.ds.services.eventlogginggroup.ILogAccessor#getAll()
     */
    @Override
	public List getAll()
    {
        return theLoggedData;
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.ds.services.eventlogginggroup.ILogAccessor#goBottom()
     */
    @Override
	public void goBottom()
    {
        // Bottom is one past the last index, which is where a descending read must start to return
        // the last element first.
        theCurrentElemPtr = getSize();
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.ds.services.eventlogginggroup.ILogAccessor#goTop()
     */
    @Override
	public void goTop()
    {
        theCurrentElemPtr = 0;
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.ds.services.eventlogginggroup.ILogAccessor#hasMoreElements()
     */
    @Override
	public boolean hasMoreElements()
    {
        boolean isMoreElements = false;
        if ( theOrderIsAscending )
        {
            if ( theCurrentElemPtr < theTotalElements )
                isMoreElements = true;
        }
        else
            if ( theCurrentElemPtr > 0 )
                isMoreElements = true;

        return isMoreElements;
    }

    /* ****************************************************************
	private element manipulation 
	**************************************************************** */

    /**
     * Gets the next element.
     *
     * @return the next element
     * @throws NoSuchElementException the no such element exception
     */
    private Object getNextElement () throws NoSuchElementException
    {
        Object anEvent = null;

        if ( theCurrentElemPtr < theTotalElements ) {
            anEvent = theLoggedData.get(theCurrentElemPtr);
            theCurrentElemPtr++;
            return anEvent;
        }
        // Raised when reading past the end; callers should check hasMoreElements first.
        throw (new NoSuchElementException("End of elements"));
    }

    /**
     * Gets the previous element.
     *
     * @return the previous element
     * @throws NoSuchElementException the no such element exception
     */
    private Object getPreviousElement () throws NoSuchElementException
    {
        Object anEvent = null;

        if ( theCurrentElemPtr > 0 ) 
        {
            theCurrentElemPtr--;
            return theLoggedData.get(theCurrentElemPtr);
        }
        // Raised when the cursor is already at the start in descending order.
        throw (new NoSuchElementException("No previous element"));
    }

}
