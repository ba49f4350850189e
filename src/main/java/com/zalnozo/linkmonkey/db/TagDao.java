/*
 * Stores and reads Tag rows in an H2 database, borrowing connections from a shared pool and
 * handing SQL plus a row mapper to HelperFns for most queries. Every read that goes through
 * getTagFromResultsSet attaches a weight: the number of FileTag rows for that tag. Weights are
 * memoised in a static map that all instances share, so writes and deletes clear it along with the
 * FileDao tag caches. Names are lowercased when written and when looked up by exact name.
 * Suggestions for a new link are drawn from words in its name and from tag names found inside its
 * URL.
 */
package com.zalnozo.linkmonkey.db;

import com.zalnozo.linkmonkey.model.Tag;
import com.zalnozo.linkmonkey.utils.MyFunctions;
import com.zalnozo.linkmonkey.utils.TagFilter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.h2.jdbcx.JdbcConnectionPool;

public class TagDao
{
    private static final Logger log = Logger.getLogger(TagDao.class);
    /**
     * Pool that the public methods borrow from; methods taking a Connection parameter use the
     * caller's connection instead.
     */
    private final JdbcConnectionPool connectionPool;
    
    public TagDao(JdbcConnectionPool connectionPool)
    {
        this.connectionPool = connectionPool;
    }

    public List<Tag> getAllTags() throws Exception
    {
        log.debug("getAllTags() called");
        // Each row is mapped with getTagFromResultsSet, so every tag costs one cached or fresh
        // weight count.
        return HelperFns.getListFromDb(
                this.connectionPool,
                c -> {
                    String sql = "select id, name, tagLevel, isShownOnHomePage, modifiedTime from Tag order by name";
                    return c.prepareStatement(sql);
                },
                TagDao::getTagFromResultsSet
        );
    }
    
    public List<Tag> getTagsLike(String sFilter) throws Exception
    {
        log.debug("getTagsLike() called for " + sFilter);
        if (sFilter == null || sFilter.trim().equals("")) {
            throw new Exception("Please supply a filter!");
        }
        
        // A filter without a trailing wildcard is lowercased and turned into a prefix match, e.g.
        // "Jav" becomes "jav%". A filter already ending in "%" is passed on unchanged, with its
        // case kept.
        if (!sFilter.endsWith("%")) {
            sFilter = sFilter.toLowerCase() + "%";
        }

        // The lambda needs an effectively final copy, because sFilter may have been reassigned
        // above.
        String fFilter = sFilter;
        return HelperFns.getListFromDb(
                this.connectionPool,
                c -> {
                    String sql = "select id, name, tagLevel, isShownOnHomePage, modifiedTime from Tag where name like ?  order by name";
                    PreparedStatement pstmt = c.prepareStatement(sql);
                    pstmt.setString(1, fFilter);
                    return pstmt;
                },
                TagDao::getTagFromResultsSet);
    }

    /**
     * Overwrites name, level and home-page flag for one id but leaves modifiedTime as stored.
     * Returns the row as re-read on the same connection, so the result shows the stored lowercase
     * name.
     */
    public Tag updateTag(int tagId, String name, int tagLevel, boolean isShownOnHomePage)
        throws Exception
    {
        if (StringUtils.isBlank(name)) {
            throw new Exception("Empty tag cannot be created");
        }
        Connection conn = null;
        PreparedStatement tagUpdate = null;
        try {
            conn = this.connectionPool.getConnection();
            String sqlUpdate = "update Tag set name = ?, tagLevel = ?, isShownOnHomePage = ? where id = ?";
            tagUpdate = conn.prepareStatement(sqlUpdate);
            tagUpdate.setString(1, name.toLowerCase());
            tagUpdate.setInt(2, tagLevel);
            tagUpdate.setInt(3, isShownOnHomePage ? 1 : 0);
            tagUpdate.setInt(4, tagId);
            tagUpdate.execute();

            // Reading back through this connection returns the weight from the static cache if one
            // is held, otherwise a fresh count.
            return getTagFromId(conn, tagId);

        } catch (Exception e) {
            if (conn != null) {
                conn.rollback();
            }
            log.error(e);
            throw new Exception("Could not persist tag", e);            
        } finally {
            // Runs whether or not the update succeeded, so cached tag data elsewhere is dropped
            // after any attempt.
            FileDaoPrivateFns.invalidateTagsCache();
            MyFunctions.doIfNotNull(tagUpdate, Statement::close);
            MyFunctions.doIfNotNull(conn, c -> {
                // Autocommit is set back before the connection returns to the pool, so the next
                // borrower gets the default mode.
                c.setAutoCommit(true);
                c.close();
            });
        }
    }

