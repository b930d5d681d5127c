/*
 * Registers this server with a remote monitoring service, checks logins, pushes profile edits and
 * pulls back an existing registration, keeping a copy in a RegistrationStore. Each network
 * operation builds the service's company, location, contact, login and phone records from an
 * RMSDataRegister and calls RMSRegistration. It then copies the returned GUIDs back into the
 * register data, saves that to the store and has the AssetManager register. Apart from a null
 * login argument, failures are not thrown: they are written to RMSErrorCache, which each operation
 * clears first, so callers read that cache after the call returns. register, updateRegistration
 * and getRmsRegistration send start and stop events to the consumer given to
 * registerEventConsumer, so a consumer must be registered before any of them runs.
 */
package com.meldevo.m11.components.rms;

import com.apc.rms.api.registration.RMSRegistration;
import com.apc.rms.ejb.exception.DuplicateCompanyException;
import com.apc.rms.ejb.exception.DuplicateContactException;
import com.apc.rms.ejb.exception.DuplicateLocationException;
import com.apc.rms.ejb.exception.DuplicateLoginException;
import com.apc.rms.ejb.exception.DuplicatePhoneException;
import com.apc.rms.ejb.exception.EmptyEmailAddressException;
import com.apc.rms.webservice.AssetData;
import com.apc.rms.webservice.CompanyData;
import com.apc.rms.webservice.ContactData;
import com.apc.rms.webservice.LocationData;
import com.apc.rms.webservice.LoginData;
import com.apc.rms.webservice.PhoneData;
import com.apc.rms.webservice.WSRegisterData;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.Consolidator.GUID;
import com.meldevo.m11.ds.events.internalEvents.rms.GetRegistrationStart;
import com.meldevo.m11.ds.events.internalEvents.rms.GetRegistrationStop;
import com.meldevo.m11.ds.events.internalEvents.rms.RegistrationStart;
import com.meldevo.m11.ds.events.internalEvents.rms.RegistrationStop;
import com.meldevo.m11.ds.rms.RMSDataLogin;
import com.meldevo.m11.ds.rms.RMSDataRegister;
import com.meldevo.m11.ds.rms.RMSInvalidLoginException;
import com.meldevo.m11.ds.rms.RMSInvalidRegisterException;
import com.meldevo.m11.ds.rms.RMSInvalidUpdateException;

import java.util.ResourceBundle;
import java.util.TimeZone;

/**
 * Keeps state between calls: the outcome and credentials of the last login, and the record pulled
 * by getRmsRegistration. The saved registration itself lives in the RegistrationStore, not here.
 */
final class Registration implements IEventProducer {
	
	/**
	 * Set by registerEventConsumer and cleared by unRegisterEventConsumer; sendEvent calls it
	 * without a null check.
	 */
	private IEventConsumer theEventBus;
	/**
	 * Read only through doGet, to fetch this server's unique ID; while it is null, doGet returns
	 * null.
	 */
	private IDataSource theDataSource;
	private RegistrationStore theRegistrationStore;
	// ----------------------------------------------------
	// Resources
	// ----------------------------------------------------
	private final static String kResourceBundle = "com.meldevo.m11.components.rms.Resources.registration";
	/**
	 * Stays null if the bundle fails to load in the static block below; getResource then falls
	 * back to kGeneralError.
	 */
	private static ResourceBundle theResources = null;
	
	static{
		try{
			// Any exception is caught so that class loading continues without localized text.
			theResources = ResourceBundle.getBundle(kResourceBundle);
		} catch (Exception e){
			if (M11Debug.Development)
				M11Debug.log("Error creating bundle: " + e);
		}
	}
	// ----------------------------------------------------
	// Instance Variables
	// ----------------------------------------------------
	private AssetManager theAssetManager;
	
	/**
	 * Bundle key for the generic failure text set in RMSErrorCache.
	 */
	private final static String kError = "Error";
	/**
	 * Returned by getResource whenever neither the bundle nor the key can supply text.
	 */
	private final static String kGeneralError = "An error has occurred. Please contact the Remote Monitoring Operations Center.";
	
