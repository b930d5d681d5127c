/*
 * Resolves XPath queries against the MicroLink slave's usage map into fully qualified usage names
 * (FQUNs), then reads data, writes data or fetches descriptors for each match, with typed helpers
 * built on those lookups. Failed reads and writes are logged and rethrown as DataModelException.
 * Descriptor, min/max, single-FQUN bit-field and support lookups log failures and return an empty
 * list, null or false instead, while isBitPresentInBFByXPath throws when nothing matches. The only
 * shared state is the slave given to the constructor, which every helper goes through.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.components.MicrolinkSlave.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IBinaryPointIntegerDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IBitFieldDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IEnumRange;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IEnumerationDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IStringDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.datamodel.DataModelException;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.util.Utils;

import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Base for data models that find device usages by XPath query and read or write them through one
 * MicroLink slave; lookups that may report no match go through getFQUNUsingXPath.
 */
public abstract class AbstractXPathDataModel {

    protected static Logger logger = Logger.getLogger(AbstractXPathDataModel.class);

    /**
     * Every query, read and write goes through this slave; the null checks in the bit-field and
     * support methods make them return false when it is absent.
     */
    protected IMicroLinkSlave theMicroLinkSlave = null;

    public AbstractXPathDataModel(IMicroLinkSlave microLinkSlave) {
        this.theMicroLinkSlave = microLinkSlave;
    }

    /**
     * Asks the slave on every call with no caching; a communication failure is logged at debug
     * level and reported as false, so "not Lynx" and "unreachable" look the same to callers.
     */
    public boolean isLynxDSP() {
        boolean isLynx = false;

        try {
            isLynx = theMicroLinkSlave.isLynxDSP();
        } catch (CommunicationException e) {
            logger.debug("isLynxDSP() - could not establish UPS type beacuse of a commnunication problem: ", e);
        }
        return isLynx;
    }

    /**
     * Resolves the query once, then reads every matching FQUN in order, so the list lines up with
     * the FQUN array and is empty when nothing matches. Any exception from either step, including
     * one from a missing slave, is logged and wrapped, and no partial list is returned.
     */
    protected ArrayList<IUsageData> getDataUsingXPath(String XPathQuery) throws DataModelException {
        ArrayList<IUsageData> returnList = new ArrayList<IUsageData>();

        try {

            // A communication failure while resolving the query is reported as a DataModelException.
            String[] fqunArray = theMicroLinkSlave.getFQUN(XPathQuery);

            for (String fqun : fqunArray) {
                returnList.add(theMicroLinkSlave.getData(fqun));

            }
        } catch (Exception e) {
            logger.error(String.format("Exception thrown in getDataUsingXPath(%s), Exception: %s", XPathQuery, e));
            throw new DataModelException(String.format("Exception thrown in getData(%s), Exception: %s", XPathQuery, e));
        }
        return returnList;
    }

    /**
     * Writes the same value to every matching FQUN in turn, and zero matches is a silent no-op. A
     * failure part-way leaves the earlier writes applied on the device while the caller only sees
     * the DataModelException.
     */
    protected void setDataUsingXPath(String XPathQuery, Object value) throws DataModelException {

        try {

            final String[] fquns = theMicroLinkSlave.getFQUN(XPathQuery);

            for (String fqun : fquns) {
                theMicroLinkSlave.setData(fqun, value);
            }

        } catch (Exception e) {
            logger.error(String.format("Exception thrown in setDataUsingXPath(%s,%s), Exception: %s", XPathQuery, value, e));
            throw new DataModelException(String.format("Exception thrown in setData(%s,%s), Exception: %s", XPathQuery, value, e));
        }
    }

    /**
     * Unlike the data methods, this never throws for a communication failure. Resolution goes
     * through getFQUNUsingXPath, which gives an empty array on error, and a failed descriptor
     * fetch keeps only the descriptors fetched before it. A null query also returns an empty list.
     */
    protected ArrayList<IUsageDescriptor> getDescriptorsUsingXPath(String XPathQuery) {
        final ArrayList<IUsageDescriptor> descriptors = new ArrayList<IUsageDescriptor>();
        if (null != XPathQuery) {
            try {
                final String[] fquns = getFQUNUsingXPath(XPathQuery);

                for (String fqun : fquns) {
                    descriptors.add(theMicroLinkSlave.getUsageDescriptor(fqun));
                }

            } catch (CommunicationException e) {
                logger.error("Problem retrieving usage descriptor from uL slave" + e);
            }

        } else {
            if (M11Debug.Development)
                logger.debug("getDescriptor() - null usage passed in");
        }

        return descriptors;

    }

