/*
 * Sets up the embedded H2 database. dbAlreadyExists scans the configured root directory for any
 * file whose name begins with the configured database file name. createNewDb reads the init script
 * named in the config from the classpath and runs it through one execute call on a pooled
 * connection. The FileSystem is a parameter, so the caller chooses which file system is scanned.
 * Listing and creation log their failures instead of throwing them, so callers see an empty list
 * or an uncreated database rather than an exception.
 */
package com.zalnozo.linkmonkey.db;

import com.zalnozo.linkmonkey.utils.Config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.h2.jdbcx.JdbcConnectionPool;

class H2DaoPrivateFns {

    private static final Logger log = Logger.getLogger(H2DaoPrivateFns.class);


    /**
     * Lists the files in the directory and appends their names to a list
     */
    List<String> listAllFilesInDir(FileSystem fileSystem, String directory) {

        List<String> fileNames = new ArrayList<>();

        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(fileSystem.getPath(directory))) {
            for (Path path : directoryStream) {
                fileNames.add(path.getFileName().toString());
            }
        } catch (IOException ex) {
            log.error(ex);
        }

        return fileNames;

    }

    void createNewDb(JdbcConnectionPool connectionPool, Config config) {

        log.debug("Creating new database.");
        try (
                Connection conn = connectionPool.getConnection();
                Statement stmt = conn.createStatement()) {

            stmt.execute(getInitSQL(config));

            log.debug("Database created.");

        } catch (Exception e) {
            log.error("Could not create new db!", e);
        }
    }

    String getInitSQL(Config config) throws Exception {

        // the init script is read from the classpath
        InputStream in = getClass().getResourceAsStream("/" + config.getDbInitFileName());

        // getResourceAsStream returns null when no resource of that name is on the classpath, so
        // this step then throws, and the exception reaches createNewDb, which logs it.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line + System.getProperty("line.separator"));
        }
        reader.close();

        return sb.toString();

    }

    boolean dbAlreadyExists(FileSystem fileSystem, Config config) {

        log.debug("Looking for existing database...");

        String dbName = config.getDbFileName();
        String rootDir = config.getLinkMonkeyRootDir();

        List<String> files = listAllFilesInDir(fileSystem, rootDir);

        for (String file : files) {
            // This is a prefix match, so a name of abc matches both abc.mv.db and abcdef, and one
            // match is enough.
            if (file.startsWith(dbName)) {
                log.debug("Found existing database.");
                return true;
            }
        }

        log.debug("Did not find existing database.");

        return false;
    }

}
