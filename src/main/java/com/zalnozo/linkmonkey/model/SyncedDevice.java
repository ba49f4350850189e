/*
 * Holds one external device's sync record: its id, platform, status and last modification time.
 * The static parsers turn stored strings back into the nested enums, falling back to UNKNOWN. The
 * setters let callers change the status, for example from REQUESTED to AUTHORISED.
 */
package com.zalnozo.linkmonkey.model;

import java.util.Date;

public class SyncedDevice {


    public enum Status {

        UNKNOWN,    // not known about - e.g. null etc
        REQUESTED,  // sync requested from an external device
        AUTHORISED  // an authorised device
    }


    public enum DeviceType {

        UNKNOWN, // not known about - e.g. null etc
        ANDROID,
        IOS;
    }


    private String deviceId;
    private DeviceType deviceType;
    private Status status;
    private Date modifiedTime;


    /**
     * For a device not yet recorded: status starts UNKNOWN and modifiedTime stays null until set.
     */
    public SyncedDevice(String deviceId, DeviceType deviceType) {

        this.deviceId = deviceId;
        this.deviceType = deviceType;
        this.status = Status.UNKNOWN;
        this.modifiedTime = null;
    }


    /**
     * Standard ctor.
     */
    public SyncedDevice(String deviceId, DeviceType deviceType, Status status, Date modifiedTime) {

        this.deviceId = deviceId;
        this.deviceType = deviceType;
        this.status = status;
        this.modifiedTime = modifiedTime;
    }


    /**
     * Case-sensitive match on the constant name: 'REQUESTED' parses, while 'requested' or null
     * gives UNKNOWN.
     */
    public static Status fromStatusString(String s) {

        for (Status status : Status.values()) {
            if (status.toString().equals(s)) return status;
        }

        return Status.UNKNOWN;
    }


    /**
     * Same rule as fromStatusString, so 'android' maps to UNKNOWN, not ANDROID.
     */
    public static DeviceType fromDeviceTypeString(String s) {

        for (DeviceType dt : DeviceType.values()) {
            if (dt.toString().equals(s)) return dt;
        }
        
        return DeviceType.UNKNOWN;
    }


    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Date getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(Date modifiedTime) {
        this.modifiedTime = modifiedTime;
    }
}