    /**
     * Truncates toward zero through intValue, so a maximum of 12.9 gives 12 and a minimum of -1.5
     * gives -1; a null double passes through as null.
     */
    protected Integer getUsageMinOrMaxAsInteger(String XPath, boolean getMin) {
        logger.debug("Called getUsageMinAsInteger with XPath: " + XPath + ", isMin: " + getMin);
        Integer result = null;
        Double minOrMaxAsDouble = getUsageMinOrMaxAsDouble(XPath, getMin);
        if (null != minOrMaxAsDouble) {
            result = Integer.valueOf(minOrMaxAsDouble.intValue());
        }
        return result;
    }

    /**
     * Gives a value only when the query matches exactly one descriptor; none or several give null.
     * Enumerations report their range start or end index, binary point integers their min or max,
     * and strings 0 up to their size, so a string of size 16 gives 0 and 16. Other descriptor
     * types, a missing enum range or any exception also give null.
     */
    protected Double getUsageMinOrMaxAsDouble(String XPath, boolean getMin) {
        logger.debug("Called getUsageMinOrMaxAsDouble with XPath: " + XPath + ", isMin: " + getMin);
        Double result = null;
        try {
            final ArrayList<IUsageDescriptor> usageDescriptors = getDescriptorsUsingXPath(XPath);

            if (usageDescriptors.size() == 1) {
                IUsageDescriptor descriptor = usageDescriptors.get(0);
                if (descriptor instanceof IEnumerationDescriptor) {
                    IEnumRange theEnumRange = ((IEnumerationDescriptor) descriptor).getEnumRange();
                    if (null != theEnumRange) {
                        if (getMin) {
                            result = (double) theEnumRange.getStartIndex();
                        } else {
                            result = (double) theEnumRange.getEndIndex();
                        }
                    }
                } else if (descriptor instanceof IBinaryPointIntegerDescriptor) {
                    if (getMin) {
                        result = ((IBinaryPointIntegerDescriptor) descriptor).getMin();
                    } else {
                        result = ((IBinaryPointIntegerDescriptor) descriptor).getMax();
                    }
                } else if (descriptor instanceof IStringDescriptor) {
                    if (getMin) {
                        result = (double) 0;
                    } else {
                        result = (double) ((IStringDescriptor) descriptor).getSize();
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Problem getting min or max value: + " + e);
        }
        return result;
    }

    /**
     * Starting from an empty array makes a communication failure return empty rather than null,
     * and that failure is only logged at debug level.
     */
    protected String[] getFQUNUsingXPath(String XPathQuery) {
        String[] usageFQUNs = new String[0];
        try {
            usageFQUNs = theMicroLinkSlave.getFQUN(XPathQuery);
        } catch (CommunicationException e) {
            logger.debug("Unable to retieve FQUN's: ", e);
        }
        return usageFQUNs;
    }

    /**
     * getDataUsingXPath still reads every match from the device, but only the first is converted.
     * Null comes back when nothing matches or the first entry is null, and the Long and String
     * variants below follow the same steps.
     */
    protected Integer getFirstUsageByXPathAsInteger(String XPathQuery) throws DataModelException {
        IUsageData result = null;
        final ArrayList<IUsageData> returnList = getDataUsingXPath(XPathQuery);

        if ((null != returnList) && (returnList.size() != 0)) {
            result = returnList.get(0);
            if (result != null)
                return result.toInteger();
            else
                return null;
        }

        return null;
    }

    protected Long getFirstUsageByXPathAsLong(String XPathQuery) throws DataModelException {
        IUsageData result = null;
        final ArrayList<IUsageData> returnList = getDataUsingXPath(XPathQuery);

        if ((null != returnList) && (returnList.size() != 0)) {
            result = returnList.get(0);
            if (result != null)
                return result.toLong();
            else
                return null;
        }

        return null;
    }

    protected String getFirstUsageByXPathAsString(String XPathQuery) throws DataModelException {
        IUsageData result = null;
        final ArrayList<IUsageData> returnList = getDataUsingXPath(XPathQuery);

        if ((null != returnList) && (returnList.size() != 0)) {
            result = returnList.get(0);
            if (result != null)
                return result.toString();
            else
                return null;
        }

        return null;
    }

    /**
     * Takes the first date that converted successfully, which is not the first FQUN's value when
     * that one failed to convert; null when none converted.
     */
    protected Date getFirstUsageByXPathAsDate(String XPathQuery) throws DataModelException {
        Date result = null;
        final ArrayList<Date> usagesByXPathAsDate = getUsagesByXPathAsDate(XPathQuery);
        if (usagesByXPathAsDate.size() > 0) {
            result = usagesByXPathAsDate.get(0);
        }
        return result;

    }

    /**
     * Each usage is read as an integer and converted by Utils.convertuLDateToJavaDate. Results of
     * null are skipped, so the list can be shorter than the match count and its positions need not
     * line up with the FQUN order.
     */
    protected ArrayList<Date> getUsagesByXPathAsDate(String XPathQuery) throws DataModelException {

        final ArrayList<Date> result = new ArrayList<Date>();
        final ArrayList<IUsageData> usagesByXPath = getDataUsingXPath(XPathQuery);

        for (IUsageData iUsageData : usagesByXPath) {
            final Date dateFromuLDate = Utils.convertuLDateToJavaDate(iUsageData.toInteger());
            if (null != dateFromuLDate) {
                result.add(dateFromuLDate);
            }
        }

        return result;
    }

    /**
     * True only if every bit of theBitvalue is in the descriptor's mask. With mask 10 (binary
     * 1010), a value of 2 gives 10 & 2 = 2, so true, while 6 gives 10 & 6 = 2, so false. A value
     * of 0 is always true for a bit field, and non-bit-field descriptors or communication failures
     * give false.
     */
    protected boolean isBitPresentInBF(String theFQUN, int theBitvalue) {
        boolean result = false;

        if (theMicroLinkSlave == null) {
            return result;
        }

        try {
            IUsageDescriptor theBFDescriptor = theMicroLinkSlave.getUsageDescriptor(theFQUN);
            if (theBFDescriptor instanceof IBitFieldDescriptor) {

                long mask = ((IBitFieldDescriptor) theBFDescriptor).getMask();

                result = ((mask & theBitvalue) == theBitvalue);
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("isBitPresentInBF(BF: %s, bitvalue: %d) - mask reoprted is: %d result = %b",
                                    theFQUN, theBitvalue, mask, Boolean.valueOf(result)));
                }
            } else if (logger.isDebugEnabled()) {
                logger.debug(String.format("isBitPresentInBF(%s) - could not retrieve the BF descriptor", theFQUN));
            }

        } catch (CommunicationException e) {
            logger.error(String.format("isBitPresentInBF(%s) - could not retrieve the BF descriptor", theFQUN));
        }
        return result;
    }

    /**
     * Uses the same mask test as isBitPresentInBF, but takes the descriptor from an XPath lookup
     * and checks only the first match. Because getDescriptorsUsingXPath turns communication
     * failures and null queries into an empty list, those cases also end in the "no usage"
     * DataModelException here.
     */
    protected boolean isBitPresentInBFByXPath(String theXPath, int theBitvalue) throws DataModelException {
        boolean result = false;

        if (theMicroLinkSlave == null) {
            return result;
        }

        ArrayList<IUsageDescriptor> usageDescriptors = getDescriptorsUsingXPath(theXPath);
        if (usageDescriptors.size() > 1)
            logger.warn("More than one descriptor for this XPath query, using the first match: " + theXPath);

        if (usageDescriptors.size() == 0) {
            logger.error("No usage in memory map for this xpath: " + theXPath);
            throw new DataModelException("No usage in memory map for this xpath: " + theXPath);
        }

        IUsageDescriptor theBFDescriptor = usageDescriptors.get(0);
        if (theBFDescriptor instanceof IBitFieldDescriptor) {

            long mask = ((IBitFieldDescriptor) theBFDescriptor).getMask();

            result = ((mask & theBitvalue) == theBitvalue);
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("isBitPresentInBF(BF: %s, bitvalue: %d) - mask reoprted is: %d result = %b",
                                theXPath, theBitvalue, mask, Boolean.valueOf(result)));
            }
        } else if (logger.isDebugEnabled()) {
            logger.debug(String.format("isBitPresentInBF(%s) - could not retrieve the BF descriptor", theXPath));
        }

        return result;
    }

    /**
     * Synchronized on the instance, unlike the other helpers. Any matching descriptor counts, so a
     * query matching several usages is supported, while a communication failure or a null query
     * reads as unsupported.
     */
    protected synchronized boolean isDescriptorSupported(String xPathQuery) {

        boolean isSupported = false;

        if (theMicroLinkSlave == null) {
            return isSupported;
        }

        ArrayList<IUsageDescriptor> xPathDescriptors = getDescriptorsUsingXPath(xPathQuery);
        if (xPathDescriptors != null && xPathDescriptors.size() > 0) {
            if (logger.isDebugEnabled())
                logger.debug("Usage based on following XPath query is present: " + xPathQuery);
            isSupported = true;
        } else
            if (logger.isDebugEnabled())
                logger.debug("Usage based on following XPath query is NOT present: " + xPathQuery);

        return isSupported;
    }

}
