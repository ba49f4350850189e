/*
 * Gives the program one object for all storage, backed by an H2 connection pool shared with four
 * narrower DAOs for files, tags, metadata and synced devices. Most methods forward to one of those
 * DAOs, and the ones that change data then set lastModifiedTimestamp to the current time.
 * initialise must run after construction and before the trial, purchase or system-id getters are
 * read, since it creates the database on first run and loads those values from metadata. Tag names
 * given as strings are resolved, and created if needed, by getTagsFromStrings, which also starts a
 * background pass that adds a new tag to existing files.
 */
package com.zalnozo.linkmonkey.db;

import com.zalnozo.linkmonkey.controller.LinkMonkeyExecutor;
import com.zalnozo.linkmonkey.model.File;
import com.zalnozo.linkmonkey.model.FileType;
import com.zalnozo.linkmonkey.model.SyncedDevice;
import com.zalnozo.linkmonkey.model.Tag;
import com.zalnozo.linkmonkey.utils.Config;
import com.zalnozo.linkmonkey.utils.LicenceValidator;

import java.nio.file.FileSystem;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.h2.jdbcx.JdbcConnectionPool;

public class H2Dao extends H2DaoPrivateFns implements IDao {
    private static final Logger log = Logger.getLogger(H2Dao.class);

    private final Config config;
    private final FileSystem fileSystem;
    private final JdbcConnectionPool connectionPool;
    protected final FileDao fileDao;
    protected final TagDao tagDao;
    protected final MetaDataDao metaDataDao;
    protected final SyncedDevicesDao syncedDevicesDao;

    /**
     * These three stay null or false until initialise loads them from metadata.
     */
    private String localSystemId = null;
    private LocalDate trialPeriodExpiry = null;
    private boolean userHasPurchased = false;
    /**
     * Starts at construction time; each write method below sets it to the current time, so two
     * readings that differ show a change went through this object in between.
     */
    private long lastModifiedTimestamp = System.currentTimeMillis();


    public H2Dao(Config config, FileSystem fileSystem) {
        this.config = config;
        this.fileSystem = fileSystem;

        String conStr = config.getDbConnectionString();
        // With no configured string the database file sits under the root directory; a configured
        // string gets the current milliseconds appended, so instances built at different
        // milliseconds open different databases.
        if (conStr == null) {
            conStr = "jdbc:h2:" + config.getLinkMonkeyRootDir() + "/" + config.getDbFileName();
        } else {
            conStr += Long.toString(System.currentTimeMillis());
        }

        this.connectionPool = JdbcConnectionPool.create(conStr, "dbuser", "DB_PASSWORD_PLACEHOLDER");

        // All four DAOs get the same pool, so they draw connections from one place.
        this.fileDao = new FileDao(connectionPool);
        this.tagDao = new TagDao(connectionPool);
        this.metaDataDao = new MetaDataDao(connectionPool);
        this.syncedDevicesDao = new SyncedDevicesDao(connectionPool);
    }

    public void runUtil() {
    }


    public FileDao getFileDao() {
        return fileDao;
    }

    public TagDao getTagDao() {
        return tagDao;
    }

    public SyncedDevicesDao getSyncedDevicesDao() {
        return syncedDevicesDao;
    }


    @Override
    public void initialise() throws Exception {
        log.debug("initialise() called");

        // On a fresh database the schema is created, metadata written and the platform's one-time
        // setup run, in that order, so the reads below find their keys.
        if (!dbAlreadyExists(fileSystem, config)) {
            createNewDb(connectionPool, config);
            setTrialPeriodAndMetaData();
            config.getPlatform().doOneTimeInit(config);
        }
        localSystemId = metaDataDao.getMetaDataFromKey("LocalSystemId");
        trialPeriodExpiry = LocalDate.parse(metaDataDao.getMetaDataFromKey("TrialPeriodExpiry"));
        // Purchase is stored as an expiry far in the future: an expiry after the threshold date
        // counts as purchased, and setAsUserPurchased writes a later date, so the next initialise
        // reports the same.
        userHasPurchased = trialPeriodExpiry.isAfter(LocalDate.parse("2099-12-30"));
    }

