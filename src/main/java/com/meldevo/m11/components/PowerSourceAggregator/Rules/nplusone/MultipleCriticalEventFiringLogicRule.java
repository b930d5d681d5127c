/*
 * On each calculate call, decides whether a MultipleCriticalEvent should be active, and dispatches
 * the active/inactive event pair through the rule manager only when that decision changes.
 * isEventOccur walks the shutdown triggers configured on the manager's data source. It maps each
 * trigger OID to a per-source boolean array read from the shared AggregatorState and gives each
 * power source at most one event label. The labels decide the firing test and also make up the
 * message text in theMultipleEventMsg, which calculate reads right after. Both setters must be
 * called before calculate, since every path uses the manager and the state.
 */
package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.EventMessageFormatter;
import com.meldevo.m11.components.PowerSourceAggregator.IRule;
import com.meldevo.m11.components.PowerSourceAggregator.MultipleCriticalEventFormatter;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryDischarged;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryDisconnected;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryNeedsReplacing;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.LowBattery;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassContactorFailed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassEnabled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationLost;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationLostWhileOnBattery;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.NetCommunicationLost;
import com.meldevo.m11.ds.events.flexEvents.powerSource.fan.FanFailure;
import com.meldevo.m11.ds.events.flexEvents.powerSource.loadCapability.MinimumLoadCapabilityLost;
import com.meldevo.m11.ds.events.flexEvents.powerSource.multipleEvent.MultipleCriticalEvent;
import com.meldevo.m11.ds.events.flexEvents.powerSource.multipleEvent.MultipleCriticalEventResolved;
import com.meldevo.m11.ds.events.flexEvents.powerSource.multipleEvent.PowerOff;
import com.meldevo.m11.ds.events.flexEvents.powerSource.powerModule.PowerModuleFailed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.redundancy.MinimumRedundancyLost;
import com.meldevo.m11.ds.events.flexEvents.powerSource.temperature.InternalTemperatureExceeded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.Overload;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerFailed;
import com.meldevo.m11.ds.events.flexEvents.shutdown.PowerSourceTurnOffInitiated;
import com.meldevo.m11.ds.services.shutdownGroup.ShutdownTriggers;

import java.util.Vector;

/**
 * Aggregates per-power-source fault flags and reports a MultipleCriticalEvent while at least two
 * sources each show a different shutdown-trigger event. The state is kept in AggregatorState, so
 * the fired/resolved pair is sent only on transitions.
 */
public class MultipleCriticalEventFiringLogicRule implements IRule {

	/**
	 * Per-source label keys stored by isEventOccur. They are compared with equals to tell sources
	 * apart, and are later passed to EventMessageFormatter to build the message text.
	 */
	private static final String kLowBatteryLogMsg					= "LowBatteryLogMsg";
	private static final String kOnBatteryLogMsg					= "OnBatteryLogMsg";
	private static final String kOverloadLogMsg						= "OverloadLogMsg";
	private static final String kDischargedLogMsg   				= "DischargedLogMsg";
	private static final String kBatteryNeedsReplacingLogMsg    	= "BatteryNeedsReplacingLogMsg";
	private static final String kNetCommLostLogMsg					= "NetCommLostLogMsg";
	private static final String kCommLostLogMsg						= "CommLostLogMsg";
	private static final String kCommLostWhileOnBattLogMsg			= "CommLostWhileOnBattLogMsg";
	private static final String kPowerOffLogMsg						= "PowerOffLogMsg";
	private static final String kBatteryDisconnectedLogMsg			= "BatteryDisconnectedLogMsg";
	private static final String kBypassSwitchFailedLogMsg			= "BypassSwitchFailedLogMsg";
	private static final String kBypassEnabledLogMsg				= "BypassEnabledLogMsg";
	private static final String kFanFailureLogMsg					= "FanFailureLogMsg";
	private static final String kMinimumLoadCapabilityLostLogMsg	= "MinimumLoadCapabilityLostLogMsg";
	private static final String kMinimumRedundancyLostLogMsg		= "MinimumRedundancyLostLogMsg";
	private static final String kPowerModuleFailedLogMsg			= "PowerModuleFailedLogMsg";
	private static final String kInternalTemperatureExceededLogMsg	= "InternalTemperatureExceededLogMsg";
	private static final String kUPSTurnOffInitiatedMsg 			= "UPSTurnOffInitiatedMsg";
	/**
	 * Message keys for the two events this rule dispatches itself, as opposed to the per-source
	 * labels above.
	 */
	private static final String kMultipleCriticalEventMsg			= "MultipleCriticalEventFlexEvent";
	private static final String kMultipleCriticalEventResolvedMsg 	= "MultipleCriticalEventResolvedFlexEvent";

