/*
 * Keeps the devices that have asked to sync, with their status, in the SyncedDevices table. A
 * device first appears through addRequest with status REQUESTED and a type guessed from its id.
 * authoriseDeviceId then sets its status to AUTHORISED and stamps the time, and
 * unauthoriseDeviceId removes the row, so a removed device must request again. Reads go through
 * HelperFns and map rows with getFromResultsSet, while writes open and close a pooled connection
 * themselves. modifiedTime is stored as epoch milliseconds.
 */
package com.zalnozo.linkmonkey.db;

import com.zalnozo.linkmonkey.model.SyncedDevice;
import com.zalnozo.linkmonkey.utils.MyFunctions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.h2.jdbcx.JdbcConnectionPool;

public class SyncedDevicesDao {

    private static final Logger log = Logger.getLogger(MetaDataDao.class);

    private final JdbcConnectionPool connectionPool;

    public SyncedDevicesDao(JdbcConnectionPool connectionPool) {
        this.connectionPool = connectionPool;
    }

    public List<SyncedDevice> getAllSyncedDeviceRows() throws Exception {

        // Rows come back with the most recent change first, and a row that fails to map is left
        // out instead of failing the whole list.
        return HelperFns.getListFromDb(connectionPool,
                (conn) -> {
                    String sql = "select deviceId, deviceType, status, modifiedTime" +
                            " from SyncedDevices" +
                            " order by modifiedTime desc";
                    PreparedStatement pstmt = conn.prepareStatement(sql);
                    return pstmt;
                },
                SyncedDevicesDao::getFromResultsSet
        );

    }

    /**
     * Reads columns by position, so both select lists must keep the order deviceId, deviceType,
     * status, modifiedTime; the stored millisecond value becomes a Date.
     */
    private static SyncedDevice getFromResultsSet(Connection conn, ResultSet rs) throws Exception {
        String deviceId = rs.getString(1);
        String deviceType = rs.getString(2);
        String status = rs.getString(3);
        long modifiedTime = rs.getLong(4);
        return new SyncedDevice(deviceId, SyncedDevice.fromDeviceTypeString(deviceType), SyncedDevice.fromStatusString(status), new Date(modifiedTime));
    }

    /**
     * Returns null both for an unknown id and for any query failure, so callers cannot tell the
     * two apart.
     */
    public SyncedDevice getFromDeviceId(String deviceId) {
        SyncedDevice sd;
        try {
            sd = HelperFns.getObjectFromDb(connectionPool,
                    (conn) -> {
                        String sql = "select deviceId, deviceType, status, modifiedTime" +
                                " from SyncedDevices" +
                                " where deviceId=?";
                        PreparedStatement pstmt = conn.prepareStatement(sql);
                        pstmt.setString(1, deviceId);
                        return pstmt;
                    },
                    SyncedDevicesDao::getFromResultsSet
            );
        } catch (Exception e) {
            // a failed lookup is treated as an unknown device
            return null;
        }
        return sd;
    }

    public void addRequest(String deviceId) throws Exception {

        if (StringUtils.isBlank(deviceId)) return;

        // the device type is derived from the id prefix
        SyncedDevice.DeviceType deviceType = SyncedDevice.DeviceType.UNKNOWN;
        // The check is case-sensitive, so AND42 becomes ANDROID, IOS7 becomes IOS, and and42 or X1
        // stay UNKNOWN.
        if (deviceId.startsWith("AND")) deviceType = SyncedDevice.DeviceType.ANDROID;
        else if (deviceId.startsWith("IOS")) deviceType = SyncedDevice.DeviceType.IOS;

        addRequest(deviceId, deviceType);

    }

    /**
     * Synchronized on this instance, so two callers sharing it cannot interleave the existence
     * check and the insert. An existing row of any status is left unchanged, so a repeat request
     * never resets an authorised device to REQUESTED.
     */
    public synchronized void addRequest(String deviceId, SyncedDevice.DeviceType deviceType) throws Exception {

        // first check if it already exists
        SyncedDevice sd = getFromDeviceId(deviceId);
        if (sd != null) return;

        Connection conn = null;
        PreparedStatement ps = null;
        try {

            String sqlIns = "insert into SyncedDevices(deviceId, deviceType, status, modifiedTime) values (?, ?, ?, ?)";
            conn = connectionPool.getConnection();
            ps = conn.prepareStatement(sqlIns);
            ps.setString(1, deviceId);
            ps.setString(2, deviceType.toString());
            ps.setString(3, SyncedDevice.Status.REQUESTED.toString());
            ps.setLong(4, System.currentTimeMillis());
            ps.execute();

        } finally {
            MyFunctions.doIfNotNull(ps, Statement::close);
            MyFunctions.doIfNotNull(conn, Connection::close);
        }

    }

    /**
     * When no row has this id, the update changes nothing and the method returns null. Otherwise
     * the returned object is read back after the update, so it carries the stored status and time.
     */
    public SyncedDevice authoriseDeviceId(String deviceId) throws Exception {

        Connection conn = null;
        PreparedStatement ps = null;
        try {

            String sqlUpdate = "update SyncedDevices set status=?, modifiedTime=? " +
                    "where deviceId=?";
            conn = connectionPool.getConnection();
            ps = conn.prepareStatement(sqlUpdate);
            ps.setString(1, SyncedDevice.Status.AUTHORISED.toString());
            ps.setLong(2, System.currentTimeMillis());
            ps.setString(3, deviceId);
            ps.execute();

        } finally {
            MyFunctions.doIfNotNull(ps, Statement::close);
            MyFunctions.doIfNotNull(conn, Connection::close);
        }

        return getFromDeviceId(deviceId);

    }

    public void unauthoriseDeviceId(String deviceId) throws Exception {

        // Blank ids are ignored, and an id with no row deletes nothing without raising an error.
        if (StringUtils.isBlank(deviceId)) return;

        Connection conn = null;
        PreparedStatement ps = null;
        try {

            String sqlDelete = "delete from SyncedDevices where deviceId=?";
            conn = connectionPool.getConnection();
            ps = conn.prepareStatement(sqlDelete);
            ps.setString(1, deviceId);
            ps.execute();

        } finally {
            MyFunctions.doIfNotNull(ps, Statement::close);
            MyFunctions.doIfNotNull(conn, Connection::close);
        }

    }
}