    @Override
    public LocalDate getTrialPeriodExpiry() {
        return trialPeriodExpiry;
    }

    @Override
    public boolean userHasPurchased() {
        return userHasPurchased;
    }

    @Override
    public void setAsUserPurchased() {
        // If the write fails the error is dropped and the in-memory flag stays false, so memory
        // and metadata agree.
        try {
            metaDataDao.setMetaData("TrialPeriodExpiry", "2100-12-30");
            userHasPurchased = true;
        } catch (Exception e) {}
    }


    @Override
    public void setTrialPeriodAndMetaData() throws Exception {
        // The id is a fixed prefix plus the current milliseconds, written only when a new database
        // is set up.
        metaDataDao.setMetaData("LocalSystemId", "LinkMonkeyDesktop:" + System.currentTimeMillis());
        new LicenceValidator();
        String licenseKeyStr = LicenceValidator.getLicenseKeyString();
        metaDataDao.setMetaData("LicenseKeyString", licenseKeyStr);
        metaDataDao.setMetaData("autoJumpToFirstLink", "false");

        // LocalDate.toString gives the ISO form that LocalDate.parse in initialise reads back; the
        // trial runs seven days from creation.
        LocalDate trialPeriodExpiry = LocalDate.now().plusDays(7);
        String sTrialPeriodExpiry = trialPeriodExpiry.toString();
        metaDataDao.setMetaData("TrialPeriodExpiry", sTrialPeriodExpiry);
    }

    @Override
    public String getLocalSystemId() {
        return localSystemId;
    }

    @Override
    public void saveLocalFile(String simpleFileName, String imageUrl, String notes, FileType fileType, String targetDir, java.util.List<Tag> tags, long modifiedTime, String extraInfo, long dueDateTime, String sourceSystemId) {
        // targetDir goes into the argument position where createFile below receives the url.
        fileDao.createFile(simpleFileName, targetDir, imageUrl, notes, fileType, tags, modifiedTime, extraInfo, dueDateTime, sourceSystemId);
        lastModifiedTimestamp = System.currentTimeMillis();
    }


    @Override
    public List<Tag> getAllTags() throws Exception {
        return tagDao.getAllTags();
    }

    @Override
    public List<Tag> getTagsLike(String sFilter) throws Exception {
        return tagDao.getTagsLike(sFilter);
    }


    @Override
    public List<File> getAllFiles() throws Exception {
        return fileDao.getAllFiles();
    }

    @Override
    public List<File> getAllFilesWithSearchText() throws Exception {
        return fileDao.getAllFilesWithSearchText();
    }


    @Override
    public List<File> getAllFiles(int pageNum, int pageSize) throws Exception {
        return fileDao.getAllFiles(pageNum, pageSize);
    }

    @Override
    public Integer getAllFilesPagesCount(int pageSize) throws Exception {
        return fileDao.getAllFilesPagesCount(pageSize);
    }


    @Override
    public File getFileInfo(int fileId) throws Exception {
        return fileDao.getFileInfo(fileId);
    }

    @Override
    public List<File> searchFiles(List<String> tags) throws Exception {
        return fileDao.searchFiles(tags);
    }

    @Override
    public List<File> searchFiles(List<String> tagStringsList, int iPageNum, int filePageSize) throws Exception {
        return fileDao.searchFiles(tagStringsList, iPageNum, filePageSize);
    }

    @Override
    public void updateTag(int tagId, String name, int tagLevel, boolean isShownOnHomePage) throws Exception {
        tagDao.updateTag(tagId, name, tagLevel, isShownOnHomePage);
        lastModifiedTimestamp = System.currentTimeMillis();
    }

    @Override
    public java.util.List<Tag> getTagsRelatingTo(Tag tag) throws Exception {
        return tagDao.getTagsRelatingTo(tag);
    }

