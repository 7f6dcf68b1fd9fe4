/*
 * Runs submitted Task objects on a thread pool and lets the caller wait for the whole batch.
 * Subclasses may change the protected sizing fields before calling init, which builds the
 * executor; execute, await and getCurrentPoolsize rely on that executor. execute wraps each Task
 * in a TenantTask stamped with the current loop number and keeps its Future. await blocks on every
 * stored Future and then empties the list, and shutdown stops the pool. The loop counter advances
 * only through getLoopCount(true) and wraps back to zero past loopMax.
 */
package com.syratec.sync.services;

import com.dalvetec.utils.StartupProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class TaskService 
{	
	protected String modName = "SYNC";
	protected int maxThreads = 20;
	protected int minThreads = 5;
	protected int loopMax = 10000;
	
	private List<Future<?>> taskList = new ArrayList<>();
	/**
	 * Read once from startup properties at construction and used as the executor's keep-alive in
	 * milliseconds.
	 */
	private long threadKeepAlive = StartupProperties.getInstance().getPollIntervalSleepPeriodMs();
	
	private final AtomicInteger runCount = new AtomicInteger(0);
	private static final Logger LOGGER = LogManager.getLogger(TaskService.class);
    private ThreadPoolExecutor service = null;

    public TaskService()
    {
    }
    
    protected void init() 
    {
		LOGGER.debug("{} Minimum threads: {}", modName, minThreads);
		LOGGER.debug("{} Maximum threads: {}", modName, maxThreads);
		LOGGER.debug("{} Loop max: {}", modName, loopMax);
		LOGGER.debug("{} Thread keep alive: {} ms", modName, threadKeepAlive);
		
		// A negative configured value becomes 10 seconds; this happens after the logging above, so
		// the log shows the configured number.
		if (threadKeepAlive < 0)
			threadKeepAlive = 10 * 1000;
    	
        service = this.newService();
    }

    public void execute(Task tenant) 
    {
    	try
        {
	    	// The loop number is read, not incremented. Before init or after shutdown, service is
	    	// null, so the resulting exception is caught and logged and the task never runs.
	    	Future<?> task = service.submit(new TenantTask(tenant, runCount.get()));
	    	taskList.add(task);
        }
        catch(Exception ex)
        {
            LOGGER.error("{} Service - Exception in submiting task:", modName, ex);
        }
    }
    
    /**
     * Waits for tasks in submission order; a failing or cancelled task is logged and waiting moves
     * on to the next, and the list is cleared in every case.
     */
    public void await()
    {
    	try
    	{
	    	if(taskList.size() > 0)
	    	{
		    	for(Future<?> task: taskList)
		    	{
		    		try
		    		{
		    			task.get();
		    		}
		            catch(Exception ex)
		            {
		                LOGGER.error("{} Service - Exception in waiting for task to complete:", modName, ex);           
		            }
		    	}
	    	}
    	}
    	catch(Exception ex)
    	{
	        LOGGER.error("{} Service - Exception in ", modName, ex);       
    	}
    	finally
    	{
    		if(taskList.size() > 0)
    			taskList.clear();
    	}
    }

    public void shutdown() 
    {
    	try
    	{
	    	if (service != null)
	    	{
	    		service.shutdown();
	            // Waits up to 15 seconds for running tasks, then drops the executor whether or not
	            // they finished; a later shutdown call does nothing.
	            service.awaitTermination(15, TimeUnit.SECONDS);
	    		service = null;
	    	}
    	}
        catch(Exception ex)
        {
            LOGGER.error("{} Service - Exception in shutting down:", modName, ex);
        }
    }
    

    private ThreadPoolExecutor newService() 
    {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(minThreads, maxThreads, threadKeepAlive, 
        		TimeUnit.MILLISECONDS, new TaskQueue(), new TaskThreadFactory(modName, maxThreads));

        // on rejection, block until the task fits in the queue instead of dropping it
        executor.setRejectedExecutionHandler(new RejectedExecutionHandler()
        {
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) 
            {
                try 
                {
                    // After shutdown the rejected task is neither queued nor run; an interrupt
                    // while blocking restores the thread's interrupt flag and also drops the task.
                    if (!executor.isShutdown())
                    	executor.getQueue().put(r);
                } 
                catch (InterruptedException e) 
                {
                    Thread.currentThread().interrupt();
                }
            }
        });

        return executor;
    }
    
    
    /**
     * Resets the counter to 0 only once it exceeds loopMax. Example with loopMax 10000: a count of
     * 10000 increments to 10001, and the next call resets it to 0 and, when incrementing, returns
     * 1.
     */
    public int getLoopCount(boolean bInc)
    {
    	if(runCount.get() > loopMax)
    		runCount.set(0);
    	
    	if(bInc)
    		return runCount.incrementAndGet(); 

    	return runCount.get(); 
    }
    
    /**
     * Throws NullPointerException before init or after shutdown, since service is null then.
     */
    public int getCurrentPoolsize()
    {
    	return service.getPoolSize();
    }
}
