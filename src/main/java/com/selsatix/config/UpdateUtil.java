/*
 * Holds the version-check URL and the server-list request URL as constants.
 */
package com.selsatix.config;

public class UpdateUtil {
    public static final String UPDATE_URL     = "http://update-server.example/app/version.json";
    public static final String SERVER_REQ_URL = "http://settings-server.example";
    
}
