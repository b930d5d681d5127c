/*
 * Reacts to a shutdown-starting event by asking the power source to turn off once this host's
 * whole shutdown sequence has had time to finish. execute filters events by advanced group and
 * hands off to processShutdownStartingEvent. That method reads the turn-off preference, sums the
 * configured shutdown steps in seconds and rounds them up to minutes. It then either raises the
 * delay of a turn-off already pending on the outlet or sends a new turn-off time. Either write
 * happens only when one of this host's own IP addresses is in the power source's list of dependent
 * devices; subclasses can override the trigger id and the two write methods.
 */
package com.meldevo.m11.components.stdpowersource;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.rules.advanced.AdvancedGroupEvent;
import com.meldevo.m11.components.webserver.model.UPSSetup;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.events.flexevents.ShutdownEvents;
import com.meldevo.m11.ds.powersource.DependentDevices;
import com.meldevo.m11.ds.powersource.OperatingStatus;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

import lombok.NonNull;

import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ShutdownEventHandler implements IEventHandler {

    private static final Logger logger = LogManager.getLogger(ShutdownEventHandler.class);
    private static final int kDefaultShutdownTime = 60;
    /**
     * Used when the component gives no UPS turn-off preference, or when the component is null, so
     * by default the power source is turned off.
     */
    private static final boolean kDefaultTurnOffPowerSourceFlag = true;
    
    private static final int kRequestTimeout = 1000; // data consumer get polling interval in msec
    private static final int kRequestRetryCount = 3; // number of polling attempts while waiting for a result
    /**
     * Only this exact IPv4 loopback string is left out of the local address list.
     */
    private static final String kLoopbackAddress = "127.0.0.1";
    
    /**
     * The subclasses in this package override getTriggerObjectId with their own field, so this
     * value is returned only by a plain ShutdownEventHandler.
     */
    private ObjectId theTriggerObjectId;
    protected PowerSourceComponent thePowerSourceComponent;
    protected DataConsumerAdapter theDataConsumerAdapter;
    private DataSourceAdapter theDataSourceAdapter;
    private ServiceManager services;
    /**
     * Address strings of this host's network interfaces, with no duplicates and without 127.0.0.1.
     * IPv6 entries may carry a %zone suffix, which isServerRegistered strips before comparing.
     */
    private Vector<String> theLocalServerAddress;
    
    /**
     * Fills the local address list right away, so isServerRegistered has something to compare
     * against before the first event triggers a refresh. A null ServiceManager throws
     * IllegalArgumentException.
     */
    public ShutdownEventHandler(PowerSourceComponent component, DataConsumerAdapter adapter, DataSourceAdapter sourceAdapter, @NonNull ServiceManager sm) {
        theLocalServerAddress = new Vector<String>();
        if(sm==null) throw new IllegalArgumentException("sm is marked non-null but is null"); services=sm;
        thePowerSourceComponent = component;
        theDataConsumerAdapter = adapter;
        theDataSourceAdapter = sourceAdapter;
        theTriggerObjectId = ShutdownEvents.ShutdownStarting.getObjectId();
        findServerIPAddress();
    }

    /**
     * Walks every address of every interface and adds its text form only if it is not already
     * present, so repeated calls keep entries found earlier and never remove any. Any exception
     * replaces the list with an empty one, which makes isServerRegistered return false until a
     * later call succeeds.
     */
    protected void findServerIPAddress() {
        try {
            for( Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces(); ifaces.hasMoreElements(); ) {
                NetworkInterface net = ifaces.nextElement();
                for( Enumeration<InetAddress> addrs = net.getInetAddresses(); addrs.hasMoreElements(); ) {
                    String addrStr = addrs.nextElement().getHostAddress();
                    if( !theLocalServerAddress.contains( addrStr ) && !addrStr.equals(kLoopbackAddress) ) theLocalServerAddress.add(addrStr);
                }
            }
        } catch ( Exception e ) {
            logger.error(e);
            theLocalServerAddress = new Vector<String>();
        }
    }

    @Override
    public void execute(Event event) {
        AdvancedGroupEvent advGrpEvent;
        logger.debug("Shutdown starting event received:" + event);
        // An advanced-group event is acted on only when its group equals this component's advanced
        // setup index; a handler whose index differs just logs it. Any other event type is always
        // processed.
        if (event instanceof AdvancedGroupEvent) {
            // Logic for Advanced Group Events.
            advGrpEvent = (AdvancedGroupEvent) event;
            if (thePowerSourceComponent.getAdvancedUpsSetupIndex() != advGrpEvent.getGroup()) {
                logger.info("This event is not for us Index[" + Integer.toString(thePowerSourceComponent.getAdvancedUpsSetupIndex()) + "] Group[" + Integer.toString(advGrpEvent.getGroup()) + "]");
            } else {
                logger.warn("Shutdown starting event received. For Index[" + Integer.toString(thePowerSourceComponent.getAdvancedUpsSetupIndex()) + "] Group[" + Integer.toString(advGrpEvent.getGroup()) + "]");
                processShutdownStartingEvent();
            }
        } else {
            // Logic for Standard UPS Event.
            logger.warn("Shutdown starting event received. Index[" + Integer.toString(thePowerSourceComponent.getAdvancedUpsSetupIndex()) + "]");
            processShutdownStartingEvent();
        }
    }

    /**
     * Called when a turn-off is already pending, to push a longer delay in minutes as a string.
     * Writes through the data consumer adapter's source; with no source nothing is sent and no
     * exception is raised.
     */
    protected void setPowerSourceShutdownDelayValue(String newValue) throws InvalidValueException, InvalidObjectIdException, CommunicationException
    {
        IDataSource source = theDataConsumerAdapter.getDataSource();
        if ( source != null ) {
            source.set(OperatingStatus.PowerSourceShutdownDelay.getObjectId(), newValue);
        }
    }
    /**
     * Starts a new turn-off by writing the delay in minutes to the component's own DataSource
     * interface, not the consumer adapter's. A null interface means nothing is written; exceptions
     * go to the caller, which logs them.
     */
    public void setTurnOffValue(Integer newValue) throws InvalidValueException, InvalidObjectIdException, CommunicationException, ConversionException {
        IDataSource source = (IDataSource) thePowerSourceComponent.getInterface(DataSource.kOid);
        if ( source != null ) {
            source.set(OperatingStatus.PowerSourceTurnOffTime.getObjectId(), newValue);
            logger.info("DONE ShutdownEventhandler OnlyOnBattery = false");

        }
    }
    
    protected void processShutdownStartingEvent()
    
    {
        Integer turnOffDelay;
        boolean turnOffPending = false;
        Integer totalShutdownTime;
        Integer remainingTurnOffDelayTime;
        logger.warn( "processShutdownStartingEvent() - start() turn off power source" );
        // Returns before any device query when neither the UPS nor the SOG preference asks for a
        // turn-off.
        if( !isPowerSourceTurnedOffOnShutdown() ) {
            logger.warn("Not Configured to Turn off PS");
            return;
        }
        // The total shutdown time is in seconds. The turnOffDelay value has to be in minutes..
        totalShutdownTime = getTotalShutdownTime();
        // Null means the device gave no usable value, and the pending branch then treats any new
        // delay as longer.
        remainingTurnOffDelayTime = getRemainingTurnOffDelayTime();
        // The result is now rounded up to be exactly on the minute boundary...
        turnOffDelay =  ((totalShutdownTime - 1) / 60) + 1;

        // turnOffDelay above is the seconds total rounded up to whole minutes: 120 s gives
        // (119/60)+1 = 2, 121 s gives (120/60)+1 = 3, and 0 s gives (-1/60)+1 = 1 because Java
        // integer division truncates toward zero.
        logger.debug("processShutdownStartingEvent turn off delay:{}", turnOffDelay);
        
        // Refresh the local server IP addresses before checking the registration.
        findServerIPAddress();
        // If the outlet is already turning off, only increase the delay when the new one is longer;
        // otherwise signal the adapter to turn off.
        turnOffPending = isTurnOffPendingOnOutlet();
        // With a turn-off pending, the delay is only ever raised, so a later event with a shorter
        // sequence cannot cut power earlier. Example: remaining 5 and new 3 leaves the device
        // untouched; new 7 sends 7.
        if( turnOffPending ) {
            logger.warn( "ShutdownEventhandler.processShutdownStartingEvent power source already turning off" );
            if(remainingTurnOffDelayTime == null || turnOffDelay > remainingTurnOffDelayTime){
                // Checked after the address refresh above, so an address added since construction
                // is still recognised.
                if (isServerRegistered()) {
                    logger.info( "Increasing the adapter's shutdown delay to " + turnOffDelay );
                    try {
                        setPowerSourceShutdownDelayValue( turnOffDelay.toString() );
                    }
                    catch ( Exception e ) {
                        logger.error(e);
                    }
                } else {
                    logger.error( "Not turning off UPS because PCNS is not registered with it" );
                }
            }
        } else {
            logger.info( "ShutdownEventhandler.processShutdownStartingEvent turning off power source:" + thePowerSourceComponent);
            if (isServerRegistered()) {
                logger.info( "Signalling the adapter to turn off in  " + turnOffDelay + " on " + thePowerSourceComponent.getNMCAddressStr() );
                // A failed write is only logged; the event is not retried.
                try {
                    logger.debug( "processShutdownStartingEvent setTurnOffValue({})", turnOffDelay);
                    setTurnOffValue( turnOffDelay );
                }
                catch ( Exception e ) {
                    logger.error(e);
                }
            } else {
                logger.error( "Not turning off UPS because PCNS is not registered with it" );
            }
        }
        logger.info( "processShutdownStartingEvent() - end()" );
    }
    
    /**
     * Returns true as soon as any address in the device's ListOfDevices matches one of this host's
     * addresses. An empty list is re-read every 2 seconds and the loop breaks once retries passes
     * 10, so at most 11 re-reads, about 22 seconds. A null source or any exception, such as a
     * value of another type, yields false.
     */
    public boolean isServerRegistered()
    {
        boolean result = false;
        logger.debug( "isServerRegistered - start()" );
    	try {
            IDataSource ds = theDataConsumerAdapter.getDataSource();
            if( ds != null ) {
                // look for the matching IP address in the Power source adapter address table...
                Enumeration<InetAddress> en = ((Vector<InetAddress>)ds.get(DependentDevices.ListOfDevices.getObjectId()).getValue()).elements();
                int retries = 0;
                while(!en.hasMoreElements()) {
                    Thread.sleep( 2000 );
                    logger.debug( "Find ListOfDevices attempt {}", retries );
                    en = ((Vector<InetAddress>)ds.get(DependentDevices.ListOfDevices.getObjectId()).getValue()).elements();
                    if( ++retries > 10 ) { logger.info( "Could not find ListOfDevices " ); break; }
                }
                while( !result && en.hasMoreElements() ) {
                    InetAddress addr = en.nextElement();
                    logger.debug( "is this {} ", addr);
                    // is this an address belonging to this PCNS?
                    Enumeration<String> con = theLocalServerAddress.elements();
                    while(con.hasMoreElements()) {
                        String cdr = con.nextElement();
                        // Drops an IPv6 zone suffix such as %eth0 so the text can equal the device
                        // entry's host address.
                        if( cdr.contains( "%" ) ) cdr = cdr.substring(0, cdr.indexOf("%"));
                        if( cdr.equals( addr.getHostAddress() ) ) { result = true; break; }
                    }
                }
            }
        }
        catch ( Exception e ) {
            logger.error( "No server IP in adapters table. ", e );
            result = false;
        }
        logger.debug( "isServerRegistered - returns({})", result );
        return( result );
    }

    /**
     * Sums, in seconds, every configured step that must finish before power is cut. Advanced mode
     * reads the UPSSetup for this component's index; standard mode reads the Shutdown section.
     * Both then add shutdownDelay and shutdownCommandDuration unless the advanced setup disables
     * local shutdown. Example: command file enabled, delay 30, duration 60, shutdownDelay 20,
     * shutdownCommandDuration 10 gives 120.
     */
    private Integer getTotalShutdownTime()
    {
        Integer totalTime = 0;
        ConfigurationManager configurationManager = services.getConfigurationManager();
        boolean localMachineShutdownEnabled = true;
        if( thePowerSourceComponent.isAdvancedMode() ) {
            // Sum the file command delay and the file command duration from the AdvancedSetupRecord
            // from the config file.
            UPSSetup setup = services.getAdvancedSetupHelper().readUPSSetupFromConfig(thePowerSourceComponent.getAdvancedUpsSetupIndex());

            // A missing setup leaves the total at zero but keeps localMachineShutdownEnabled true,
            // so the local shutdown times are still added below.
            if( setup != null ) {
                // The parms in advanced setup are in seconds....
                // If we have a command file, adding it's duration to the total shutdown time.
                if( setup.getCmdFileEnabled() ) {
                    totalTime = totalTime + setup.getCmdFileDuration();
                    logger.info( "getTotalShutdownTime adding CmdFileDuration to give shudtown time:{}", totalTime);
                    // We should only add the command file delay if there is a host to shutdown.
                    // If the user did not configure any hosts for this advanced UPS setup,
                    // or if virtual host shutdown is not enabled, the
                    // command file will run immediately and not after host shutdown.
                    // So, we will skip adding the delay if there are no hosts.
                    // We will also check virtual host shutdown parameter.
                    if( setup.isExecuteCommandFileAfterHostShutdown() ) {
                        boolean isHostShutdown;
                        isHostShutdown = true;
                        if( services.getVirtualConfigurationManager().isManagedHostOrNutanixAHV()) {
                            if( setup.getHosts().isEmpty() ) {
                                // if not selected on HOST...
                                if( ! setup.isVirtualHostsShutdownEnabled() ) isHostShutdown = false;
                            }
                        }
                        if( isHostShutdown ) {
                            totalTime = totalTime + setup.getCmdFileDelay();
                            logger.info( "getTotalShutdownTime adding CmdFileDelay to give shudtown time:{}", totalTime);
                        }
                    }
                }
                
                // Read here so the local shutdown block after the mode branches can skip
                // shutdownDelay and shutdownCommandDuration for this setup.
                localMachineShutdownEnabled = setup.getLocalMachineShutdownEnabled();
                if( services.getVirtualConfigurationManager().isManagedESXi() ) {
                    if( services.getHostSystemUtils().isVCenterServerInstalledOnTargetHost( setup.getHosts() ) ) { // If vCSA is installed we will be asking ESXHypervisor to shutdown VCSA.
                        totalTime += services.getVirtualConfigurationManager().getDurationAdvanced( thePowerSourceComponent.getAdvancedUpsSetupIndex(), "VCSA_shutdown_duration" ); // Specific value for shutdown duration of VCSA.
                        logger.info( "getTotalShutdownTime adding vcsa shutdown duration to give shudtown time:{}", totalTime);
                    }
                }
            } else {
                // totalTime stays at zero.
                logger.error("Unable to load configuration for setup:" + thePowerSourceComponent.getAdvancedUpsSetupIndex() + " from ini file");
            }
        } else {
            // A missing or non-numeric key stops this block at that read; amounts added before it
            // stay in the total.
            try {
                // We are looking at standard UPS setup.
                // Command file related.
                if( configurationManager.getBoolean( "Shutdown", "shutdownCommandFileEnabled" ) ) {
                    totalTime += configurationManager.getInt( "Shutdown", "shutdownCommandFileDelay" );
                    totalTime += configurationManager.getInt( "Shutdown", "shutdownCommandFileDuration" );
                }
                if( services.getVirtualConfigurationManager().isManagedESXi()) {//We will be asking ESXHypervisor to shutdown VCSA.
                    LinkedHashSet<String> targetHost = new LinkedHashSet<>();
                    targetHost.addAll( services.getVirtualConfigurationManager().parseHostListParameter("HostConfigSettings") );//Refer to the VCSA targetHost.
                    if( services.getHostSystemUtils().isVCenterServerInstalledOnTargetHost( targetHost ) ) {       //If vCSA is installed we will be asking ESXHypervisor to shutdown VCSA.
                        totalTime += services.getVirtualConfigurationManager().getDurationGlobal( "VCSA_shutdown_duration" ); //Specific value for shutdown duration of VCSA.
                    }
                }
            }
            catch ( ConversionException | NoSuchElementException cfgExcp ) { logger.debug("getTotalShutdownTime exception:{}", cfgExcp); }
        }
        // Local machine shutdown.
        if( localMachineShutdownEnabled ) {
            // Same rule: if shutdownDelay is read but shutdownCommandDuration fails, only the
            // delay counts.
            try {
                totalTime += configurationManager.getInt( "Shutdown", "shutdownDelay" );
                totalTime += configurationManager.getInt( "Shutdown", "shutdownCommandDuration" );
            }
            catch ( ConversionException | NoSuchElementException cfgExcp ) { logger.debug("getTotalShutdownTime exception:{}", cfgExcp); }
        }
        
        logger.debug(  "getTotalShutdownTime returns({})", totalTime );
        return totalTime;
    }
    /**
     * Returns the device's current turn-off time, or null when there is no data source, the result
     * is not ready after kRequestRetryCount waits of kRequestTimeout (about 3 seconds), the result
     * has an error, or the object id or communication fails. The same GetResult is polled, not
     * re-requested.
     */
    private Integer getRemainingTurnOffDelayTime()
    {
        Integer remainingTime = null;
        IDataSource source;
        try {
            source = theDataConsumerAdapter.getDataSource();
            if ( source != null ) {
                GetResult result;
                int retryCount = 0;
                // Poll until the result is ready or the retries run out.
                result = source.get(OperatingStatus.PowerSourceTurnOffTime.getObjectId());
                while(!result.isReady() && retryCount < kRequestRetryCount){
                    try{
                        Thread.sleep(kRequestTimeout);
                    }
                    catch (InterruptedException e1){}
                    retryCount++;
                }
                if(result.isReady() && result.hasError() == false){
                    remainingTime = (Integer)result.getValue();
                }
                else{
                    remainingTime = null;
                }
            }
        } catch ( InvalidObjectIdException e ) {
            remainingTime = null;
        }
        catch ( CommunicationException e ) {
            remainingTime = null;
        }
        logger.debug(  "getRemainingTurnOffDelayTime returns({})", remainingTime );
        return remainingTime;
    }
     
    
    /**
     * The UPS preference decides first, defaulting to true when unset. Only when that ends up
     * false is the SOG preference read, and a non-null SOG value replaces it, so UPS false with
     * SOG true still turns off. A null component keeps the default.
     */
    private boolean isPowerSourceTurnedOffOnShutdown() {
        boolean psPreferenceFlag = kDefaultTurnOffPowerSourceFlag;
        if (thePowerSourceComponent != null) {
            Boolean upsPref = thePowerSourceComponent.getTurnOffUpsFlag();
            if (upsPref != null) {
                psPreferenceFlag = upsPref.booleanValue();
            }
            if (!psPreferenceFlag) {
                Boolean sogPref = thePowerSourceComponent.getTurnOffSOGFlag();
                if (sogPref != null) {
                    psPreferenceFlag = sogPref.booleanValue();
                }
            }
        }
        return psPreferenceFlag;
    }
    
    /**
     * True only if the device's map of outlet groups to pending flags holds TRUE for this
     * component's outlet group. A result not ready after three waits, a missing entry, or an
     * object id or communication failure all give false; other exceptions are not caught here.
     */
    private boolean isTurnOffPendingOnOutlet() {
        Boolean result = Boolean.FALSE;
        try {
            DataSourceAdapter source = theDataSourceAdapter;
            Integer outletGroup;
            GetResult rslt;
            int retryCount = 0;
            // Poll until the result is ready or the retries run out.
            Map<Integer, Boolean> outletStates = new HashMap<Integer, Boolean>();
            rslt = source.get(OperatingStatus.OutletTurnOffPendingForMultipleOutlets.getObjectId());
            while(!rslt.isReady() && retryCount < kRequestRetryCount){
                try{
                    Thread.sleep(kRequestTimeout);
                }
                catch (InterruptedException e1){}
                retryCount++;
            }
            if(rslt.isReady()){
                outletGroup = thePowerSourceComponent.getOutletGroup();
                outletStates.putAll((Map<Integer, Boolean>)rslt.getValue());
                Boolean rec = outletStates.get(outletGroup);
                if((rec != null) && rec.equals(Boolean.TRUE)){
                    result = Boolean.TRUE;
                }
            }
        } catch ( InvalidObjectIdException e ) {
            result = Boolean.FALSE;
        }
        catch ( CommunicationException e ) {
            result = Boolean.FALSE;
        }
        return result.booleanValue();
    }
    
    @Override
    public ObjectId getTriggerObjectId() {
        return theTriggerObjectId;
    }
}
