/*
 * Entry point of a long-running sync service. It reads properties, pauses, builds a fixed pool of
 * worker threads keyed 0 to poolSize-1 and starts them. It then loops forever: it loads tenants,
 * hands each one to the worker picked by tenant id modulo pool size, and removes tenants flagged
 * as not to be handled. Both loops use the same modulo, so a tenant is removed from the same
 * worker it was given to. Exceptions inside an iteration are logged and the loop carries on; only
 * setup failures end main.
 */
package com.dalvetec.pro;

import com.dalvetec.data.Tenant;
import com.dalvetec.utils.Five9Sync;
import com.dalvetec.utils.StartupProperties;
import com.dalvetec.utils.WorkerThread;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Main {
	
	private static String version = "  0.9.0 " ;
	private static String date = "  01/21/2019 19:00";
	
	//time between main loop iterations
	private static long MAIN_SLEEPTIME_MS = 60000;

	private static final Logger LOGGER = LogManager.getLogger(Main.class);

	public static void main(String[] args) {
		Five9Sync sync = null;

		// Keyed by worker index and filled once before any thread starts; after that it is only
		// read.
		Map<Integer, WorkerThread> mapWorkerThreads = new ConcurrentHashMap<Integer, WorkerThread>();

		try 
		{
			LOGGER.debug("");
			LOGGER.debug(" ** ** ** ** ** START ** ** ** ** ** ");
			LOGGER.debug("    version {}", version);
			LOGGER.debug("    Code    {}", date);
			LOGGER.debug("    Started   {}", getCurrentDate());
			LOGGER.debug(" ** ** ** ** ** ** ** ** ** ** ** ** ");
			
			LOGGER.debug("");
			LOGGER.debug("Reading sync.properties...");
			LOGGER.debug("");
			StartupProperties.createInstance("../config/sync.properties");			

			LOGGER.debug("");
			LOGGER.debug("Starting TenantAccessManager...");
			LOGGER.debug("");


			// ****************************************************************************
			//
			// Sleep
			//
			// ****************************************************************************
			LOGGER.debug("");
			LOGGER.debug("Waiting for TenantAccessManager...");

			// Fixed 15000 ms pause. An interrupt here goes to the outer catch and ends main.
			Thread.sleep(15000);			

			LOGGER.debug("");
			LOGGER.debug("Loading more info...");


			// ****************************************************************************
			//
			// create the threads
			//
			// ****************************************************************************			
			for(int i = 0; i < StartupProperties.getInstance().getPoolSize(); i++) {
				// The index i is both the worker's id and its map key, which is what the modulo
				// lookups below depend on. The pool size is read on every check, and a size of
				// zero creates no workers.
				WorkerThread lvWorkerThread = new WorkerThread(i);
				LOGGER.debug(" I: {}", i);

				// put in the hashmap
				mapWorkerThreads.put(i, lvWorkerThread);
			}	
			LOGGER.debug("");
			
			LOGGER.debug("Total threads ready to handle the sync {}",mapWorkerThreads.size());
			LOGGER.debug("");

			// ****************************************************************************
			//
			// start all threads
			//
			// ****************************************************************************
			for(WorkerThread workerThread : mapWorkerThreads.values()) {
				// Threads start only after the whole map is filled.
				workerThread.start();
			}

			// ****************************************************************************
			//
			// main loop
			//
			// ****************************************************************************
			LOGGER.debug("");
			LOGGER.debug("Starting program...");

			LOGGER.debug("");
			LOGGER.debug("");
			LOGGER.debug("");

			sync =  Five9Sync.getInstance();

			while(true) {

				// Each pass has its own try, so a failure in loading or assigning tenants does not
				// stop the loop.
				try {
					// load the tenants to sync
					sync.loadTenants();

					// ****************************************************************************
					//
					// assign the tenants to their worker threads.
					//
					// ****************************************************************************		
					for (Map.Entry<Long, Tenant> value : sync.getTenants().entrySet()) {
						Long tenantId = value.getKey();
						Tenant tenant = value.getValue();

						//
						// debug
						//
						String name = "ND";
						// The name is used only in the log line. Any exception from getName leaves
						// "ND" in place.
						try {
							name = tenant.getName();
						} catch (Exception lvException)	{}

						// Example: with a pool size of 4, tenant id 10 gives 10 % 4 = 2 and goes
						// to worker 2. A negative id gives a negative remainder, which matches no
						// key and takes the not-found branch.
						int threadId = (int)(tenantId % StartupProperties.getInstance().getPoolSize()); 

						LOGGER.debug("");
						LOGGER.debug("Main:: assignTenantToWorker tenantId [{}] tenantName [{}]", tenantId, name);

						WorkerThread workerThread = mapWorkerThreads.get(threadId);
						if (workerThread == null){
							LOGGER.error("Main:: assignTenantToWorker  tenantId[{}] THREAD NOT FOUND", tenantId);
							continue;
						}
						LOGGER.debug("threadId[{}] found", threadId);
						workerThread.addTenant(tenantId, tenant);


					}


					// ****************************************************************************
					//
					// remove the ones we should not to handle
					//
					// ****************************************************************************					
					for (Map.Entry<Long, Long> value : sync.getTenantsIShouldNotHandle().entrySet()) {
						Long tenantId = value.getKey();										 

						// Uses the same mapping as assignment, so tenant 10 with pool size 4 is
						// removed from worker 2.
						int threadId = (int)(tenantId % StartupProperties.getInstance().getPoolSize());  

						LOGGER.debug("");
						LOGGER.debug("Main:: removingTenantToWorker tenantId [{}]", tenantId);

						WorkerThread workerThread = mapWorkerThreads.get(threadId);
						if (workerThread == null)  {
							LOGGER.error("Main:: removingTenantToWorker  tenantId[{}] THREAD NOT FOUND", tenantId);
							continue;
						}					

						workerThread.removeTenant(tenantId);
						sync.removeTenantIshouldNotHandle(tenantId);

					}
					// Clearing after the loop also drops the entries skipped because their worker
					// was missing, so they are not retried on the next pass.
					sync.clearTenantsIshouldNotHandle();

					printEndLine();

					try	{
						// An interrupt during the sleep is swallowed and the loop goes on.
						Thread.sleep(MAIN_SLEEPTIME_MS);
					}catch(Exception lvException){}

				}
				catch(Exception e) 		{
					// This path does not reach the sleep, so a failure that repeats on every pass
					// makes the loop run again without the one-minute pause.
					LOGGER.debug("");
					LOGGER.debug("EXCEPTION IN MAIN LOOP");
					LOGGER.error("Exception in main", e);
					LOGGER.debug("");	
				}
			} //while
		}
		catch(Exception e) {
			// Reached only by failures before the main loop, because the loop's own catch handles
			// everything inside it. The code pauses, shuts down logging, then returns.
			LOGGER.error("Exception in main", e);
			
			try {Thread.sleep(1500);}catch(InterruptedException ie){}
			LogManager.shutdown();			
			return;
		}
	}
	
	/**
	 * Formats the current instant in the JVM's default time zone as month/day/year with 24-hour
	 * hours and minutes.
	 */
	private static String getCurrentDate() {
		return DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm")
				.withZone(ZoneId.systemDefault())
				.format(Instant.now());
	}
	
	public static void printEndLine() {
		LOGGER.debug("\n************************");
		LOGGER.debug("*         DONE         *");
		LOGGER.debug("*   {}   *", version);
		LOGGER.debug("***********60***********\n\n\n\n\n");
		
	}
}