    @Override
    public java.util.List<File> getUnProcessedFiles() throws Exception {
        return fileDao.getUnProcessedFiles();
    }

    @Override
    public void approveFile(int fileId) throws Exception {
        fileDao.markFileAsProcessed(fileId);
        lastModifiedTimestamp = System.currentTimeMillis();
    }

    @Override
    public void setFileVotes(int fileId, int votes) throws Exception {
        fileDao.setFileVotes(fileId, votes);
        lastModifiedTimestamp = System.currentTimeMillis();
    }


    @Override
    public void setTagsForFile(int fileId, java.util.List<Tag> tags) throws Exception {
        fileDao.setTagsForFile(fileId, tags);
        lastModifiedTimestamp = System.currentTimeMillis();
    }

    @Override
    public void deleteFile(int fileId) throws Exception {
        fileDao.deleteFile(fileId);
        lastModifiedTimestamp = System.currentTimeMillis();
    }


    @Override
    public File addOrUpdate(FileType fileType, String url, String name, String imageUrl, String notes, java.util.List<String> tagStrings, long modifiedTime, String extraInfo, long dueDateTime, String sourceSystemId) throws Exception {
        List<Tag> tags = getTagsFromStrings(tagStrings, true);
        // The record is stamped with the clock time of this call; tags named in tagStrings are
        // created if absent.
        File rv = fileDao.createOrUpdateFile(fileType, name, url, imageUrl, notes, tags, System.currentTimeMillis(), extraInfo, dueDateTime, sourceSystemId);
        lastModifiedTimestamp = System.currentTimeMillis();
        return rv;
    }

    @Override
    public void createFile(FileType fileType, String url, String name, String imageUrl, String notes, java.util.List<String> tagStrings, long modifiedTime, String extraInfo, long dueDateTime, String sourceSystemId) throws Exception {
        List<Tag> tags = getTagsFromStrings(tagStrings, true);
        // Unlike addOrUpdate, this stores the caller's modifiedTime as given.
        fileDao.createFile(name, url, imageUrl, notes, fileType, tags, modifiedTime, extraInfo, dueDateTime, sourceSystemId);

        lastModifiedTimestamp = System.currentTimeMillis();
    }

    @Override
    public void updateFile(File file) throws Exception {
        // An id of 0 marks a File that has never been stored, so it is refused here.
        if (file.getId() == 0) {
            throw new Exception("updateFile() called for new file!");
        }
        fileDao.updateFile(file);
        lastModifiedTimestamp = System.currentTimeMillis();
    }

    @Override
    public Tag getTagFromName(String name) throws Exception {
        return tagDao.getTagFromName(name);
    }

    @Override
    public Tag getTagFromName(String name, boolean createTagIfNotPresent) throws Exception {
        if (StringUtils.isBlank(name)) {
            return null;
        }
        if (createTagIfNotPresent == false) {
            return tagDao.getTagFromName(name);
        } else {
            // With creation on, the name goes through the same cleansing as a multi-tag string, so
            // an input that splits into several tags yields only the first, and one that cleanses
            // to nothing gives null.
            List<Tag> tagsFromStrings = getTagsFromStrings(name, true);
            return(tagsFromStrings.size() > 0 ? tagsFromStrings.get(0) : null);
        }
    }

    @Override
    public String getMetaData(String key) throws Exception {
        return metaDataDao.getMetaDataFromKey(key);
    }

    @Override
    public void setMetaData(String key, String value) throws Exception {
        metaDataDao.setMetaData(key, value);
        lastModifiedTimestamp = System.currentTimeMillis();
    }

    @Override
    public Tag createTag(String name, int level, boolean isShownOnHomePage, long modifiedTime) throws Exception {
        if (StringUtils.isBlank(name)) {
            throw new Exception("Empty tag cannot be created");
        }
        Tag rv = tagDao.createOrUpdateTag(name, level, isShownOnHomePage, modifiedTime);
        lastModifiedTimestamp = System.currentTimeMillis();
        return rv;
    }

