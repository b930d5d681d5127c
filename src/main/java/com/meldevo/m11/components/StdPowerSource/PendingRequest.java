/*
 * Holds a request id string and its value, both set only in the constructor; the package-private
 * constructor and getters limit use to this package.
 */
package com.meldevo.m11.components.StdPowerSource;

public class PendingRequest
{
    private String theRequestId;
    private Object theValue;
    /**
     * Constructor
     *
     * @param request
     * @param value
     */
    PendingRequest(String request, Object value)
    {
        theRequestId = request;
        theValue = value;
    }
    /**
     * Method getRequest
     *
     */
    String getRequest()
    {
        return theRequestId;
    }

    Object getValue()
    {
        return theValue;
    }

}
