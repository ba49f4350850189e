/*
 * Checked exception for failures while writing a shortcut; each constructor passes its message and
 * cause straight to Exception.
 */
package com.drarorel.webshortcututil.write;

public class ShortcutWriteException extends Exception {
	public ShortcutWriteException() { super(); }
	public ShortcutWriteException(String message, Throwable cause) { super(message, cause); }
	public ShortcutWriteException(String message) { super(message); }
	public ShortcutWriteException(Throwable cause) { super(cause); }
}
