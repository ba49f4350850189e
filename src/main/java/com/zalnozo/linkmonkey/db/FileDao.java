/*
 * Reads and writes rows of the File table and their links to tags in FileTag, borrowing a
 * connection from the H2 pool for each operation and closing it afterwards. Multi-step writes
 * (create, update, delete, tag replacement, tag purge) turn off auto-commit so that the File row
 * and its tag links commit or roll back together. They then switch auto-commit back on before the
 * connection is closed. Reads pass a statement-building lambda and an inherited row mapper to
 * HelperFns. Tag ids are resolved through a TagDao built on the same pool, and setTagsForFile,
 * updateFile and deleteFile drop the inherited per-file tag cache afterwards.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.h2.jdbcx.JdbcConnectionPool;

/**
 * Database accessor methods for the File table (and relations with Tag table)
 */
public class FileDao extends FileDaoPrivateFns
{
	/**
	 * The logger
	 */
	private static final Logger log = Logger.getLogger(FileDao.class);
	
	/**
	 * The connection pool
	 */
	private final JdbcConnectionPool connectionPool;
	
	/**
	 * The TagDao instance
	 */
	private final TagDao tagDao;
	
	
	/**
	 * Package-private, so instances are built inside the db package; the TagDao it creates shares
	 * this pool.
	 */
	FileDao(JdbcConnectionPool connectionPool)
	{
		this.connectionPool = connectionPool;
		this.tagDao = new TagDao(connectionPool);
	}
	
	
	/**
	 * Persist a new file into the database
	 */
	public void createFile(String name, String url, String imageUrl, String notes, FileType fileType, List<Tag> tags, 
			long modifiedTime, String extraInfo, long dueDateTime, String sourceSystemId)
	{
		// Inserts the File row and its FileTag links in one transaction; errors are logged and
		// rolled back here rather than rethrown, so the caller gets no exception.
		log.debug("createFile() called for " + name);
		
		Connection conn = null;
		
		PreparedStatement insertFileInfo = null;
		PreparedStatement fileSelectStmt = null;
		
		try
		{
			conn = connectionPool.getConnection();
			
			// Manual commit keeps a file from being left in the table without its tags if a tag
			// insert fails.
			conn.setAutoCommit(false);

			String sqlInsertFileInfo = "insert into File(name, imageUrl, notes, fileType, url, votes, isProcessed, modifiedTime, extraInfo, dueDateTime, sourceSystemId) "
					+ "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			insertFileInfo = conn.prepareStatement(sqlInsertFileInfo);
			insertFileInfo.setString(1, name);
			insertFileInfo.setString(2, imageUrl);
			insertFileInfo.setString(3, notes);
			insertFileInfo.setString(4, fileType.toString());
			insertFileInfo.setString(5, url);
			// New files always start with zero votes.
			insertFileInfo.setInt(6, 0);
			// A file saved with at least one tag is stored as already processed (1); an empty list
			// stores 0, which makes it eligible for getUnProcessedFiles.
			insertFileInfo.setInt(7, tags.size() > 0 ? 1 : 0);
			insertFileInfo.setLong(8, modifiedTime);
			insertFileInfo.setString(9, extraInfo);
			insertFileInfo.setLong(10, dueDateTime);
			insertFileInfo.setString(11, sourceSystemId);
			insertFileInfo.execute();
			
			// The new row's id is found again by name plus modifiedTime, not by a generated key;
			// if two files share both values, the newest row, the one just inserted, is taken.
			String sqlFileSelect = "select id from File where name = ? and modifiedTime=? order by id desc";
			fileSelectStmt = conn.prepareStatement(sqlFileSelect);
			fileSelectStmt.setString(1, name);
			fileSelectStmt.setLong(2, modifiedTime);
			ResultSet rs = fileSelectStmt.executeQuery();
			
			if (rs.next())
			{
				int fileId = rs.getInt("id");
				
				// Track newly added tags to ensure they are not persisted more than once against a file
				Set<Integer> createdTagIds = new HashSet<>(); 
					
				for (Tag tag : tags)
				{				
					// Null tags and tags with blank names are skipped silently.
					if (tag != null && !StringUtils.isBlank(tag.getName()))
					{
						// A non-zero id is trusted as is; id 0 means the tag is looked up by name
						// on the same connection, so the lookup runs inside this transaction.
						Integer tagId = (tag.getId() != 0) ? Integer.valueOf(tag.getId()) : tagDao.getTagIdForTagName(conn, tag.getName());
						
						if (tagId == null)
						{
							// Tags must be added before they can be saved against a file in the db
							log.warn("Tags must be created before they can be stored against a file.");
						}
						else
						{							
							// Only persist tags once for a file
							if (!createdTagIds.contains(tagId))
							{
								createFileTag(conn, fileId, tagId);							
								createdTagIds.add(tagId);
								
								log.debug("Saved tag " + tag);
							}
						}						
					}
				}
				
				conn.commit();							
				
				log.debug("File info for " + name + " has been persisted.");
			}
			else
			{
				// Thrown into the catch below, so the inserted row is rolled back rather than kept
				// without an id.
				throw new Exception("Could not get id for newly inserted file!");
			}
		}
		catch (Exception e)
		{
			log.error("Could not persist file!", e);
			
			try
			{
				if (conn != null)
					conn.rollback();
			}
			catch (Exception eIgnore)
			{
				log.error("Could not rollback!", eIgnore);
			}
		}
		finally
		{
			MyFunctions.doIfNotNull(fileSelectStmt, PreparedStatement::close);			
			MyFunctions.doIfNotNull(insertFileInfo, PreparedStatement::close);
			
			// Auto-commit is switched back on so this connection is not closed in manual-commit
			// mode.
			MyFunctions.doIfNotNull(conn, c -> {
				c.setAutoCommit(true);
				c.close();
			});
		}		
	}
	
	
	/**
	 * Get all files matching 'name'
	 */
	public List<File> getByName(String name) throws Exception
	{
		log.debug("getByName() called");	
		
		// Returns every row whose name matches exactly; several files may share a name.
		return HelperFns.getListFromDb(connectionPool, conn -> {
			String sql = "select id, name, imageUrl, notes, fileType, url, votes, isProcessed, modifiedTime, extraInfo, dueDateTime, sourceSystemId from File where name = ?";
			PreparedStatement pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, name);
			return pstmt;		
		}, this::getFileFromResultSet);
	}
	
	
	/**
	 * Get information about a file
	 */
	public File getFileInfo(int fileId) throws Exception
	{
		log.debug("getFileInfo() called");
		
		// Looks up by primary key, so at most one row can match.
		return HelperFns.getObjectFromDb(connectionPool, conn -> {
			String sql = "select id, name, imageUrl, notes, fileType, url, votes, isProcessed, modifiedTime, extraInfo, dueDateTime, sourceSystemId from File where id = ?";
			PreparedStatement pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, fileId);
			
			return pstmt;
		}, this::getFileFromResultSet);		
	}
	
	
	/**
	 * Get all unprocessed files from the DB. 
	 */
	public List<File> getUnProcessedFiles() throws Exception
	{
		log.debug("getUnProcessedFiles() called");
		
		return HelperFns.getListFromDb(connectionPool, conn -> {
			String sql = "select id, name, imageUrl, notes, fileType, url, votes, isProcessed, modifiedTime, extraInfo, dueDateTime, sourceSystemId " + 
					"from File where isProcessed = ? order by modifiedTime limit 0, 20000";
			PreparedStatement pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, 0);			// Un-processed files
			
			return pstmt;
		}, this::getFileFromResultSet);		
	}
	
	/**
	 * Gets all files, capped to 20,000 files
	 */
	public List<File> getAllFiles() throws Exception
	{
		log.debug("getAllFiles() called");
		
		return getAllFilesWithLimitString("");
	}
	
	private List<File> getAllFilesWithLimitString(String limit) throws Exception
	{
		// A blank limit means the newest 20000 files.
		if (StringUtils.isBlank(limit))
			limit = "limit 0, 20000";
		
		// limit may be reassigned above, so it is not effectively final and the lambda cannot
		// capture it; this copy can be captured.
		String limitForLambda = limit; // Lambda compiler fix
		
		log.debug("getAllFilesWithLimitString() called for limit=" + limit);
		
		return HelperFns.getListFromDb(connectionPool, conn -> {
			// The limit text is appended to the SQL as is, after the ordering by newest
			// modifiedTime.
			String sql = "select id, name, imageUrl, notes, fileType, url, votes, isProcessed, modifiedTime, extraInfo, dueDateTime, sourceSystemId from File order by modifiedTime desc " + limitForLambda;
			PreparedStatement pstmt = conn.prepareStatement(sql);
			
			return pstmt;
		}, this::getFileFromResultSet);
	}
	
	
	public List<File> getAllFilesWithSearchText() throws Exception
	{
		return HelperFns.getListFromDb(connectionPool, conn -> {
			// Same columns and 20000 cap as getAllFiles, plus searchText, which needs its own row
			// mapper.
			String sql = "select id, name, imageUrl, notes, fileType, url, votes, isProcessed, modifiedTime, extraInfo, dueDateTime, sourceSystemId, searchText from File order by modifiedTime desc limit 0, 20000";
			return conn.prepareStatement(sql);
		}, this::getFileFromResultSetWithSearchText);		
	}
	
	
	/**
	 * Search for files with the given list of tags
	 */
	public List<File> searchFiles(List<String> tags) throws Exception
	{		
		// Null or empty input returns an empty list without touching the database.
		if (tags == null || tags.size() == 0)
		{
			return new ArrayList<File>();
		}
		
		Map<File, Integer> fileCounts = new HashMap<>();	// the # times the file has a matching tag to the user argument 'tags'
		
		// Runs one query per tag. A file's count rises by one for each tag it matches, and counts
		// for the same file merge only as far as File's equals and hashCode treat the rows as
		// equal. Example: for tags a and b, a file carrying both ends with 2 and a file carrying
		// only a ends with 1.
		for (String tag : tags)
		{				
			List<File> filesForTag = getFilesForTag(connectionPool, tag);
			
			for (File f : filesForTag)
			{				
				Integer count = fileCounts.get(f);
				
				if (count == null)
				{
					fileCounts.put(f, 1);
				}
				else
				{
					fileCounts.put(f, count + 1);
				}				
			}					
		}
		
		// The collected counts are handed to the inherited getSortedFileList, which builds the
		// returned list.
		return getSortedFileList(fileCounts);
	}
	
	
	/**
	 * Get files for a tag
	 */
	public List<File> getFilesForTag(String tag) throws Exception
	{
		// Public entry point that supplies this DAO's pool to the inherited overload.
		return getFilesForTag(connectionPool, tag);
	}
	
	
	/**
	 * Mark a file has processed in the db
	 */
	public void markFileAsProcessed(int fileId) throws Exception
	{
		PreparedStatement pstmt = null;
		
		// Runs in the pool's default commit mode; the connection is closed by try-with-resources.
		try (Connection conn = connectionPool.getConnection())
		{			
			String sql = "update File set isProcessed = ? where id = ?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, 1);
			pstmt.setInt(2, fileId);
			pstmt.execute();			
		}
		finally
		{
			MyFunctions.doIfNotNull(pstmt, PreparedStatement::close);
		}		
	}
	
	
	/**
	 * Update votes the db
	 */
	public void setFileVotes(int fileId, int votes) throws Exception
	{
		PreparedStatement pstmt = null;
		
		// Overwrites the stored vote count with the given value; it does not add to it.
		try (Connection conn = connectionPool.getConnection())
		{			
			String sql = "update File set votes = ? where id = ?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, votes);
			pstmt.setInt(2, fileId);
			pstmt.execute();			
		}
		finally
		{
			MyFunctions.doIfNotNull(pstmt, PreparedStatement::close);
		}		
	}	
	
	
	/**
	 * Set tags for a file, deleting old tags from the DB.
	 */
	public void setTagsForFile(int fileId, List<Tag> tags) throws Exception
	{
		// Wraps the inherited setTagsForFile in its own transaction and rethrows any failure after
		// rolling back.
		log.debug("setTagsForFile()");
		
		Connection conn = null;
		
		try
		{
			conn = connectionPool.getConnection();
			conn.setAutoCommit(false);
			
			setTagsForFile(conn, tagDao, fileId, tags);

			conn.commit();
		}
		catch (Exception e)
		{
			log.error("Could not set tags for file!", e);
			
			try
			{
				if (conn != null)
					conn.rollback();
			}
			catch (Exception eIgnore)
			{
				log.error("Could not rollback!", eIgnore);
			}
			throw e;
		}
		finally
		{
			// Runs on success and failure alike, so a stale tag list for this file is never left
			// cached.
			FileDaoPrivateFns.invalidateTagsCacheForFile(fileId);
			
			MyFunctions.doIfNotNull(conn, c -> {
				c.setAutoCommit(true);
				c.close();
			});
		}
	}
	
	
	public void deleteFile(int fileId) throws Exception
	{
		Connection conn = null;
		PreparedStatement pstmt = null;
		
		try
		{
			conn = connectionPool.getConnection();
			conn.setAutoCommit(false);
			
			// The File row and its tag links are removed in one transaction; passing an empty tag
			// list to setTagsForFile clears the links.
			String sql = "delete from File where id = ?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, fileId);
			pstmt.execute();
			
			setTagsForFile(conn, tagDao, fileId, new ArrayList<Tag>());
			conn.commit();
		}
		catch (Exception e)
		{
			log.error("Could not persist file!", e);
			
			try
			{
				if (conn != null)
					conn.rollback();
			}
			catch (Exception eIgnore)
			{
				log.error("Could not rollback!", eIgnore);
			}
			throw e;
		}
		finally
		{
			FileDaoPrivateFns.invalidateTagsCacheForFile(fileId);
			
			MyFunctions.doIfNotNull(pstmt, PreparedStatement::close);
			MyFunctions.doIfNotNull(conn, c -> {
				c.setAutoCommit(true);
				c.close();
			});
		}
	}
	
	
	/**
	 * Update information about a file, including its tags
	 */
	public void updateFile(File file) throws Exception
	{
		log.debug("updateFile()");
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		
		try
		{
			conn = connectionPool.getConnection();
			conn.setAutoCommit(false);
		
			// Every column is rewritten from the File object, so fields left unset on it overwrite
			// stored values.
			String sql = "update File set name=?, imageUrl=?, notes=?, fileType=?, url=?, votes=?, isProcessed=?, modifiedTime=?, extraInfo=?, dueDateTime=?, sourceSystemId=? where id=?";
			pstmt = conn.prepareStatement(sql);
			
			pstmt.setString(1, file.getName());
			pstmt.setString(2, file.getImageUrl());
			pstmt.setString(3, file.getNotes());
			pstmt.setString(4, file.getFileType().toString());
			// The url column is filled from getLocalUrl.
			pstmt.setString(5, file.getLocalUrl());
			pstmt.setInt(6, 	file.getVotes());
			pstmt.setInt(7, 	(file.isProcessed()) ? 1 : 0);
			// modifiedTime is always the current clock time, so any modifiedTime set on the File
			// object is not stored.
			pstmt.setLong(8, 	System.currentTimeMillis());
			pstmt.setString(9, file.getExtraInfo());
			pstmt.setLong(10, file.getDueDateTime());
			pstmt.setString(11, file.getSourceSystemId());
			
			pstmt.setInt(12, file.getId());
			pstmt.execute();	

			// Replaces the file's tag links on the same connection, so the row update and tag
			// change commit together.
			setTagsForFile(conn, tagDao, file.getId(), file.getTags());			
			conn.commit();
		}
		catch (Exception e)
		{
			log.error("Could not persist file!", e);
			
			try
			{
				if (conn != null)
					conn.rollback();
			}
			catch (Exception eIgnore)
			{
				log.error("Could not rollback!", eIgnore);
			}
			throw e;
		}
		finally
		{
			FileDaoPrivateFns.invalidateTagsCacheForFile(file.getId());
			
			MyFunctions.doIfNotNull(pstmt, PreparedStatement::close);
			MyFunctions.doIfNotNull(conn, c -> {
				c.setAutoCommit(true);
				c.close();
			});
		}
	}
	
	
	/**
	 * Create or update a File object in the database
	 */
	public File createOrUpdateFile(FileType fileType, String name, String urlOrEmail, String imageUrl, String notes, 
				List<Tag> tags, long modifiedTime, String extraInfo, long dueDateTime, String sourceSystemId) throws Exception
	{
		// An existing row is matched by its url column.
		File fileFromUrl = getFileFromUrlOrEmail(urlOrEmail);
		
		if (fileFromUrl != null)
		{
			// fileType, votes and isProcessed keep their stored values on update, and the
			// modifiedTime set here is replaced by the current time inside updateFile.
			fileFromUrl.setName(name);
			fileFromUrl.setImageUrl(imageUrl);
			fileFromUrl.setNotes(notes);
			fileFromUrl.setTags(tags);
			fileFromUrl.setModifiedTime(modifiedTime);
			fileFromUrl.setExtraInfo(extraInfo);
			fileFromUrl.setDueDateTime(dueDateTime);
			fileFromUrl.setSourceSystemId(sourceSystemId);
			
			updateFile(fileFromUrl);
		}
		else
		{
			createFile(name, urlOrEmail, imageUrl, notes, fileType, tags, modifiedTime, extraInfo, dueDateTime, sourceSystemId);
		}
		
		// Returns null when urlOrEmail is blank, because the lookup skips blank input, even though
		// createFile has inserted a row with that url.
		return getFileFromUrlOrEmail(urlOrEmail);		// NB represents updated object in the db
	}
	
	
	File getFileFromUrlOrEmail(String urlOrEmail) throws Exception
	{
		// Blank input returns null without running a query.
		if (StringUtils.isBlank(urlOrEmail))
			return null;
		
		log.debug("getFileFromUrlOrEmail() called for url/email=" + urlOrEmail);
		
		return HelperFns.getObjectFromDb(connectionPool, conn -> {
			// If there are any updates to these column names, be sure to check all java code that refers to them. 
			String sql = "select id, name, imageUrl, notes, fileType, url, votes, isProcessed, modifiedTime, extraInfo, dueDateTime, sourceSystemId from File where url = ?";
			PreparedStatement pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, urlOrEmail);
			
			return pstmt;
		}, this::getFileFromResultSet);			
	}
	
	
	/**
	 * Auto-commit single update. Errors are only logged, so unlike setFileVotes the caller never
	 * sees an exception.
	 */
	public void updateVotes(int fileId, int votes)
	{
		log.debug("updateFile()");
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		
		try
		{
			conn = connectionPool.getConnection();
		
			String sql = "update File set votes=? where id=?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, votes);
			pstmt.setInt(2, fileId);
			
			pstmt.execute();
		}
		catch (Exception e)
		{
			log.error("Could not update votes!", e);
		}
		finally
		{
			MyFunctions.doIfNotNull(pstmt, PreparedStatement::close);
			MyFunctions.doIfNotNull(conn, c -> c.close());
		}
	}
	
	
	public List<File> getAllFiles(int pageNum, int pageSize) throws Exception
	{
		// Pages are 1-based: page 3 with size 50 gives "limit 100, 50", skipping the first 100
		// newest files.
		String limit = "limit " + ((pageNum - 1) * pageSize) + ", " + pageSize;
		
		return getAllFilesWithLimitString(limit);
	}
	
	
	public Integer getAllFilesPagesCount(int pageSize)
	{
		String sql = "select count(1) from File";

		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		
		try
		{
			conn = connectionPool.getConnection();
			pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();

			if (rs.next())
			{
				// Integer division plus one: 120 rows with page size 50 gives 120/50 + 1 = 3, and
				// an empty table gives 1.
				return (rs.getInt(1) / pageSize) + 1;
			}
			else
			{
				return 0;
			}
		}
		catch (Exception e)
		{
			// A page size of 0 raises an ArithmeticException on the division and ends here,
			// returning 0.
			log.error("Could not getAllFilesPagesCount", e);
			return 0;
		}
		finally
		{
			MyFunctions.doIfNotNull(rs, ResultSet::close);
			MyFunctions.doIfNotNull(pstmt, PreparedStatement::close); 
			MyFunctions.doIfNotNull(conn, c -> c.close()); 
		}
	}


	public List<File> searchFiles(List<String> tagStringsList, int pageNum, int pageSize) throws Exception
	{
		// Runs the full tag search and then slices it in memory. Page 2 with size 10 takes indices
		// 10 to 19, and indices past the end are skipped, so the last page may be short or empty.
		List<File> files = searchFiles(tagStringsList);
		
		int start = (pageNum - 1) * pageSize;
		List<File> rv = new ArrayList<>();
		
		for (int i = start; i < start + pageSize; i++)
		{
			if (files.size() > i)
				rv.add(files.get(i));
		}
		
		return rv;
	}
	
	
	public Integer getSearchFilesPagesCount(List<String> tagStringsList, int pageSize) throws Exception
	{
		List<File> files = searchFiles(tagStringsList);
		
		// Same formula as getAllFilesPagesCount: 25 matches with size 10 gives 25/10 + 1 = 3, and
		// no tags gives 1.
		return (files.size() / pageSize) + 1;
	}
	

	public void updateFileWithSearchText(int fileId, String searchText) throws Exception
	{
		Connection conn = null;
		PreparedStatement pstmt = null;
		
		try
		{
			conn = connectionPool.getConnection();
					
			// Runs as a single auto-commit update; failures are logged and not rethrown.
			String sql = "update File set searchText=? where id=?";
			pstmt = conn.prepareStatement(sql);		
			
			pstmt.setString(1, searchText);
			pstmt.setInt(2, fileId);
			pstmt.execute();
		}
		catch (Exception e)
		{
			log.error("Could not call updateFileWithSearchText()!", e);
		}
		finally
		{
			MyFunctions.doIfNotNull(pstmt, PreparedStatement::close);
			MyFunctions.doIfNotNull(conn, c -> {
				c.setAutoCommit(true);
				c.close();
			});			
		}
	}
	
	
	/**
	 * Delete every file associated with 'tagId'
	 */
	public void deleteAllFilesWithTagId(int tagId)
	{
		PreparedStatement fileIdsSelectStmt = null, fileDeleteStmt = null, fileTagsDeleteStmt = null;
		ResultSet resultSet = null;
		Connection conn = null;
		
		try
		{
			conn = connectionPool.getConnection();
			// Every file linked to the tag, their links, and the tag itself are removed in one
			// transaction.
			conn.setAutoCommit(false);	
			
			// - Delete every File (via a FileTag relation) associated with the tag with id tagId
			
			// Get all associated files
			String sql = "select fileId from FileTag where tagId=?";
			fileIdsSelectStmt = conn.prepareStatement(sql);
			fileIdsSelectStmt.setInt(1, tagId);
			
			resultSet = fileIdsSelectStmt.executeQuery();
			
			// Delete all files
			String sqlDeleteFile = "delete from File where id=?";
			fileDeleteStmt = conn.prepareStatement(sqlDeleteFile);
			
			// File ids are read from the open result set while the delete statements run on the
			// same connection.
			while (resultSet.next())
			{
				int fileId = resultSet.getInt(1);
				fileDeleteStmt.setInt(1, fileId);
				fileDeleteStmt.execute();				
				// The file's links to its other tags go with it.
				setTagsForFile(conn, tagDao, fileId, new ArrayList<Tag>());
			}
			
			// - Delete FileTag(s) having tagId
			
			String sqlDeleteFileTags = "delete from FileTag where tagId=?";
			// Removes whatever FileTag rows still reference tagId once the per-file clean-up is
			// done.
			fileTagsDeleteStmt = conn.prepareStatement(sqlDeleteFileTags);			
			fileTagsDeleteStmt.setInt(1, tagId);
			fileTagsDeleteStmt.execute();
			
			// - Delete tag from Tag table
			tagDao.deleteTagFromTagTable(conn, tagId);
			
			conn.commit();
		}
		catch (Exception e)
		{
			log.error("Could not delete tag and its files!", e);
			
			try
			{
				if (conn != null)
					conn.rollback();
			}
			catch (Exception eIgnore)
			{
				log.error("Could not rollback!", eIgnore);
			}
		}
		finally
		{
			// Both tag caches are cleared whatever the outcome, since many files may have lost
			// their tags.
			TagDao.invalidateTagsCache();
			FileDaoPrivateFns.invalidateTagsCache();
			
			MyFunctions.doIfNotNull(fileIdsSelectStmt, PreparedStatement::close);
			MyFunctions.doIfNotNull(fileDeleteStmt, PreparedStatement::close);
			MyFunctions.doIfNotNull(fileTagsDeleteStmt, PreparedStatement::close);
			
			MyFunctions.doIfNotNull(conn, c -> {
				c.setAutoCommit(true);
				c.close();
			});
		}
	}
}