    @Override
    public List<Tag> getTagsFromStrings(String commaAndOrSpaceSeparatedTagsString, boolean createTagIfNotPresent) throws Exception {
        java.util.List<String> tagStrings = Tag.cleanseManyTagsStringToList(commaAndOrSpaceSeparatedTagsString);
        return getTagsFromStrings(tagStrings, createTagIfNotPresent);
    }

    @Override
    public List<Tag> getTagsFromStrings(java.util.List<String> tagStrings, boolean createTagIfNotPresent) throws Exception {
        java.util.List<Tag> rv = new ArrayList<>();
        //Lookup tagIds from tagStrings, creating Tags if necessary:
        for (String tagName : tagStrings) {
            // Blank entries are skipped; a missing tag is created at level 0, shown on the home
            // page, with modified time 0.
            if (!StringUtils.isBlank(tagName)) {
                Tag tag = getTagFromName(tagName);
                if (tag == null && createTagIfNotPresent) {
                    //Tag not present, need to create it.
                    tag = createTag(tagName, 0, true, 0);
                    //So a tag has been added.  Retrospectively look through existing files for
                    //this tag and add to them if appropriate
                    addNewTagToExistingFiles(tag);

                }
                if (tag != null) {
                    boolean tagPresent = false;
                    // Drops duplicates by id and keeps first-seen order: ["news", "", "news"]
                    // gives one tag, because the blank entry is skipped and the second "news"
                    // resolves to an id already in rv.
                    for (Tag t : rv) {
                        if (t.getId() == tag.getId()) {
                            tagPresent = true;
                        }
                    }
                    if (!tagPresent) {
                        rv.add(tag);
                    }
                }
            }
        }
        return rv;
    }

