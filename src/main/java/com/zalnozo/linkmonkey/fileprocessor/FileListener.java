/*
 * Callbacks FileProcessor makes per dropped file; any exception thrown leaves that file in the
 * drop folder, marked as failed and not retried.
 */
package com.zalnozo.linkmonkey.fileprocessor;

import com.zalnozo.linkmonkey.model.FileType;

import java.util.List;

/**
 * Receives what the file processor takes in from the drop folder.
 */
public interface FileListener {

	void fileAdded(String fileName, String imageUrl, String notes, FileType fileType, String dirName, List<String> tagStrings, long modifiedTime, String extraInfo, long dueDateTime) throws Exception;

	void addOrUpdateUrl(String url, String name, String imageUrl, String notes, List<String> tagStrings, long modifiedTime, String extraInfo, long dueDateTime) throws Exception;

	/**
	 * Called once per entry of a .lmk export; FileProcessor passes 0 for missing votes or
	 * modifiedTime.
	 */
	void importUrl(FileType fileType, String name, String imageUrl, String notes, String url, Integer votes, String extraInfo, String sourceSystemId, Long modifiedTime, List<String> tags) throws Exception;

	void shortcutAdded(String fileName) throws Exception;
}
