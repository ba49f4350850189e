package com.zalnozo.linkmonkey.utils;

/**
 * BiFunction that can throw an exception on evaluation
 *
 */
@FunctionalInterface
public interface MyBiFunction<T, U, R> {
	/**
	 * Applies this function to the given arguments.
	 *
	 * @param t the function argument
	 * @param u the function argument
	 * @return the function result
	 */
	R apply(T t, U u) throws Exception;
}