    private void addNewTagToExistingFiles(Tag tag) {
        // The scan runs on the low-priority executor, so this returns at once and callers get the
        // new tag before any file is updated; a failure ends the scan silently and leaves the
        // remaining files untouched.
        LinkMonkeyExecutor.getLowPriorityExecutorService().submit(() -> {
            try {
                String tagName = tag.getName();
                // Names of five characters or fewer are skipped; only the file side is lower-cased
                // and the tag name is compared as given, so tag "python" matches a file named
                // "Learning Python".
                if (tagName.length() > 5) {
                    List<File> allFiles = getAllFiles();
                    for (File f : allFiles) {
                        if (f.getName().toLowerCase().indexOf(tagName) != -1 || f.getExternalUrl().toLowerCase().indexOf(tagName) != -1) {
                            // A file that already carries the tag is not updated again.
                            if (f.containsTag(tagName) == false) {
                                log.debug("Adding tag: " + tagName + " to file: " + f.getExternalUrl());
                                f.addTag(tag);
                                fileDao.updateFile(f);
                                lastModifiedTimestamp = System.currentTimeMillis();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                //Fail silently
            }
        });


    }

    @Override
    public void updateVotes(int fileId, int votes) {
        fileDao.updateVotes(fileId, votes);
        lastModifiedTimestamp = System.currentTimeMillis();
    }

    @Override
    public File getFileFromUrl(String url) throws Exception {
        return fileDao.getFileFromUrlOrEmail(url);
    }

    @Override
    public java.util.List<String> getSuggestedTags(String name, String url) {
        return tagDao.getSuggestedTags(name, url);
    }

    @Override
    public void deleteUnusedTags() throws Exception {
        // Tags with weight 0 go through deleteTagFromAllFiles; the timestamp moves even when
        // nothing was deleted.
        List<Tag> allTags = tagDao.getAllTags();
        for (Tag tag : allTags) {
            if (tag.getWeight() == 0) {
                tagDao.deleteTagFromAllFiles(tag.getId());
            }
        }
        lastModifiedTimestamp = System.currentTimeMillis();
    }

    @Override
    public void deleteTag(int id) throws Exception {
        tagDao.deleteTagFromAllFiles(id);
        lastModifiedTimestamp = System.currentTimeMillis();
    }

    @Override
    public Tag getTagFromId(int id) throws Exception {
        return tagDao.getTagFromId(id);
    }

    @Override
    public void mergeTags(int idOld, int idNew) throws Exception {
        Tag tOld = tagDao.getTagFromId(idOld);
        Tag tNew = tagDao.getTagFromId(idNew);
        // Files are found by the old tag's name, so getFilesForTag's lower-cased exact match
        // decides which files are rewritten.
        java.util.List<File> files = fileDao.getFilesForTag(tOld.getName());
        boolean allReplaced = true;
        for (File f : files) {
            try {
                f.replaceTag(tOld, tNew);
                fileDao.updateFile(f);
            } catch (Exception e) {
                log.debug("Could not replace tag: " + e.getMessage());
                allReplaced = false;
            }
        }
        // The old tag stays on any file whose update failed.
        if (allReplaced) {
            // Runs only when every file update succeeded; the timestamp moves either way.
            tagDao.deleteTagFromAllFiles(idOld);
        }
        lastModifiedTimestamp = System.currentTimeMillis();
    }

    @Override
    public long getLastModifiedTimestamp() {
        return lastModifiedTimestamp;
    }

    @Override
    public boolean deviceIsAuthorised(String deviceId) {
        try {
            SyncedDevice sd = syncedDevicesDao.getFromDeviceId(deviceId);
            // Only a stored row with status AUTHORISED counts; a missing row or any lookup failure
            // is reported as not authorised.
            if (sd == null || !sd.getStatus().equals(SyncedDevice.Status.AUTHORISED)) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void authoriseDeviceId(String deviceId) {
        // A failure is logged, and the timestamp only moves for a change that was made.
        try {
            syncedDevicesDao.authoriseDeviceId(deviceId);
            lastModifiedTimestamp = System.currentTimeMillis();
        } catch (Exception e) {
            log.error("Could not authorise device " + deviceId, e);
        }
    }

    @Override
    public void unauthoriseDeviceId(String deviceId) {
        try {
            syncedDevicesDao.unauthoriseDeviceId(deviceId);
            lastModifiedTimestamp = System.currentTimeMillis();
        } catch (Exception e) {
            log.error("Could not unauthorise device " + deviceId, e);
        }
    }


    @Override
    public List<SyncedDevice> getAllSyncedDeviceRows() {
        try {
            return syncedDevicesDao.getAllSyncedDeviceRows();
        } catch (Exception e) {
            log.error(e);
            // A failure gives an empty list, so callers cannot tell it from having no devices.
            return new ArrayList<>();
        }
    }

    @Override
    public void addAuthoriseRequest(String deviceId) {
        try {
            syncedDevicesDao.addRequest(deviceId);
        } catch (Exception e) {
            log.error(e);
        }
        // This sits outside the try, so the timestamp moves even when storing the request failed,
        // unlike the two authorise methods above.
        lastModifiedTimestamp = System.currentTimeMillis();
    }

    @Override
    public List<File> getFilesForTag(String tag) throws Exception {
        return fileDao.getFilesForTag(tag);
    }

    @Override
    public Integer getSearchFilesPagesCount(List<String> tagStringsList, int filePageSize) throws Exception {
        return fileDao.getSearchFilesPagesCount(tagStringsList, filePageSize);
    }

    @Override
    public void updateFileWithSearchText(int fileId, String searchText) throws Exception {
        fileDao.updateFileWithSearchText(fileId, searchText);
        lastModifiedTimestamp = System.currentTimeMillis();
    }

    @Override
    public void deleteTagAndItsFiles(int tagId) throws Exception {
        // Removes every file carrying this tag id, through fileDao.
        fileDao.deleteAllFilesWithTagId(tagId);
        lastModifiedTimestamp = System.currentTimeMillis();
    }
}