	/**
	 * False until a login succeeds, and reset by a failed or a null login.
	 */
	private boolean theLoginValid;
	/**
	 * Replaced only by getRmsRegistration; until then it is an empty record. getRegistrationData
	 * reads the store instead, so the two can differ.
	 */
	private RMSDataRegister theRegistrationData = new RMSDataRegister();
	/**
	 * Both set by every non-null login call, whether or not that login succeeded.
	 */
	private String theEmail;
	private String thePassword;
	
	
	
	// ----------------------------------------------------
	// Constructor
	// ----------------------------------------------------
	Registration(RegistrationStore store, AssetManager assetManager){
		if (M11Debug.Invocations)
			M11Debug.enter(this);
		
		theRegistrationStore = store;
		theAssetManager = assetManager;
		
		if (M11Debug.Invocations)
			M11Debug.exit(this);
		
	}
	
	// ----------------------------------------------------
	// Event Producer Methods
	// ----------------------------------------------------
	
	/**
	 * register the event consumer
	 * @param consumer
	 */
	public void registerEventConsumer(final IEventConsumer consumer){
		if (M11Debug.Invocations)
			M11Debug.enter(this);
		
		// Only one consumer is kept; a later call replaces the earlier one.
		this.theEventBus = consumer;
		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}
	
	
	/**
	 * unregister the consumer
	 * @param consumer
	 * @throws RegistrationException
	 */
	public void unRegisterEventConsumer(final IEventConsumer consumer) throws RegistrationException{
		if (M11Debug.Invocations)
			M11Debug.enter(this);
		
		// The argument is not compared, so any call drops whichever consumer is current.
		theEventBus = null;
		
		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}
	
	// ----------------------------------------------------
	// Public Interface Methods
	// ----------------------------------------------------
	
	/**
	 * set the datasource
	 * @param source
	 */
	void setDataSource(IDataSource source){
		if (M11Debug.Invocations)
			M11Debug.enter(this);
		
		theDataSource = source;
		
		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}
	
