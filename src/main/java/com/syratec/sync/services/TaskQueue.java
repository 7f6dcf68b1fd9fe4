package com.syratec.sync.services;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Work queue of a TaskService pool. offer() accepts a task only while an idle pool thread is
 * waiting for one; otherwise it refuses, so the executor starts another thread up to maxThreads,
 * and once there the rejection handler put()s the task here.
 */
class TaskQueue extends LinkedBlockingQueue<Runnable> {
	private static final long serialVersionUID = 1L;

	private final AtomicInteger idleThreads = new AtomicInteger(0);

	TaskQueue() {
		super();
	}

	@Override
	public boolean offer(Runnable task) {
		// Counting size() stops two offers from relying on the same idle thread. With 1 idle
		// thread and 1 task queued, a second offer is refused.
		return idleThreads.get() > size() && super.offer(task);
	}

	@Override
	public Runnable take() throws InterruptedException {
		// Counted before blocking, so offer() sees this thread as idle while it waits. The finally
		// undoes the count even on interrupt.
		idleThreads.incrementAndGet();
		try {
			return super.take();
		} finally {
			idleThreads.decrementAndGet();
		}
	}

	@Override
	public Runnable poll(long timeout, TimeUnit unit) throws InterruptedException {
		idleThreads.incrementAndGet();
		try {
			return super.poll(timeout, unit);
		} finally {
			idleThreads.decrementAndGet();
		}
	}
}
