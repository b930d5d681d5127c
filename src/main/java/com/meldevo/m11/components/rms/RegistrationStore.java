/*
 * Keeps a component's registration details (contact email, password, several GUID strings, enabled
 * and submit flags, a list of registered device GUIDs and an agent table) in memory and mirrors
 * them into permanent storage under fixed string keys scoped by the component's ID. The
 * constructor loads everything once, and the getters then answer from those cached fields, while
 * the activation and manager-locked flags are read from storage on every call. Setters update the
 * cache and write through to storage, swallowing storage errors or only logging them. The password
 * is stored as a DES-sealed object and unsealed on load.
 */
package com.meldevo.m11.components.rms;

import com.apc.rms.api.registration.RMSRegistration;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.rms.RMSDataRegister;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * All methods are package-private, and none rethrows a storage failure, so a caller cannot tell a
 * failed write from a successful one except through the debug log.
 */
final class RegistrationStore 
{

    private IPermanentStorage theStorage;
    /**
     * Every read and write passes this ID, taken from RMSComponent, together with the key, so all
     * values below sit in that component's own namespace in storage.
     */
    private final ComponentID kComponentId = RMSComponent.kComponentId;
    
    /**
     * Storage keys: these three are package-visible and the rest are private to this class.
     */
    static final String kEmail = "Email";
    static final String kPassword = "Password";
    static final String kLocation = "Location";
    private static final String kLocationGUID = "LocationGUID";
    private static final String kLoginGUID = "LoginGUID";
    private static final String kContactGUID = "ContactGUID";
    private static final String kPhoneGUID = "PhoneGUID";
    private static final String kEnabled = "Enabled";
    private static final String kSubmit = "Submit";
    private static final String kDeviceList = "DeviceList";
    private static final String kActivation = "Activation";
    private static final String kManagerLocked = "ManagerLocked";
    private static final String kAgentList = "AgentList";

    /**
     * Device GUIDs in insertion order; it may hold duplicates and stays null until it is loaded
     * from storage or a device is first registered.
     */
    private ArrayList theDeviceRegisteredList;
    
