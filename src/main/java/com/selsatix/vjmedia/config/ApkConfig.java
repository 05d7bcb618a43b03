/*
 * Holds application-wide constants: a log tag, a preference file name, and the table and key names
 * under which EPGBrowserInterface stores settings through EPGDBInterface.
 */
package com.selsatix.vjmedia.config;

public class ApkConfig
{
    //////////////////////////////////////////////////////////////////////////
    // Config information
    public static final String TAG = "VJMedia";
    public static final String SHARED_NAME = "DATA";
    public static String Pack_Name = "";

    //////////////////////////////////////////////////////////////////////////
    //Config with self
    public static final String SELF_NAME = "SELF";
    /**
     * Serves both as the table holding all settings and as the key of the saved user within it.
     */
    public static final String SELF_SAVEDUSER = "FabADDFEECUser";
    public static final String SELF_MAC = "macaddr";
    public static final String SELF_STARTATBOOT = "CEDDfFACStartAtBoot";
    public static final String SELF_TESTNET = "CEDDfFACTestNet";
    public static final String SELF_EPG = "FACBDfBFCFDEPG";
    public static final String SELF_EPG_NAME = "name";
    public static final String SELF_EPG_FIRST = "first";
    public static final String SELF_EPG_SECOND = "second";
}
