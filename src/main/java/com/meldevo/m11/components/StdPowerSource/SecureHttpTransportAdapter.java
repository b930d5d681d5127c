package com.meldevo.m11.components.StdPowerSource;

import com.meldevo.m11.components.stdpowersource.PowerSourceComponent;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.util.ApcQueue;
import com.meldevo.m11.util.MD5;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;

/**
 * SecureHttpTransportAdapter implementation - HTTP transport adapter that authenticates the data
 *	read from the power source and signs the control requests sent to it.
 *
 */
public class SecureHttpTransportAdapter extends HttpTransportAdapter implements IAdapterAccessConsumer
{

	//	The component that owns this adapter.
    private PowerSourceComponent thePowerSourceComponent;

    //	The necessary authentication strings.
    private String theUserName;
	private String thePasswordPhrase;
    
    //	Flag for whether to use the static GUI provided authentication data.
    private boolean useStaticData = false;
    
    //	To hold the requests while turnoff thread requests exclusivity.
    private ApcQueue thePendingSetQueue;
        
    //	Packet replay security vars.
    private long theNumberOfReboots = 0;
    private long theConfigNumberOfReboots = 0;
    private long theConfigUpTime = 0;
    private long theUpTime = 0;

	//	The allowed uptime fudge range is 2 minutes.
	private static final long kUptimeTwoMinutes = 12000;

    //	Radix used to parse the hex values of the data set.
    private static final int kHexRadix = 16;
    
    //    How many millis to hang out on the semaphore at a time during shutdown.
    private static final int kQueueWaitTime = 500;
	
	//	Http protocol.
	private static final String kHttpProtocol = "http";
	
	//	HTTP POST method.
	private static final String kPostMethod = "POST";

	//	Largest allowed turn off delay.
	private static final int kMaxAllowedTurnOffDelay = 545;

    //	To hold a copy of the adapter address.
    private InetAddress theAdapterAddress = null;

    //	This is the thread that will handle the turn off thread process.
    private TurnOffAdapterThread theTurnOffThread;


	/**
	 * Constructor for SecureHttpTransportAdapter.  Initialization of class.
	 * 
	 * @param anAddress The adapter address.
	 * @param aPort The port to use for the adapter address.
	 * @param aPowerSourceComponent The PowerSourceComponent that owns this transport adapter.
	 */
	public SecureHttpTransportAdapter(InetAddress anAddress, Integer aPort,
										PowerSourceComponent aPowerSourceComponent)
	{
		//	Initialize the super.
		super(anAddress, aPort);
             
        //	Set the local vars.
		theAdapterAddress = anAddress;
		// Only this constructor sets the component. The other leaves it null and sets
		// useStaticData, which is why every read of the component is guarded by !useStaticData.
		thePowerSourceComponent = aPowerSourceComponent;
        
        //	No thread yet.
        theTurnOffThread = null;
	}

	/**
	 * Constructor for SecureHttpTransportAdapter.  Initialization of class.
	 * 
	 * @param anAddress The adapter address.
	 * @param aPort The port to use for the adapter address.
	 * @param aUserName The name of the MA user.
	 * @param aPasswordPhrase The MA password phrase.
	 */
	public SecureHttpTransportAdapter(InetAddress anAddress, Integer aPort,
			String aUserName, String aPasswordPhrase)
	{
		//	Initialize the super.
		super(anAddress, aPort);

		//	Set the local vars.
        theUserName = aUserName;
        theAdapterAddress = anAddress;
        thePasswordPhrase = aPasswordPhrase;
        
		//	Using static data.
        useStaticData = true;
                        
        //	No thread yet.
        theTurnOffThread = null;
        
	}
	
