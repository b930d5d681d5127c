package com.meldevo.m11.components.stdpowersource;

import com.meldevo.m11.arch.CommunicationException;

import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.net.ssl.SSLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * System data retrieval class.
 *
 */
public class DataStore {

    /**
     * All three sets share one pattern: each Hashtable is replaced or cleared only while holding
     * its own write lock, and read only under its read lock, so a reader never sees a set being
     * swapped out.
     */
    private static final Logger logger = LogManager.getLogger(DataStore.class);

    private ITransportAdapter theTransportAdapter = null;

    private Hashtable<String, String> theDataSet = null;
    private ReentrantReadWriteLock dataSetLock;

    private Hashtable<String, String> theControlSet = null;
    private ReentrantReadWriteLock controlSetLock;

    private Hashtable<String, String> theConfigurationSet = null;
    private ReentrantReadWriteLock configurationSetLock;

    /**
     * Package-private constructor.
     *
     * @param theTransportAdapter Pointer to the Transport Adapter
     */
    DataStore(ITransportAdapter theTransportAdapter) {
        // A null adapter is kept as given; every read method then throws CommunicationException
        // with no code, and writeValue and the refresh methods fail on first use.
        this.theTransportAdapter = theTransportAdapter;
        this.dataSetLock = new ReentrantReadWriteLock();
        this.controlSetLock = new ReentrantReadWriteLock();
        this.configurationSetLock = new ReentrantReadWriteLock();
        // The data set starts as null, so readValue, readObject and isNetworkCommEstablished treat
        // the store as having no data until refreshStatusPage succeeds.
        this.theDataSet = null;
    }

    /**
     * Retrieve a specific data value.
     *
     * @param key Key used to retrieve the value
     *
     * @return data value
     *
     * @throws CommunicationException No Network communication or data is not yet available.
     *
     * @throws InvalidDataIdentifierException Invalid data identifier given.
     */
    public String readValue(String key) throws CommunicationException, InvalidDataIdentifierException {

        String retVal = null;

        logger.trace("Attempting to read from dataStore: " + key);

        if (this.theTransportAdapter != null) {

            this.dataSetLock.readLock().lock();

            try {

                // A null set means no status page has been received yet or it was invalidated;
                // this is reported as CommunicationException(1), not as a missing key.
                if (this.theDataSet == null) {

                    logger.trace("Data Set is null!");

                    throw new CommunicationException(1);
                }

                // A key that is absent from a loaded set returns null rather than throwing
                // InvalidDataIdentifierException.
                retVal = this.theDataSet.get(key);

            } finally {

                this.dataSetLock.readLock().unlock();
            }

        } else {

            logger.trace("TransportAdapter is null!");

            throw new CommunicationException();
        }

        logger.trace("DataStore: " + key + " : " + retVal);

        return retVal;
    }

    /**
     * Retrieve a specific data value. Generic Object version.
     *
     * @param key Key used to retrieve the value
     *
     * @return data value
     *
     * @throws CommunicationException No Network communication or data is not yet available.
     *
     * @throws InvalidDataIdentifierException Invalid data identifier given.
     */
    public Object readObject(String key) throws CommunicationException, InvalidDataIdentifierException {

        Object retVal = null;

        if (this.theTransportAdapter != null) {

            this.dataSetLock.readLock().lock();

            try {

                // Same null-set rule as readValue: code 1 means the adapter exists but no data set
                // is loaded.
                if (this.theDataSet == null) {

                    throw new CommunicationException(1);
                }

                retVal = this.theDataSet.get(key);

            } finally {

                this.dataSetLock.readLock().unlock();
            }
        } else {

            throw new CommunicationException();
        }

        return retVal;
    }

