/*
 * At web application start, looks up four data models from DataModelRegistry and publishes each as
 * a servlet context attribute. Servlets and pages then fetch them by name. It also holds a static
 * data source, shared by every instance, that get reads values through. SetDataSource must run
 * before get is used, and the last call wins. Context destruction only logs.
 */
package com.meldevo.m11.components.http;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.datamodel.IOSShutdown;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.util.StackTraceDebugModel;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

/**
 * Publishes the data models in the servlet context and reads values from the data source.
 *
 */
public class OutletSystemContextListener implements ServletContextListener
{
	private static Logger logger = Logger.getLogger( OutletSystemContextListener.class );
	
	/**
	 * Static, so one source serves all listener instances; it stays null until SetDataSource is
	 * called.
	 */
	private static IDataSource theDataSource = null;	
	
	public OutletSystemContextListener()
	{
		if( logger.isDebugEnabled() )
		{
			logger.debug( "OutletSystemContextListener created" );
		}
	}

	public void contextDestroyed(ServletContextEvent event)
	{
		if( logger.isDebugEnabled() )
		{
			logger.debug( "OutletSystemContextListener destroyed" );
		}
	}

	public void contextInitialized(ServletContextEvent event)
	{
		if( logger.isDebugEnabled() )
		{
			logger.debug( "Context initialized" );
		}
		
		IOutletSystem outletSys = (IOutletSystem)DataModelRegistry.getDataModel( com.meldevo.datamodel.IOutletSystem.class );
		// Consumers must use these attribute names; under the servlet specification, a null model
		// from the registry removes the attribute instead of storing null.
		event.getServletContext().setAttribute( "outletSystem", outletSys );
		
		IOSShutdown osShutdown = (IOSShutdown)DataModelRegistry.getDataModel( com.meldevo.datamodel.IOSShutdown.class );
		event.getServletContext().setAttribute( "osShutdown", osShutdown );
		
		
		IPCBESettings pcbeSettings = (IPCBESettings)DataModelRegistry.getDataModel( IPCBESettings.class );
		event.getServletContext().setAttribute( "pcbeSettings", pcbeSettings );
		
		IBatterySystem batterySystem = (IBatterySystem)DataModelRegistry.getDataModel( IBatterySystem.class );
		event.getServletContext().setAttribute( "batterySystem", batterySystem );
	}
	
    /**
     * Returns the current value for id from the shared data source, or null. A null id returns
     * null without touching the source. Each of the three checked exceptions is traced, logged
     * with its stack trace and then swallowed, so failure also yields null. On failure the
     * defaultValue is not returned; it is only passed to the data source.
     */
    public Object get( ObjectId id, Object defaultValue )
    {
    	Object value = null;
    	
    	if(null == id)
    		return value;

    	try
    	{
            // The source returns a wrapper whose getValue yields the actual object.
            value = theDataSource.get(id, defaultValue).getValue();
        }
        catch (InvalidObjectIdException e)
        {
            String message = "getObject: InvalidObjectIdException - " + id.toString();
            DEBUG.Trace(message);
            DEBUG.Log(getClass().getName(), message, new StackTraceDebugModel(e));
        }
        catch (InvalidValueException e)
        {
            String message = "getObject: InvalidValueException - " + id.toString();
            DEBUG.Trace(message);
            DEBUG.Log(getClass().getName(), message, new StackTraceDebugModel(e));
        }
        catch (CommunicationException e)
        {
            String message = "getObject: CommunicationException - " + id.toString();
            DEBUG.Trace(message);
            DEBUG.Log(getClass().getName(), message, new StackTraceDebugModel(e));
        }
        
        return value;
    }
    
    /**
     * Replaces the shared source for every instance and logs the new one at debug level.
     */
    public static void SetDataSource( IDataSource theDataSource )
    {
    	if( logger.isDebugEnabled() )
		{
			logger.debug( "SetDataSource: " + theDataSource );
		}

    	OutletSystemContextListener.theDataSource = theDataSource;
    }
}