    public Tag getTagFromId(int id) throws Exception
    {
        return HelperFns.getObjectFromDb(
            this.connectionPool,
            c -> {
                String sql = "select id, name, tagLevel, isShownOnHomePage, modifiedTime from Tag where id = ?";
                PreparedStatement pstmt = c.prepareStatement(sql);
                pstmt.setInt(1, id);
                return pstmt;
            },
            TagDao::getTagFromResultsSet);
    }
    
    public Tag getTagFromName(String name) throws Exception
    {
        return HelperFns.getObjectFromDb(
            this.connectionPool,
            c -> {
                String sql = "select id, name, tagLevel, isShownOnHomePage, modifiedTime from Tag where name = ?";
                PreparedStatement pstmt = c.prepareStatement(sql);
                pstmt.setString(1, name.toLowerCase());
                return pstmt;
            },
            TagDao::getTagFromResultsSet);
    }

    public List<Tag> getTagsRelatingTo(Tag tag) throws Exception
    {
        // Self-join that finds the other tags sharing at least one file with the given tag.
        // Example: tag 1 on files 10 and 11, file 10 also tagged 2, file 11 tagged 2 and 3, yields
        // tags 2 and 3; the group by collapses the two matches for tag 2 into one row.
        String sql = "select T2.id, T2.name, T2.tagLevel, T2.isShownOnHomePage, T2.modifiedTime "
                + "from Tag T, Tag T2, FileTag FT, FileTag FT2 "
                + "where T.id = FT.tagId and T.id = ? "
                + "and FT2.fileId = FT.fileId " 
                + "and T2.id = FT2.tagId "        
                + "and T2.id != ? "
                + "group by T2.id";

        return HelperFns.getListFromDb(
                this.connectionPool,
                c -> {
                    PreparedStatement pstmt = c.prepareStatement(sql);
                    // Both placeholders take the same id: one selects the source tag, the other
                    // leaves it out of the result.
                    pstmt.setInt(1, tag.getId());
                    pstmt.setInt(2, tag.getId());
                    return pstmt;
                },
                TagDao::getTagFromResultsSet
        );
        
    }
    
    /**
     * Borrows a pooled connection only for the lookup and insert, and closes it whatever the
     * outcome.
     */
    public Tag createOrUpdateTag(String name, int tagLevel, boolean isShownOnHomePage, long modifiedTime) throws Exception
    {
        Connection conn = null;
        try {
            conn = this.connectionPool.getConnection();
            return createOrUpdateTag(conn, name, tagLevel, isShownOnHomePage, modifiedTime);
        } finally {
            MyFunctions.doIfNotNull(conn, Connection::close);            
        }
    }
    
    /**
     * Upsert keyed on the lowercased name. An existing tag is handed to updateTag, which takes its
     * own pooled connection rather than conn and does not apply modifiedTime. A new tag is
     * inserted on conn.
     */
    Tag createOrUpdateTag(Connection conn, String name, int tagLevel, boolean isShownOnHomePage, long modifiedTime) throws Exception
    {
        if (StringUtils.isBlank(name)) {
            throw new Exception("Empty tag cannot be created");
        }

        Integer tagId = getTagIdForTagName(conn, name);
        if (tagId != null) {
            // If it exists, just update it and return!
            return updateTag(tagId, name, tagLevel, isShownOnHomePage);
        }
        PreparedStatement tagInsert = null;
        try {
            String sqlIns = "insert into Tag(name, tagLevel, isShownOnHomePage, modifiedTime) values (?, ?, ?, ?)";
            tagInsert = conn.prepareStatement(sqlIns);
            tagInsert.setString(1, name.toLowerCase());
            tagInsert.setInt(2, tagLevel);
            tagInsert.setInt(3, isShownOnHomePage ? 1 : 0);
            tagInsert.setLong(4, modifiedTime);
            tagInsert.execute();
            
            // Get the ID for the new tag
            tagId = getTagIdForTagName(conn, name);
            int weight = getWeightForTag(conn, tagId);
            // The returned Tag carries the name exactly as passed in, while the stored row holds
            // the lowercase form.
            return new Tag(tagId, name, tagLevel, weight, isShownOnHomePage, modifiedTime);
            
        } finally {
            MyFunctions.doIfNotNull(tagInsert, Statement::close);
        }
    }