    /**
     * Retrieve the specific control value.
     *
     * @param key Key used to retrieve the value
     *
     * @return Control value
     *
     * @throws CommunicationException No Network communication or data is not yet available.
     *
     * @throws InvalidDataIdentifierException Invalid data identifier given.
     */
    public String readControlItem(String key) throws CommunicationException, InvalidDataIdentifierException {

        String retVal = null;

        if (this.theTransportAdapter != null) {

            try {

                // The write lock is taken because this read replaces the control set; a read lock
                // here would deadlock, since a ReentrantReadWriteLock cannot upgrade a read lock
                // to a write lock.
                this.controlSetLock.writeLock().lock();

                try {

                    // Fetch a fresh control set, read the value, then discard the set
                    setControlSet(this.theTransportAdapter.getControlSet());

                    // The adapter may return null; the result is then null and nothing is cleared.
                    if (this.theControlSet != null) {

                        retVal = this.theControlSet.get(key);

                        // The set is discarded right after the lookup, so every call fetches again
                        // from the adapter and a cached control value is never returned.
                        invalidateControlSet();
                    }

                } finally {

                    this.controlSetLock.writeLock().unlock();
                }

            } catch (TransportCommException commException) {

                // Transport and SSL failures are both folded into CommunicationException(1); the
                // write lock is already released by the inner finally.
                throw new CommunicationException(1);

            } catch (SSLException theException) {

                throw new CommunicationException(1);
            }

        } else {

            throw new CommunicationException();
        }

        return retVal;
    }

    /**
     * Retrieve the specific configuration value.
     *
     * @param key Key used to retrieve the value
     *
     * @return Configuration value
     *
     * @throws CommunicationException No Network communication or data is not yet available.
     *
     * @throws InvalidDataIdentifierException Invalid data identifier given.
     */
    public String readConfigItem(String key) throws CommunicationException, InvalidDataIdentifierException {

        String retVal = null;

        if (this.theTransportAdapter != null) {

            this.configurationSetLock.readLock().lock();

            try {

                // The configuration set is only filled by refreshConfigPage or
                // setConfigurationSet; until then reads fail with code 1.
                if (this.theConfigurationSet == null) {

                    throw new CommunicationException(1);
                }

                retVal = this.theConfigurationSet.get(key);

            } finally {

                this.configurationSetLock.readLock().unlock();
            }
        } else {

            throw new CommunicationException();
        }

        return retVal;
    }

    /**
     * Sets a data value.
     *
     * @param key Key used to write the value
     *
     * @param theValue Value to write
     */
    public void writeValue(String key, String theValue) throws CommunicationException {

        try {

            // Failures are logged and passed on as CommunicationException(1), so callers learn
            // that the write did not reach the device.
            this.theTransportAdapter.setControlData(key, theValue);

        } catch (Exception e) {

            logger.error("Unable to write Value:" + theValue + " to:" + key, e);
            throw new CommunicationException(CommunicationException.kCommunicationsLost, e);
        }

    }

    /**
     *
     * Refresh the Status page based on the given IP address.
     *
     *
     * @param byteIP IP address of the status page record to refresh
     *
     * @return True, Found a record that match the IP address
     */
    public boolean refreshStatusPage(byte[] byteIP) {

        boolean recordFound = false;

        // Does this record match the IP address?
        try {

            // Only a record addressed to this adapter replaces the data set; other records leave
            // the current set untouched and return false.
            if (this.theTransportAdapter.isAddressedToMe(byteIP)) {
                // Get new data header and data set values.
                Hashtable dataSet = this.theTransportAdapter.getDataSet(byteIP);

                recordFound = true;
                // Update the data only if a record is found.
                setDataSet(dataSet);

                // Read failures while logging are caught here so they cannot change the true
                // result of a matched record.
                try {

                    Object theObject = this.readObject("SD");

                    if (theObject != null) {

                        logger.info("*** SD = " + theObject.toString());

                    }

                    theObject = this.readObject("ST");

                    if (theObject != null) {

                        logger.info("*** ST = " + theObject.toString());

                    } else {

                        logger.info("*** ST = <null>");
                    }

                    theObject = this.readObject("SM");

                    if (theObject != null) {

                        logger.info("*** SM = " + theObject.toString());

                    }
                } catch (CommunicationException communicationException) {

                    logger.info("Caught Exception: " + communicationException.toString());
                } catch (InvalidDataIdentifierException theException) {

                    logger.info("Caught Exception: " + theException.toString());
                }

            }
        } catch (TransportCommException e) {

            // A transport failure leaves whatever set was loaded before in place and reports no
            // match.
            logger.trace(e);

            recordFound = false;

        }

        return recordFound;
    }

