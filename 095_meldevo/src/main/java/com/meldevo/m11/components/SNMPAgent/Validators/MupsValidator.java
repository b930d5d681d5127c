/*
 * Reports an OID as available when the shared static data source holds a non-null entry for the
 * environment firmware revision OID; setDataSource must be called first.
 */
package com.meldevo.m11.components.SNMPAgent.Validators;

import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.SNMPAgent.IValidationMethod;
import com.meldevo.m11.ds.environment.EnvironmentFirmwareRevision;

public class MupsValidator implements IValidationMethod
{
	private static IDataSource theDataSource;

	public MupsValidator()
	{
	}

	private boolean envDataAvailable()
	{
		boolean result = false;

		try
		{
			// If the data source is unset or the lookup throws, the exception is swallowed and the
			// answer is false.
			result = (null != theDataSource.get( EnvironmentFirmwareRevision.kOid ));
		}
		catch( Exception e ) {}

		return result;
	}

	public boolean oidAvailable()
	{
		return envDataAvailable();
	}

	public static MupsValidator validator = new MupsValidator();

	public static void setDataSource(IDataSource dataSource)
	{
		theDataSource = dataSource;
	}
}
