/*
 * Runs one Task on a pool thread: calls init, then doTask, and logs the elapsed milliseconds with
 * the loop number it was created with. Exceptions are logged, not rethrown, so the Future seen by
 * TaskService.await completes normally. The task reference is cleared in finally, so a second run
 * of the same instance returns at once.
 */
package com.syratec.sync.services;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class TenantTask implements Runnable
{
	private static final Logger LOGGER = LogManager.getLogger(TenantTask.class);
	private Task tenant = null;
	private int loop = -1;
	
	TenantTask(Task tenant, int loop)
	{
		this.tenant = tenant;
		this.loop = loop;
	}
	public void run()
	{		
        try 
        {
        	if(tenant == null)
        		return;

        	long ts = System.currentTimeMillis();

            tenant.init();
            LOGGER.debug("BEGIN Loop {} processing {}", loop, tenant.getLogString());
            tenant.doTask();
            LOGGER.debug("END Loop {} processing - ellapsedTime:{} ms", loop, (System.currentTimeMillis() - ts));
        }
        catch(Exception ex)
        {
        	LOGGER.error("Exception in processing: {}", tenant.getLogString(), ex);
        }
		finally
		{
			tenant = null;
		}
	}
}
