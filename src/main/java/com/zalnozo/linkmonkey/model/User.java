package com.zalnozo.linkmonkey.model;

/**
 * The teammate doing a search; TeamSearch holds one.
 */
public class User {
}
