package com.meldevo.util.AliDebug;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;

/**
 * Both hooks accept any arguments and have no effect, so calls to them can be made freely.
 */
class ResultMonitor
{
	/**
     * Register a GetResult object; currently does nothing.
     */
	public static void registerGetResult(Object owner, ObjectId oid, int getType, Object value, GetResult result)
	{
	}
	
	/**
     * Register a SetResult object; currently does nothing.
     */
	public static void registerSetResult(Object owner, ObjectId oid, Object value, SetResult result)
	{
	}
}
