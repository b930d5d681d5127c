/*
 * Reports an OID as available when the static data source holds a non-null entry for the
 * environment firmware revision OID; a missing entry, a thrown exception or a data source never
 * set through setDataSource all give false.
 */
package com.meldevo.m11.components.SNMPAgent.Validators;

import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.SNMPAgent.IValidationMethod;
import com.meldevo.m11.ds.environment.EnvironmentFirmwareRevision;

public class MupsValidator implements IValidationMethod {
    private boolean envDataAvailable(){
        boolean result = false;
        try{
             result=null != theDataSource.get(EnvironmentFirmwareRevision.kOid);
        }catch (Exception e) {
            //No environment firmware revision available: treated as not available
            }
        return result;
    }
    
    
    @Override
    public boolean oidAvailable() {
        return envDataAvailable();
    }
    
    public static void setDataSource(IDataSource dataSource){
        theDataSource = dataSource;
    }
    
    public static MupsValidator validator = new MupsValidator();
    private static IDataSource theDataSource;
}