	private static final ObjectId kMultipleCriticalEventOid 		= MultipleCriticalEvent.kOid;
	private static final ObjectId kMultipleCriticalEventResolvedOid	= MultipleCriticalEventResolved.kOid;
	/**
	 * OID read from the manager's data source to get the configured list of shutdown triggers.
	 */
	private static final ObjectId kShutdownTrgOid					= ShutdownTriggers.kOid;
	/**
	 * Each configured trigger is matched against these OIDs; the order of the configured list, not
	 * the order here, decides which trigger is handled first.
	 */
	private static final ObjectId kLowBatteryOid 				 	= LowBattery.kOid;
	private static final ObjectId kPowerFailedOid					= PowerFailed.kOid;
	private static final ObjectId kOverLoadOid						= Overload.kOid;
	private static final ObjectId kBatteryDischargedOid				= BatteryDischarged.kOid;
	private static final ObjectId kBatteryNeedsReplacingOid		    = BatteryNeedsReplacing.kOid;
	private static final ObjectId kCommLostOid						= CommunicationLost.kOid;
	private static final ObjectId kCommLostWhileOnBatteryOid		= CommunicationLostWhileOnBattery.kOid;
	private static final ObjectId kNetCommLostOid					= NetCommunicationLost.kOid;
	private static final ObjectId kPowerOffOid						= PowerOff.kOid;
	private static final ObjectId kBatteryDisconnectedOid			= BatteryDisconnected.kOid;
	private static final ObjectId kBypassSwitchFailedOid			= BypassContactorFailed.kOid;
	private static final ObjectId kBypassEnabledOid					= BypassEnabled.kOid;
	private static final ObjectId kFanFailureOid					= FanFailure.kOid;
	private static final ObjectId kMinimumLoadCapabilityLostOid		= MinimumLoadCapabilityLost.kOid;
	private static final ObjectId kMinimumRedundancyLostOid			= MinimumRedundancyLost.kOid;
	private static final ObjectId kPowerModuleFailedOid				= PowerModuleFailed.kOid;
	private static final ObjectId kInternalTemperatureExceededOid	= InternalTemperatureExceeded.kOid;
	private static final ObjectId kUPSTurnOffInitiatedOid 			= PowerSourceTurnOffInitiated.kOid;
	

    private EventAggregatorRuleManager theManager;
	/**
	 * Shared state: this rule writes only the last reported multiple-critical-event state and
	 * otherwise reads the per-source flag arrays.
	 */
	private AggregatorState theState;
	/**
	 * Set by isEventOccur only when it returns true, so on the firing path calculate formats text
	 * from the same evaluation that decided to fire.
	 */
	private String theMultipleEventMsg;

	// Reported state: 1 = MultipleCriticalEvent fired, 2 = MultipleCriticalEventResolved fired
	public void calculate() {
        // isEventOccur runs on every call, even when nothing ends up dispatched, because its
        // result also drives the resolved branch.
        if (isEventOccur())
        {
            // Firing happens only on the change into state 1. While the condition holds, later
            // calls send nothing, so the message text is not refreshed even if the set of faults
            // changes.
            if ( theState.getLastReportedMultipleCriticalEventState() != 1 )
            {
              DEBUG.Trace("MultipleCriticalEventFiringLogicRule.calculate(): firing MultipleCriticalEvent event ");            
              // A prior Resolved event is deactivated first so that the two events are never
              // active at the same time. From state 0 nothing is deactivated.
              if (theState.getLastReportedMultipleCriticalEventState() == 2)
                    theManager.dispatchEvent(new Event(kMultipleCriticalEventResolvedOid,false));              
              // The formatter gets the per-source list built by eventLogMessage, for example two
              // formatted labels joined by a comma.
              theManager.dispatchEvent(new Event(kMultipleCriticalEventOid, true, 
                    													new MultipleCriticalEventFormatter(kMultipleCriticalEventMsg, theMultipleEventMsg)));            
              // Recording state 1 is what keeps later calls from sending the event again.
              theState.setLastReportedMultipleCriticalEventState(1);
            }
         }
         else
              if ( theState.getLastReportedMultipleCriticalEventState() == 1 )
    	       {
                     // Only state 1 leads here. From state 0 or 2 a false condition sends nothing,
                     // so Resolved is never sent without an earlier MultipleCriticalEvent.
                     DEBUG.Trace("MultipleCriticalEventFiringLogicRule.calculate(): firing MultipleCriticalEventResolved event ");
                     // The fired event is deactivated before the resolved event is activated,
                     // which is the mirror image of the firing branch.
                     theManager.dispatchEvent(new Event(kMultipleCriticalEventOid, false)); 
                     // Resolved carries only its own fixed message, not the per-source list.
                     theManager.dispatchEvent(new Event(kMultipleCriticalEventResolvedOid, true,  
                     													new EventMessageFormatter(kMultipleCriticalEventResolvedMsg)));
                     // State 2 tells the firing branch that it must deactivate Resolved before
                     // firing again.
                     theState.setLastReportedMultipleCriticalEventState(2);
               }
   }

