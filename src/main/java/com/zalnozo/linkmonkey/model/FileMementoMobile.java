/*
 * Carries one link for a mobile device in fields set only by the constructor and exposed through
 * getters, whose names become the JSON keys under Jackson's default naming. Unlike FileMemento it
 * has an int id and no imageUrl or dueDateTime.
 */
package com.zalnozo.linkmonkey.model;

import java.util.List;

/**
 * One link as sent to a mobile device, written as JSON.
 */
public class FileMementoMobile {

	private int id;
	private String name;
	private String notes;
	private FileType fileType;
	private String url;
	private int votes;
	private String extraInfo;
	private long modifiedTime;
	private List<String> tags;
	private String sourceSystemId;

	/**
	 * The order differs from FileMemento's: modifiedTime and tags come before sourceSystemId here,
	 * so argument lists cannot be copied between the two constructors.
	 */
	public FileMementoMobile(int id, String name, String notes, FileType fileType, String url, int votes, String extraInfo, long modifiedTime, List<String> tags, String sourceSystemId) {
		this.id = id;
		this.name = name;
		this.notes = notes;
		this.fileType = fileType;
		this.url = url;
		this.votes = votes;
		this.extraInfo = extraInfo;
		this.modifiedTime = modifiedTime;
		this.tags = tags;
		this.sourceSystemId = sourceSystemId;
	}

	public int getId() { return id; }
	public String getName() { return name; }
	public String getNotes() { return notes; }
	public FileType getFileType() { return fileType; }
	public String getUrl() { return url; }
	public int getVotes() { return votes; }
	public String getExtraInfo() { return extraInfo; }
	public long getModifiedTime() { return modifiedTime; }
	public List<String> getTags() { return tags; }
	public String getSourceSystemId() { return sourceSystemId; }
}