    /**
     * Create and return the results of a serial data set.
     *	This method is used to obtain the operational parameters of the 
     *		power source.  The data set must pass authentication.
     * 
	 * @param aData The raw, serial data returned from the line parser. This serial data 
     *					is interpreted according to the currently used line command set.
     * @throws TransportCommException if the information cannot be read or authenticated.
     * @return Hashtable A hashtable data set in the form of (key-value)pairs, where the keys represent names
     *						to the values.
     */
    public Hashtable getDataSet(byte[] aData)
    								throws TransportCommException
    {
        
        Hashtable dataSet = super.getDataSet(aData);

        try
        {
        	//	Must have status info.
        	if (dataSet == null)
        		throw new TransportCommException("Could not read information from power source");

        	//	The status data must be authenticated.
        	if (!verify_status_data(dataSet))
        		throw new TransportCommException("DataSet could not be authenticated");
			
        }
        catch (TransportCommException e)
        {
			// Rethrown as is so the generic catch below does not replace the message.
			throw e;
        }
        catch (SecurityException sce)
        {
            // SecurityException is unchecked. It is rethrown unchanged so the generic catch below
            // does not turn it into a TransportCommException.
            throw sce;
        }
		catch (Exception e)
		{
			// Reached by unchecked failures inside the checks, such as a NumberFormatException
			// from the hex fields or a ClassCastException from a non-string value. All of them are
			// reported as an authentication failure.
			DEBUG.Trace("getDataSet method exception");
			DEBUG.Trace("getDataSet method: stack begin");
			e.printStackTrace();
			DEBUG.Trace("getDataSet method: stack end");
			DEBUG.Log("getDataSet method exception");
			DEBUG.Log(e.toString());
			throw new TransportCommException("DataSet could not be authenticated");
		}
                    
        return dataSet;
    }

    /**
     * Return the current control set.
     * 
     * @throws TransportCommException if the interface is not responding.
     * @throws SecurityException if the data is not authenticated.
     * @return Hashtable
     */
    public Hashtable getControlSet()
                                                    throws TransportCommException, SecurityException
    {
		DEBUG.Trace("Entering SecureHttpTransportAdapter.getControlSet()");

    	//	All the values are inside tokens.
        Hashtable controlSet = super.getControlSet();
 		DEBUG.Trace("SecureHttpTransportAdapter.getControlSet() got hashtable");

		
        try
        {
        	//	Must have status info.
        	if (controlSet == null)
        		throw new TransportCommException("Could not read information from power source");

        	//	Verify the data coming in.
        	if (!verify_control_data(controlSet))
        		throw new SecurityException("Control set could not be authenticated");
			
        }
        catch (TransportCommException e)
        {
			DEBUG.Trace("SecureHttpTransportAdapter.getControlSet() exception - " + e.toString());
			throw e;
        }
        catch (SecurityException sce)
        {
			DEBUG.Trace("SecureHttpTransportAdapter.getControlSet() exception - " + sce.toString());
            throw sce;
        }
		catch (Exception e)
		{
			DEBUG.Trace("SecureHttpTransportAdapter.getControlSet() exception - " + e.toString());
			// Unlike the status and config paths, unexpected failures here surface as
			// SecurityException rather than TransportCommException.
			throw new SecurityException("Control set could not be authenticated");
		}

        
        DEBUG.Trace("Leaving SecureHttpTransportAdapter.getControlSet()");

        return controlSet;
    }

    /**
     * Used when the interface gets it's configuration sets.
     *	The configuration set must pass authentication.
     * 
     * @param aData The raw, serial data returned from the line parser.  This serial data 
     *					is interpreted according to the currently used line command set.
     * @throws TransportCommException if the information cannot be read or authenticated.
     * @return Hashtable A hashtable data set in the form of (key-value)pairs, where the keys represent names
     *						to the values.
     */
    public Hashtable getConfigurationSet(byte[] aData)
    										throws TransportCommException
    {
        //	Get the configuration set.
        Hashtable configurationSet = super.getConfigurationSet(aData);
        
        try
        {
        	//	Must have config info.
        	if (configurationSet == null)
        		throw new TransportCommException("Could not read information from power source");

        	//	Security check.  Throw exceptions if something goes wrong.
        	if (!verify_config_data(configurationSet))
        		throw new TransportCommException("ConfigurationSet could not be authenticated");
        	else
        		DEBUG.Trace("Verified configuration data");
        }
        catch (TransportCommException e)
        {
			throw e;
		}
		catch (Exception e)
		{
			DEBUG.Trace("getConfigurationSet method exception");
			DEBUG.Trace("getConfigurationSet method: stack begin");
			e.printStackTrace();
			DEBUG.Trace("getConfigurationSet method: stack end");
			DEBUG.Log("getConfigurationSet method exception");
			DEBUG.Log(e.toString());
			throw new TransportCommException("ConfigurationSet could not be authenticated");
		}
        
        return configurationSet;
    }

