/*
 * Reads and writes two SNMP settings through the M11 data source, each under its own object id:
 * the SNMP enabled flag and the minimum report severity. The getters turn any failure into a
 * DataModelException, including a missing or wrongly typed value. The setters log a thrown
 * exception and then throw DataModelException whenever the set did not report success.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.ISNMPAgent;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.services.Snmp.MinimumReportSeverity;
import com.meldevo.m11.ds.services.Snmp.SnmpEnabled;

import org.apache.log4j.Logger;

public class M11SNMPAgent implements ISNMPAgent
{
    private static Logger logger = Logger.getLogger(M11SNMPAgent.class);
    
    private IDataSource theDataSource;
    
    /**
     * <p>Conventional M-11 Component constructor.</p>
     * @param   theDataSource       The datasource for M11.
     */ 
    public M11SNMPAgent (IDataSource theDataSource)
    {
        if (M11Debug.Development)
        {
        	logger.debug("Creating M11SNMPAgent and setting Data Source (m11 bus)");
        }
        this.theDataSource = theDataSource;
    }

	@Override
	public boolean isSNMPEnabled() throws DataModelException 
	{
		boolean val = false;
		try 
		{
			// The cast and unboxing happen inside the try, so a null or non-Boolean value also
			// ends in the DataModelException below instead of escaping as a runtime exception.
			val = (Boolean) theDataSource.get( SnmpEnabled.kOid ).getValue();
        }
        catch( Exception e )
        {
        	logger.error("Unable to verify if SNMP is enabled: " + e);
            throw new DataModelException( "Unable to verify if SNMP is enabled" );
        }
		return val;
	}

	@Override
	public void setSNMPEnabled( boolean aEnabled ) throws DataModelException 
	{
		// This stays false when set throws. A thrown exception and an unsuccessful result both
		// reach the throw below, and the exception itself is only logged.
		boolean wasSet = false;
        try
        {
            wasSet = theDataSource.set( SnmpEnabled.kOid, aEnabled ).wasSuccessful();
        }
        catch( Exception e )
        {
        	logger.error("Unable to set SNMP enabled state: " + e );
        }
        if (!wasSet)
        {
        	throw new DataModelException("Set failed for SNMP enabled state.");
        }
	}

	@Override
	public int getMinimumReportSeverity() throws DataModelException 
	{
		int val = 0;
		try 
		{
			// As with the Boolean read, a null or non-Integer value is caught and rethrown as
			// DataModelException, so the initial 0 is never returned on failure.
			val = (Integer) theDataSource.get( MinimumReportSeverity.kOid ).getValue();
        }
        catch( Exception e )
        {
        	logger.error("Unable to get Minimum Report Severity: " + e );
            throw new DataModelException( "Unable to get Minimum Report Severity" );
        }
		return val;
	}

	@Override
	public void setMinimumReportSeverity( int aSeverity ) throws DataModelException 
	{
		// This stays false on exception, so a failed write always surfaces as DataModelException
		// even when set itself threw.
		boolean wasSet = false;
        try
        {
            wasSet = theDataSource.set( MinimumReportSeverity.kOid, aSeverity ).wasSuccessful();
        }
        catch( Exception e )
        {
        	logger.error( "Unable to set Minimum Report Severity: " + e );
        }
        if (!wasSet)
        {
        	throw new DataModelException("Set failed for Minimum Report Severity.");
        }
	}
}
