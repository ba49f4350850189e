/*
 * Stores the Config passed to create in a static field; create does nothing else with it.
 */
package com.zalnozo.linkmonkey.controller;

import com.zalnozo.linkmonkey.utils.Config;

import org.apache.log4j.Logger;

public class SystemTrayHelper {

	private static final Logger log = Logger.getLogger(SystemTrayHelper.class);
	private static Config config;
	

	public static void create(Config cfg) {
		config = cfg;
	}
	
	
	
}
