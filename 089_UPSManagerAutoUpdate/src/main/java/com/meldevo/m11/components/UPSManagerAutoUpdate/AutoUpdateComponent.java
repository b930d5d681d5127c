package com.meldevo.m11.components.UPSManagerAutoUpdate;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.debug.util.ParameterDebugModel;
import com.meldevo.m11.ds.arch.interfaces.Component;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.services.AutoUpdate.PushUPSManagerUpdate;
import com.meldevo.m11.ds.services.AutoUpdate.UpdatePacket;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class AutoUpdateComponent implements IM11Component, IComponent, IDataSource
{
    private static final String kComponentName = "UPSManagerAutoUpdate";
    static final ComponentID kComponentID = new ComponentID(kComponentName);
    private static final String kComponentVersion = "1.0.0";


    /**
     * Relative path, resolved against the working directory (user.dir) both when written and when
     * launched.
     */
    private static final String kUpdatePath = "upsmanupdate.jar";
    private static final String kUpdateClassName = "UPSManagerUpdate";

    /**
     * Set by start and cleared by stop; set() does nothing while it is false.
     */
    private boolean theStartedFlag = false;

    public AutoUpdateComponent()
    {
    }

    /********************************************************************
     * Implement IM11Component interface
     ********************************************************************/
    public Object getInstanceOf(ObjectId anInterfaceID)
                throws InvalidObjectIdException
    {
        // Only M11Component and Component are answered here; DataSource is returned only by
        // getInterface.
        if (anInterfaceID.equals(M11Component.kOid))
            return this;

        if (anInterfaceID.equals(Component.kOid))
            return this;

        DEBUG.Log(kComponentName, "Invalid Instance", new ParameterDebugModel(anInterfaceID));
        throw new InvalidObjectIdException();
    }

    /*****************************************************************
     Implement IComponent interface
     ****************************************************************/
    /**
     * Initialize the Component.
     * @param aStore The permanent storage for this Component.
     * @exception ComponentFailureException
     */
     public void init(IPermanentStorage aStore)
               throws ComponentFailureException
    {
    }

    /**
     * Start the Component.
     * @exception ComponentFailureException
     */
     public void start()
               throws ComponentFailureException
    {
        theStartedFlag = true;
    }

    /**
     * Start the Component.
     * @param aTemporaryStore ITemporaryStorage - Temporary storage
     * @exception ComponentFailureException
     */
     public void start(ITemporaryStorage aTemporaryStore)
               throws ComponentFailureException
    {
        start();
    }

    /**
     * Stop the Component.
     */
    public void stop()
    {
        theStartedFlag = false;
    }

    /**
     * Stop the Component.
     * @param aTemporaryStore ITemporaryStorage - Temporary storage
     */
    public void stop(ITemporaryStorage aTemporaryStore)
    {
        stop();
    }

    /**
     * Suspend the Component.
     */
    public void suspend()
    {
    }

    /**
     * Resume from a suspension.
     */
    public void resume()
    {
    }

    /**
     * Get the instance for a given Interface ID.
     * @param anInterfaceID The object ID which will be used to determine the
     *                      proper interface to return.
     * @return The instance of the interface
     * @exception InvalidObjectIdException
     */
    public Object getInterface(ObjectId anInterfaceID)
                throws InvalidObjectIdException
    {
        // Covers the same interfaces as getInstanceOf plus DataSource, which is needed for get,
        // set and getSupportedOids.
        if (anInterfaceID.equals(M11Component.kOid))
            return this;

        if (anInterfaceID.equals(Component.kOid))
            return this;

        if (anInterfaceID.equals(DataSource.kOid))
            return this;

        DEBUG.Log(kComponentName, "getInterface: bad interfac ID (anInterfaceID)",
                  new ParameterDebugModel(anInterfaceID));
        throw new InvalidObjectIdException("Interface Not Supported");
    }

    /**
     * Get the component's name.
     * @return The component name.
     */
    public String getComponentName()
    {
        return kComponentName;
    }

    /**
     * Get the component's unique identifier.
     * @return The ComponentID.
     */
    public ComponentID getComponentID()
    {
        return kComponentID;
    }

    /**
     * Get the component's version.
     * @return The version.
     */
    public String getComponentVersion()
    {
        return kComponentVersion;
    }

    /**
     * No OID of this data source can be read.
     * @param anOid      The OID of the object to retrieve.
     * @return Never returns.
     * @exception InvalidObjectIdException Always thrown.
     * @exception CommunicationException   A communication failure occured
     *                					   with the underlying device.
     */
    public GetResult get(ObjectId anOid)
                     throws InvalidObjectIdException,
                            CommunicationException
    {
    	// This data source is write only; every get variant throws.
    	throw new InvalidObjectIdException();
    }

    /**
     * No OID of this data source can be read.
     * @param anOid      The OID of the object to retrieve.
     * @param aParameter Any objects you would like to use as parameters
     *                   while locating the entity you need to get.
     * @return Never returns.
     * @exception InvalidObjectIdException Always thrown.
     * @exception CommunicationException   A communication failure occured
     *                                     with the underlying device.
     */
    public GetResult get(ObjectId anOid, Object aParameter)
                     throws InvalidObjectIdException,
                            CommunicationException
    {
    	throw new InvalidObjectIdException();
    }

    /**
     * No OID of this data source can be read.
     * @param anOid      The OID of the object to retrieve.
     * @param aParameter An int parameter used
     *                   while locating the entity you need to get.
     * @return Never returns.
     * @exception InvalidObjectIdException Always thrown.
     * @exception CommunicationException   A communication failure occured
     *                                     with the underlying device.
     */
    public GetResult get(ObjectId anOid, int aParameter)
                     throws InvalidObjectIdException,
                            CommunicationException
    {
    	throw new InvalidObjectIdException();
    }

    /**
     * Set the content of a supported OID.
     * @param anOid      The OID of the object to set.
     * @param anObject   The object to set.
     * @return The result of the set; unsuccessful if the component is not started.
     * @exception InvalidValueException    The DataSource can not work with
     *                                     the value provided.
     * @exception InvalidObjectIdException The OID is not supported.
     * @exception CommunicationException   A communication failure occured
     *                                     with the underlying device.
     */
    public SetResult set(ObjectId anOid, Object anObject)
                     throws InvalidValueException,
                            InvalidObjectIdException,
                            CommunicationException
    {
    	SetResult result = new SetResult();
        // A stopped component answers with an unsuccessful result instead of an exception, and
        // this check comes before OID and value validation.
        if (!theStartedFlag)
        {
            result.setSuccessful(false);
            return result;
        }

        // PushUPSManagerUpdate.kOid is the only OID accepted, matching getSupportedOids.
        if (!anOid.equals(PushUPSManagerUpdate.kOid))
            throw new InvalidObjectIdException();

        // A null value fails instanceof and is rejected here as well.
        if (anObject instanceof UpdatePacket == false)
            throw new InvalidValueException();

        UpdatePacket aUpdatePacket = (UpdatePacket)anObject;

        boolean success = doUpdate(aUpdatePacket);
        result.setSuccessful(success);

        return result;
    }

    /**
     * Enumerates the OID supported by this data source.
     * @return An enumeration over all supported OIDs.
     */
    public Enumeration getSupportedOids()
    {
        // A new Vector is built on each call, so callers cannot change the list held by the
        // component.
        Vector aVector = new Vector();

        aVector.addElement(PushUPSManagerUpdate.kOid);

        return aVector.elements();
    }

    /**
     * Appends one packet of the update jar to kUpdatePath and, after the last packet, launches the
     * updater in a new JVM. Packets must arrive in order, and the first must be flagged as first,
     * because each later packet is appended to whatever the file holds. Any exception is logged
     * and reported as false, never rethrown.
     */
    private boolean doUpdate(UpdatePacket aUpdatePacket)
    {
        if (M11Debug.Invocations)
            M11Debug.enter(this);

        boolean success = false;

        try
        {
            if (M11Debug.Development)
                M11Debug.log(M11Debug.kSeverityDevelopment, aUpdatePacket,
                             "Receiving update packet");

            // Removes the jar left by an earlier transfer so the new one does not append to it; if
            // the file does not exist, nothing happens.
            if (aUpdatePacket.isFirstPacket())
            {
                File oldUpdate = new File(kUpdatePath);
                oldUpdate.delete();
            }

            FileOutputStream outputStream = new FileOutputStream(kUpdatePath,
                                                                 true);
            // Only the first getValidLength() bytes of the buffer are payload; the rest of
            // getData() is ignored.
            outputStream.write(aUpdatePacket.getData(), 0, aUpdatePacket.getValidLength());
            outputStream.close();

            if (aUpdatePacket.isLastPacket())
            {
                if (M11Debug.Development)
                    M11Debug.log(M11Debug.kSeverityDevelopment,
                                 "Launching Update");

                // Netware gets the launch command as a single string
                String os_name = System.getProperty("os.name");

                // A null os.name falls through to the array form of exec.
                if (os_name != null && os_name.equalsIgnoreCase("netware"))
                    updateNetware();
                else
                    updateOther();
            }

            // Reached on the last packet once the child process is started; the updater is not
            // waited for.
            success = true;

        }
        catch (Exception e)
        {
            if (M11Debug.Critical)
                M11Debug.log(e);
        }

        if (M11Debug.Invocations)
            M11Debug.exit(this);

        return success;
    }


    /**
     * Runtime.exec(String) splits the command at whitespace, so the single spaces appended here
     * are what separate the arguments.
     */
    private void updateNetware() throws IOException
    {
        String user_dir = System.getProperty("user.dir");

        StringBuffer exec_command_buffer = new StringBuffer();

        exec_command_buffer.append(System.getProperty("java.home") + File.separator + "bin" +
                                   File.separator + "java");

        exec_command_buffer.append(" ");

        // The jar comes first on the classpath so its UPSManagerUpdate class is found before any
        // class of the same name on the current classpath. user.dir makes the relative kUpdatePath
        // absolute for the child process.
        exec_command_buffer.append("-cp " + user_dir + File.separator + kUpdatePath +
                                   File.pathSeparator + System.getProperty("java.class.path"));

        exec_command_buffer.append(" ");

        exec_command_buffer.append(kUpdateClassName);

        Runtime.getRuntime().exec(exec_command_buffer.toString());
    }

    /**
     * Each array element is passed as one argument, so spaces inside paths do not split them.
     */
    private void updateOther() throws IOException
    {
        String user_dir = System.getProperty("user.dir");

        String[] exec_command = new String[3];

        exec_command[0] = System.getProperty("java.home") + File.separator + "bin" +
                          File.separator + "java";

        // Same classpath order as the NetWare form, given as a system property instead of -cp.
        exec_command[1] = "-Djava.class.path=" + user_dir + File.separator + kUpdatePath +
                          File.pathSeparator + System.getProperty("java.class.path");

        exec_command[2] = kUpdateClassName;

        Runtime.getRuntime().exec(exec_command);
    }
}
