/*
 * Holds one process-wide scheduled thread pool of five threads in a static field, created by
 * whichever entry point runs first. Every public method is synchronized on the class, creates the
 * pool if absent, and calls log before handing the task to the executor. Reset drops the
 * reference, and the next call builds a new pool.
 */
package com.meldevo.util.threadpool;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadService
{
	private static final int POOL_SIZE = 5;
	private static ScheduledExecutorService instance;
	private static final Logger logger = LogManager
			.getLogger(ThreadService.class);
	/**
	 * Highest active-thread count that log has seen; nothing resets it.
	 */
	private static int MaxSize = 0;

	public static synchronized Future<?> submit(final Runnable runnable)
	{
		if (instance == null)
			instance = Executors.newScheduledThreadPool(POOL_SIZE);

		// The cast holds because Executors.newScheduledThreadPool returns a
		// ScheduledThreadPoolExecutor.
		final ScheduledThreadPoolExecutor exec = (ScheduledThreadPoolExecutor) instance;
		log(runnable);

		// The counts are read before the new task is queued, so it is not yet included.
		logger.trace("Scheduled:" + exec.getTaskCount() + " Complete:"
				+ exec.getCompletedTaskCount());

		return exec.submit(runnable);
	}

	public static synchronized ScheduledFuture<?> scheduleAtFixedRate(
			final Runnable runnable, long initialDelay, long period,
			TimeUnit unit)
	{
		if (instance == null)
			instance = Executors.newScheduledThreadPool(POOL_SIZE);

		final ScheduledThreadPoolExecutor exec = (ScheduledThreadPoolExecutor) instance;
		log(runnable);
		return exec.scheduleAtFixedRate(runnable, initialDelay, period, unit);
	}

	public static synchronized ScheduledFuture<?> scheduleWithFixedDelay(
			final Runnable runnable, int initialDelay, int delay, TimeUnit unit)
	{
		if (instance == null)
			instance = Executors.newScheduledThreadPool(POOL_SIZE);

		final ScheduledThreadPoolExecutor exec = (ScheduledThreadPoolExecutor) instance;
		log(runnable);
		return exec.scheduleWithFixedDelay(runnable, initialDelay, delay, unit);
	}

	public static synchronized ScheduledFuture<?> schedule(final Runnable runnable, long delay, TimeUnit unit)
	{
		if (instance == null)
			instance = Executors.newScheduledThreadPool(POOL_SIZE);

		final ScheduledThreadPoolExecutor exec = (ScheduledThreadPoolExecutor) instance;
		log(runnable);
		return exec.schedule(runnable, delay, unit);
	}

	public static synchronized void execute(final Runnable runnable)
	{
		if (instance == null)
			instance = Executors.newScheduledThreadPool(POOL_SIZE);

		final ScheduledThreadPoolExecutor exec = (ScheduledThreadPoolExecutor) instance;
		log(runnable);
		exec.execute(runnable);
	}

	/**
	 * Only clears the reference; the next submit or schedule call creates a fresh pool of
	 * POOL_SIZE threads.
	 */
	public static synchronized void Reset()
	{
		if (instance != null)
			instance = null;
	}

	/**
	 * Counts log calls per fully qualified runnable class name; submitting the same class three
	 * times leaves 3 under its name.
	 */
	private static HashMap<String, Integer> map = new HashMap<>();

	/**
	 * Casts and reads instance, so every caller creates the pool before calling this.
	 */
	private static synchronized void log(Runnable runnable)
	{
		Integer i = map.get(runnable.getClass().getName());
		i = (i == null ? 1 : i + 1);
		map.put(runnable.getClass().getName(), i);
		ScheduledThreadPoolExecutor exec = (ScheduledThreadPoolExecutor) instance;
		logger.trace("==============================");
		logger.trace("Total Tasks Scheduled:" + exec.getTaskCount());
		logger.trace("Total Tasks Complete:" + exec.getCompletedTaskCount());
		logger.trace("Total Tasks Active:" + exec.getActiveCount());
		// getActiveCount is read twice, so the stored maximum can differ from the value compared.
		if (exec.getActiveCount() > MaxSize)
		{
			MaxSize = exec.getActiveCount();
		}
		logger.trace("Maximum:" + MaxSize);

		logger.trace("------------------------------");
		for (String s : map.keySet())
		{
			logger.trace(s + ":" + String.valueOf(map.get(s)));
		}
		logger.trace("------------------------------");

	}

	public static synchronized void shutdownNow()
	{
		logger.info("Shutting down ThreadService");

		// Creating a pool here lets shutdownNow run when none exists; instance then stays set to
		// the stopped pool, so later calls are rejected by the executor until Reset.
		if (instance == null)
			instance = Executors.newScheduledThreadPool(POOL_SIZE);

		((ScheduledThreadPoolExecutor) instance).shutdownNow();

	}

}