    /**
     *
     * Refresh the Configuration Page based on the given IP address.
     *
     * @param byteIP IP address of the configuration page record to refresh
     *
     * @return True, Found a record that match the IP address
     */
    public boolean refreshConfigPage(byte[] byteIP) {

        boolean recordFound = false;

        // Does this record match the IP address?
        try {

            // Same addressing rule as refreshStatusPage, applied to the configuration set.
            if (this.theTransportAdapter.isAddressedToMe(byteIP)) {
                // Get new configuration set values.
                setConfigurationSet(this.theTransportAdapter.getConfigurationSet(byteIP));
                recordFound = true;
            }

        } catch (TransportCommException e) {

            logger.trace(e);

            recordFound = false;

        }

        return recordFound;
    }

    /**
     *
     * Erase current data set.
     */
    public void invalidateDataSet() {

        this.dataSetLock.writeLock().lock();

        try {

            if (this.theDataSet != null) {
                // The old table is cleared before being dropped, so any caller still holding a
                // reference to it sees it empty.
                this.theDataSet.clear();
                this.theDataSet = null;
            }

        } finally {

            this.dataSetLock.writeLock().unlock();
        }
    }

    /**
     *
     * Erases the control set.
     */
    public void invalidateControlSet() {

        this.controlSetLock.writeLock().lock();

        try {

            if (this.theControlSet != null) {

                this.theControlSet.clear();
                this.theControlSet = null;
            }

        } finally {

            this.controlSetLock.writeLock().unlock();
        }
    }

    /**
     *
     * Erases the configuration set.
     */
    public void invalidateConfigurationSet() {

        this.configurationSetLock.writeLock().lock();

        try {

            if (this.theConfigurationSet != null) {

                this.theConfigurationSet.clear();
                this.theConfigurationSet = null;
            }

        } finally {

            this.configurationSetLock.writeLock().unlock();
        }

    }

    /**
     *
     * Determines if network communication has been established.
     *
     * @return True, Network communication has been established.
     */
    public boolean isNetworkCommEstablished() {

        int retVal = 0;

        this.dataSetLock.readLock().lock();

        try {

            // Communication is considered established exactly when a data set is loaded.
            if (this.theDataSet != null) {

                retVal = 1;
            }

        } finally {

            this.dataSetLock.readLock().unlock();
        }

        return retVal == 1;
    }

    /**
     * Sets the data set associated with a particular record.
     *
     * @param newDataSet New data set
     */
    private void setDataSet(Hashtable<String, String> newDataSet) {

        this.dataSetLock.writeLock().lock();

        try {

            // invalidateDataSet takes the same write lock again; this works because the lock is
            // reentrant, and it keeps the clear and the replace in one locked step.
            invalidateDataSet();
            this.theDataSet = newDataSet;

        } finally {

            this.dataSetLock.writeLock().unlock();
        }
    }

    /**
     * Sets the control set associated with a particular record.
     *
     * @param newControlSet New control set
     */
    private void setControlSet(Hashtable<String, String> newControlSet) {

        this.controlSetLock.writeLock().lock();

        try {

            // Reentrant write lock, as in setDataSet.
            invalidateControlSet();
            this.theControlSet = newControlSet;

        } finally {

            this.controlSetLock.writeLock().unlock();
        }
    }

    /**
     * Sets the configuration set associated with a particular record.
     *
     * @param newConfigurationSet New configuration set
     */
    public void setConfigurationSet(Hashtable<String, String> newConfigurationSet) {

        this.configurationSetLock.writeLock().lock();

        try {

            // Reentrant write lock, as in setDataSet.
            invalidateConfigurationSet();
            this.theConfigurationSet = newConfigurationSet;

        } finally {

            this.configurationSetLock.writeLock().unlock();
        }
    }
}
