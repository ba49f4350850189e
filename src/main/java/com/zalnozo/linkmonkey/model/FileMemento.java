/*
 * Holds one exported item in fields set only by the constructor and read through getters.
 * DropFolderTest writes a list of these with Jackson's ObjectMapper, and
 * FileProcessor.importExport reads them back as maps keyed by the getter-derived property names,
 * so renaming a getter changes the JSON key it reads.
 */
package com.zalnozo.linkmonkey.model;

import java.util.List;

/**
 * One exported item of a .lmk file, written as JSON.
 */
public class FileMemento {

	private String name;
	private String imageUrl;
	private String notes;
	/**
	 * Jackson writes the enum by constant name, which importExport turns back with
	 * FileType.valueOf.
	 */
	private FileType fileType;
	private String url;
	private int votes;
	private String extraInfo;
	private long dueDateTime;
	private String sourceSystemId;
	private long modifiedTime;
	private List<String> tags;

	/**
	 * dueDateTime sits between extraInfo and sourceSystemId; DropFolderTest passes 0L there and
	 * 1000L as modifiedTime.
	 */
	public FileMemento(String name, String imageUrl, String notes, FileType fileType, String url, int votes, String extraInfo, long dueDateTime, String sourceSystemId, long modifiedTime, List<String> tags) {
		this.name = name;
		this.imageUrl = imageUrl;
		this.notes = notes;
		this.fileType = fileType;
		this.url = url;
		this.votes = votes;
		this.extraInfo = extraInfo;
		this.dueDateTime = dueDateTime;
		this.sourceSystemId = sourceSystemId;
		this.modifiedTime = modifiedTime;
		this.tags = tags;
	}

	public String getName() { return name; }
	public String getImageUrl() { return imageUrl; }
	public String getNotes() { return notes; }
	public FileType getFileType() { return fileType; }
	public String getUrl() { return url; }
	public int getVotes() { return votes; }
	public String getExtraInfo() { return extraInfo; }
	public long getDueDateTime() { return dueDateTime; }
	public String getSourceSystemId() { return sourceSystemId; }
	public long getModifiedTime() { return modifiedTime; }
	public List<String> getTags() { return tags; }
}