	/**
	 * Creates a new profile on the service, then saves the completed data locally and registers
	 * the asset. It does not throw: success leaves RMSErrorCache empty. A null argument only sends
	 * the start and stop events.
	 */
	void register(RMSDataRegister data) throws RMSInvalidRegisterException {
		if (M11Debug.Invocations)
			M11Debug.enter(this);
		
		RMSRegistration reg = null;
		// Cleared first so that a message left by an earlier call is not read as this call's
		// failure.
		RMSErrorCache.clear();
		
		// Start and Stop bracket the work; because every Exception below is caught, Stop is sent
		// even when registration fails.
		sendEvent(new Event(RegistrationStart.kOid));
		
		try{
			final RMSDataRegister data2 = data;
			
			if (data2 != null){
				// Let's put each section together.  First up, CompanyData
				final CompanyData companyData = new CompanyData(data2.getCompanyName(), data2.getCompanyPhone());
				// TimeZone.getTimeZone returns GMT for an unrecognized ID, so a bad zone string
				// does not fail here.
				final LocationData locationData = new LocationData(data2.getCompanyLocation(), 
						data2.getCompanyAddress1(),
						data2.getCompanyAddress2(),
						data2.getCompanyCity(),
						data2.getCompanyState(),
						data2.getCompanyZip(),
						data2.getCompanyCountry(),
						TimeZone.getTimeZone(data2.getTimeZone()));

				
				final LoginData loginData = new LoginData(data2.getContactEmail(), data2.getPassword(), data2.getHint());

				// The contact's email comes from loginData so that the contact and login records
				// carry the same address; the contact is marked as the active owner.
				final ContactData contactData = new ContactData(data2.getContactFirstName(), data2.getContactLastName(), loginData.getEmailAddress());
				contactData.setActive(true);
				contactData.setOwner(true);
				contactData.setTitle(data2.getContactTitle());
							
				// Bound to the new credentials; used after the static registerProfile call for the
				// phone and submit steps.
				reg = new RMSRegistration(loginData.getEmailAddress(), loginData.getPassword());
				
				// Register the new profile
				final WSRegisterData regData = RMSRegistration.registerProfile(companyData, locationData, contactData, loginData);

				// Add the profile phone info
				final PhoneData phoneData = reg.addContactPhone(regData.getContactGuid(), new PhoneData(data2.getContactPhone(), data2.getContactPhoneType()));

				// Set the fields from the returned GUIDs
				companyData.setGuid(regData.getCompanyGuid());
				loginData.setGuid(regData.getLoginGuid());
				locationData.setGuid(regData.getLocationGuid());
				
				// Submit the profile
				reg.submitProfile(companyData.getGuid());
								
				// The caller's object is modified in place: it takes the values as the login
				// record holds them, plus the new GUIDs, and is then saved.
				data2.setContactEmail(loginData.getEmailAddress());
				data2.setPassword(loginData.getPassword());
				
				data2.setLoginGuid(loginData.getGuid());
				data2.setLocationGuid(locationData.getGuid());
				data2.setContactGuid(contactData.getGuid());
				data2.setPhoneGuid(phoneData.getGuid());
				
				// Saved locally before the asset manager registers, and marked submitted only
				// last; an exception in these steps goes to the catches after the profile already
				// exists remotely.
				theRegistrationStore.setLocalRegistrationData(data2);
				theAssetManager.register();
				theRegistrationStore.setRmsSubmitted();
			}
		}
		catch (DuplicateCompanyException dce){
			if (M11Debug.Critical)
				M11Debug.log("Exception in register" + dce);
			RMSErrorCache.set(dce.getFaultString());
		}
		catch (DuplicateContactException dcon){
			if (M11Debug.Critical)
				M11Debug.log("Exception in register" + dcon);
			RMSErrorCache.set(dcon.getFaultString());
		}
		catch (DuplicateLocationException dle){
			if (M11Debug.Critical)
				M11Debug.log("Exception in register" + dle);
			RMSErrorCache.set(dle.getFaultString());
		}
		catch (DuplicateLoginException dl){
			if (M11Debug.Critical)
				M11Debug.log("Exception in register" + dl);
			RMSErrorCache.set(dl.getFaultString());
		}
		catch (DuplicatePhoneException dph){
			if (M11Debug.Critical)
				M11Debug.log("Exception in register" + dph);
			RMSErrorCache.set(dph.getFaultString());
		}
		catch (EmptyEmailAddressException eea){
			if (M11Debug.Critical)
				M11Debug.log("Exception in register" + eea);
			RMSErrorCache.set(eea.getFaultString());
		}
		catch (Exception exc){
			if (M11Debug.Critical)
				M11Debug.log("Exception in register" + exc);
			RMSErrorCache.set(getResource(kError));
		}
		
		sendEvent(new Event(RegistrationStop.kOid));
		
		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}
	
	/**
	 * A login is judged valid when the service returns a company for it. Service exceptions count
	 * as a failed login and are not logged. Only a null argument throws, after clearing
	 * theLoginValid.
	 */
	void login(RMSDataLogin data) throws RMSInvalidLoginException {
		if (M11Debug.Invocations)
			M11Debug.enter(this);
		boolean loginIsOk = false;
		
		if (data != null) {
			theEmail = data.getUsername();
			thePassword = data.getPassword();
			try{
				RMSRegistration registration = new RMSRegistration(theEmail, thePassword);
				if (registration != null){
					CompanyData loginCompany = registration.getLoginCompany();
					if (loginCompany != null){
						loginIsOk = true;
					}
				}
			}
			catch(Exception ex){
				
			}
			// Set before the cache is touched so that wasLoginValid matches the message in
			// RMSErrorCache.
			theLoginValid = loginIsOk;
			if (loginIsOk){
				RMSErrorCache.clear();
			}
			else
				RMSErrorCache.set("Login Incorrect");
		}
		else{
			// A null login also clears an earlier valid result.
			theLoginValid = false;
			throw new RMSInvalidLoginException("Invalid login parameter");
		}
		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}
	
	boolean wasLoginValid(){
		if (M11Debug.Invocations)
			M11Debug.enter(this);
		if (M11Debug.Invocations)
			M11Debug.exit(this);
		return theLoginValid;
	}
	
