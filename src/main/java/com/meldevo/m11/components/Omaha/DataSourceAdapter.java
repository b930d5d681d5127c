/*
 * Serves get and set requests for this component's own data objects, each stored in an
 * ObjectIdTree under its ObjectId by buildObjectTree. Every synchronized get or set first checks
 * the shared synchronizer and serves only in kRunningState; otherwise it throws
 * CommunicationException. It then looks the ObjectId up in the tree and throws
 * InvalidObjectIdException if nothing is registered there. A CommunicationException from a data
 * object is turned into an error flag on the result instead of being thrown. buildObjectTree must
 * run before the first request, or every lookup fails.
 */
package com.meldevo.m11.components.Omaha;

import com.meldevo.m11.components.omaha.IDataObject;
import com.meldevo.m11.components.omaha.IDataSourceContainer;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.ObjectIdTree;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.services.omaha.Group;

import java.util.Enumeration;
import java.util.Vector;

public class DataSourceAdapter  
 implements IDataSource, IDataConsumer, IDataSourceContainer
{

  /**
   * Shared with the owning component, which changes its state; get and set read it on every call.
   */
  private M11ComponentSynchronizer theSynchronizer;
  private IDataSource theDataSource;

  /**
   * Maps each ObjectId to its data object; lookups cast nodes to IDataObject, so everything added
   * must implement it.
   */
  private ObjectIdTree theSupportedObjects;
  private OmahaComponent theOmahaComponent;   // Needed by FlexEventList

  /**
   * Starts with an empty tree and no outer data source until buildObjectTree and setDataSource are
   * called.
   */
  DataSourceAdapter(M11ComponentSynchronizer theSynchronizer, OmahaComponent theOmahaComponent)
  {
    this.theSynchronizer = theSynchronizer;
    this.theDataSource = null;
    this.theSupportedObjects = new ObjectIdTree();
    this.theOmahaComponent = theOmahaComponent;
  }

  /**
   *  Synchronized get method
   */
  public synchronized GetResult get(ObjectId theObjectId)
    throws InvalidObjectIdException, CommunicationException
  {
    DEBUG.Break();
    GetResult theGetResult = new GetResult();

    //
    // Only do a get if the component is started (state 2)
    if (theSynchronizer.getState() == M11ComponentSynchronizer.kRunningState)
    {
      // findNode yields null for an unregistered ObjectId; for example, FlexEventGroupList.kOid
      // yields the group list, whose value is a copy of its descriptor Vector.
      IDataObject thetemp = (IDataObject) theSupportedObjects.findNode(theObjectId);

      if (thetemp != null)
      {
        try
        {
          // A CommunicationException here marks the result as an error rather than reaching the
          // caller.
          Object theresult = thetemp.getValue();
          theGetResult.setValue(theresult);
        }
        catch (CommunicationException communicationException)
        {
          theGetResult.setError();
        }
      }
      else
      {
        throw new InvalidObjectIdException();
      }
    }
    else
    {
      throw new CommunicationException();
    }
    return theGetResult;
  }

  /**
   *  Synchronized get method
   */
  public synchronized GetResult get(ObjectId theObjectId, int theAttribute)
    throws InvalidObjectIdException, CommunicationException
  {
    GetResult theGetResult = new GetResult();

    //
    // Only do a get if the component is started (state 2)
    if (theSynchronizer.getState() == M11ComponentSynchronizer.kRunningState)
    {
      Object theresult = null;
      IDataObject theTempDataObject = (IDataObject) theSupportedObjects
        .findNode(theObjectId);

      if (theTempDataObject != null)
      {
        try
        {
          // 0: value, 1: availability, 2: allowed values, 3: formatter
          switch (theAttribute)
          {
            case 0 :
              theresult = theTempDataObject.getValue();
              break;
            case 1 :
              theresult = theTempDataObject.getAvailability();
              break;
            case 2 :
              theresult = theTempDataObject.getAllowedValues();
              break;
            case 3 :
              theresult = theTempDataObject.getFormatter();
              break;
            // An attribute outside 0 to 3, for example 4, calls setError and leaves theresult
            // null, which is still passed to setValue below.
            default :
              theGetResult.setError();
              break;
          }

          theGetResult.setValue(theresult);

        }
        catch (CommunicationException communicationException)
        {
          theGetResult.setError();
        }
      }
      else
      {
        throw new InvalidObjectIdException();
      }
    }
    else
    {
      throw new CommunicationException();
    }
    return theGetResult;
  }

  /**
   * Neither synchronized nor state-checked: every call throws, whatever the component state.
   */
  public GetResult get(ObjectId oid, Object id)
    throws InvalidObjectIdException,
      CommunicationException,
      InvalidValueException
  {
    throw new InvalidObjectIdException(
      "This component does not support this method.");
  }

  /**
   *  Synchronized set method
   */
  public synchronized SetResult set(ObjectId theObjectId, Object theValue)
    throws
      InvalidValueException,
      InvalidObjectIdException,
      CommunicationException
  {
    SetResult theSetResult = new SetResult();

    //
    // Only do a set if the component is started (state 2)
    if (theSynchronizer.getState() == M11ComponentSynchronizer.kRunningState)
    {
      IDataObject thetemp = (IDataObject) theSupportedObjects.findNode(theObjectId);

      if (thetemp != null)
      {
        try
        {
          // The data object records its outcome in theSetResult; read-only objects mark it
          // unsuccessful and throw InvalidValueException, which is not caught here and reaches the
          // caller.
          thetemp.setValue(theValue, theSetResult);
        }
        catch (CommunicationException theCommunicationException)
        {
          theSetResult.setSuccessful(false);
        }
      }
      else
      {
        throw new InvalidObjectIdException();
      }
    }
    else
    {
      throw new CommunicationException();
    }
    return theSetResult;
  }

  /**
   *  This method implements IDataConsumer.
   */
  public synchronized Enumeration getSupportedOids()
  {
    Vector theOidVec = new Vector();
    // Only Group.kOid is reported, not the ObjectIds held in the tree.
    theOidVec.addElement(Group.kOid);
    return theOidVec.elements();
  }

  /**
   * get and set here never read this reference; it is only stored and handed back by
   * getDataSource.
   */
  public synchronized void setDataSource(IDataSource theDataSource)
  {
    this.theDataSource = theDataSource;
  }

  public synchronized IDataSource getDataSource()
  {
    return theDataSource;
  }

  /**
   * Not synchronized, so it should finish before requests arrive; theInstallGroup goes only to
   * ResetApplicationToDefaults, and ProductVersion and both reset objects receive this adapter.
   */
  public void buildObjectTree(int theInstallGroup)
  {
    theSupportedObjects.addNode(com.meldevo.m11.ds.services.omaha.ProductVersion.kOid, new ProductVersion(this));
    
    theSupportedObjects.addNode(com.meldevo.m11.ds.services.omaha.FlexEventList.kOid, new FlexEventList(theOmahaComponent) );
    theSupportedObjects.addNode(com.meldevo.m11.ds.services.omaha.FlexEventGroupList.kOid, new FlexEventGroupList() );
    theSupportedObjects.addNode(com.meldevo.m11.ds.services.omaha.FlexEventActionList.kOid, new FlexEventActionList() );
    theSupportedObjects.addNode(com.meldevo.m11.ds.services.omaha.ResetApplicationToDefaults.kOid, new ResetApplicationToDefaults(this, theInstallGroup));
    theSupportedObjects.addNode(com.meldevo.m11.ds.services.omaha.ResetEnvironmentToDefaults.kOid, new ResetEnvironmentToDefaults(this));
  }

}
