package com.zalnozo.linkmonkey.model;

/**
 * Holds the searching teammate and the file root to search under.
 */
public class TeamSearch {
    User user;  //the teammate doing the searching
    String fileRoot; //the root of the file system for searching

}
