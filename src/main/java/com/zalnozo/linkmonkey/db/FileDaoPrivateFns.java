/*
 * Keeps the link rows between files and tags in step with a per-file tag cache, and turns
 * result-set rows into File objects. A static ConcurrentHashMap maps file ids to tag lists.
 * getTagsForFile fills it from the database, and each method that inserts or deletes a FileTag row
 * drops that file's entry and the tag's TagDao entry, so the next read reloads them. The cache
 * read and both invalidators lock the same class monitor, so an invalidation cannot interleave
 * with a load-and-copy. setTagsForFile compares the wanted tag ids with the stored ones and calls
 * createFileTag and deleteFileTag for the difference.
 */
package com.zalnozo.linkmonkey.db;

import com.zalnozo.linkmonkey.model.File;
import com.zalnozo.linkmonkey.model.FileType;
import com.zalnozo.linkmonkey.model.Tag;
import com.zalnozo.linkmonkey.utils.MyFunctions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.h2.jdbcx.JdbcConnectionPool;

class FileDaoPrivateFns {
    private static final Logger log = Logger.getLogger(FileDaoPrivateFns.class);

    /**
     * Static, so one cache is shared by every instance; its lists are only handed out as copies.
     */
    private static Map<Integer, List<Tag>> mapFileIdToTagsList = new ConcurrentHashMap<>();

    List<File> getSortedFileList(Map<File, Integer> fileCounts) {
        //Sort and return
        List<Map.Entry<File, Integer>> sortedEntries = new ArrayList<>(fileCounts.entrySet());
        // Sorts by count, highest first, and breaks ties by File's natural order reversed; for
        // counts {A:3, B:5, C:3}, B comes first, then A and C in descending compareTo order.
        sortedEntries.sort((e1, e2) -> {
            if (!e1.getValue().equals(e2.getValue())) {
                return e2.getValue().compareTo(e1.getValue());
            } else {
                return e2.getKey().compareTo(e1.getKey());
            }
        });
        List<File> rv = new ArrayList<>();
        sortedEntries.forEach(e -> rv.add(e.getKey()));
        return rv;
    }

    void createFileTag(Connection conn, int fileId, int tagId) throws Exception {
        PreparedStatement pInsert = null;
        try {
            String sqlIns = "insert into FileTag(fileId, tagId) values(?, ?)";
            pInsert = conn.prepareStatement(sqlIns);
            pInsert.setInt(1, fileId);
            pInsert.setInt(2, tagId);
            pInsert.executeUpdate();
        } finally {
            // These run in finally, so the caches are dropped even when the insert fails, and the
            // next read goes back to the table.
            TagDao.invalidateTagsCacheForTag(tagId);
            FileDaoPrivateFns.invalidateTagsCacheForFile(fileId);
            MyFunctions.doIfNotNull(pInsert, Statement::close);
        }
    }


    List<Tag> getTagsForFile(final Connection connection, final int fileId) throws Exception {
        synchronized (FileDaoPrivateFns.class) {
            // A null from the database lookup means it failed; ConcurrentHashMap stores no entry
            // for a null result, and the caller gets an empty list instead.
            List<Tag> rv = mapFileIdToTagsList.computeIfAbsent(fileId, k -> getTagsForFileFromDb(connection, k));
            if (rv == null) {
                mapFileIdToTagsList.remove(fileId);
                return new ArrayList<>();
            } else {
                // Returns a copy so callers that add or remove tags cannot change the cached list.
                return new ArrayList<>(rv);
            }
        }
    }

    List<Tag> getTagsForFileFromDb(final Connection connection, int fileId) {
        log.debug("getTagsForFile() called for file id = " + fileId);
        try {
            return HelperFns.getListFromDb(connection, (conn -> {
                String sql = "select T.id, T.name, T.tagLevel, T.isShownOnHomePage, T.modifiedTime, FT.fileId, FT.tagId from FileTag FT, Tag T where FT.tagId = T.id and FT.fileId = ? order by T.id";
                PreparedStatement pstmt = conn.prepareStatement(sql);
                pstmt.setInt(1, fileId);
                return pstmt;
            }), TagDao::getTagFromResultsSetWithoutWeight);
        } catch (Exception e) {
            // Any failure is swallowed and reported as null, which getTagsForFile turns into an
            // empty list.
            return null;
        }
    }

