/*
 * Finer kinds that File derives from its type, url and name; fromString returns UNKNOWN for any
 * unmatched or null text.
 */
package com.zalnozo.linkmonkey.model;

public enum FileSubType {


    GITHUB_GIST,
    YOUTUBE,
    VIMEO,
    LOCAL_FOLDER,
    LOCAL_FILE,
    LOCAL_IMAGE,
    LOCAL_EMAIL,
    UNKNOWN;


    public static FileSubType fromString(String s) {

        for (FileSubType ft : values()) {
            if (ft.toString().equals(s)) return ft;
        }
        return UNKNOWN;
    }

}
