package com.meldevo.m11.ds.services.picard;

import com.meldevo.m11.arch.ObjectId;

import java.util.Locale;

/**
 * An interface class for ActionDescriptor objects. 
 */

public interface IActionDescriptor {

    /**
     * Retrieve the object id of an ActionDescriptor object.
     * 
     * @return  the object id of the object.
     */
    public ObjectId getObjectId();
    
    /**
     * Retrieve the name of an ActionDescriptor object.
     * 
     * @return  the name of the ActionDescriptor object 
     *          or null if there is none.
     */
    public String getName(Locale aLocale);

}