    /**
     * Returns the id of the tag with the given name (case-insensitive), or null if there is none.
     */
    Integer getTagIdForTagName(Connection conn, String tag) throws Exception
    {
        // Go get the tag if it exists.
        PreparedStatement tagSelect = null;
        ResultSet rs = null;
        try {
            String sqlTagSelect = "select id from Tag where name = ?";
            tagSelect = conn.prepareStatement(sqlTagSelect);
            // Lowercasing here matches the lowercase names written by updateTag and
            // createOrUpdateTag.
            tagSelect.setString(1, tag.toLowerCase());            
            rs = tagSelect.executeQuery();
            if (rs.next()) {
                return rs.getInt("id");
            }
            return null;
                       
        } finally {
            MyFunctions.doIfNotNull(rs, ResultSet::close);
            MyFunctions.doIfNotNull(tagSelect, Statement::close);
        }
    }



    /**
     * Maps the same five-column layout as getTagFromResultsSet but skips the count query. Weight
     * -1 marks it as not computed, and conn is not read.
     */
    static Tag getTagFromResultsSetWithoutWeight(Connection conn, ResultSet rs)
        throws Exception
    {
        int id = rs.getInt(1);
        String name = rs.getString(2);
        int level = rs.getInt(3);
        int weight = -1; // We don't calculate the weight in this instance!
        boolean isShownOnHomePage = rs.getInt(4) == 1;
        long modifiedTime = rs.getLong(5);
        
        return new Tag(id, name, level, weight, isShownOnHomePage, modifiedTime);
        
    }
    /**
     * Get a Tag object from the result set
     */
    static Tag getTagFromResultsSet(Connection conn, ResultSet rs)
        throws Exception
    {
        // Column positions follow the select lists used in this class: id, name, tagLevel,
        // isShownOnHomePage, modifiedTime.
        int id = rs.getInt(1);
        String name = rs.getString(2);
        int level = rs.getInt(3);
        // Runs a count on the same connection while rs is still open, unless the weight is already
        // cached.
        int weight = getWeightForTag(conn, id);
        boolean isShownOnHomePage = rs.getInt(4) == 1;
        long modifiedTime = rs.getLong(5);
        
        return new Tag(id, name, level, weight, isShownOnHomePage, modifiedTime);
    }
    
    /**
     * Static, so cached weights are shared by every TagDao instance and outlive any one of them
     * until an invalidate method removes them.
     */
    private static Map<Integer, Integer> mapTagIdToWeight = new ConcurrentHashMap<>();
    
