package com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces;

import java.util.ArrayList;

/**
 * This interface defines the methods for handling asynchronous
 * updates from the MicroLink slave translator. Any class wishing
 * to register for update handling must implement this interface
 */
public interface IDataUpdateListener
{
    /**
     * This method is called by the class that receives asynchronous 
     * MicroLink update events. This notifies the listener that a change has 
     * occured to an usage that has registered to be notified.
     * 
     * @param oid object id
     * @param fqun the fully qual. usage name
     * @param oldValue the usages old value
     * @param newValue the usages new value
     */
    public void dataUpdate(final String oid, final String fqun, final Object oldValue, final Object newValue);
    
    /**
     * The implementor is asked to provide a list of usages to monitor for asynchronous
     * updates to be received by the client class.
     * The implementor should return the list of usages to be monitored in the format of the usages
     * within a UsagePage managed by a class that implements
     * {@link com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.Transformers.ITransform ITransform} 
     * @return The list of usages to be monitored follows the XPath syntax assumed by {@link
     * com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDataManager ITranslator.getData()}, using a trailing '*'
     * to signify 'all' usages that match wherever it appears within the XPath statement. A null return value indicates 
     * the listener will receive all asynchronous updates. 
     */
    public ArrayList<String> getUsagesToBeMonitored();

    /**
     * Tells the listener whether the UPS is a Lynx DSP, once its data model is known.
     */
    public void setIsLynxDSP(boolean isLynxDSP);
}
