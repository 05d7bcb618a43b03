/*
 * Holds app-wide constants (log tag, two EPG server URLs, default VOD and live portal pages, keys
 * for stored EPG entries, string ids for settings controls) and one static slot through which code
 * shares an EPGBrowserInterface instance.
 */
package com.selsatix.config;

import com.selsatix.vjmedia.js.EPGBrowserInterface;

public class Config {

    // Config constants
    public final static String  TAG               = "JumpTV";
    public final static String  SVR_FIRST         = "http://epg-primary.example";
    public final static String  SVR_SECOND        = "http://epg-secondary.example";
    public final static String  SETTINGS_PWD      = "SETTINGS_PWD_PLACEHOLDER";
    public final static String  SHARED_VOD_EPG    = "VOD_EPG";
    public final static String  SHARED_LIVE_EPG   = "LIVE_EPG";
    
    public static final String  SHARED_DEFAULT_VOD_EPG = "http://vod-portal.example/iptv/new/vod.html";
    public static final String  SHARED_DEFAULT_LIVE_EPG = "http://live-portal.example/live/index.htm";
    
    // 控件id
    public final static String  SETID_SERVER      = "1";
    public final static String  SETID_USER        = "2";
    public final static String  SETID_VERSION     = "3";
    public final static String  SETID_START       = "5";
    public final static String  SETID_TEST        = "4";
    public final static String  SETID_SERVER_LIST = "6";
    
    /**
     * Null until setBrowserInterface is called; getBrowserInterface returns whatever was last
     * stored, so callers must handle null.
     */
    public static EPGBrowserInterface gEPGBrowser = null;
    
    public static void setBrowserInterface(EPGBrowserInterface epb)
    {
    	gEPGBrowser = epb;
    }
    
    public static EPGBrowserInterface getBrowserInterface()
    {
    	return gEPGBrowser;
    }
}