    // True when at least two power sources each report a different shutdown-trigger event
    private boolean isEventOccur(){
        // The flag arrays are fetched once up front, and each trigger below selects among these
        // locals instead of reading the state again.
        boolean isEventOccur = false;
		boolean[] all_trues_lowBattery = theState.getLowBattery();
		boolean[] all_trues_onBattery = theState.getOnBattery();
		// Comm flags are stored as "established", so they are inverted to get per-source "lost"
		// flags.
		boolean[] all_trues_netCommLost = theState.not(theState.getNetCommEstablished());
		boolean[] all_trues_commLost = theState.not(theState.getCommEstablished());
		boolean[] all_trues_overLoad = theState.getOverload();
		boolean[] all_trues_BatteryDischarged = theState.getDischarged();
		boolean[] all_trues_BatteryNeedsReplacing = theState.getBatteryNeedsReplacing();
		boolean[] all_trues_PowerOff = theState.getPowerOff();
		boolean[] all_trues_BatteryDisconnected = theState.getBatteryDisconnected();
		boolean[] all_trues_BypassSwitchFailed = theState.getBypassSwitchFailed();
		boolean[] all_trues_onBypass = theState.getOnBypass();
		boolean[] all_trues_fanFailed = theState.getFanFailed();
		boolean[] all_trues_minLoadCapabilityLost = theState.getMinLoadCapabilityLost();
		boolean[] all_trues_minRedundancyLost = theState.getMinRedundancyLost();
		boolean[] all_trues_UPSModuleFailed = theState.getUpsModuleFailed();
		boolean[] all_trues_InternalTempOK = theState.getInternalTempOK();
		boolean[] all_trues_UPSShutdown = theState.getUpsTurnOffInitiated();
        // Every per-source array is assumed to have the length of the on-battery array. The
        // indices j below run over this size for all of them.
        int size = all_trues_onBattery.length;
    	// Everywhere below, isTrue[j] and s[j] are set together, so isTrue[j] being true means
    	// s[j] is non-null.
    	boolean[] isTrue = new boolean[size];
		// s[j] holds the one event label chosen for source j. isTrue[j] marks that source j has
		// been counted.
		String s  [] = new String[size];
		boolean[] all_trues;
		// Any exception inside, such as a failed data source read or a cast failure, is logged.
		// The test after the catch still runs on whatever labels were filled before it.
		try{
			Vector booleans;
			// The configured shutdown triggers decide which conditions are considered at all, and
			// in what order. Earlier triggers win a source's slot, because a slot already filled
			// is overwritten only by the net-comm rule below.
			booleans = (Vector)theManager.getM11DataSource().get(kShutdownTrgOid).getValue();
            // Triggers are handled in list order. For example, with [LowBattery, PowerFailed] and
            // three sources, where source 0 is low on battery and sources 1 and 2 are on battery,
            // source 0 gets the low-battery label and sources 1 and 2 both get the on-battery
            // label.
            for (int i =0 ;i < booleans.size(); i++)
            {
					// An unrecognised trigger OID leaves this array all false, so it counts for no
					// source.
					all_trues = new boolean[size];
					// Stays empty for an unrecognised trigger; with its all-false array it reaches
					// neither labelling step below.
					String evStr = new String();
					// Only the binding's object id is used; its value is not read here.
					ObjectId oid  = ((VariableBinding)booleans.elementAt(i)).getObjectId();
				  	if (oid.equals( kLowBatteryOid )){
                  	   all_trues = all_trues_lowBattery;
                  	   evStr = kLowBatteryLogMsg;
               			}else if ( oid.equals(kPowerFailedOid) ){
                   	   			 // A PowerFailed trigger is tested against the on-battery flags.
                   	   			 all_trues = all_trues_onBattery;
	                   	   	     evStr = kOnBatteryLogMsg;
               				}else if ( oid.equals(kOverLoadOid) ){
	                   	   				all_trues = all_trues_overLoad;
	                   	   	     		evStr = kOverloadLogMsg;
        	       				}else if ( oid.equals(kBatteryDischargedOid) ){
	                   	   							all_trues = all_trues_BatteryDischarged;
	                   	   	     						evStr = kDischargedLogMsg;
	                   	   				  		}else if ( oid.equals(kBatteryNeedsReplacingOid) ){
                   	   														all_trues = all_trues_BatteryNeedsReplacing;
		                   	   	     											evStr = kBatteryNeedsReplacingLogMsg;
    	               				  			    						}else if ( oid.equals(kNetCommLostOid) ){
							            	   										all_trues = all_trues_netCommLost;
		                                                    	   	     			evStr = kNetCommLostLogMsg;
									               				  					}else if ( oid.equals(kCommLostOid) ){
								                                                               all_trues = all_trues_commLost;
		                                                    	   	     						evStr = kCommLostLogMsg;
								                                                      		}else if ( oid.equals(kCommLostWhileOnBatteryOid) ){
                                                                                                        // For this trigger the loop right here does the
                                                                                                        // labelling, and the count checks below do not label
                                                                                                        // for it: the single-match branch skips this OID and
                                                                                                        // the multi-match branch does not list it.
                                                                                                        all_trues = all_trues_commLost;
                                                                                                        evStr = kCommLostWhileOnBattLogMsg;
		                                                                                            	// A source is labelled if it is on battery and has
		                                                                                            	// lost either UPS or network communication. This
		                                                                                            	// holds however many sources match, and it
		                                                                                            	// overwrites any label from an earlier trigger.
		                                                                                            	for (int j =0 ;j < size; j++)
                                                                                            			if( (all_trues_commLost[j] && all_trues_onBattery[j]) || (all_trues_netCommLost[j] && all_trues_onBattery[j]))
                                                                                            			{
                                                                                            				s[j] = evStr;
                                                                                            				isTrue[j] = true;
                                                                                            			}
			                                                            							}else if ( oid.equals(kPowerOffOid) ){
							                                                                                all_trues = all_trues_PowerOff;
		                                                                                            	   	     								evStr = kPowerOffLogMsg;
						                                                                         		}else if ( oid.equals(kBatteryDisconnectedOid) ){
                                                                                           	           			all_trues = all_trues_BatteryDisconnected;
                                                                                            	   							evStr = kBatteryDisconnectedLogMsg;
                                                                                      		   				  					}else if ( oid.equals(kBypassSwitchFailedOid) ){
  					                                                                                                              	all_trues = all_trues_BypassSwitchFailed;
                                                                                        	   									evStr = kBypassSwitchFailedLogMsg;
                                                                                        							}else if ( oid.equals(kBypassEnabledOid) ){
                                                                                            	   												all_trues = all_trues_onBypass;
                                                                                                	   										evStr = kBypassEnabledLogMsg;
                                                                                            											}else if ( oid.equals(kFanFailureOid) ){
  					                                                                                                                                   	all_trues = all_trues_fanFailed;
   											                                                                                                   	evStr = kFanFailureLogMsg;
                                                                                            															}else if ( oid.equals(kMinimumLoadCapabilityLostOid) ){
                                                                                            												    			all_trues = all_trues_minLoadCapabilityLost;
                                                                                                			   										evStr = kMinimumLoadCapabilityLostLogMsg;
                                                                                                			   									}else if ( oid.equals(kMinimumRedundancyLostOid) ){
                                                                                                			   										all_trues = all_trues_minRedundancyLost;
                                                                                                			   										evStr = kMinimumRedundancyLostLogMsg;
																												}else if ( oid.equals(kPowerModuleFailedOid) ){
				                                                                                                			   								all_trues = all_trues_UPSModuleFailed;
				                                                                                                			   								evStr = kPowerModuleFailedLogMsg;
                                                                            													    			}else if ( oid.equals(kInternalTemperatureExceededOid) ){		                                                                                                			   					
			                                                                                                			   														// Temperature is stored as "OK", so it is inverted
			                                                                                                			   														// to give "exceeded".
			                                                                                                			   														all_trues = theState.not(all_trues_InternalTempOK);
			                                                                                                			   														evStr = kInternalTemperatureExceededLogMsg;
			                                                                                     									        	}else if ( oid.equals(kUPSTurnOffInitiatedOid) ){
	                                                                                                            	                                                 all_trues = all_trues_UPSShutdown;
	                                                                                                              												 evStr = kUPSTurnOffInitiatedMsg;		
	                                                                                               											 }
					// If exactly one source has this condition, that source gets this label,
					// overwriting any label it got from an earlier trigger.
					if (theState.find_matches(all_trues, true) == 1){
							if (!oid.equals(kCommLostWhileOnBatteryOid))
							{
		                    	for (int j =0 ;j < size; j++)
	                    			if(all_trues[j] ){
	                    				s[j] = evStr ;
				                        isTrue[j] = true;                               
			    	                }
		                    }
		            }
					// When several sources share a condition, only on-battery and comm-lost
					// conditions are recorded, and only into empty slots. For example, two sources
					// both overloaded add nothing, while two sources on battery each get the
					// on-battery label.
					if (theState.find_matches(all_trues, true) > 1)
                    {
                           if( oid.equals(kPowerFailedOid) || oid.equals(kNetCommLostOid) || oid.equals(kCommLostOid))
                           {
		                   	   // Example with three sources: if source 0 already holds the
		                   	   // overload label and sources 0 and 1 are on battery, only source 1
		                   	   // gets the on-battery label here.
		                   	   for (int j =0 ;j < size; j++)
		                    	   if(all_trues[j] && !isTrue[j]){
		                        	      	s[j]    = evStr ;
		                            	   	isTrue[j] = true;                               
		                           }
		                           // network communication loss takes precedence over plain communication loss
		                           else if(all_trues[j] && s[j].equals(kCommLostLogMsg) && evStr.equals(kNetCommLostLogMsg))
		                           {
		                           		   // Reached only when source j already has a label, so
		                           		   // s[j] is non-null. Example: if CommLost matched only
		                           		   // source 0 and labelled it, a later NetCommLost trigger
		                           		   // matching sources 0 and 1 fills source 1's empty slot
		                           		   // and replaces source 0's label.
		                           		   s[j]    = evStr ;
		                           		   isTrue[j] = true;                               
		                           }
		             }            
                    }
            }
        }
		catch (Exception exp){M11Debug.log("isEventOccur Exception :"+ exp);};

    	// Two or more sources must be flagged and every label must be distinct. For example,
    	// {LowBattery, Overload} fires, but {OnBattery, OnBattery} does not.
    	if(theState.find_matches(isTrue,true) >= 2 && checkDifferentEvent(s))
			{
				// The message lists every labelled source in index order, so its length follows
				// the number of flagged sources.
				theMultipleEventMsg = eventLogMessage(size, s);
			    isEventOccur = true;
			}
		// False whenever fewer than two sources are flagged or two labels repeat, including after
		// an exception that left no labels set.
		return isEventOccur;
    }

