/*
 * Servlet context listener that, at context start, fetches the outlet-system and OS-shutdown data
 * models from DataModelRegistry and publishes them as the context attributes "outletSystem" and
 * "osShutdown". It also offers get, which reads a value by ObjectId through a class-wide data
 * source installed by the static SetDataSource. Because that source is static, one SetDataSource
 * call serves every instance, and it has to happen before get is used. Lookup failures are logged
 * and turned into a null result.
 */
package com.meldevo.m11.components.http;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOSShutdown;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.debug.util.StackTraceDebugModel;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class OutletSystemContextListener implements ServletContextListener {

  /**
   * Shared by all instances; it is null until SetDataSource has been called.
   */
  private static IDataSource theDataSource = null;

  public OutletSystemContextListener() {
    if( M11Debug.Development ) M11Debug.log( "OutletSystemContextListener created" );
  }

  public void contextDestroyed(ServletContextEvent sce) {
    if( M11Debug.Development ) M11Debug.log( "OutletSystemContextListener destroyed" );
  }

  /**
   * Runs once as the web context starts, before requests are served, so the two attributes are
   * available to components that read the context.
   */
  public void contextInitialized(ServletContextEvent sce) {
    if ( M11Debug.Development ) M11Debug.log( "Context initialized" );
    //Initialize the Outlet System data model
    IOutletSystem outletSystemData = (IOutletSystem)DataModelRegistry.getDataModel(IOutletSystem.class);
    sce.getServletContext().setAttribute("outletSystem", outletSystemData);
    //Initialize the OS Shutdown data model
    IOSShutdown osShutdownData = (IOSShutdown)DataModelRegistry.getDataModel(IOSShutdown.class);
    sce.getServletContext().setAttribute("osShutdown", osShutdownData);
  }

  /**
   * Returns the value the data source reports for the id. It returns null when the id is null or
   * when any of the three caught exceptions occurs. theDefaultValue is handed to the data source
   * rather than being returned here on failure.
   */
  public Object get( ObjectId theObjectId, Object theDefaultValue ) {
    Object anObject = null;
    if ( null == theObjectId ) return anObject;

    String anExceptionMessage;

    // Try a direct get
    try {
      // Needs SetDataSource to have been called first, because theDataSource starts as null.
      anObject = theDataSource.get( theObjectId, theDefaultValue ).getValue();
    }
    catch ( InvalidObjectIdException e ) {
        // Each catch writes a trace line and a debug record with the stack trace, then falls
        // through to return the still-null result.
        anExceptionMessage = "getObject: InvalidObjectIdException - " + theObjectId.toString();
        DEBUG.Trace( anExceptionMessage );
        DEBUG.Log(getClass().getName(), anExceptionMessage, new StackTraceDebugModel( e ) );
    }
    catch ( InvalidValueException e ) {
      anExceptionMessage = "getObject: InvalidValueException - " + theObjectId.toString();
      DEBUG.Trace( anExceptionMessage );
      DEBUG.Log(getClass().getName(), anExceptionMessage, new StackTraceDebugModel( e ) );
    }
    catch ( CommunicationException e ) {
      anExceptionMessage = "getObject: CommunicationException - " + theObjectId.toString();
      DEBUG.Trace( anExceptionMessage );
      DEBUG.Log(getClass().getName(), anExceptionMessage, new StackTraceDebugModel( e ) );
    }

    return anObject;
  }

  /**
   * Replaces the data source for every instance at once; the last call wins.
   */
  public static void SetDataSource( IDataSource theDataSource ) {
    if ( M11Debug.Development ) M11Debug.log( "SetDataSource: " + theDataSource );
    OutletSystemContextListener.theDataSource = theDataSource;
  }

}
