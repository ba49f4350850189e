/*
 * Declares an empty public class that has no fields or methods.
 */
package com.zalnozo.linkmonkey.utils;

public class MacFinderHelper {
}
