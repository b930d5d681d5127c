package com.meldevo.pcns.util;

import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wrap a command that will retry up to the max retry count value.
 * 
 * @param <T> result type of the command
 */
public class RetryCommand<T> {

	private static final Logger logger = LogManager.getLogger(RetryCommand.class);
	private int maxRetries;

	/**
	 * Zero or less means a RetryException from the first try is followed by no retries and execute
	 * returns null.
	 */
	public RetryCommand(int maxRetries) {
		this.maxRetries = maxRetries;
	}


	/**
	 * Run the command and, if it throws a RetryException, retry it up to the max retry count.
	 * @param supp - Provide code to retry
	 */
	public T execute(Supplier<T> supp) {
		try {
			return supp.get();
		}
		catch(RetryException e) {
			return retry(supp);
		}
	}

	/**
	 * Runs up to maxRetries more attempts after the initial failure; the last RetryException is
	 * rethrown. Other exceptions propagate at once. Example: maxRetries 3 gives at most 4 calls in
	 * all.
	 */
	private T retry(Supplier<T> supp) {

		int currentRetry = 0;
		while (currentRetry < maxRetries) {
			try {
				return supp.get();
			} catch(RetryException e) {
				logger.debug("Command failed with error {}",e.getMessage());
				if (++currentRetry >= maxRetries) {
					throw e;
				}
			}
		}

		return null;

	}

}
