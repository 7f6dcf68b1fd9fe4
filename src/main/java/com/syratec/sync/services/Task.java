package com.syratec.sync.services;

/**
 * One unit of work run by a TaskService pool thread: init() then doTask().
 */
public interface Task {
	/**
	 * Called before doTask() by the TaskService pool thread.
	 */
	void init();

	void doTask();

	/**
	 * Identifies the task in log lines.
	 */
	String getLogString();
}
