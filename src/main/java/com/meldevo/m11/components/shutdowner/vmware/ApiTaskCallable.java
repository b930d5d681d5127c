/*
 * Wraps a vSphere Task as a Callable so an executor can wait on it, returning true only when the
 * task ends in success.
 */
package com.meldevo.m11.components.shutdowner.vmware;

import com.vmware.vim25.mo.Task;

import java.rmi.RemoteException;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ApiTaskCallable implements Callable<Boolean>{

	private static final Logger logger = LogManager.getLogger(ApiTaskCallable.class);
	private Task task;

	public ApiTaskCallable(Task task) {
		this.task = task;
	}
	
	@Override
	public Boolean call() {
		boolean result = false;
		 try {
			 // waitForTask blocks until the task ends; any exception is logged and not rethrown,
			 // so callers only ever see false.
			 if (this.task.waitForTask().equals("success")) {
				 logger.debug("call() - task succeeded");
				 result = true;
			 }
			 else {
				 logger.debug("call() - task failed");
			 }
		 } catch (RemoteException e) {
			 logger.error("call() - RemoteException: " + e);
		 } catch (Exception e) {
			 logger.error("call() - Exception: " + e);
		 }
		 return result;
	}


}