	/**
	 * Returns the store's saved copy, which can differ from the record returned by
	 * getRmsRegistrationData.
	 */
	RMSDataRegister getRegistrationData(){
		if (M11Debug.Invocations)
			M11Debug.enter(this);
		if (M11Debug.Invocations)
			M11Debug.exit(this);
		return theRegistrationStore.getLocalRegistrationData();
	}
	
	/**
	 * Pushes edited fields to the service under the credentials saved by the last registration,
	 * then saves the merged data. It needs stored data: if the store returns null, the first
	 * getter throws and the outer catch sets the generic error.
	 */
	void updateRegistration(RMSDataRegister data) throws RMSInvalidUpdateException {
		if (M11Debug.Invocations)
			M11Debug.enter(this);
		
		final RMSDataRegister data2 = data;
	    RMSRegistration rms = null;
	    CompanyData companyData = null;	    
	    RMSDataRegister oldData = null;
		RMSErrorCache.clear();
		
		sendEvent(new Event(RegistrationStart.kOid));
		
	    try{
			if (data2 != null) {
				oldData = theRegistrationStore.getLocalRegistrationData();

				// GUIDs are copied from the old data first so they survive a failure partway
				// through; each successful update then overwrites its GUID with the one the
				// service returns.
				data2.setContactGuid(oldData.getContactGuid());
				data2.setLoginGuid(oldData.getLoginGuid());
				data2.setLocationGuid(oldData.getLocationGuid());
				data2.setPhoneGuid(oldData.getPhoneGuid());

				// Logs in with the old email and password, because the edited ones are not yet
				// known to the service.
				rms = new RMSRegistration(oldData.getContactEmail(), oldData.getPassword());
				if (rms != null) {
					try{
						ContactData contact = rms.getLoginContact();
						LoginData login = rms.getLogin();
						companyData = rms.getLoginCompany();
						LocationData location = rms.getLoginLocation();
						// Looked up by the stored phone GUID; a null result makes the phone step
						// below add a new phone.
						PhoneData phone = rms.getPhone(oldData.getPhoneGuid());						
						
						if (contact != null){
							contact.setFirstName(data2.getContactFirstName());
							contact.setLastName(data2.getContactLastName());
							contact.setTitle(data2.getContactTitle());
							contact.setEmailAddress(data2.getContactEmail());

							rms.updateContact(contact);
							data2.setContactGuid(contact.getGuid());
						}
						
						if (login != null){
							// Email changed: email, password and hint are all rewritten. Same
							// email: updateLogin runs only when the password or hint differ, with
							// hints compared null-safely. Example: stored hint null, new hint
							// "blue" gives an update; identical password and hint make no call.
							if (!login.getEmailAddress().equals(data2.getContactEmail())){
								// Email changed, update the login info
								login.setEmailAddress(data2.getContactEmail());
								login.setPassword(data2.getPassword());
								login.setHint(data2.getHint());
								rms.updateLogin(login);
							}
							else if (!login.getPassword().equals(data2.getPassword()) || (login.getHint() == null ? data.getHint() != null : !login.getHint().equals(data.getHint()))){
								login.setPassword(data2.getPassword());
								login.setHint(data2.getHint());
								rms.updateLogin(login);
							}
							// The saved data takes the login record's values after any update, so
							// the local credentials match the service's.
							data2.setContactEmail(login.getEmailAddress());
							data2.setPassword(login.getPassword());
							data2.setLoginGuid(login.getGuid());
						}
						
						if (companyData != null){
							// Update the company info
							companyData.setCompanyName(data2.getCompanyName());
							companyData.setCompanyPhone(data2.getCompanyPhone());
							rms.updateCompany(companyData);
						}
						
						if (location != null){
							// Update the location info
							try{
								// Each address field is copied from the register data; a
								// DuplicateLocationException from updateLocation switches to
								// updating the existing location of that name.
								location.setAddress1(data2.getCompanyAddress1());
								location.setAddress2(data2.getCompanyAddress2());
								location.setCountryCode(data2.getCompanyCountry());
								location.setLocationName(data2.getCompanyLocation());
								location.setMunicipality(data2.getCompanyCity());
								location.setPostalCode(data2.getCompanyZip());
								location.setRegion(data2.getCompanyState());
								location.setTimezone(data2.getTimeZone());
																
								rms.updateLocation(location);
								data2.setLocationGuid(location.getGuid());
							}
							catch (DuplicateLocationException dle){
								// We already have a location by this name.  It is now a location update
								if (M11Debug.Critical)
									M11Debug.log(dle);
									
								// get the locationdata from this company.
								Object[] locList = rms.getCompanyLocations(companyData.getGuid());
								// Updates the first company location whose name equals the
								// requested one, then moves the contact and this server's asset
								// onto it. With no match, nothing changes and no error is set.
								for(int i = 0; i<locList.length;i++){
									LocationData mLoc = (LocationData)locList[i];
									if (mLoc.getLocationName().equals(data2.getCompanyLocation())){
										mLoc.setAddress1(data2.getCompanyAddress1());
										mLoc.setAddress2(data2.getCompanyAddress2());
										mLoc.setCountryCode(data2.getCompanyCountry());
										mLoc.setLocationName(data2.getCompanyLocation());
										mLoc.setMunicipality(data2.getCompanyCity());
										mLoc.setPostalCode(data2.getCompanyZip());
										mLoc.setRegion(data2.getCompanyState());
										mLoc.setTimezone(data2.getTimeZone());
										rms.updateLocation(mLoc);
										data2.setLocationGuid(mLoc.getGuid());
										// Point the contact and this server's asset at the existing location
										rms.updateContactLocation(contact, mLoc.getGuid());
										// The asset is found by the server's unique ID from the
										// data source, so this step needs setDataSource to have
										// been called.
										AssetData asset = rms.getAssetByIdentifier(this.getUniqueId());
										rms.updateAssetLocation(mLoc.getGuid(), asset.getGuid());							
										break;
									}
								}
							}						
						}
						
						// An existing phone is updated in place; otherwise a new phone is added to
						// the contact held in the data.
						if (phone != null){
							// Update the phone info
							phone.setPhoneNumber(data2.getContactPhone());
							phone.setPhoneType(data2.getContactPhoneType());
							rms.updatePhone(phone);
							data2.setPhoneGuid(phone.getGuid());
						}
						else{
							// Add the phone info
							final PhoneData phoneData = rms.addContactPhone(data2.getContactGuid(), new PhoneData(data2.getContactPhone(), data2.getContactPhoneType()));
							data2.setPhoneGuid(phoneData.getGuid());
						}
					}
					catch (DuplicateContactException dupCon){
						if (M11Debug.Critical)
							M11Debug.log(dupCon);
						RMSErrorCache.set(dupCon.getFaultString());
					}
					catch (DuplicateLoginException dupLog){
						if (M11Debug.Critical)
							M11Debug.log(dupLog);
						// A duplicate login restores the old email and password so the saved
						// credentials stay those the login record kept.
						data2.setContactEmail(oldData.getContactEmail());
						data2.setPassword(oldData.getPassword());
						RMSErrorCache.set(dupLog.getFaultString());
					}
					catch (DuplicateCompanyException dupComp){
						if (M11Debug.Critical)
							M11Debug.log(dupComp);
						RMSErrorCache.set(dupComp.getFaultString());
					}				    
					catch (DuplicatePhoneException dupPhone){
						if (M11Debug.Critical)
							M11Debug.log(dupPhone);
						RMSErrorCache.set(dupPhone.getFaultString());
					}
			        // Saved even after one of the duplicate faults above, so updates that
			        // succeeded before the fault are kept locally.
			        theRegistrationStore.setLocalRegistrationData(data2);
				}
				else{
					register(data);
				}
			}			
		}
	    catch (Exception exc){
	    	if (M11Debug.Critical)
	    		M11Debug.log(exc);
	    	RMSErrorCache.set(getResource(kError));
	    }
		
		sendEvent(new Event(RegistrationStop.kOid));
		
		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}
	
