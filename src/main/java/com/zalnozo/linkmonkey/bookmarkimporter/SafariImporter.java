/*
 * Empty class with no members; Safari bookmarks are read by SafariPListImporter.
 */
package com.zalnozo.linkmonkey.bookmarkimporter;

public class SafariImporter {
}
