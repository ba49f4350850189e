/*
 * Declares the data-access contract for tags, files, key-value metadata, device authorisation and
 * trial or purchase state. Only signatures are fixed here. Some methods declare throws Exception
 * and others declare no checked exception, so implementations of the latter must handle database
 * failures inside. Paged listings pair with page-count methods that take the same page size, so a
 * caller can show both a page and the total number of pages.
 */
package com.zalnozo.linkmonkey.db;

import com.zalnozo.linkmonkey.model.File;
import com.zalnozo.linkmonkey.model.FileType;
import com.zalnozo.linkmonkey.model.SyncedDevice;
import com.zalnozo.linkmonkey.model.Tag;

import java.time.LocalDate;
import java.util.List;

public interface IDao {

    void initialise() throws Exception;

    String getLocalSystemId();

    LocalDate getTrialPeriodExpiry();

    boolean userHasPurchased();

    void setAsUserPurchased();

    void setTrialPeriodAndMetaData() throws Exception;

    // TAGS

    List<Tag> getAllTags() throws Exception;

    List<Tag> getTagsLike(String partialName) throws Exception;

    List<Tag> getTagsRelatingTo(Tag tag) throws Exception;

    Tag createTag(String name, int level, boolean isShownOnHomePage, long modifiedTime) throws Exception;

    Tag getTagFromName(String name) throws Exception;

    /**
     * This overload adds a flag, while the one-argument form above has none, so how that form
     * handles a missing name is left to the implementation.
     */
    Tag getTagFromName(String name, boolean createIfMissing) throws Exception;

    List<String> getSuggestedTags(String name, String url);

    void deleteUnusedTags() throws Exception;

    void deleteTag(int tagId) throws Exception;

    void deleteTagAndItsFiles(int tagId) throws Exception;

    Tag getTagFromId(int tagId) throws Exception;

    void mergeTags(int fromTagId, int toTagId) throws Exception;

    void updateTag(int tagId, String name, int tagLevel, boolean isShownOnHomePage) throws Exception;

    List<Tag> getTagsFromStrings(List<String> tagNames, boolean createIfMissing) throws Exception;

    /**
     * Takes the names either as a list or as one string; how the single string is split is left to
     * the implementation.
     */
    List<Tag> getTagsFromStrings(String tagNames, boolean createIfMissing) throws Exception;

    // FILES

    List<File> getAllFiles() throws Exception;

    List<File> getAllFilesWithSearchText() throws Exception;

    /**
     * Paging is given as a page number and a page size, and this signature does not fix whether
     * pages count from zero or one.
     */
    List<File> getAllFiles(int page, int perPage) throws Exception;

    List<File> getFilesForTag(String tagName) throws Exception;

    List<File> searchFiles(List<String> searchTags) throws Exception;

    List<File> searchFiles(List<String> searchTags, int page, int perPage) throws Exception;

    List<File> getUnProcessedFiles() throws Exception;

    void approveFile(int fileId) throws Exception;

    void setFileVotes(int fileId, int votes) throws Exception;

    void setTagsForFile(int fileId, List<Tag> tags) throws Exception;

    void deleteFile(int fileId) throws Exception;

    void updateFile(File fileInfo) throws Exception;

    File getFileInfo(int fileId) throws Exception;

    /**
     * Returns the resulting File, whereas createFile takes the same arguments and returns nothing;
     * both take their times as long values.
     */
    File addOrUpdate(FileType fileType,
                     String url,
                     String name,
                     String imageUrl,
                     String notes,
                     List<String> tagStrings,
                     long modifiedTime,
                     String extraInfo,
                     long dueDateTime,
                     String sourceSystemId) throws Exception;

    File getFileFromUrl(String url) throws Exception;

    void createFile(FileType fileType, String url, String name, String imageUrl, String notes, List<String> tagStrings, long modifiedTime, String extraInfo, long dueDateTime, String sourceSystemId) throws Exception;

    void updateVotes(int fileId, int votes);

    void updateFileWithSearchText(int fileId, String searchText) throws Exception;

    // METADATA

    String getMetaData(String key) throws Exception;

    void setMetaData(String key, String value) throws Exception;

    // MISC

    void saveLocalFile(String simpleFileName, String imageUrl, String notes, FileType fileType, String targetDir, List<Tag> tags, long modifiedTime, String extraInfo, long dueDateTime, String sourceSystemId);

    long getLastModifiedTimestamp();

    // PAGE COUNTS

    Integer getSearchFilesPagesCount(List<String> tagStringsList, int resultsPerPage) throws Exception;

    /**
     * Returns a boxed Integer and takes the same per-page size that getAllFiles(page, perPage) is
     * called with.
     */
    Integer getAllFilesPagesCount(int resultsPerPage) throws Exception;

    // SYNCED DEVICES

    boolean deviceIsAuthorised(String deviceId);

    void authoriseDeviceId(String deviceId);

    void unauthoriseDeviceId(String deviceId);

    /**
     * Declares no checked exception, unlike SyncedDevicesDao.getAllSyncedDeviceRows, so an
     * implementation built on that class has to catch its Exception.
     */
    List<SyncedDevice> getAllSyncedDeviceRows();

    void addAuthoriseRequest(String deviceId);

}
