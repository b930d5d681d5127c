/*
 * Makes the shared data models available to web pages and reads single values from a data source.
 * When the servlet context starts, contextInitialized takes five models from DataModelRegistry and
 * stores each as a named context attribute. get reads an ObjectId from a static data source that
 * SetDataSource must install first. Because the data source is static, every instance shares the
 * one last set.
 */
package com.meldevo.m11.components.http;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.datamodel.IOSShutdown;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.util.StackTraceDebugModel;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Only the startup method does real work; contextDestroyed just logs and leaves the attributes in
 * place.
 */
public class OutletSystemContextListener implements ServletContextListener {
    /**
     * Logging
     */
    private static Logger logger = LogManager.getLogger(OutletSystemContextListener.class);
    /**
     * Data source read by get()
     */
    private static IDataSource theDataSource = null;


    public OutletSystemContextListener() {
        if (logger.isDebugEnabled()) {
            logger.debug("OutletSystemContextListener created");
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        if (logger.isDebugEnabled()) {
            logger.debug("OutletSystemContextListener destroyed");
        }
    }

    @Override
    public void contextInitialized(ServletContextEvent event) {
        if (logger.isDebugEnabled()) {
            logger.debug("Context initialized");
        }
        // Add the DataModels to the servlet context as attributes that may be accessed by the tags
        IOutletSystem outletSystem = DataModelRegistry.getDataModel(IOutletSystem.class);
        // Attribute names are the keys pages use to look the models up. By the servlet spec,
        // setting a null model removes that attribute instead of storing null.
        event.getServletContext().setAttribute("outletSystem", outletSystem);

        IOSShutdown osShutdown = DataModelRegistry.getDataModel(IOSShutdown.class);
        event.getServletContext().setAttribute("osShutdown", osShutdown);

        IPCBESettings pcbeSettings = DataModelRegistry.getDataModel(IPCBESettings.class);
        event.getServletContext().setAttribute("pcbeSettings", pcbeSettings);

        IBatterySystem batterySystem = DataModelRegistry.getDataModel(IBatterySystem.class);
        event.getServletContext().setAttribute("batterySystem", batterySystem);

        IUPSCapabilities upsCapabilities = DataModelRegistry.getDataModel(IUPSCapabilities.class);
        event.getServletContext().setAttribute("upsCapabilities", upsCapabilities);
    }

    /**
     * Returns null when theID is null or when the data source throws one of the three caught
     * exceptions. defaultValue goes to the data source only and is not returned here: get(null,
     * "x") yields null. If SetDataSource was never called, the null data source throws
     * NullPointerException, which is not caught.
     */
    public Object get(ObjectId theID, Object defaultValue) {

        Object value = null;

        if (null == theID) {
            return value;
        }

        try {
        	value = theDataSource.get(theID, defaultValue).getValue();
        }
        catch(InvalidObjectIdException e) {
        	// Each catch traces the id, logs the stack trace and leaves value null, so callers
        	// cannot tell the failure kinds apart.
        	String message = "getObject: InvalidObjectIdException - " + theID.toString();
            DEBUG.Trace(message);
            // Log exception
            DEBUG.Log(getClass().getName(), message, new StackTraceDebugModel(e));
        }
        catch(InvalidValueException e) {
        	String message = "getObject: InvalidValueException - " + theID.toString();
            DEBUG.Trace(message);
            // Log exception
            DEBUG.Log(getClass().getName(), message, new StackTraceDebugModel(e));
        }
        catch(CommunicationException e) {
        	String message = "getObject: CommunicationException - " + theID.toString();
            DEBUG.Trace(message);
            // Log exception
            DEBUG.Log(getClass().getName(), message, new StackTraceDebugModel(e));
        }

        return value;
    }

    public static void SetDataSource(IDataSource theDataSource) {
        if (logger.isDebugEnabled()) {
            logger.debug("SetDataSource: " + theDataSource);
        }
        // Replaces the source for all instances at once; later get calls read from the new one.
        OutletSystemContextListener.theDataSource = theDataSource;
    }

}
