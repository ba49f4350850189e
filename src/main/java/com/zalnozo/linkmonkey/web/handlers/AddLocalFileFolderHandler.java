/*
 * Prepares the edit form for a bookmark to a local file or folder. The unescaped path is looked up
 * as a URL so a saved entry is reused; otherwise a new File is named after the path's last
 * segment. The path is also checked against the given FileSystem.
 */
package com.zalnozo.linkmonkey.web.handlers;

import com.zalnozo.linkmonkey.db.IDao;
import com.zalnozo.linkmonkey.model.File;
import com.zalnozo.linkmonkey.model.FileType;
import com.zalnozo.linkmonkey.utils.Config;

import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.velocity.VelocityContext;
import org.eclipse.jetty.server.Request;

public class AddLocalFileFolderHandler extends EditFileHandler {
	
	/**
	 * Used only to resolve the path for the existence check.
	 */
	private final FileSystem fileSystem;

	public AddLocalFileFolderHandler(Config config, IDao dao, FileSystem fileSystem, String target, Request baseRequest, HttpServletRequest request,
						HttpServletResponse response) {
		super(config, dao, target, baseRequest, request, response);
		this.fileSystem = fileSystem;
	}

	@Override
	protected void doDisplayWork(VelocityContext context) throws Exception {
		String localFileOrFolderName = getParamValueWithDefault("localFileOrFolderName", "");
				
		localFileOrFolderName = StringEscapeUtils.unescapeHtml4(localFileOrFolderName);
		
		String shortName = getShortName(localFileOrFolderName);
		
		File file = getDao().getFileFromUrl(localFileOrFolderName);
		
		if (file == null) {		
			 file = new File(-1, shortName, "", "", FileType.LOCAL_FILE_OR_FOLDER, localFileOrFolderName,
						0, false, System.currentTimeMillis(), getDefaultTagsArrayForFileType(FileType.LOCAL_FILE_OR_FOLDER), "", 0l, getDao().getLocalSystemId());
		}
		
		Path path = fileSystem.getPath(localFileOrFolderName);
		
		boolean exists = Files.exists(path);
				
		// A missing path only flags the page; the form is still shown with the entry.
		if (!exists) {
			context.put("invalidFileOrFolder", "TRUE");
		}
				
		context.put("file", file);
		context.put("allowUrlEdits", "TRUE");
		context.put("header", "New Local File Or Folder Bookmark");
	}
	
	/**
	 * Returns the text after the last platform separator. With / as the separator,
	 * /home/u/notes.txt gives notes.txt, a path without a separator comes back whole, and a path
	 * ending in a separator gives an empty string. A null path ends in the catch and comes back as
	 * null.
	 */
	private String getShortName(String localFileOrFolderName) {
		try {
			if (localFileOrFolderName.indexOf(java.io.File.separator) == -1) {
				return localFileOrFolderName;
			} else {
				return localFileOrFolderName.substring(localFileOrFolderName.lastIndexOf(java.io.File.separator) + 1);
			}
		} catch (Exception e) {
			return localFileOrFolderName;
		}
	}
}