	/**
	 * Pulls an existing registration using the given credentials, merges it into the stored record
	 * or a fresh one, saves it, registers the asset and returns true. Any exception, including a
	 * null argument, returns false and puts the exception message in the cache.
	 */
	public boolean getRmsRegistration(RMSDataLogin data) {
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		boolean returnVal = false;
		
		RMSRegistration rms = null;
		LoginData login = null;
		CompanyData company = null;
		LocationData location = null;
		ContactData contact = null;
		String phoneGuid = null;
		PhoneData phone = null;
		RMSDataRegister tmpData = null;

		RMSErrorCache.clear();
		
		if (M11Debug.Development)
			M11Debug.log("Getting registration info");
		
		sendEvent(new Event(GetRegistrationStart.kOid));
		
		try{
			rms = new RMSRegistration(data.getUsername(), data.getPassword());
			if (rms != null){
				login = rms.getLogin();
				company = rms.getLoginCompany();
				location = rms.getLoginLocation();
				contact = rms.getLoginContact();
				
				tmpData = theRegistrationStore.getLocalRegistrationData();
				// Without local data there is no stored phone GUID, so the contact's phones are
				// scanned.
				if (tmpData == null){
					tmpData = new RMSDataRegister();
					// Look for the contact's office phone
					Object[] phones = rms.getContactPhones(contact.getGuid());
					if (phones != null){
						// The loop ends by pushing i past the end at the first non-null Office
						// phone; with none, phone keeps the last element. Example: Mobile, Office,
						// Fax stops at Office; Mobile, Fax leaves Fax.
						for(int i=0;i<phones.length;i++){
							phone = (PhoneData)phones[i];
							if (phone != null && "Office".equals(phone.getPhoneType()))
								i = phones.length;
						}
					}
				}
				else{
					// With local data, the stored phone GUID is tried first and the list is
					// scanned only if the service returns no phone. A null stored GUID leaves
					// phone null, so the phone fields are left as stored.
					phoneGuid = tmpData.getPhoneGuid();
					if (phoneGuid != null){
						phone = rms.getPhone(phoneGuid);
						if (phone == null){
							Object[] phones = rms.getContactPhones(contact.getGuid());
							for(int i=0;i<phones.length;i++){
								phone = (PhoneData)phones[i];
								if ("Office".equals(phone.getPhoneType()))
									i = phones.length;
							}
						}
					}
				}
				
				// Non-null remote values overwrite local ones and null ones keep them; GUIDs are
				// copied whenever the remote record exists.
				if (login != null){
					tmpData.setLoginGuid(login.getGuid());
					if (login.getEmailAddress() != null)
						tmpData.setContactEmail(login.getEmailAddress());
					if (login.getPassword() != null)
						tmpData.setPassword(login.getPassword());
					if (login.getHint() != null)
						tmpData.setHint(login.getHint());
				}
				
				if (company != null){
					if (company.getCompanyName() != null)
						tmpData.setCompanyName(company.getCompanyName());
					if (company.getCompanyPhone() != null)
						tmpData.setCompanyPhone(company.getCompanyPhone());
				}
				
				if (location != null){
					tmpData.setLocationGuid(location.getGuid());
					if (location.getLocationName() != null)
						tmpData.setCompanyLocation(location.getLocationName());
					if (location.getAddress1() != null)
						tmpData.setCompanyAddress1(location.getAddress1());
					if (location.getAddress2() != null)
						tmpData.setCompanyAddress2(location.getAddress2());
					if (location.getMunicipality() != null)
						tmpData.setCompanyCity(location.getMunicipality());
					if (location.getRegion() != null)
						tmpData.setCompanyState(location.getRegion());
					if (location.getPostalCode() != null)
						tmpData.setCompanyZip(location.getPostalCode());
					if (location.getCountryCode() != null)
						tmpData.setCompanyCountry(location.getCountryCode());
					if (location.getTimezone() != null)
						tmpData.setTimeZone(location.getTimezone());
				}
				
				if (contact != null){
					tmpData.setContactGuid(contact.getGuid());
					if (contact.getFirstName() != null)
						tmpData.setContactFirstName(contact.getFirstName());
					if (contact.getLastName() != null)
						tmpData.setContactLastName(contact.getLastName());
					if (contact.getTitle() != null)
						tmpData.setContactTitle(contact.getTitle());
				}
			
				if (phone != null){
					tmpData.setPhoneGuid(phone.getGuid());
					if (phone.getPhoneNumber() != null)
						tmpData.setContactPhone(phone.getPhoneNumber());
					if (phone.getPhoneType() != null)
						tmpData.setContactPhoneType(phone.getPhoneType());					
				}
				
				// Kept in the field as well as the store, so getRmsRegistrationData returns the
				// merged record.
				theRegistrationData = tmpData;
				theRegistrationStore.setLocalRegistrationData(theRegistrationData);
				theAssetManager.register();
				theRegistrationStore.setRmsSubmitted();

				returnVal = true;
			}
		}
		catch(Exception exc){
			if (M11Debug.Critical)
				M11Debug.log("Exception getting registration info: " + exc);
			RMSErrorCache.set(exc.getMessage());
		}
		
		sendEvent(new Event(GetRegistrationStop.kOid));
		
		if (M11Debug.Development)
			M11Debug.log("get registration done");
		
		if (M11Debug.Invocations)
			M11Debug.exit(this);
		
		return returnVal;
	}
	