    List<File> getFilesForTag(JdbcConnectionPool connectionPool, final String tag) throws Exception {
        if (tag == null || tag.trim().equals("")) {
            throw new Exception("Tag cannot be empty!");
        }
        // T.name is compared by exact equality with the lower-cased input, so a stored name only
        // matches when it is held in lower case; rows come oldest-modified first, at most 20000 of
        // them.
        final String tagLower = tag.toLowerCase();
        return HelperFns.getListFromDb(connectionPool, (conn -> {
            String sql = "select F.id, F.name, F.imageUrl, F.notes, F.fileType, F.url, F.votes, F.isProcessed, F.modifiedTime, F.extraInfo, F.dueDateTime, F.sourceSystemId, FT.fileId, FT.tagId, T.id, T.name from FileTag FT, Tag T, File F where FT.tagId = T.id and F.id = FT.fileId and T.name = ? order by F.modifiedTime limit 0, 20000";
            PreparedStatement pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, tagLower);
            return pstmt;
        }), this::getFileFromResultSet);
    }

    /**
     * Columns 1 to 12 feed the File constructor in select order; tags are not read from this row
     * but loaded through the cache on the same connection.
     */
    File getFileFromResultSet(Connection conn, ResultSet rs) throws Exception {
        return new File(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4),
                FileType.fromString(rs.getString(5)), rs.getString(6), rs.getInt(7), (rs.getInt(8) != 0), rs.getLong(9),
                getTagsForFile(conn, rs.getInt(1)), rs.getString(10), rs.getLong(11), rs.getString(12));
    }

    File getFileFromResultSetWithSearchText(Connection conn, ResultSet rs) throws Exception {
        File rv = new File(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4),
                FileType.fromString(rs.getString(5)), rs.getString(6), rs.getInt(7), (rs.getInt(8) != 0), rs.getLong(9),
                getTagsForFile(conn, rs.getInt(1)), rs.getString(10), rs.getLong(11), rs.getString(12));
        // Column 13 must hold the search text, so the query behind this mapper needs one column
        // more than the one used by getFileFromResultSet.
        rv.setSearchText(rs.getString(13));
        return rv;
    }

    void setTagsForFile(Connection conn, TagDao tagDao, int fileId, List<Tag> tags) throws Exception {
        log.debug("setTagsForFile()");
        //Check tags all have tagIds
        try {
            Set<Integer> desiredTagIds = new HashSet<>();
            for (Tag t : tags) {
                // The whole list is checked before any row is written, so a null tag or a tag with
                // id 0 aborts with nothing changed; duplicate ids collapse in the set.
                if (t == null || t.getId() == 0) {
                    throw new RuntimeException("setTagsForFile() was supplied a tag with no tagId!");
                } else {
                    desiredTagIds.add(t.getId());
                }
            }

            //And which of those tags already exist?
            List<Tag> currentTags = getTagsForFileFromDb(conn, fileId);
            Set<Integer> existingTagIds = new HashSet<>();
            for (Tag t : currentTags) {
                existingTagIds.add(t.getId());
            }

            //Which desired tagIds do not currently exist?
            for (Integer desiredTagId : desiredTagIds) {
                if (!existingTagIds.contains(desiredTagId)) {
                    //We need to add a new FileTag row
                    createFileTag(conn, fileId, desiredTagId);
                }
            }

            //Which currently existing tagIds are not in desired list? Those tags should be deleted
            for (Integer existingTagId : existingTagIds) {
                if (!desiredTagIds.contains(existingTagId)) {
                    deleteFileTag(conn, tagDao, fileId, existingTagId);
                }
            }
        } catch (Exception e) {
            // Errors are logged and thrown on, so the caller rolls back the rows changed before
            // the failure and drops the cache itself.
            log.error("Could not set tags for file!", e);
            throw e;
        }
        FileDaoPrivateFns.invalidateTagsCacheForFile(fileId);
    }

    void deleteFileTag(Connection conn, TagDao tagDao, int fileId, int tagId) throws Exception {
        //Delete FileTag ROW:
        PreparedStatement pstmt = null;
        try {
            String sql = "delete from FileTag where fileId = ? and tagId = ?";
            pstmt = conn.prepareStatement(sql);
            pstmt.setInt(1, fileId);
            pstmt.setInt(2, tagId);
            pstmt.execute();

            //If this tag is no longer used it should be removed.
            Tag tag = tagDao.getTagFromId(conn, tagId);
            // The lookup comes after the delete, so the weight already leaves out the link just
            // removed.
            if (tag.getWeight() == 0) {
                tagDao.deleteTagFromTagTable(conn, tagId);
            }
        } finally {
            TagDao.invalidateTagsCacheForTag(tagId);
            FileDaoPrivateFns.invalidateTagsCacheForFile(fileId);
            MyFunctions.doIfNotNull(pstmt, Statement::close);
        }
    }

    /**
     * Static synchronized, so it holds the same class lock as the block in getTagsForFile.
     */
    public static synchronized void invalidateTagsCacheForFile(int fileId) {
        mapFileIdToTagsList.remove(fileId);
    }

    public static synchronized void invalidateTagsCache() {
        mapFileIdToTagsList.clear();
    }
}