    /**
     * Set the control on the power source.  Initiates the process of obtaining a
     * 	token and using it to set this control.
     * 
     * @param aKey The name of the key the set the specific value against
     * @param aValue The object value to be set (include type info)
     * @throws TransportCommException if anything goes wrong.
     * @throws SecurityException if the key is not one of the allowed control requests.
     */
    //	The value is just placed on a queue until the responding thread gets
    //		notified that the request can be sent to the adapter.
    public void setControlData(String aKey, Object aValue)
								throws TransportCommException, SecurityException
	{
    	
		DEBUG.Trace("Entering SecureHttpTransportAdapter.setControlData()");

    	//	Only the shutdown, max shutdown and client config requests are allowed.
    	if (!aKey.equals("macontrol1_control_shutdown_1="))
    	{
    		// Keys must match exactly, including the trailing equals sign. Any other key is
    		// refused before anything is queued.
    		if (!aKey.equals("macontrol1_maxctrl_shutdown_1="))
    		{
    			if (!aKey.equals("macontrol1_config_client_1="))
        			throw new SecurityException("ConfigurationSet could not be authenticated");			
    		}
		}
    	
        //	Init if necessary.
        if (thePendingSetQueue == null)
        	thePendingSetQueue = new ApcQueue();
    	
        //	Check if a turn off thread has finished its work.
        if ((theTurnOffThread != null) && (theTurnOffThread.isFinished()))
        {
			// Clearing a finished thread lets the next request be queued. Without this, every
			// later request would be dropped.
			DEBUG.Trace("SecureHttpTransportAdapter.setControlSet() reset turnOffThread null");
        	
			//	Free the thread.
        	theTurnOffThread = null;
        }
        
        //	Only queue the request when no turn off thread is running.
        if (theTurnOffThread == null)
        {
			//	Add the request to the queue.
			thePendingSetQueue.append(new PendingRequest(aKey, aValue));
        	
        	//	Need to start the thread for turnoff requests because they will block.
        	if (aKey.equals("macontrol1_control_shutdown_1="))
            {
            	DEBUG.Trace("SecureHttpTransportAdapter.setControlSet() starting turn off thread");

            	//	Start the off thread.
				theTurnOffThread = new TurnOffAdapterThread(this, this, thePowerSourceComponent);
            	// The turn off thread blocks, so it runs separately and this call returns at once.
            	theTurnOffThread.start();
            }
            else
            {
				DEBUG.Trace("SecureHttpTransportAdapter.setControlSet() waiting for adapter access");

				//	Wait for access to the adapter, then send the request.
                new WaitForAdapterAccess(this, this).start();
            }
        }
            

		DEBUG.Trace("Leaving SecureHttpTransportAdapter.setControlData()");
    	
	}
	
    /**
     * Verify the data coming in.  This handles authentication of the data.
     * 
     * @param aDataSet The incoming data.
     * @return <code>true</code> if it authenticates, else <code>false</code>.
     */
    private boolean verify_status_data(Hashtable aDataSet)
    {
        boolean result = false;
        
        result = verify_data(aDataSet, super.getHttpStatusPage());
        
        return result;
    }

