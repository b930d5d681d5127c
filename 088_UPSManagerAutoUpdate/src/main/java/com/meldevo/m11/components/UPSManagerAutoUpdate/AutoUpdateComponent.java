/*
 * Receives an update archive in ordered packets through the data-source set call, appends each
 * packet to a local file, and on the last packet starts a separate Java process that runs the
 * update class with that file placed ahead of the current classpath. The lifecycle methods only
 * toggle a started flag, and set does nothing useful until start has been called. getInstanceOf
 * and getInterface both hand back this same object for the interface IDs they accept. The file
 * path is relative, so writing and launching both depend on the process working directory.
 */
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


	/**
	 * the component name
	 */
	private static final String kComponentName = "UPSManagerAutoUpdate";
	static final ComponentID 	kComponentID = new ComponentID( kComponentName );
	private static final String kComponentVersion = "1.0.0";

	/**
	 * Relative to the working directory; doUpdate writes here, and both launchers build the
	 * classpath entry from user.dir plus this name, so the two must resolve to the same place.
	 */
	private static final String kUpdatePath = "upsmanupdate.jar";
	private static final String kUpdateClassName = "UPSManagerUpdate";

	/**
	 * Starts false and is set only by start and cleared only by stop, so packets sent before start
	 * or after stop are dropped.
	 */
	private boolean theStartedFlag = false;

	// IM11Component
	public Object getInstanceOf(ObjectId OID) throws InvalidObjectIdException
	{
		Object lReturn = null;

		if (OID.equals( M11Component.kOid ))
			lReturn = this;
		else if (OID.equals( Component.kOid ))
			lReturn = this;
		else
		{
			DEBUG.Log(kComponentName, "Invalid Instance", new ParameterDebugModel(OID));
			throw new InvalidObjectIdException();
		}

		return lReturn;
	}

	public void init( IPermanentStorage anIPermanentStorage ) throws ComponentFailureException
	{
	}

	public void start() throws ComponentFailureException
	{
		theStartedFlag  = true;
	}

	public void start(ITemporaryStorage iTemporaryStorage) throws ComponentFailureException
	{
		start();
	}

	public void stop()
	{
		theStartedFlag  = false;
	}

	public void stop(ITemporaryStorage iTemporaryStorage)
	{
		stop();
	}

	public void suspend()
	{
	}

	public void resume()
	{
	}

	// IComponent
	public Object getInterface(ObjectId anInterfaceID) throws InvalidObjectIdException
	{
		Object lReturn = null;

		// Unlike getInstanceOf, this also accepts the DataSource ID, which is how callers reach
		// set.
		if (anInterfaceID.equals( M11Component.kOid ))
			lReturn = this;
		else if (anInterfaceID.equals( Component.kOid ))
			lReturn = this;
		else if (anInterfaceID.equals( DataSource.kOid))
			lReturn = this;
		else
		{
			DEBUG.Log(kComponentName, "getInterface: bad interfac ID (anInterfaceID)", new ParameterDebugModel(anInterfaceID));
			throw new InvalidObjectIdException("Interface Not Supported");
		}

		return lReturn;
	}

	// IComponent
	public String getComponentName()
	{
		return kComponentName;
	}

	// IComponent
	public ComponentID getComponentID()
	{
		return kComponentID;
	}

	// IComponent
	public String getComponentVersion()
	{
		return kComponentVersion;
	}

	// IDataSource
	public GetResult get(ObjectId anObjectID) throws
	InvalidObjectIdException, CommunicationException
	{
		// Every get overload throws, so the component can only be written to; getSupportedOids
		// lists its one writable ID.
		throw new InvalidObjectIdException();
	}

	public GetResult get(ObjectId anObjectID, Object obj) throws
	InvalidObjectIdException, CommunicationException
	{
		throw new InvalidObjectIdException();
	}

	public GetResult get(ObjectId anObjectID, int index ) throws
	InvalidObjectIdException, CommunicationException
	{
		throw new InvalidObjectIdException();
	}

	// IDataSource
	public SetResult set(ObjectId anObjectID, Object newValue) throws
	InvalidValueException, InvalidObjectIdException, CommunicationException
	{
		SetResult result = new SetResult();

		// While stopped, the packet is discarded and an unsuccessful result is returned rather
		// than an exception; a wrong ID or a value that is not an UpdatePacket throws only when
		// started.
		if ( theStartedFlag)
		{
			if (anObjectID.equals(PushUPSManagerUpdate.kOid))
			{
				if (newValue instanceof UpdatePacket)
				{
					// update packet
					UpdatePacket packet = (UpdatePacket)newValue;
					// Any I/O or launch failure is caught inside doUpdate and shows up here only
					// as success false.
					result.setSuccessful(doUpdate(packet));
				}
				else
				{
					throw new InvalidValueException();
				}

			}
			else
			{
				throw new InvalidObjectIdException();
			}
		}
		else
		{
			result.setSuccessful( false );
		}

		return result;
	}

	public Enumeration getSupportedOids()
	{
		Vector oids = new Vector();
		oids.addElement( PushUPSManagerUpdate.kOid );
		return oids.elements();
	}

	/**
	 * Update the UPSManager with the given update packet.  A return value of true indicates
	 * sucessful reception of the packet.
	 * @param anUpdatePacket
	 */
	private boolean doUpdate( UpdatePacket anUpdatePacket )
	{
		if (M11Debug.Invocations) M11Debug.enter(this);
		boolean result = false;
		try
		{
			if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment,anUpdatePacket, "Receiving update packet");
			// Deleting on the first packet keeps data from an earlier transfer out of the new
			// file; the delete result is ignored, so a missing file is fine. Packets from one
			// transfer are appended in arrival order.
			if ( anUpdatePacket.isFirstPacket())
			{
				// erase the existing file
				new File(kUpdatePath).delete();
			}
			// append the packet data to the update file
			FileOutputStream fos = new FileOutputStream(kUpdatePath, true);
			// Only getValidLength bytes are written, so a packet buffer larger than its payload
			// adds no trailing bytes. If the write throws, the close below is skipped.
			fos.write(anUpdatePacket.getData(),0,anUpdatePacket.getValidLength());
			fos.close();

			// all done with updating
			if ( anUpdatePacket.isLastPacket())
			{
				// launch UPSManagerUpdate
				if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment,"Launching Update");
				String lOSName = System.getProperty("os.name");
				// The comparison ignores case; a null os.name falls through to updateOther.
				if ((lOSName != null) && (lOSName.equalsIgnoreCase("netware")))
				{
					updateNetware();
				}
				else
				{
					updateOther();
				}
			}
			// True means the packet was stored and, for the last packet, the process was started;
			// neither launcher waits for that process to finish.
			result = true;
		}
		catch (Exception e)
		{
			if (M11Debug.Critical) M11Debug.log(e);
		}

		if (M11Debug.Invocations) M11Debug.exit(this);

		return result;
	}

	private void updateNetware() throws IOException
	{
		String lCurrentDir = System.getProperty("user.dir");
		/* Launch update for Netware */
		/* -cp - type of java call*/
		/* classpath */
		/* UPSManagerUpdate <-- main class */
		StringBuffer lBuf = new StringBuffer();
		lBuf.append(System.getProperty("java.home") +
				File.separator +
				"bin" + File.separator + "java").append(" ");
		// The whole command is one string that Runtime.exec splits at whitespace. With user.dir
		// /opt/ups and ':' as separator this gives -cp /opt/ups/upsmanupdate.jar:<current
		// classpath>.
		lBuf.append("-cp " + lCurrentDir +
				File.separator + kUpdatePath +
				File.pathSeparator +
				System.getProperty("java.class.path")).append(" ");
		lBuf.append(kUpdateClassName);

		Runtime.getRuntime().exec(lBuf.toString());
	}

	private void updateOther() throws IOException
	{
		String lCurrentDir = System.getProperty("user.dir");
		/* Launch update for other platforms */
		/* classpath */
		/* UPSManagerUpdate <-- main class */
		StringBuffer lBuf = new StringBuffer();
		lBuf.append(
				System.getProperty("java.home") +
				File.separator +
				"bin" + File.separator + "java");
		// Each array element reaches the new process as one argument with no splitting; the
		// classpath is passed as the java.class.path property, with the update jar first so its
		// classes are found before those of the running classpath.
		String[] lExec = new String[] {lBuf.toString(),
				"-Djava.class.path=" + lCurrentDir +
				File.separator + kUpdatePath +
				File.pathSeparator +
				System.getProperty("java.class.path"),
				kUpdateClassName };

		// The returned Process is not kept, so the update runs on its own and its output and exit
		// status are not read.
		Runtime.getRuntime().exec(lExec);
	}
}
