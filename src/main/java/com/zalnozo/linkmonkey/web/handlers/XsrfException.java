/*
 * Unchecked exception with no members beyond those RuntimeException supplies.
 */
package com.zalnozo.linkmonkey.web.handlers;

public class XsrfException extends RuntimeException
{

}
