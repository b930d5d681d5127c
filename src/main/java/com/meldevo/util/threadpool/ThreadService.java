/*
 * Keeps one process-wide scheduled pool of five threads behind static methods that build it lazily
 * on first use, count the tasks handed in per Runnable class, log pool statistics at trace level,
 * and then pass each task to the matching executor call. All methods synchronize on the class, so
 * pool creation, the per-class counts and the peak active count share one lock. Reset clears the
 * reference so the next call builds a new pool, while shutdownNow stops the current one.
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

/**
 * A pool shared between all threads.
 */
public class ThreadService 
{
	private static final int POOL_SIZE = 5;
	/**
	 * The methods below cast this to ScheduledThreadPoolExecutor to read its task counters, which
	 * holds for the pool that Executors.newScheduledThreadPool returns.
	 */
	private static ScheduledExecutorService instance = null;
	private static final Logger logger = LogManager.getLogger(ThreadService.class);

    /**
     * Highest active thread count seen when a task was handed in; it is sampled only inside log,
     * so peaks between calls are not seen.
     */
    private static int MaxSize = 0;

    /**
     * Task count per Runnable class name; entries are never removed, and Reset leaves them in
     * place.
     */
    private static HashMap<String, Integer> map = new HashMap<String, Integer>();

    /**
     * Every entry point is synchronized on the class, so the pool is created lazily once and the
     * counters are updated under that lock.
     */
    public static synchronized Future<?> submit(Runnable r)
    {
        if (instance == null)
            instance = Executors.newScheduledThreadPool(POOL_SIZE);

        ScheduledThreadPoolExecutor threadPool = (ScheduledThreadPoolExecutor)instance;

        // log reads instance, so it must run after the null check above has built the pool.
        log(r);

        logger.trace("Scheduled:" + threadPool.getTaskCount() + " Complete:"+ threadPool.getCompletedTaskCount());

        return threadPool.submit(r);
    }

    public static synchronized ScheduledFuture<?> scheduleAtFixedRate(Runnable r, long initialDelay, long period, TimeUnit unit)
    {
        if (instance == null)
            instance = Executors.newScheduledThreadPool(POOL_SIZE);

        ScheduledThreadPoolExecutor threadPool = (ScheduledThreadPoolExecutor)instance;
        log(r);

        return threadPool.scheduleAtFixedRate(r, initialDelay, period, unit);
    }

    public static synchronized ScheduledFuture<?> scheduleWithFixedDelay(Runnable r, int startTime, int wait, TimeUnit timeBetween)
    {
        if (instance == null)
            instance = Executors.newScheduledThreadPool(POOL_SIZE);

        ScheduledThreadPoolExecutor threadPool = (ScheduledThreadPoolExecutor)instance;

        log(r);
        return threadPool.scheduleWithFixedDelay(r, startTime, wait, timeBetween);
    }

    public static synchronized ScheduledFuture<?> schedule(Runnable r, int startTime, TimeUnit timeBetween)
    {
        if (instance == null)
            instance = Executors.newScheduledThreadPool(POOL_SIZE);

        ScheduledThreadPoolExecutor threadPool = (ScheduledThreadPoolExecutor)instance;

        log(r);
        return threadPool.schedule(r, startTime, timeBetween);
    }

    public static synchronized void execute(Runnable r)
    {
        if (instance == null)
            instance = Executors.newScheduledThreadPool(POOL_SIZE);

        ScheduledThreadPoolExecutor threadPool = (ScheduledThreadPoolExecutor)instance;
        log(r);

        threadPool.execute(r);
    }
    /**
     * Only clears the reference; the old pool is not shut down here, and the next call through any
     * entry point creates a new one.
     */
    public static synchronized void Reset()
    {
        if (instance != null)
        {
            instance = null;
        }
    }

    private static synchronized void log(Runnable r)
    {
        // The first task of a class stores 1; a third task of the same class turns the stored 2
        // into 3.
        Integer record = map.get(r.getClass().getName());

        if (record == null)
            record = 1;
        else
            record++;

        map.put(r.getClass().getName(), record);

        ScheduledThreadPoolExecutor threadPool = (ScheduledThreadPoolExecutor)instance;

        logger.trace("==============================");
        logger.trace("Total Tasks Scheduled:" + threadPool.getTaskCount());
        logger.trace("Total Tasks Complete:" + threadPool.getCompletedTaskCount());
        logger.trace("Total Tasks Active:" + threadPool.getActiveCount());
        if (threadPool.getActiveCount() > MaxSize)
            MaxSize = threadPool.getActiveCount();

        logger.trace("Maximum:" + MaxSize);

        logger.trace("------------------------------");

        // Every class count is printed on each call, so trace output grows with the number of
        // distinct task classes.
        for (String key : map.keySet())
        {
            logger.trace(key + ":" + map.get(key));
        }
        logger.trace("------------------------------");
    }

    /**
     * A pool is built first if none exists, so there is always an executor to stop; the stopped
     * pool stays in instance, so later submissions are rejected until Reset clears it.
     */
    public static synchronized void shutdownNow(){
        if (instance == null){
            instance = Executors.newScheduledThreadPool(POOL_SIZE);
        }
        ((ScheduledThreadPoolExecutor)instance).shutdownNow();
    }
}
