package com.zalnozo.linkmonkey.model;

public enum FileType {

	
	URL,
	
	/*
	 * For holding images that came off the mobile device.
	 */
	MOBILE_IMAGE,
	
	/*
	 * This represents an image from a mobile device that has been normalised to a web scale.
	 */
	SERVER_NORMALISED_MOBILE_IMAGE,
	
	
	EMAIL_ADDRESS,
	
	LOCAL_FILE_OR_FOLDER,
	
	// something Link Monkey owns - e.g. has been imported.
	LINK_MONKEY_OWNED_FILE,

	WEB_SEQUENCE_DIAGRAM,
	CODE_SNIPPET,
	MARKDOWN_NOTES,
	UNKNOWN;
	
	
	/**
	 * Exact, case-sensitive name match; unknown or null strings map to UNKNOWN instead of
	 * throwing.
	 */
	public static FileType fromString(String s) {
		
		for (FileType ft : values()) {
			if (ft.toString().equals(s)) return ft;
		}
		return UNKNOWN;
	}

	/**
	 * Everything except URL, EMAIL_ADDRESS and null counts as local, including UNKNOWN and the
	 * snippet, note and diagram types.
	 */
	public static boolean isLocalFile(FileType fileType) {

		if (fileType == null) return false;

		if (FileType.URL.equals(fileType) || FileType.EMAIL_ADDRESS.equals(fileType)) return false;

		return true;
	}
}
