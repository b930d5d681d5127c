/*
 * Wraps an IDataSource so wizard code can read and write objects by ObjectId without handling its
 * checked exceptions. Each read unwraps the GetResult value. A read returns null when the object
 * id is invalid, the data source cannot be reached, or no result came back, so a null return alone
 * does not tell these apart. Writes go through setNoWait, which returns an unsuccessful SetResult
 * on failure, and set turns that into a boolean. Caught failures are logged rather than rethrown.
 */
package com.meldevo.m11.components.webserver.servlets.cfgwizard;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.DataSourceGetType;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Object used by all CFGWizard Servlet types for standard accessors to the datasource
 */

public class M11DataSourceAccessor {

    private static final Logger logger = LogManager.getLogger(M11DataSourceAccessor.class);

    private static final String INVALID_OBJECT_ID = "Invalid ObjectID:{}";

    /**
     * Set once by the constructor; every read and write goes to this data source.
     */
    private IDataSource theDataSource = null;

    /**
     *
     * @param dataSource
     *            reference to the M11 type data recorded
     */
    public M11DataSourceAccessor(final IDataSource dataSource) {
        this.theDataSource = dataSource;
    }

    /**
     * Read and return the indicated datasource object returned as an Object make sure and cast it
     *
     * @param oid
     * @return ret
     */
    public Object get(final ObjectId oid) {
        GetResult temp = null;
        Object ret = null;
        try {
            temp = this.theDataSource.get(oid);
            // A null GetResult is treated like a failure and gives null.
            if (temp != null) {
                ret = temp.getValue();
            }
        }

        catch (final InvalidObjectIdException e) {
            logger.debug(INVALID_OBJECT_ID, oid, e);
        } catch (final CommunicationException e) {
            logger.error(e);
            logger.debug("get oid={}", oid, e);
        }

        return ret;

    }

    /**
     * Read and return the indicated datasource object
     *
     * @param oid
     * @return ret
     */
    public Object get(final ObjectId oid, final Object arg1) {
        GetResult temp = null;
        Object ret = null;
        try {
            // arg1 is passed on unchanged; an InvalidValueException for it is also turned into a
            // null return.
            temp = this.theDataSource.get(oid, arg1);
            if (temp != null) {
                ret = temp.getValue();
            }
        }

        catch (final InvalidObjectIdException e) {
            logger.debug(INVALID_OBJECT_ID, oid, e);
        } catch (final InvalidValueException ive) {
            logger.error(ive);
            logger.debug("Invalid Value{}", arg1, ive);
        } catch (final CommunicationException e) {
            logger.error(e);
            logger.debug("get oid={}", oid, e);
        }

        return ret;
    }

    /**
     *
     * @param oid
     * @return formatter
     */
    public IFormatter getFormatter(final ObjectId oid) {
        IFormatter returnValue = null;
        try {
            final GetResult temp =
                    theDataSource.get(oid, DataSourceGetType.kGetFormatter);
            if (temp != null) {
                returnValue = (IFormatter) temp.getValue();
            }
        } catch (final InvalidObjectIdException ioie) {
            logger.debug(INVALID_OBJECT_ID, oid, ioie);
        } catch (final CommunicationException e) {
            logger.error(e);
            logger.debug("getFormatter oid={}", oid, e);
        }
        return returnValue;
    }

    /**
     *
     * @param oid
     * @param arg1
     * @return result boolean result, true if of ok
     */
    public boolean set(final ObjectId oid, final Object arg1) {
        boolean result = false;
        // The value is written first and success read afterwards; wasSuccessful can still throw
        // CommunicationException, which is logged and reported as false.
        final SetResult temp = this.setNoWait(oid, arg1);
        try {
            result = temp.wasSuccessful();

        } catch (final CommunicationException e) {
            logger.error("set failed oid={} value={}", oid, arg1, e);
        }

        return result;
    }

    /**
     * Sets the value without waiting; returns an unsuccessful result when the set fails.
     */
    public SetResult setNoWait(final ObjectId oid, final Object arg1) {
        // Starts unsuccessful so that any caught exception leaves wasSuccessful false; when the
        // set call returns normally, the data source's own result replaces it.
        SetResult result = new SetResult();

        result.setSuccessful(false);

        try {
            result = theDataSource.set(oid, arg1);
        } catch (final InvalidValueException ive) {
            logger.error(ive);
            logger.debug("Invalid Value{}", arg1, ive);
        } catch (final InvalidObjectIdException e) {
            logger.debug(INVALID_OBJECT_ID, oid, e);
        } catch (final CommunicationException e) {
            logger.error(e);
            logger.error("set failed oid={} value={}", oid, arg1, e);
        }

        return result;

    }

}
