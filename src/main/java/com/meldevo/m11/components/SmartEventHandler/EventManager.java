/*
 * Runs a fixed set of four voltage rules over incoming events and publishes any events they return
 * to the registered event bus. It also acts as a data source whose get and set calls are routed by
 * object id to the rule that lists that id. The constructor builds the rules and their id tables.
 * setDataSource and registerEventConsumer must come before start, because start hands the data
 * source to each rule and launches a timer thread that posts a periodic check event to the same
 * bus.
 */
package com.meldevo.m11.components.SmartEventHandler;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.SmartEventHandler.EventRules.ExtendedOvervoltageRule;
import com.meldevo.m11.components.SmartEventHandler.EventRules.ExtendedUndervoltageRule;
import com.meldevo.m11.components.SmartEventHandler.EventRules.FrequentOvervoltageRule;
import com.meldevo.m11.components.SmartEventHandler.EventRules.FrequentUndervoltageRule;
import com.meldevo.m11.components.SmartEventHandler.EventRules.IEventRule;
import com.meldevo.m11.ds.events.consolidatorEvents.Communications.NetworkCommStatusChanged;
import com.meldevo.m11.ds.events.flexevents.powersource.Group;
import com.meldevo.m11.ds.events.internalEvents.checkSmartEventStatus;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class EventManager implements IEventConsumer, IEventProducer, IDataSource, IDataConsumer {

    private IPermanentStorage thePermanentStorage;
    private IDataSource theDataSource;
    private Vector theEventRules = new Vector();
    private IEventConsumer theEventBus;
    private IEventProducer theEventProducer;
    /**
     * Maps each rule to the Vector of ids it reported, for getRule; theSupportedOids holds the
     * same ids merged, so an id listed by two rules appears there twice.
     */
    private Hashtable theSupportedRules = new Hashtable();
    private Vector theSupportedOids = new Vector();
    private SmartEventTimer theTimer;
    private Thread theTimerThread;

    public EventManager(IPermanentStorage a_permStorage) {
        thePermanentStorage = a_permStorage;
        createEventRules();
    }

    public void start() {
        initializeRules();
        theTimer = new SmartEventTimer(theEventBus);
        // The thread is named by Class.toString, for example "class
        // com.meldevo.m11.components.SmartEventHandler.EventManager".
        theTimerThread = new Thread(theTimer, getClass().toString());
        theTimerThread.start();
    }

    /**
     * The interrupt wakes the timer's sleep and ends its loop; stop must follow start, since the
     * thread field is only set there.
     */
    public void stop() {
        theTimerThread.interrupt();
        theTimerThread = null;
        theTimer = null;
    }

    /**
     * Every event is offered to every rule in creation order, and each rule returns a Vector of
     * derived events, possibly empty. Each derived event is forwarded on its own to the event bus,
     * so one incoming event can yield several outgoing ones.
     */
    public void update(Event a_event) {

        IEventRule _currRule;
        Vector _eventReturnVec;
        Enumeration _rulesEnum = theEventRules.elements();

        while (_rulesEnum.hasMoreElements()) {
            _currRule = (IEventRule) _rulesEnum.nextElement();
            _eventReturnVec = _currRule.processEvent(a_event);
            if (!_eventReturnVec.isEmpty()) {
                Enumeration _eventEnum = _eventReturnVec.elements();
                while (_eventEnum.hasMoreElements()) {
                    System.out.println("A smart event occurred ");
                    theEventBus.update((Event) _eventEnum.nextElement());
                }
            }
        }
    }

    /**
     * Builds a new Vector on each call: the power-source and environment event groups, the timer's
     * periodic check event, and network communication status changes.
     */
    public Enumeration getConsumedEvents() {
        Vector _cntrlEvnts = new Vector();
        _cntrlEvnts.add(Group.kOid);
        _cntrlEvnts.add(com.meldevo.m11.ds.events.flexEvents.environment.Group.kOid);
        _cntrlEvnts.add(checkSmartEventStatus.kOid);
        _cntrlEvnts.add(NetworkCommStatusChanged.kOid);
        return _cntrlEvnts.elements();
    }

    public void registerEventProducer(IEventProducer a_producer) throws RegistrationException {
        theEventProducer = a_producer;
    }

    /**
     * Asks the producer saved by registerEventProducer to drop this consumer; the a_producer
     * argument is not read.
     */
    public void unRegisterEventProducer(IEventProducer a_producer) throws RegistrationException {
        if (theEventProducer != null) {
            theEventProducer.unRegisterEventConsumer(this);
        }
    }

    /**
     * Only one consumer is held, and registering again replaces it. Both rule output and the timer
     * created in start go to it.
     */
    public void registerEventConsumer(IEventConsumer a_consumer) throws RegistrationException {
        theEventBus = a_consumer;
    }

    public void unRegisterEventConsumer(IEventConsumer a_consumer) throws RegistrationException {
        theEventBus = null;
    }

    public Enumeration getSupportedOids() {
        return theSupportedOids.elements();
    }

    public GetResult get(ObjectId objId) throws InvalidObjectIdException, CommunicationException {
        throw new InvalidObjectIdException();
    }

    public GetResult get(ObjectId objId, int transId) throws InvalidObjectIdException, CommunicationException {
        throw new InvalidObjectIdException();
    }

    /**
     * The key is host name or address text, which is resolved to an InetAddress and passed with
     * the id to the rule that lists it. A non-String key fails the cast and, like a name that
     * cannot be resolved, becomes InvalidValueException.
     */
    public GetResult get(ObjectId a_objId, Object a_key) throws InvalidObjectIdException, CommunicationException,
            InvalidValueException {

        GetResult result = new GetResult();
        InetAddress addr = null;
        IEventRule _currRule;
        try {
            addr = InetAddress.getByName((String) a_key);
        } catch (Exception _ex) {
            throw new InvalidValueException(_ex);
        }
        if (addr != null) {
            // An unknown id throws InvalidObjectIdException straight out of get, since this call
            // is outside the try.
            _currRule = getRule(a_objId);
            result.setValue(_currRule.getValue(a_objId, addr));
        } else {
            throw new InvalidValueException();
        }

        return result;
    }

    /**
     * Resolves the instance text to an address and has the owning rule record it. A non-null event
     * returned by the rule is announced on the bus before success is reported.
     * InvalidObjectIdException is rethrown as it is, and every other failure is wrapped as
     * InvalidValueException.
     */
    public SetResult set(ObjectId a_objId, Object a_instance) throws InvalidObjectIdException, InvalidValueException {
        SetResult result = new SetResult();
        Event _setEvent;
        InetAddress addr = null;
        IEventRule _currRule;

        try {
            addr = InetAddress.getByName((String) a_instance);
            if (addr != null) {
                _currRule = getRule(a_objId);
                _setEvent = _currRule.setValue(a_objId, addr);
                if (_setEvent != null) { // Set event created
                                         // Tell Event BUS about the
                                         // change
                    theEventBus.update(_setEvent);
                }
                result.setSuccessful(true);
            } else {
                throw new InvalidValueException();
            }
        } catch (InvalidObjectIdException _ia) {
            throw _ia;
        } catch (Exception _ex) {
            throw new InvalidValueException(_ex);
        }

        return result;
    }

    public void setDataSource(IDataSource a_source) {
        theDataSource = a_source;
    }

    /**
     * The order in which rules are added here is the order in which update offers them each event.
     */
    private void createEventRules() {
        theEventRules.add(new ExtendedOvervoltageRule(thePermanentStorage));
        theEventRules.add(new FrequentOvervoltageRule(thePermanentStorage));
        theEventRules.add(new FrequentUndervoltageRule(thePermanentStorage));
        theEventRules.add(new ExtendedUndervoltageRule(thePermanentStorage));

        Enumeration _rulesEnum = theEventRules.elements();
        while (_rulesEnum.hasMoreElements()) {
            IEventRule _currRule = (IEventRule) _rulesEnum.nextElement();
            theSupportedRules.put(_currRule, _currRule.getSupportedOids());
            theSupportedOids.addAll(_currRule.getSupportedOids());
        }
    }

    /**
     * Runs only in start, so the rules keep whichever data source was set by then.
     */
    private void initializeRules() {
        IEventRule _currRule;
        Enumeration _rulesEnum = theEventRules.elements();
        while (_rulesEnum.hasMoreElements()) {
            _currRule = (IEventRule) _rulesEnum.nextElement();
            _currRule.setDataSource(theDataSource);
        }
    }

    /**
     * Walks each rule's id list and stops at the first rule that lists a_objId. Hashtable key
     * order is unspecified, so if two rules listed the same id either one could be returned. No
     * match throws InvalidObjectIdException.
     */
    private IEventRule getRule(ObjectId a_objId) throws InvalidObjectIdException {

        Enumeration _rulesEnum;
        Enumeration _oidsEnum;
        IEventRule _currRule = null;
        IEventRule _retRule = null;
        ObjectId _currId;
        boolean _matchFound = false;

        _rulesEnum = theSupportedRules.keys();
        while (_rulesEnum.hasMoreElements() && !_matchFound) {
            _currRule = (IEventRule) _rulesEnum.nextElement();
            _oidsEnum = ((Vector) theSupportedRules.get(_currRule)).elements();
            while (_oidsEnum.hasMoreElements() && !_matchFound) {
                _currId = (ObjectId) _oidsEnum.nextElement();
                if (_currId.equals(a_objId)) {
                    _matchFound = true;
                }
            }
            if (_matchFound) {
                _retRule = _currRule;
            }
        }
        if (_retRule == null) {
            throw new InvalidObjectIdException();
        } else {
            return _retRule;
        }

    }
}
