package com.zalnozo.linkmonkey.utils;

/**
 * Function that can throw an exception when evaluating
 *
 */
@FunctionalInterface
public interface MyFunction<T, R> {
	/**
	 * Applies this function to the given argument.
	 *
	 * @param t the function argument
	 * @return the function result
	 */
	R apply(T t) throws Exception;
}
