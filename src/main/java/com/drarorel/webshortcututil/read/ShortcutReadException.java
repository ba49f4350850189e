/*
 * Checked exception for failures while reading a shortcut; each constructor passes its message and
 * cause straight to Exception.
 */
package com.drarorel.webshortcututil.read;

public class ShortcutReadException extends Exception {
	public ShortcutReadException() { super(); }
	public ShortcutReadException(String message, Throwable cause) { super(message, cause); }
	public ShortcutReadException(String message) { super(message); }
	public ShortcutReadException(Throwable cause) { super(cause); }
}
