/*
 * Runs a one-off maintenance pass over the database outside the main application. It builds the
 * same platform, config and H2 DAO as the main entry point, overriding runUtil to walk all files
 * returned by getAllFiles. Each URL entry that is not a YouTube link has its search text reset to
 * an empty string, and progress is printed to standard output.
 */
package com.zalnozo.linkmonkey.controller;

import com.zalnozo.linkmonkey.db.H2Dao;
import com.zalnozo.linkmonkey.model.File;
import com.zalnozo.linkmonkey.model.FileSubType;
import com.zalnozo.linkmonkey.model.FileType;
import com.zalnozo.linkmonkey.platform.IPlatform;
import com.zalnozo.linkmonkey.platform.PlatformFactory;
import com.zalnozo.linkmonkey.utils.Config;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.util.List;

public class UtilsRunner {

	public static void main(String[] args) throws Exception{
		IPlatform platform = PlatformFactory.getPlatform();
		Config config = new Config(platform, "linkmonkey.properties");

		FileSystem fileSystem = FileSystems.getDefault();
		H2Dao dao = new H2Dao(config, fileSystem) {
			@Override
			public void runUtil() {
				try {
					List<File> allFiles = fileDao.getAllFiles();
					int count = 1;
					for (File file : allFiles) {
						// An error on one file is printed and skipped, so the remaining files are
						// still processed.
						try {
							System.out.println("********************* Processing link "+(count++));
							System.out.println("********************* url: "+file.getExternalUrl());

							if (FileType.URL.equals(file.getFileType()) && !FileSubType.YOUTUBE.equals(file.getFileSubType())) {
								
									fileDao.updateFileWithSearchText(file.getId(), "");

							}
						} catch (Throwable t) {
							t.printStackTrace();
						}			
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		dao.runUtil();

	}

}
