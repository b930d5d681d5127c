package com.valbeza.JExpress;

import com.valbeza.Convert.ConvertAPI;

/**
 * Reports an install or uninstall of a package as a conversion event as soon as it is made.
 */
public class JExpressConvertAPI extends ConvertAPI
{
    public JExpressConvertAPI(String app, String url, String event)
    {
        // Constructing the object sends the event; no further call is needed.
        sendEvent(app, url, event);
    }
}