    private static synchronized int getWeightForTag(Connection conn, int tagId)
        throws Exception
    {
        // computeIfAbsent records no entry when the loader returns null, which happens when the
        // count query failed.
        Integer rv = mapTagIdToWeight.computeIfAbsent(tagId, k -> getWeightForTagFromDb(conn, k));
        if (rv == null) {
            mapTagIdToWeight.remove(tagId);
            // A failed count reads as weight 0 and is not cached, so the next call queries again.
            return 0;
        }
        return rv.intValue();
    }

            
    /**
     * Counts the files carrying the given tag.
     *
     * @param conn - a live Connection to the database. Caller must ensure this is live.
     * @param tagId
     * @return the count, or null if it could not be read
     */
    private static Integer getWeightForTagFromDb(Connection conn, int tagId)
    {
        log.debug("getWeightForTag() called for tagId:" + tagId);

        String sql = "select count(1) from FileTag where tagId = ?";

        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, tagId);

            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                // count(1) always yields one row, so the null return below is reached only when
                // the query throws.
                return rs.getInt(1);
            }

        } catch (Exception e) {
            log.error("Could not call getWeightForTagFromDb()!", e);
        }

        return null;
    }

    
    
    
    public void deleteTagFromAllFiles(int tagId)
        throws Exception
    {
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = this.connectionPool.getConnection();
            // The Tag row and its FileTag links are deleted in one transaction, so either both go
            // or, after a rollback, neither does.
            conn.setAutoCommit(false);
            deleteTagFromTagTable(conn, tagId);
            
            String sql = "delete from FileTag where tagId = ?";
            pstmt = conn.prepareStatement(sql);
            pstmt.setInt(1, tagId);
            pstmt.execute();
            conn.commit();

        } catch (Exception e) {
            // Failures are logged and not rethrown, so the caller gets no exception when the
            // delete fails.
            log.error("Could not delete tag!", e);
            try {
                if (conn != null) {
                    conn.rollback();
                }
            } catch (Exception eIgnore) {
                log.error("Could not rollback!", eIgnore);
            }            
            
        } finally {
            // Clears the weight for this id and FileDao's tag cache even when the delete was
            // rolled back.
            invalidateTagsCacheForTag(tagId);
            FileDao.invalidateTagsCache();
            MyFunctions.doIfNotNull(pstmt, Statement::close);
            MyFunctions.doIfNotNull(conn, c -> { c.setAutoCommit(true); c.close(); });
        }
        
    }
        

    /**
     * Deletes only the Tag row on the caller's connection and does not commit; the caller owns the
     * transaction.
     */
    public void deleteTagFromTagTable(Connection conn, int tagId)
        throws Exception
    {
        PreparedStatement pstmt = null;
        try {
            String sql = "delete from Tag where id = ?";
            pstmt = conn.prepareStatement(sql);
            pstmt.setInt(1, tagId);
            pstmt.execute();
            
        } finally {
            FileDaoPrivateFns.invalidateTagsCache();
            MyFunctions.doIfNotNull(pstmt, Statement::close);            
        }
        
    }



    /**
     * Same query as the pool-based overload, run on a connection the caller already holds, e.g.
     * inside updateTag before it is released.
     */
    public Tag getTagFromId(Connection conn, int id) throws Exception
    {
        return HelperFns.getObjectFromDb(
            conn,
            c -> {
                String sql = "select id, name, tagLevel, isShownOnHomePage, modifiedTime from Tag where id = ?";
                PreparedStatement pstmt = conn.prepareStatement(sql);
                pstmt.setInt(1, id);
                return pstmt;
            },
            TagDao::getTagFromResultsSet);
    }

    /**
     * Builds at most one candidate from stored tags and then passes it to TagFilter. Any
     * exception, including a null name, ends the work and returns whatever was gathered so far,
     * possibly an empty list.
     */
    public List<String> getSuggestedTags(String name, String url)
    {
        List<String> rv = new ArrayList<>();
        try {
            // Splits on single spaces only, so runs of spaces give empty words, which the blank
            // check skips.
            String[] words = name.toLowerCase().split(" ");
            for (String word : words) {
                if (!StringUtils.isBlank(word)) {
                    Tag tag = getTagFromName(word);
                    if (tag != null && !rv.contains(tag.getName())) {
                        rv.add(tag.getName());
                    }
                }
            }

            if (!StringUtils.isBlank(url)) {
                String lowerUrl = url.toLowerCase();
                List<Tag> allTags = getAllTags();
                for (Tag tag : allTags) {
                    String tagName = tag.getName();
                    // A trailing "*" is dropped for matching only: tag "wiki*" matches a URL
                    // containing "wiki", but the name added keeps the star.
                    if (tagName.endsWith("*")) {
                        tagName = tagName.substring(0, tagName.length() - 1);
                    }
                    // Plain substring test on the lowercased URL, so a short tag matches inside
                    // longer words.
                    if (lowerUrl.contains(tagName) && !rv.contains(tag.getName())) {
                        rv.add(tag.getName());
                    }
                }
            }
            // Go sort them!
            Collections.sort(rv, new Comparator<String>() {
                public int compare(String o1, String o2) {
                    try {
                        // Longest names come first. Collections.sort is stable, so names of equal
                        // length keep the order they were found in.
                        return new Integer(o2.length()).compareTo(new Integer(o1.length()));
                    } catch (Exception e) {
                        // Sort order doesn't matter so much
                    }
                    return 0;
                }
            });
            
            // Get rid of all but the first!
            if (rv.size() > 0) {
                // Only the longest match survives. Example: words give "java" and the URL gives
                // "javadoc", so the sorted list is [javadoc, java] and this keeps [javadoc].
                String topTag = rv.get(0);
                rv = new ArrayList<>();
                rv.add(topTag);
            }

            // Receives the trimmed list of zero or one entry, together with the original url and
            // name.
            TagFilter.updateWithSuggestedStaticTags(url, name, rv);
            
            return rv;
        } catch (Exception ex) {
            // Sorry - ignore all exceptions and just return whatever tags we
            // have been able to retrieve!
            return rv;
        }

    }

    
    private Tag getTagWithName(String word) throws Exception
    {
        log.debug("getTagWithName() called for " + word);

        // Unlike getTagFromName, the word is passed through without lowercasing, so the match
        // depends on its case.
        if (word == null || word.trim().equals("")) {
            throw new Exception("Please supply a filter!");
        }

        return HelperFns.getObjectFromDb(
                this.connectionPool,
                c -> {
                    String sql = "select id, name, tagLevel, isShownOnHomePage, modifiedTime from Tag where name = ?";
                    PreparedStatement pstmt = c.prepareStatement(sql);
                    pstmt.setString(1, word);
                    return pstmt;
                },
                TagDao::getTagFromResultsSet
        );
    }
    
    /**
     * Forces the next weight read for this id to query FileTag again.
     */
    public synchronized static void invalidateTagsCacheForTag(int tagId)
    {
        mapTagIdToWeight.remove(tagId);
    }

    /**
     * Drops every cached weight, e.g. when file links change in bulk.
     */
    public synchronized static void invalidateTagsCache()
    {
        mapTagIdToWeight.clear();
        
    }

}
