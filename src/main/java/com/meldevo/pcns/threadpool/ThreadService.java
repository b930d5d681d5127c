/*
 * Wraps one fixed scheduled thread pool so that every submission, whether immediate, delayed or
 * repeating, first passes through log before reaching the executor. log keeps a per-instance count
 * of submissions by the runnable's class name and traces the pool's task counts and the peak
 * active count. shutdownNow ends the pool, and no further submissions are possible afterwards.
 */
package com.meldevo.pcns.threadpool;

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
   private static final Logger logger = LogManager.getLogger(ThreadService.class);
   /**
    * Core thread count for the scheduled pool; a scheduled pool keeps this many threads and does
    * not grow past it.
    */
   private static final int POOL_SIZE = 70;
   private ScheduledExecutorService executor;
   /**
    * Static, so one peak value is shared by every ThreadService instance; it only rises, from the
    * active counts sampled in log.
    */
   private static int maxSize = 0;
   /**
    * Counts submissions, not completions, keyed by the fully qualified class name of each
    * submitted runnable, and is never reset.
    */
   private HashMap<String, Integer> map = new HashMap<>();

   public ThreadService()
   {
      executor = Executors.newScheduledThreadPool(POOL_SIZE);
   }

   public Future<?> submit(Runnable command)
   {
      // The cast holds because Executors.newScheduledThreadPool returns a
      // ScheduledThreadPoolExecutor, and it is needed for getTaskCount and getCompletedTaskCount.
      ScheduledThreadPoolExecutor s = (ScheduledThreadPoolExecutor) executor;

      log(command);
      logger.trace("Scheduled:" + s.getTaskCount() + " Complete:" + s.getCompletedTaskCount());

      return s.submit(command);
   }

   public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit)
   {
      ScheduledThreadPoolExecutor s = (ScheduledThreadPoolExecutor) executor;

      log(command);

      return s.scheduleAtFixedRate(command, initialDelay, period, unit);
   }

   /**
    * delay is the initial delay and delay2 is the gap between the end of one run and the start of
    * the next.
    */
   public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, int delay, int delay2, TimeUnit unit)
   {
      ScheduledThreadPoolExecutor s = (ScheduledThreadPoolExecutor) executor;

      log(command);

      return s.scheduleWithFixedDelay(command, delay, delay2, unit);
   }

   public ScheduledFuture<?> schedule(Runnable command, int delay, TimeUnit unit)
   {
      ScheduledThreadPoolExecutor s = (ScheduledThreadPoolExecutor) executor;

      log(command);

      return s.schedule(command, delay, unit);
   }

   public void execute(Runnable command)
   {
      ScheduledThreadPoolExecutor s = (ScheduledThreadPoolExecutor) executor;

      log(command);

      s.execute(command);
   }

   /**
    * Synchronized so that concurrent submitters do not race on the HashMap; for example, the first
    * submission of a class stores 1 and the second stores 2. The pool statistics are read before
    * the new task reaches the executor, so they exclude it.
    */
   private synchronized void log(Runnable command)
   {
      Integer i = map.get(command.getClass().getName());

      if (i == null)
         i = 1;
      else
         i++;

      map.put(command.getClass().getName(), i);

      ScheduledThreadPoolExecutor s = (ScheduledThreadPoolExecutor) executor;
      logger.trace("==============================");
      logger.trace("Total Tasks Scheduled:" + s.getTaskCount());
      logger.trace("Total Tasks Complete:" + s.getCompletedTaskCount());
      logger.trace("Total Tasks Active:" + s.getActiveCount());

      // getActiveCount is an approximate snapshot and is read twice, so the stored peak can differ
      // slightly from the value compared.
      if (s.getActiveCount() > maxSize)
         maxSize = s.getActiveCount();

      logger.trace("Maximum:" + maxSize);

      logger.trace("------------------------------");

      // HashMap iteration order is unspecified, so the per-class lines can appear in any order.
      for (String key : map.keySet())
      {
         String str = key + ":" + String.valueOf(map.get(key));

         logger.trace(str);
      }

      logger.trace("------------------------------");
   }

   public void shutdownNow()
   {
      logger.debug("shutdownNow() - Shutting down thread service...");
      // Interrupts running tasks and discards queued ones without waiting for them to finish, so
      // the second debug line does not mean that the tasks have stopped.
      executor.shutdownNow();
      logger.debug("shutdownNow() - Thread service shutdown complete.");
   }
}