	public RMSDataRegister getRmsRegistrationData(){
		if (M11Debug.Invocations)
			M11Debug.enter(this);
		if (M11Debug.Invocations)
			M11Debug.exit(this);
		return theRegistrationData;
	}
	
	String getUsername(){
		if (M11Debug.Invocations)
			M11Debug.enter(this);
		if (M11Debug.Invocations)
			M11Debug.exit(this);
		return theEmail;
	}

	String getPassword(){
		if (M11Debug.Invocations)
			M11Debug.enter(this);
		if (M11Debug.Invocations)
			M11Debug.exit(this);
		return thePassword;
	}
	
	/**
	 * Decided from local data alone: true only when stored data has a non-empty contact email.
	 * Missing data gives false, and a null email throws inside the try and also gives false.
	 */
	public boolean isRmsSubmitted(){
		if (M11Debug.Invocations)
			M11Debug.enter(this);
		
		RMSDataRegister data = null;
		boolean returnVal = false;

		try {
			data = theRegistrationStore.getLocalRegistrationData();
			if (data != null && !data.getContactEmail().equals(""))
				returnVal = true;
		} catch (Exception exc) {
			// This is called way too often to log
		}

		if (M11Debug.Invocations)
			M11Debug.exit(this);
		return returnVal;
	}