    /**
     * Returns false if any two non-null labels are equal. Null entries are skipped, so an all-null
     * array counts as different.
     */
    private boolean checkDifferentEvent(String[] s)
    {
     // Every pair is compared once, so the cost grows with the square of the number of sources; a
     // single equal pair is enough to return false.
     boolean isDiff = true;
     for (int i = 0; i< s.length; i++) 
      for(int j = i+1; j< s.length; j++) 
       if (s[i] != null && s[i].equals(s[j]))
        isDiff = false;
      
     return isDiff;
    }
    
    /**
     * Builds a comma-separated list of the formatted labels for the sources that have one, in
     * source-index order. If formatting fails, the text built so far is returned.
     */
    private String eventLogMessage(int size, String s[]){
	   // Unlabelled sources are skipped, and the separator is added only once the text is
	   // non-empty, so no leading comma appears. For labels at indices 0 and 2, the result is the
	   // first formatted text, a comma and space, then the second.
	   String x = new String(); 
	   try {
	       for (int i =0; i< size; i++)
	       {
               if (s[i] != null)
               {
        	       // Each label gets its own formatter, and the same label is also passed to
        	       // format.
        	       EventMessageFormatter f = new EventMessageFormatter(s[i]);
                   if (x.length() > 0)
        	       {
        	           x+=", ";
        	       }
    	           x += f.format(s[i]);
               }
	        }
	   }catch(Exception b){ M11Debug.log(b);};
       return x;
	}

	/**
	 * Must be called before calculate: the manager supplies the trigger list and receives every
	 * dispatched event.
	 */
	public void setEventAggregatorRuleManager(EventAggregatorRuleManager theManager) {
        this.theManager = theManager;
	}

	/**
	 * Must be called before calculate: all flag arrays are read from this state, and the reported
	 * state is kept here between calls.
	 */
	public void setAggregatorState(AggregatorState theState) {
		this.theState = theState;
	}
}
