package com.meldevo.m11.components.stdpowersource;

/**
 * Representing a pending UPS request,  This data object stores the actual request
 * and the requested value awaiting remote access to the UPS.
 *
 */
public class PendingRequest {

    /**
     * Both fields are set only in the constructor and have no setters, so a request keeps its id
     * and value once created.
     */
    private String theRequestId;
    private Object theValue;

    /**
     * Constructor
     * <p>
     * @param  aRequestId java.lang.String remote operation to the POST
     * @param  aRequestValue java.lang.Object value passed in the operation
     */
    PendingRequest (String aRequestId, Object aRequestValue) {
       // A null id or value is stored as given.
       super();
       theRequestId = aRequestId;
       theValue = aRequestValue;
    }

    /**
    * Accessor for the Id of the remote POST operation
    * <p>
    * @return java.lang.String  which remote POST operation
    */
    String getRequest () {
       return theRequestId;
    }

    /**
    * Accessor for the value passed in the remote POST operation
    * <p>
    * @return java.lang.Object  which value passed
    */
    Object getValue () {
       return theValue;
    }
}