    /**
     * Verify the data coming in.  This handles authentication of the data.
     * 
     * @param aDataSet The incoming data.
     * @return <code>true</code> if it authenticates, else <code>false</code>.
     */
    private boolean verify_config_data(Hashtable aDataSet)
    {
        boolean result = false;
        
        // verify_c_data applies the same checks as verify_data, without the trace output. A change
        // to one has to be made in both.
        result = verify_c_data(aDataSet, super.getHttpConfigPage());
        
        return result;
    }

    /**
     * Verify the data coming in.  This handles authentication of the data.
     * 
     * @param aDataSet The incoming data.
     * @return <code>true</code> if it authenticates, else <code>false</code>.
     */
    private boolean verify_control_data(Hashtable aDataSet)
    {
        boolean result = false;
        
        result = verify_data(aDataSet, super.getHttpControlPage());
        
        return result;
    }
    
    /**
     * Verify the data coming in.  This handles authentication of the data.
     * 
     * @param aDataSet The incoming data.
     * @param aByteData The page the data set was read from.
     * @return <code>true</code> if it authenticates, else <code>false</code>.
     */
    private boolean verify_data(Hashtable aDataSet, final char[] aByteData)
    {
        //	Init data members for time checking.
        long theNewNumberOfReboots = 0;
        long theNewUpTime = 0;
        String theMD = null;
        boolean result = false;
		
		DEBUG.Trace("Entering SecureHttpTransportAdapter.verify_data()");
        
        //	Nothing to verify without a data set.
        if (aDataSet != null)
        {

            //	Check the firmware version.
            String theVersion = (String) aDataSet.get("MV");
            if ((is_firmware_version_ok(theVersion)))
            {
                //	Check the authentication security.
                MD5 secureMD = new MD5();
                secureMD.Init();
                
                //	Get the digest sent with the data set.
                theMD = (String) aDataSet.get("MD");
                
                //	Get the status page, which varies depending on the transport.
                String theStatusString = new String(aByteData);
                
                int rc;
                
                //	Get the MD= mark in the message.
                rc = theStatusString.indexOf("MD=");
                
                //	Only check when there is data before the MD= mark.
                if (rc > 0)
                {
                    //	Get the substring.
                    String theMDCheckString = theStatusString.substring(0, rc);
                    //	Use the component's credentials unless static data was given.
                    if (! useStaticData)
                    {
						// Credentials are reread from the component on every check, so changes
						// there take effect immediately. This overwrites the fields. With static
						// data, the constructor values are used and the component is never
						// touched.
						theUserName = thePowerSourceComponent.
											getUsername();
						thePasswordPhrase = thePowerSourceComponent.
											getAuthenticationPhrase();
                    }             
                    secureMD.Update(theMDCheckString + theUserName +
										thePasswordPhrase);
                    
                    String finalMD = secureMD.asHex();

					DEBUG.Trace("SecureHttpTransportAdapter.verify_data() checking hash value . . .");

                    //	Does the digest match?
                    if (finalMD.equals(theMD))
                    {
						String addressPort = (String) aDataSet.get("PC");

						//	Need to verify the address 
						theAdapterAddress.getHostAddress();
						
						DEBUG.Trace("SecureHttpTransportAdapter.verify_data() checking IP . . .");

						// PC must match the textual form returned by getHostAddress() exactly. A
						// missing PC fails the check.
						if ((addressPort != null) && addressPort.equals(theAdapterAddress.
																			getHostAddress()))
                        {
						
							// SU and SR are hex strings, so "1F4" gives 500. A missing or
							// malformed value throws NumberFormatException out of this method. The
							// callers catch it and report the set as not authenticated.
							theNewUpTime = 
								Long.valueOf((String)aDataSet.get(
										"SU"), kHexRadix).longValue();

							theNewNumberOfReboots = 
								Long.valueOf((String)aDataSet.get(
										"SR"), kHexRadix).longValue();

							DEBUG.Trace("SecureHttpTransportAdapter.verify_data() checking reboots/uptime . . .");

							DEBUG.Trace("SecureHttpTransportAdapter.verify_data() last reboot " + theNumberOfReboots);
							DEBUG.Trace("SecureHttpTransportAdapter.verify_data() last uptime " + theUpTime);
							DEBUG.Trace("SecureHttpTransportAdapter.verify_data() packet reboot " + theNewNumberOfReboots);
							DEBUG.Trace("SecureHttpTransportAdapter.verify_data() packet uptime " + theNewUpTime);
							
                            //	First check both the reboot count and uptime for advancing in order.
                            if ((theNewNumberOfReboots == theNumberOfReboots) &&
                                (theNewUpTime >= theUpTime))
                            {
                                //	The rebootcount and uptime are progressing normally.
                                result = true;
                                // Example with a stored reboot count of 3 and uptime of 5000: a
                                // packet with 3 and 20000 passes here, and the baseline becomes 3
                                // and 20000.
                                theUpTime = theNewUpTime;
                                theNumberOfReboots = theNewNumberOfReboots;
                            }
                            //	Check if there was a reboot because reboot counts are saved.
                            else if (theNewNumberOfReboots > theNumberOfReboots)
                            {
                                // A higher reboot count is accepted with any uptime. A packet with
                                // 4 and 10 passes and resets the baseline to 4 and 10.
                                result = true;
                                theUpTime = theNewUpTime;
                                theNumberOfReboots = theNewNumberOfReboots;
                            }
                            //	Check the case that there was a reboot before the port was established and
                            //		the uptime is less than the two minute range.
                            else if (theNewUpTime < kUptimeTwoMinutes)
                            {
                                //	There was a reboot before this interface was affected, so uptime is less than
                                //		it was previously.  Can't depend on previous uptime value to be correct.
                                result = true;
                                // This is the only path that accepts a lower reboot count or a
                                // lower uptime, and only while the new uptime is under
                                // kUptimeTwoMinutes. With a baseline of 3 and 5000, a packet with
                                // 3 and 4000 passes; a packet with 2 and 50000 fails.
                                theUpTime = theNewUpTime;
                                theNumberOfReboots = theNewNumberOfReboots;
                            }
							else
							{
								DEBUG.Trace("SecureHttpTransportAdapter.verify_data() reboots/uptime failed");
							}
                        }
                    }
                }
            }

            // result stays false if any step above fails, including a firmware check, digest,
            // address or uptime mismatch.
            if (result)
            {
                DEBUG.Trace(" ");
                DEBUG.Trace("StdPowerSource: GET VERIFICATION PASSED");
				DEBUG.Trace(" ");
            }
            
        }
        
		DEBUG.Trace("Leaving SecureHttpTransportAdapter.verify_data()");

        return result;
    }
    
