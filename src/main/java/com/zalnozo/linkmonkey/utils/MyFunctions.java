package com.zalnozo.linkmonkey.utils;

import org.apache.log4j.Logger;

/**
 * Functions are handy in Java.
 * 
 */
public class MyFunctions {
	/**
	 * Logs exceptions swallowed by doIfNotNull.
	 */
	private static final Logger log = Logger.getLogger(MyFunctions.class);

	@FunctionalInterface
	public interface MyConsumer<T> {
		void accept(T t) throws Exception;
	}
	
	/**
	 * Allows consumers to be called if object is not null, allows
	 * for code to be more streamined by passing in lambdas.
	 */
	public static <T> void doIfNotNull(T t, MyConsumer<T> consumer) {	
		// Exceptions from the consumer are logged and not rethrown, so callers never see a
		// failure.
		try {
			if (t != null) {
				consumer.accept(t);
			}  
			
		// Swallow exception and log it
		} catch (Exception e) {
			log.error(e);
		}
	}
}