    private String theEmail;
    private String thePassword;
    private String theLocationGUID;
    private String theLoginGUID;
    private String theContactGUID;
    private String thePhoneGUID;
    /**
     * These false defaults hold only until the constructor reads the stored flags.
     */
    private Boolean theEnabledFlag = new Boolean(false);
    private Boolean theSubmitFlag = new Boolean(false);
    /**
     * Loaded once in the constructor; storeAgentList does not refresh it.
     */
    private Hashtable theAgentList;
    
    
    RegistrationStore(IPermanentStorage pmStore)
    {
        if (M11Debug.Invocations) { M11Debug.enter(this); }
        theStorage = pmStore;
        try
        {
            // Read in its own try, so a missing or unreadable agent table leaves this null without
            // affecting the registration fields.
            theAgentList = (Hashtable)theStorage.readData(kComponentId, kAgentList);
        }
        catch (Exception e)
        {
            theAgentList = null;
        }
        
        try
        {
            // The email, enabled, submit and password reads share the outer try, and if any of
            // them fails, the catch below wipes the email, the GUIDs and the flags. Each GUID and
            // the device list have their own inner try, so one missing entry leaves that field
            // null and loading continues.
            theEmail = (String) theStorage.readData(kComponentId, kEmail);
            try {theLoginGUID = (String) theStorage.readData(kComponentId, kLoginGUID);} catch (Exception e) {}
            try {theLocationGUID = (String) theStorage.readData(kComponentId, kLocationGUID);} catch (Exception e) {}
            try {theContactGUID = (String) theStorage.readData(kComponentId, kContactGUID);} catch (Exception e) {}
            try {thePhoneGUID = (String) theStorage.readData(kComponentId, kPhoneGUID);} catch (Exception e) {}
            theEnabledFlag = (Boolean) theStorage.readData(kComponentId, kEnabled);
            theSubmitFlag = (Boolean) theStorage.readData(kComponentId, kSubmit);
            try {theDeviceRegisteredList = (ArrayList) theStorage.readData(kComponentId, kDeviceList);} catch (Exception e) {}
            // Reverses the sealing in setLocalRegistrationData: the same fixed key data builds a
            // DES key, and the cipher in decrypt mode opens the SealedObject back into the
            // password String. Changing the key bytes or the algorithm on one side without the
            // other makes every stored password unreadable.
            SealedObject pw = (SealedObject)theStorage.readData(kComponentId, kPassword);
            byte[] desKeyData = {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};
            DESKeySpec desKeySpec = new DESKeySpec(desKeyData);
            SecretKey theDesKey = SecretKeyFactory.getInstance("DES").generateSecret(desKeySpec);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, theDesKey);
            // Assigned last, so any earlier failure leaves thePassword null.
            thePassword = (String)pw.getObject(cipher);
        }
        catch (Exception e)
        {
            // The device list and the password are not reset here, so a list read before the
            // failing step survives.
            if (M11Debug.Development) {M11Debug.log("RMS Values not found in config file.");}
            theEmail = null;
            theLoginGUID = null;
            theLocationGUID = null;
            theContactGUID = null;
            thePhoneGUID = null;
            theEnabledFlag = new Boolean(false);
            theSubmitFlag = new Boolean(false);
        }
        if (M11Debug.Invocations) { M11Debug.exit(this); }
    }


    /**
     * Builds a transfer object from the cached fields. Returns null when the email or the password
     * is missing or when building fails; the GUIDs may be null in the result.
     */
    RMSDataRegister getLocalRegistrationData()
    {
        if (M11Debug.Invocations) { M11Debug.enter(this); }
        RMSDataRegister theRegisterData = null;
        try
        {
            if (theEmail != null && thePassword != null)
            {
                theRegisterData = new RMSDataRegister();
                RMSRegistration theRmsRegistration = new RMSRegistration(theEmail ,thePassword );
                theRegisterData.setContactEmail(theEmail);
                theRegisterData.setPassword(thePassword);
                theRegisterData.setLoginGuid(theLoginGUID);
                theRegisterData.setLocationGuid(theLocationGUID);
                theRegisterData.setContactGuid(theContactGUID);
                theRegisterData.setPhoneGuid(thePhoneGUID);
                theRegisterData.setEnabled(theEnabledFlag);
                theRegisterData.setSubmit(theSubmitFlag);
            }
        }
        catch(Exception e)
        {
            theRegisterData = null;
        }
        if (M11Debug.Invocations) { M11Debug.exit(this); }
        return theRegisterData;
    }


    /**
     * The cache is overwritten first, and only then is the password sealed and everything written.
     * A failure partway leaves memory updated but storage only partly written, and it is only
     * logged. A null argument fails on the first line and changes nothing.
     */
    void setLocalRegistrationData(RMSDataRegister localRegiStore)
    {
        if (M11Debug.Invocations) { M11Debug.enter(this); }
        try
        {
            theEmail = localRegiStore.getContactEmail();
            thePassword = localRegiStore.getPassword();
            theLoginGUID = localRegiStore.getLoginGuid();
            theLocationGUID = localRegiStore.getLocationGuid();
            theContactGUID = localRegiStore.getContactGuid();
            thePhoneGUID = localRegiStore.getPhoneGuid();
            theEnabledFlag = new Boolean(localRegiStore.getEnabled());
            theSubmitFlag = new Boolean(localRegiStore.getSubmit());
            // Sealed with the same key data and algorithm that the constructor uses to unseal it.
            SealedObject sealedObj = null;
            byte[] desKeyData = {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};
            DESKeySpec desKeySpec = new DESKeySpec(desKeyData);
            SecretKey theDesKey = SecretKeyFactory.getInstance("DES").generateSecret(desKeySpec);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, theDesKey);
            sealedObj = new SealedObject(thePassword, cipher);
            theStorage.writeData(kComponentId, kEmail, theEmail);
            theStorage.writeData(kComponentId, kPassword, sealedObj);
            // Null GUIDs are skipped rather than written, so a GUID stored earlier stays in
            // storage and reappears on the next load even though the cache now holds null.
            if (theLoginGUID != null) theStorage.writeData(kComponentId, kLoginGUID, theLoginGUID);
            if (theLocationGUID != null) theStorage.writeData(kComponentId, kLocationGUID, theLocationGUID);
            if (theContactGUID != null) theStorage.writeData(kComponentId, kContactGUID, theContactGUID);
            if (thePhoneGUID != null) theStorage.writeData(kComponentId, kPhoneGUID, thePhoneGUID);
            theStorage.writeData(kComponentId, kEnabled, theEnabledFlag);
            theStorage.writeData(kComponentId, kSubmit, theSubmitFlag);
        }
        catch(Exception e)
        {
            if (M11Debug.Development) {M11Debug.log("Error writing to storage " + e);}
        }
        if (M11Debug.Invocations) { M11Debug.exit(this); }
    }


    /**
     * Marks the registration as submitted by setting both submit and enabled to true in the cache
     * and in storage; write errors are ignored.
     */
    void setRmsSubmitted()
    {
        if (M11Debug.Invocations) { M11Debug.enter(this); }
        try
        {
            theSubmitFlag = new Boolean(true);
            theEnabledFlag = new Boolean(true);
            theStorage.writeData(kComponentId, kSubmit, new Boolean(true));
            theStorage.writeData(kComponentId, kEnabled, new Boolean(true));
        }
        catch(Exception e)
        {
        }
        if (M11Debug.Invocations) { M11Debug.exit(this); }
    }


    /**
     * Activation is not cached; it exists only in storage.
     */
    void setActivation(boolean activationValue)
    {
        if (M11Debug.Invocations) { M11Debug.enter(this); }
        try
        {
            theStorage.writeData(kComponentId, kActivation, new Boolean(activationValue));
        }
        catch(Exception e)
        {
        }
        if (M11Debug.Invocations) { M11Debug.exit(this); }
    }


    /**
     * Read afresh on every call; a missing value, a non-Boolean value or a storage error all yield
     * false.
     */
    boolean getActivation()
    {
        if (M11Debug.Invocations) { M11Debug.enter(this); }
        boolean isActivated = false;
        try
        {
            isActivated = ((Boolean)theStorage.readData(kComponentId, kActivation)).booleanValue();
        }
        catch (Exception e)
        {
        }
        if (M11Debug.Invocations) { M11Debug.exit(this); }
        return isActivated;
    }

    
    /**
     * Like activation, this flag lives only in storage.
     */
    void setManagerLocked(boolean isLocked)
    {
        if (M11Debug.Invocations) { M11Debug.enter(this); }
        try
        {
            theStorage.writeData(kComponentId, kManagerLocked, new Boolean(isLocked));
        }
        catch(Exception e)
        {
        }
        if (M11Debug.Invocations) { M11Debug.exit(this); }
    }


    /**
     * Read from storage each time; any failure reports the manager as not locked.
     */
    boolean getManagerLocked()
    {
        if (M11Debug.Invocations) { M11Debug.enter(this); }
        boolean isLocked = false;
        try
        {
            isLocked = ((Boolean)theStorage.readData(kComponentId, kManagerLocked)).booleanValue();
        }
        catch (Exception e)
        {
        }
        if (M11Debug.Invocations) { M11Debug.exit(this); }
        return isLocked;
    }

    
    /**
     * The list is created lazily, even when deviceGUID is null. Adding does not check for an
     * existing entry, so registering the same GUID twice stores it twice, and the whole list is
     * rewritten on each add.
     */
    void registerDevice(String deviceGUID)
    {
        if (M11Debug.Invocations) { M11Debug.enter(this); }
        
        try
        {
            if (theDeviceRegisteredList == null) 
                theDeviceRegisteredList = new ArrayList();
            if (deviceGUID != null)
            {
                theDeviceRegisteredList.add(deviceGUID);
                theStorage.writeData(kComponentId, kDeviceList, theDeviceRegisteredList);
            }
        }
        catch (Exception e)
        {
            if (M11Debug.Critical) {M11Debug.log("Error writing registered list to storage");}
        }

        if (M11Debug.Invocations) { M11Debug.exit(this); }
    }


    /**
     * ArrayList.remove drops only the first matching entry, so a GUID registered twice stays
     * registered after one call. With no list loaded, the call fails and is logged as a write
     * error.
     */
    void unregisterDevice(String deviceGUID)
    {
        if (M11Debug.Invocations) { M11Debug.enter(this); }
        
        try
        {
            if (deviceGUID != null)
            {
                theDeviceRegisteredList.remove(deviceGUID);
                theStorage.writeData(kComponentId, kDeviceList, theDeviceRegisteredList);
            }
        }
        catch (Exception e)
        {
            if (M11Debug.Critical) {M11Debug.log("Error writing registered list to storage");}
        }

        if (M11Debug.Invocations) { M11Debug.exit(this); }
    }


    /**
     * Answers from the in-memory list only, and returns false when either the list or the GUID is
     * null.
     */
    boolean isDeviceRegistered(String deviceGUID)
    {
        if (M11Debug.Invocations) { M11Debug.enter(this); }
        boolean isRegistered = false;
        if (theDeviceRegisteredList != null && deviceGUID != null)
            isRegistered = theDeviceRegisteredList.contains(deviceGUID);
        if (M11Debug.Invocations) { M11Debug.exit(this); }
        
        return isRegistered;
    }


    /**
     * Writes only to storage, so the value returned by getAgentList stays as it was loaded in the
     * constructor.
     */
    void storeAgentList(Hashtable agentList)
    {
        if (M11Debug.Invocations) { M11Debug.enter(this); }
        try
        {
            theStorage.writeData(kComponentId, kAgentList, agentList);
        }
        catch(Exception e)
        {
        }
        if (M11Debug.Invocations) { M11Debug.exit(this); }
    }


    /**
     * Returns the table read at construction, which may be null.
     */
    Hashtable getAgentList()
    {
        if (M11Debug.Invocations) { M11Debug.enter(this); }
        return theAgentList;
    }


    /**
     * Returns the username.
     *
     * @return  String
     */
    String getUsername()
    {
        if (M11Debug.Invocations) { M11Debug.enter(this); }
        if (M11Debug.Invocations) { M11Debug.exit(this); }
        return theEmail;
    }


    /**
     * Returns the password.
     *
     * @return  String
     */
    String getPassword()
    {
        if (M11Debug.Invocations) { M11Debug.enter(this); }
        if (M11Debug.Invocations) { M11Debug.exit(this); }
        return thePassword;
    }


    /**
     * Each GUID getter returns the cached value, which is null when it was never loaded or was not
     * stored.
     */
    String getLocationGUID()
    {
        if (M11Debug.Invocations) { M11Debug.enter(this); }
        if (M11Debug.Invocations) { M11Debug.exit(this); }
        return theLocationGUID;
    }


    String getLoginGUID()
    {
        if (M11Debug.Invocations) { M11Debug.enter(this); }
        if (M11Debug.Invocations) { M11Debug.exit(this); }
        return theLoginGUID;
    }


    String getContactGUID()
    {
        if (M11Debug.Invocations) { M11Debug.enter(this); }
        if (M11Debug.Invocations) { M11Debug.exit(this); }
        return theContactGUID;
    }


    String getPhoneGUID()
    {
        if (M11Debug.Invocations) { M11Debug.enter(this); }
        if (M11Debug.Invocations) { M11Debug.exit(this); }
        return thePhoneGUID;
    }

    
    /**
     * Unwraps the cached Boolean, which is false after a failed load.
     */
    boolean getEnabledFlag()
    {
        if (M11Debug.Invocations) { M11Debug.enter(this); }
        if (M11Debug.Invocations) { M11Debug.exit(this); }
        return theEnabledFlag.booleanValue();
    }


    boolean getSubmitFlag()
    {
        if (M11Debug.Invocations) { M11Debug.enter(this); }
        if (M11Debug.Invocations) { M11Debug.exit(this); }
        return theSubmitFlag.booleanValue();
    }
}
