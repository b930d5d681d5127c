/*
 * Receives an update jar in packets through the data-source set call and appends each packet's
 * bytes to a local file. After the last packet it starts a separate Java process that runs a fixed
 * class with that file ahead of the current classpath. The lifecycle methods toggle a started flag
 * that set checks, and the interface lookups return this same object for the supported ids.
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
import com.meldevo.m11.debug.util.ParameterDebugModel;
import com.meldevo.m11.ds.arch.interfaces.Component;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.services.AutoUpdate.PushUPSManagerUpdate;
import com.meldevo.m11.ds.services.AutoUpdate.UpdatePacket;
import com.meldevo.util.AliDebug.AliDebug;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class AutoUpdateComponent implements IM11Component, IComponent, IDataSource
{
  /**
   * Returns this component for the M11 component and component ids; any other id is logged and
   * rejected with InvalidObjectIdException.
   */
  public Object getInstanceOf(ObjectId anInterfaceID)
          throws com.meldevo.m11.arch.InvalidObjectIdException
  {
    Object theInstance = null;
    if (anInterfaceID.equals(M11Component.kOid))
    {
      theInstance = this;
    }
    else if (anInterfaceID.equals(Component.kOid))
    {
      theInstance = this;
    }
    else
    {
      DEBUG.Log(kComponentName, "Invalid Instance",
        new ParameterDebugModel(anInterfaceID));
      throw new InvalidObjectIdException();
    }
    return theInstance;
  }

  /**
   * Nothing is read from permanent storage, so the component stays stopped until start is called.
   */
  public void init(IPermanentStorage aPermanentStorage)
      throws com.meldevo.m11.arch.component.ComponentFailureException
  {
  }

  /**
   * Until this flag is set, every set call returns an unsuccessful result without touching the
   * update file.
   */
  public void start()
      throws com.meldevo.m11.arch.component.ComponentFailureException
  {
    theStartedFlag = true;
  }

  /**
   * The temporary storage is ignored; this behaves exactly like start().
   */
  public void start(ITemporaryStorage aTemporaryStorage)
      throws com.meldevo.m11.arch.component.ComponentFailureException
  {
    start();
  }

  /**
   * Later set calls report failure, and their packets are not written.
   */
  public void stop()
  {
    theStartedFlag = false;
  }

  public void stop(ITemporaryStorage aTemporaryStorage)
  {
    stop();
  }

  /**
   * Suspend and resume leave the started flag alone, so packets are still accepted while
   * suspended.
   */
  public void suspend()
  {
  }

  public void resume()
  {
  }

  /**
   * Also answers the data-source id, which is how callers reach get and set.
   */
  public Object getInterface(ObjectId anInterfaceID)
      throws InvalidObjectIdException
  {
    Object theInterface = null;
    if (anInterfaceID.equals(M11Component.kOid))
    {
      theInterface = this;
    }
    else if (anInterfaceID.equals(Component.kOid))
    {
      theInterface = this;
    }
    else if (anInterfaceID.equals(DataSource.kOid))
    {
      theInterface = this;
    }
    else
    {
      DEBUG.Log(kComponentName, "getInterface: bad interfac ID (anInterfaceID)",
                new ParameterDebugModel(anInterfaceID));
      throw new InvalidObjectIdException("Interface Not Supported");
    }
    return theInterface;
  }

  public String getComponentName()
  {
    return kComponentName;
  }

  public ComponentID getComponentID()
  {
    return kComponentID;
  }

  public String getComponentVersion()
  {
    return kComponentVersion;
  }

  /**
   * The component exposes nothing readable, so every get variant throws InvalidObjectIdException.
   */
  public GetResult get(ObjectId anObjectId)
      throws InvalidObjectIdException, CommunicationException
  {
    throw new InvalidObjectIdException();
  }

  public GetResult get(ObjectId anObjectId, Object aData)
      throws InvalidObjectIdException, CommunicationException
  {
    throw new InvalidObjectIdException();
  }

  public GetResult get(ObjectId anObjectId, int aParameterID)
      throws InvalidObjectIdException, CommunicationException
  {
    throw new InvalidObjectIdException();
  }

  /**
   * The started flag is checked first, so a stopped component returns an unsuccessful result even
   * for a wrong id or payload instead of throwing; when started, success mirrors doUpdate.
   */
  public SetResult set(ObjectId anObjectId, Object aData)
      throws InvalidValueException, InvalidObjectIdException,
             CommunicationException
  {
    SetResult theResult = new SetResult();
    if (theStartedFlag)
    {
      if (anObjectId.equals(PushUPSManagerUpdate.kOid))
      {
        if (aData instanceof UpdatePacket)
        {
          boolean theSuccess = doUpdate((UpdatePacket)aData);
          theResult.setSuccessful(theSuccess);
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
        theResult.setSuccessful(false);
    }
    return theResult;
  }

  /**
   * Lists only the push-update id, the single id set accepts.
   */
  public Enumeration getSupportedOids()
  {
    Vector theVector = new Vector();
    theVector.addElement(PushUPSManagerUpdate.kOid);
    return(theVector.elements());
  }

  /**
   * Packets must arrive in order: the first deletes any earlier file, each one is appended, and
   * the last launches the updater. A packet that is both first and last does all three at once.
   * Any exception makes it return false, leaving already written bytes in the file.
   */
  private boolean doUpdate(UpdatePacket anUpdatePacket)
  {
    if(AliDebug.Invocations) AliDebug.enter(this);
    boolean retval = false;
    try
    {
      if(AliDebug.Development) AliDebug.log(AliDebug.kSeverityDevelopment,
        anUpdatePacket, "Receiving update packet");
      if(anUpdatePacket.isFirstPacket())
      {
        // The delete result is ignored; if no file exists, appending below simply creates one.
        new File(kUpdatePath).delete();
      }

      // Append mode is what joins the packets, so without the delete above a previous update's
      // bytes would precede the new ones.
      FileOutputStream updateJar = new FileOutputStream(kUpdatePath, true);
      // Only the first getValidLength bytes of the packet buffer belong to the jar.
      updateJar.write(anUpdatePacket.getData(), 0,
                      anUpdatePacket.getValidLength());
      updateJar.close();

      if(anUpdatePacket.isLastPacket())
      {
        if(AliDebug.Development) AliDebug.log(AliDebug.kSeverityDevelopment,
          "Launching Update");
        // Launch the update in a separate JVM
        final String javaBin = System.getProperty("java.home") + File.separator
        + "bin" + File.separator + "java";
        // The update jar is listed before the current classpath, so its classes are found before
        // same-named ones already present.
        final String classpath = "-Djava.class.path=" + kUpdatePath
        + File.pathSeparator +  System.getProperty("java.class.path");

        String[] cmdArray = new String[3];
        cmdArray[0] = javaBin;
        cmdArray[1] = classpath;
        cmdArray[2] = kUpdateClassName;

        // The child process is not waited on; success here means only that it was started.
        Runtime.getRuntime().exec(cmdArray);
      }
      // Reached for every packet whose write, and launch if last, threw nothing.
      retval = true;
    }
    catch(Exception e)
    {
      if(AliDebug.Critical) AliDebug.log(e);
    }
    if(AliDebug.Invocations) AliDebug.exit(this);
    return retval;
  }

  static final ComponentID kComponentID =
    new ComponentID("UPSManagerAutoUpdate");
  private static final String kComponentName = "UPSManagerAutoUpdate";
  private static final String kComponentVersion = "1.0.0";
  /**
   * A relative path, so it resolves against the process working directory for both writing and the
   * child's classpath.
   */
  private static final String kUpdatePath = "upsmanupdate.jar";
  private static final String kUpdateClassName = "UPSManagerUpdate";

  private boolean theStartedFlag = false;

}
