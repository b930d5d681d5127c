/*
 * Static hooks that M11Debug's logGet and logSet call on the caller's thread, passing the source,
 * the object id, the requested type or value, and the GetResult or SetResult.
 */
package com.meldevo.m11.debug;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;

public class ResultMonitor
{
    public static void registerGetResult(Object aSourceObject, ObjectId anOid, int askedType, 
                                            Object asyncValue, GetResult result)
    {
    }
    
    public static void registerSetResult(Object aSourceObject, ObjectId anOid, Object asyncValue, 
                                            SetResult result)
    {
    }

}