    /**
     * Verify the data coming in.  This handles authentication of the data.
     * 
     * @param aDataSet The incoming data.
     * @param aByteData The page the data set was read from.
     * @return <code>true</code> if it authenticates, else <code>false</code>.
     */
    private boolean verify_c_data(Hashtable aDataSet, final char[] aByteData)
    {
        //	Init data members for time checking.
        long theNewNumberOfReboots = 0;
        long theNewUpTime = 0;
        String theMD = null;
        boolean result = false;
        
        //	Nothing to verify without a data set.
        if (aDataSet != null)
        {

            //	Check the firmware version.
            String theVersion = (String) aDataSet.get("MV");
            if ((is_firmware_version_ok(theVersion)))
            {
                //	Check the authentication security.
                MD5 secureMD = new MD5();
                secureMD.Init();
                
                //	Get the digest sent with the data set.
                theMD = (String) aDataSet.get("MD");
                
                //	Get the config page, which varies depending on the transport.
                String theStatusString = new String(aByteData);
                
                int rc;
                
                //	Get the MD= mark in the message.
                rc = theStatusString.indexOf("MD=");
                
                //	Only check when there is data before the MD= mark.
                if (rc > 0)
                {
                    //	Get the substring.
                    String theMDCheckString = theStatusString.substring(0, rc);
                    //	Use the component's credentials unless static data was given.
                    if (! useStaticData)
                    {
						theUserName = thePowerSourceComponent.
											getUsername();
						thePasswordPhrase = thePowerSourceComponent.
											getAuthenticationPhrase();
                    }			              
                    secureMD.Update(theMDCheckString + theUserName +
										thePasswordPhrase);
                    
                    String finalMD = secureMD.asHex();
                    
                    //	Does the digest match?
                    if (finalMD.equals(theMD))
                    {
						String addressPort = (String) aDataSet.get("PC");

						//	Need to verify the address 
						theAdapterAddress.getHostAddress();
						
						if ((addressPort != null) && addressPort.equals(theAdapterAddress.
																			getHostAddress()))
                        {
						
							theNewUpTime = 
								Long.valueOf((String)aDataSet.get(
										"SU"), kHexRadix).longValue();

							theNewNumberOfReboots = 
								Long.valueOf((String)aDataSet.get(
										"SR"), kHexRadix).longValue();
							
                            //	First check both the reboot count and uptime for advancing in order.
                            if ((theNewNumberOfReboots == theNumberOfReboots) &&
								(theNewUpTime >= theUpTime))
                            {
                                //	The rebootcount and uptime are progressing normally.
                                result = true;
                                theUpTime = theNewUpTime;
                                theNumberOfReboots = theNewNumberOfReboots;
                            }
                            //	Check if there was a reboot because reboot counts are saved.
                            else if (theNewNumberOfReboots > theNumberOfReboots)
                            {
                                result = true;
                                theUpTime = theNewUpTime;
                                theNumberOfReboots = theNewNumberOfReboots;
                            }
                            //	Check the case that there was a reboot before the port was established and
                            //		the uptime is less than the two minute range.
                            else if (theNewUpTime < kUptimeTwoMinutes)
                            {
                                //	There was a reboot before this interface was affected, so uptime is less than
                                //		it was previously.  Can't depend on previous uptime value to be correct.
                                result = true;
                                theUpTime = theNewUpTime;
                                theNumberOfReboots = theNewNumberOfReboots;
                            }
                        }
                    }
                }
            }

            if (result)
            {
                DEBUG.Trace(" ");
                DEBUG.Trace("StdPowerSource: GET VERIFICATION PASSED");
				DEBUG.Trace(" ");
            }
            
        }
        
        return result;
    }
    
