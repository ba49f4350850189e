/*
 * Stores and reads string values in the MetaData table, keyed by lookupKey, through a pooled
 * connection. setMetaData is an upsert. It reads the key first, then updates the existing row or
 * inserts a new one. It holds a class-wide lock throughout, so two setters in this JVM cannot both
 * find the key missing and both insert.
 */
package com.zalnozo.linkmonkey.db;

import com.zalnozo.linkmonkey.utils.MyFunctions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.apache.log4j.Logger;
import org.h2.jdbcx.JdbcConnectionPool;

public class MetaDataDao {

    private static final Logger log = Logger.getLogger(MetaDataDao.class);

    private final JdbcConnectionPool connectionPool;

    public MetaDataDao(JdbcConnectionPool connectionPool) {
        this.connectionPool = connectionPool;
    }

    /**
     * Returns the first matching value, or null when the key has no row; a row whose stored value
     * is null also reads as null.
     */
    public String getMetaDataFromKey(String key) throws Exception {
        return HelperFns.getObjectFromDb(connectionPool, (conn) -> {
                    String sql = "select metadata" +
                            " from MetaData" +
                            " where lookupKey = ?";
                    PreparedStatement pstmt = conn.prepareStatement(sql);
                    pstmt.setString(1, key);
                    return pstmt;
                },
                (conn, rs) -> rs.getString(1));
    }

    public void setMetaData(String key, String metaData) throws Exception {

        // The lock is on the class object rather than the instance, so every MetaDataDao instance
        // shares it; writes made outside this class are not covered by it.
        synchronized (MetaDataDao.class) {
            String meta = getMetaDataFromKey(key);
            if (meta != null) {

                Connection conn = null;
                PreparedStatement metaUpdate = null;

                try {

                    String sqlUpdate = "update MetaData set metadata=?" +
                            " where lookupKey=?";

                    conn = connectionPool.getConnection();
                    metaUpdate = conn.prepareStatement(sqlUpdate);

                    metaUpdate.setString(1, metaData);
                    metaUpdate.setString(2, key);

                    metaUpdate.execute();

                } finally {
                    // The statement closes before the connection, and each closes only if it was
                    // created, so a failure in getConnection or prepareStatement still releases
                    // whatever was opened.
                    MyFunctions.doIfNotNull(metaUpdate, Statement::close);
                    MyFunctions.doIfNotNull(conn, Connection::close);
                }

            } else {

                Connection conn = null;
                PreparedStatement metaInsert = null;

                try {

                    String sqlIns = "insert into MetaData(lookupKey, metadata)" +
                            " values (?, ?)";

                    conn = connectionPool.getConnection();
                    metaInsert = conn.prepareStatement(sqlIns);

                    metaInsert.setString(1, key);
                    metaInsert.setString(2, metaData);

                    metaInsert.execute();

                } finally {
                    MyFunctions.doIfNotNull(metaInsert, Statement::close);
                    MyFunctions.doIfNotNull(conn, Connection::close);
                }
            }
        }
    }
}
