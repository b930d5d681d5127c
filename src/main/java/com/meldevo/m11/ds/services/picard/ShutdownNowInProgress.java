package com.meldevo.m11.ds.services.picard;

import com.meldevo.m11.arch.ObjectId;

import java.io.Serializable;

/**
 * This class provides a unique identifier that can indicate whether or not the 
 * ShutdownNow action has been initiated we use the boolean class to know if the
 * ShutdownNow was started or not
 */

public class ShutdownNowInProgress implements Serializable {

    private static final String kUniqueOid = "18";

    /**
     * The unique Object Id. 
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);

    /* flag used to know if the ShutdownNow was started */    
    private boolean theShutdownNowInProgressFlag = false;
    
    /**
     * The flag is set only here, so an instance never changes after it is built.
     */
    public ShutdownNowInProgress(boolean aShutdownNowInProgressFlag){
        theShutdownNowInProgressFlag = aShutdownNowInProgressFlag;
    }
    /* Retrieve Shutdown Now flag. */
    public boolean isShutdownNowInProgress() {
        
        // True once a ShutdownNow has been started, as the caller reported it when building this
        // object.
        return theShutdownNowInProgressFlag;
    }

}
