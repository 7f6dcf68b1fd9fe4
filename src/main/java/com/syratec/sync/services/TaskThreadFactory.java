/*
 * Creates the pool's worker threads as non-daemon threads with normal priority (5), named from a
 * prefix and a counter that cycles from 0 to maxThread - 1. With prefix "SYNC" and maxThread 20
 * the names run SYNC_0 to SYNC_19 and then start again at SYNC_0, so names can repeat.
 */
package com.syratec.sync.services;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

class TaskThreadFactory implements ThreadFactory
{
	private final ThreadGroup group;
	private final AtomicInteger threadNumber = new AtomicInteger(0);
	private final String namePrefix;
	private int maxThread = 0;
	
	TaskThreadFactory(String namePrefix, int maxThread)
	{
		SecurityManager localSecurityManager = System.getSecurityManager();
		// Uses the security manager's thread group when one is installed, otherwise the creating
		// thread's group.
		group = localSecurityManager != null ? localSecurityManager.getThreadGroup() : Thread.currentThread().getThreadGroup();
		this.namePrefix = namePrefix + "_";
		this.maxThread = maxThread;
	}
	
	public Thread newThread(Runnable paramRunnable)
	{
		if(threadNumber.get() >= maxThread)
			threadNumber.set(0);
		
		Thread localThread = new Thread(group, paramRunnable, this.namePrefix + threadNumber.getAndIncrement(), 0L);
		if (localThread.isDaemon())
			localThread.setDaemon(false);
		if (localThread.getPriority() != 5)
			localThread.setPriority(5);
		return localThread;
	}
}
