package com.zalnozo.linkmonkey.utils;

import com.zalnozo.linkmonkey.platform.IPlatform;

import java.io.File;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang3.StringUtils;

/**
 * This class is used so that other classes can utilise the
 * PropertiesConfiguration class, but we have the various configuration
 * values configured in a single place.
 */
public class Config {
	/**
	 * Every getter reads from this loaded properties file, so it is set once in the constructor
	 * and never replaced.
	 */
	private Configuration config = null;
	private IPlatform platform = null;
	private static String localHostName = null;

	/**
	 * Constructor. 
	 * 
	 * @param propsFileName A filename to the property file 
	 */
	public Config (IPlatform platform, String propsFileName) {
		try {
			// PropertiesConfiguration loads the file here, so a missing or unreadable file fails
			// construction rather than a later getter.
			this.config = new PropertiesConfiguration(propsFileName);
			this.platform = platform;
		} catch (ConfigurationException cEx) {
			cEx.printStackTrace();
			// Rethrown unchecked so callers need no checked handling, but construction still stops
			// and no half-built Config escapes.
			throw new RuntimeException("Could not load config", cEx);
		}
	}

	/**
	 * @param propName Name of the property
	 * @return Returns the value of the double
	 */
	public double getDouble(String propName) {
		return config.getDouble(propName);
	}

	/**
	 * Gets the root directory used to store archived files.
	 *  
	 * @return string representation of this folder
	 */
	public String getArchiveRootDir() {
		// Joined with File.separator, so a root of "/data/lm" and a value of "archive" gives
		// "/data/lm/archive" on a Unix-like system.
		return getLinkMonkeyRootDir() + File.separator + config.getString("archive.root.dir");
	}
	
	/**
	 * Gets the URL used to access the archive.
	 * 
	 * @return
	 */
	public String getArchiveUrl() {
		// A URL path, so it starts with "/" on every platform.
		return "/" + config.getString("archive.root.dir");
	}
	
	/**
	 * Gets the root directory used to store files that are going to 
	 * dropped into the Link-Monkey folder for processing.
	 *  
	 * @return string representation of this folder
	 */
	public String getDropRootDir() {
		return getLinkMonkeyRootDir() + File.separator + config.getString("linkmonkey.drop.share");
	}
	
	/**
	 * Gets the root directory for the Link-Monkey data that we store.
	 * 
	 * @return
	 */
	public String getLinkMonkeyRootDir() {
		// See if we have an override, if so we use that
		String rootDirOverride = System.getProperty("linkmonkey.root.dir.override");
		// A blank override (empty or whitespace only) counts as absent and falls back to the
		// platform default.
		if (!StringUtils.isBlank(rootDirOverride)) {
			return rootDirOverride;

		// Otherwise just get the platform default one
		} else {
			return platform.getPlatformDefaultLinkMonkeyRootDir();
		}
	}
	
	/**
	 * Gets the name of the DB init file.
	 *  
	 * @return string representation of this filename
	 */
	public String getDbInitFileName() {
		return config.getString("db.init.file");
	}

	/**
	 * Get the connection string for JDBC to connect to the DB
	 *  
	 * @return string representation of this connection string
	 */
	public String getDbConnectionString() {
		// The key is read exactly as spelled here and must match the properties file character for
		// character.
		return config.getString("db.connnection.string");
	}
	
	/**
	 * Get the name of DB file 
	 *  
	 * @return string representation of this file name
	 */
	public String getDbFileName() {
		return config.getString("db.file.name");
	}
	
	/**
	 * Gets the port that the private (accessible only on 
	 * local machine) web server should listen on.
	 *  
	 * @return integer representation of this port
	 */
	public int getPrivateWebPort() {
		// Allow an override via a system property.
		String webPortOverride = System.getProperty("linkmonkey.private.web.port.override");
		if (!StringUtils.isBlank(webPortOverride)) {
			// A non-numeric override throws NumberFormatException here rather than falling back to
			// the properties file.
			return new Integer(webPortOverride);
			
		// Otherwise the one loaded from the props file.
		} else {
			// Only reached when the system property is unset or blank.
			return config.getInt("linkmonkey.private.web.port");
		}
	}

	/**
	 * Gets the port that the public web server should listen on.
	 *  
	 * @return integer representation of this port
	 */
	public int getPublicWebPort() {
		return config.getInt("linkmonkey.public.web.port");
	}
	
	/**
	 * Gets the filename for the drop file helper.
	 *  
	 * @return String representation of this property
	 */
	public String getDropFilesHelperFileName() {
		return config.getString("drop.files.helper.filename");
	}
	
	/**
	 * Gets the IP address of the local host
	 * 
	 * @return
	 */
	public static String getLocalHostName() {
     // Explicitly use 127.0.0.1 rather than resolving localhost
     return "127.0.0.1"; 
	}
	
	/**
	 * Gets the root directory for our export directory.
	 * 
	 * @return
	 */
	public String getExportRootDir() {
		return getLinkMonkeyRootDir() + File.separator + config.getString("export.root.dir");
	}

	/**
	 * Gets the platform that we are running on
	 */
	public IPlatform.PlatformType getPlatformType() {
		return this.platform.getPlatformType();
	}

	/**
	 * Get the full details on the platform.
	 * 
	 * @return
	 */
	public IPlatform getPlatform() {
		return this.platform;
	}
}