    /**
     * 	Access request interface method.  Is called when the wait for access is returned
     * 		either with a challenge string or it times out and is null.
     * 
     * @param aChallengeString The challenge string from the adapter, or null.
     */
    public void tokenGranted(String aChallengeString)
    {
		DEBUG.Trace("Entering SecureHttpTransportAdapter.tokenGranted()");

        
        //	Check the string for null.  If null the request timed out.
        if (aChallengeString == null)
        	DEBUG.Trace("Entering SecureHttpTransportAdapter.tokenGranted() aChallengeString is null");

        
        try
        {
			//	Take the pending request off the queue.
			PendingRequest request = (PendingRequest) thePendingSetQueue.get(kQueueWaitTime);
            
            //	Check the request for null.
            if (request == null)
            	DEBUG.Trace("Entering SecureHttpTransportAdapter.tokenGranted() request is null");

            //	Call this method.
            sendRequestToAdapter(request, aChallengeString);
        }
        catch (InterruptedException ie)
        {
        	//	Nothing to do.
        }
        
		DEBUG.Trace("Leaving SecureHttpTransportAdapter.tokenGranted()");

    }

    //	Call this method to set the request and the value.
    private void sendRequestToAdapter(PendingRequest aRequest, String aChallengeString)
    {
		DEBUG.Trace("Entering SecureHttpTransportAdapter.sendRequestToAdapter()");

    	//	Get the host address.
        String theAddressStr = super.getHostAddress().getHostAddress();
		
		try
		{
			// When the address has no "/", indexOf returns -1 and substring throws. The catch
			// below then keeps the whole address.
			theAddressStr = theAddressStr.substring(0, theAddressStr.indexOf("/"));
		}
		catch (StringIndexOutOfBoundsException e)
		{} // Do nothing, don't substring it
        
        //	Init the credentials.
        if (!useStaticData)
        {
			// Credentials are reread just before signing, so the digest uses the component's
			// current values.
			theUserName = thePowerSourceComponent.getUsername();
			thePasswordPhrase = thePowerSourceComponent.getAuthenticationPhrase();
        }

		//	Use a form poster.
		int port = super.getHostPort();

		try
		{
			if (theAddressStr != null)
			{
			
			    // create the control Form URL
			    URL offForm =
			    	new URL(kHttpProtocol, theAddressStr, port,
			    				"/Forms/macontrol1");
			    	
				DEBUG.Trace("Entering SecureHttpTransportAdapter.sendRequestToAdapter() got URL");

				//	Build the form body from the request and its value.
			    String body = new String(aRequest.getRequest() + aRequest.getValue().toString() + ",");

				DEBUG.Trace("Entering SecureHttpTransportAdapter.sendRequestToAdapter() got form");

			    // create the digest
			    MD5 m = new MD5();
			    m.Init();
			    String token = new String(aRequest.getValue().toString() + ",");
			    // The digest covers the unencoded body (key, value and a trailing comma), then the
			    // challenge, user name and passphrase, in that order. The adapter has to build the
			    // same string, so changing the order or the separators breaks every request. A
			    // null challenge is concatenated as the text null.
			    m.Update(body + aChallengeString + theUserName + thePasswordPhrase);
			
				//	Encode the field name of the request.
			    if (aRequest.getRequest().equals("macontrol1_control_shutdown_1="))
			    {
					// The posted field name spells each underscore as %5f, and the value is URL
					// encoded with its comma. For key macontrol1_config_client_1= and value 5, the
					// digest input starts macontrol1_config_client_1=5, and the body becomes
					// macontrol1%5fconfig%5fclient%5f1=5%2C.
					body = new String("macontrol1%5fcontrol%5fshutdown%5f1=" + URLEncoder.encode(token));
			    }
			    else if (aRequest.getRequest().equals("macontrol1_maxctrl_shutdown_1="))
			    {
					body = new String("macontrol1%5fmaxctrl%5fshutdown%5f1=" + URLEncoder.encode(token));
			    }
			    else if (aRequest.getRequest().equals("macontrol1_config_client_1="))
			    {
					body = new String("macontrol1%5fconfig%5fclient%5f1=" + URLEncoder.encode(token));
			    }
			    
			    //	Holds the result of the post.
			    SetResult power_off_return = new SetResult();
			    
			    m.asHex();
			    // The hex digest is appended straight after the encoded value, with no separator
			    // or field name.
			    body += m.asHex();
			    DEBUG.Trace("Entering SecureHttpTransportAdapter.sendRequestToAdapter() creating form poster");

				//	Create the form poster that sends the request.
			    HttpFormPoster theFormPoster = new HttpFormPoster(offForm, body,
			    												power_off_return);

				DEBUG.Trace("Entering SecureHttpTransportAdapter.sendRequestToAdapter() starting form poster");
			    //	The spawned off thread will begin executing.
			    theFormPoster.start();
			}
		}
		catch (MalformedURLException mue)
		{
		    // Only a malformed URL is caught here. It is logged, and the request is not sent.
		    DEBUG.Log("StdPowerSource", "Error creating TurnOffForm URL. " +
		    							mue.toString());
		}

		DEBUG.Trace("Leaving SecureHttpTransportAdapter.sendRequestToAdapter()");

    }

    //	To determine if the firmware version is okay.  Always returns true.
    private boolean is_firmware_version_ok(String anMAVersion)
    {
    
        return true;
    }
    
}