	// ----------------------------------------------------
	// Private Helper Methods
	// ----------------------------------------------------
	private void sendEvent(Event event) {
		if (M11Debug.Invocations)
			M11Debug.enter(this);
		
		if(event != null){
			// theEventBus must be set by registerEventConsumer first, since update is called on it
			// directly.
			theEventBus.update(event);
		}
		
		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	/**
	 * Returns the bundle text for the key, or kGeneralError when the key is null, the bundle
	 * failed to load or the lookup throws.
	 */
	private String getResource(String key) {
		if (M11Debug.Invocations)
			M11Debug.enter(this);
		
		String returnValue = kGeneralError;
		if (key != null && theResources != null){
			try{
				// A missing key throws MissingResourceException, which is caught and leaves
				// kGeneralError.
				returnValue = theResources.getString(key);
			} catch(Exception exc){}
		}
		
		if (M11Debug.Invocations)
			M11Debug.exit(this);
		return returnValue;
	}
	
	private String getUniqueId() {
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		// The cast relies on the data source holding this ID as a String; a null result passes
		// through.
		final String returnVal = (String)doGet(GUID.kOid);
		
		if (M11Debug.Development)
			M11Debug.log("Server unique ID: " + returnVal);

		if (M11Debug.Invocations)
			M11Debug.exit(this);
		return returnVal;
	}
	
	/**
	 * Returns null when there is no data source, no result, or get throws; exceptions are logged
	 * only under Critical, and the finally block traces the exit on every path.
	 */
	private Object doGet(ObjectId objectId) {
		if (M11Debug.Invocations)
			M11Debug.enter(this);
		
		Object attribute = null;

		try {
			GetResult result = null;

			if (theDataSource != null) {
				result = theDataSource.get(objectId);
				if (result != null)
					attribute = result.getValue();
			}

		} catch (Exception exc) {
			if (M11Debug.Critical)
				M11Debug.log(exc);
		} finally {
			if (M11Debug.Invocations)
				M11Debug.exit(this);
		}

		return attribute;
	}
}
