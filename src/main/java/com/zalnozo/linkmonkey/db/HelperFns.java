/*
 * Runs a caller-supplied prepared statement and turns each result row into an object through a
 * mapper. The connection is either owned by the caller or borrowed from a pool. The list methods
 * do the work, and the single-object methods call them and keep only the first element. The
 * prepare function builds and binds the statement, and the mapper receives both the open
 * connection and the row cursor. Query errors are logged and rethrown, while a row whose mapper
 * throws is dropped without a log entry.
 */
package com.zalnozo.linkmonkey.db;

import com.zalnozo.linkmonkey.utils.MyBiFunction;
import com.zalnozo.linkmonkey.utils.MyFunction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.h2.jdbcx.JdbcConnectionPool;

public class HelperFns {

    private static final Logger log = Logger.getLogger(HelperFns.class);

    /**
     * Returns null when there are no rows and also when every row failed to map; when there are
     * several rows, all but the first are discarded.
     */
    public static <T> T getObjectFromDb(Connection conn,
                                        MyFunction<Connection, PreparedStatement> prepareFn,
                                        MyBiFunction<Connection, ResultSet, T> mapperFn)
            throws Exception {

        log.debug("getObjectFromDb() called");
        List<T> list = getListFromDb(conn,
                prepareFn,
                mapperFn);
        if (list.size() == 0) return null;
        return list.get(0);

    }

    public static <T> T getObjectFromDb(JdbcConnectionPool connectionPool,
                                        MyFunction<Connection, PreparedStatement> prepareFn,
                                        MyBiFunction<Connection, ResultSet, T> mapperFn) throws Exception {

        log.debug("getObjectFromDb() called");
        List<T> list = getListFromDb(connectionPool, prepareFn, mapperFn);
        if (list.size() == 0) return null;
        return list.get(0);

    }

    /**
     * The connection is not closed here, so the caller keeps ownership of it and may reuse it;
     * only the statement and the result set are closed.
     */
    public static <T> List<T> getListFromDb(Connection conn,
                                            MyFunction<Connection, PreparedStatement> prepareFn,
                                            MyBiFunction<Connection, ResultSet, T> mapperFn) throws Exception {

        log.debug("getListFromDb() called");

        try {
            try (PreparedStatement stmt = prepareFn.apply(conn)) {
                try (ResultSet rs = stmt.executeQuery()) {

                    List<T> rv = new ArrayList<>();
                    while (rs.next()) {
                        try {
                            // A mapper exception drops only that row, so the returned list can be
                            // shorter than the number of rows the query produced.
                            rv.add(mapperFn.apply(conn, rs));
                        } catch (Exception ex) {
                            // rows that fail to map are skipped
                        }
                    }
                    return rv;

                }
            }
        } catch (Exception e) {
            log.error("Could not getListFromDb!", e);
            throw e;
        }

    }

    public static <T> List<T> getListFromDb(JdbcConnectionPool connectionPool,
                                            MyFunction<Connection, PreparedStatement> prepareFn,
                                            MyBiFunction<Connection, ResultSet, T> mapperFn) throws Exception {

        log.debug("getListFromDb() called");
        // Resources close in reverse order (result set, statement, then connection), so the
        // connection is handed back even when preparing or executing fails.
        try (
                Connection conn = connectionPool.getConnection();
                PreparedStatement stmt = prepareFn.apply(conn);
                ResultSet rs = stmt.executeQuery()
        ) {

            List<T> rv = new ArrayList<>();
            while (rs.next()) {
                try {
                    rv.add(mapperFn.apply(conn, rs));
                } catch (Exception ex) {
                    // rows that fail to map are skipped
                }
            }
            return rv;

        } catch (Exception e) {
            log.error("Could not getListFromDb!", e);
            throw e;
        }

    }


}
