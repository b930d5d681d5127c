package com.meldevo.m11.components.rms;

import com.meldevo.m11.debug.M11Debug;

/**
 * A manageable class for a rmsdata event. The RMS component may generate a lot of events and
 * this class should provide a consistant manipulation and reporting tool for such rmsdata events.
 */
final class RMSDataEvent
{

    private String theDescription;
    private String theRMSEvent;
    private int theSeverity;

    //
    // Constructor
    //
    
    RMSDataEvent()
    {
    	if( M11Debug.Invocations)
			M11Debug.enter( this);
        clearDataEvent();
        
        if( M11Debug.Invocations)
			M11Debug.exit( this);
    }

    void clearDataEvent()
    {
    	if( M11Debug.Invocations)
			M11Debug.enter( this);
        theDescription = "";
        theRMSEvent = "";
        // Severity 1 is the default and also the fallback for values outside 1 to 4.
        theSeverity = 1;
        
        if( M11Debug.Invocations)
			M11Debug.exit( this);
    }

    void setSeverity( int severity)
    {
    	if( M11Debug.Invocations)
			M11Debug.enter( this);
        // Only 1, 2, 3 and 4 are accepted; any other value, for example 0 or 5, is stored as 1
        // rather than rejected.
        if (severity != 1 && severity != 2 && severity != 3 && severity != 4)
        {
            theSeverity = 1;
        } else
        {
            theSeverity = severity;
        }
        
        if( M11Debug.Invocations)
			M11Debug.exit( this);
    }

    int getSeverity()
    {
    	if( M11Debug.Invocations)
			M11Debug.enter( this);
    	
    	if( M11Debug.Invocations)
			M11Debug.exit( this);
        return theSeverity;
    }

    void setEvent( String event)
    {
    	if( M11Debug.Invocations)
			M11Debug.enter( this);
        if (event == null)
        {
            theRMSEvent = "";
        } else
        {
            theRMSEvent = event;
        }
        
        if( M11Debug.Invocations)
			M11Debug.exit( this);
    }

    String getEvent()
    {
    	if( M11Debug.Invocations)
			M11Debug.enter( this);
    	
    	if( M11Debug.Invocations)
			M11Debug.exit( this);
        return theRMSEvent;
    }

    void setDescription( String description)
    {
    	if( M11Debug.Invocations)
			M11Debug.enter( this);
        if (description == null)
        {
            theDescription = "";
        } else
        {
            theDescription = description;
        }
        
        if( M11Debug.Invocations)
			M11Debug.exit( this);
    }

    String getDescription()
    {
    	if( M11Debug.Invocations)
			M11Debug.enter( this);
    	
    	if( M11Debug.Invocations)
			M11Debug.exit( this);
        return theDescription;
    }

    /** This method is used to print out and it shows
     * the format of the result string.
     *@return A String with the event data
     */
    public String toString()
    {
    	if( M11Debug.Invocations)
			M11Debug.enter( this);
    	
    	if( M11Debug.Invocations)
			M11Debug.exit( this);

    	// Format is [description,event,severity]. For example, a cleared event prints as "[,,1]".
    	// Commas inside the text are not escaped.
    	return new StringBuffer().append( "[").append( theDescription).append( ",")
    											.append( theRMSEvent).append( ",")
												.append( theSeverity).append( "]").toString();
											
	}
}
