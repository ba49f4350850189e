/*
 * Holds one static pool of five threads for lower-priority work, created when the class loads and
 * returned by every call to the getter.
 */
package com.zalnozo.linkmonkey.controller;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LinkMonkeyExecutor {
	private static final ExecutorService lowPriorityExecutorService = Executors.newFixedThreadPool(5);

	/**
	 * A fixed thread-pool for lower priority work.
	 */
	public static ExecutorService getLowPriorityExecutorService() {
		return lowPriorityExecutorService;
	}
}
