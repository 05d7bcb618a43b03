/*
 * Opens two private SharedPreferences stores on demand, one under ApkConfig.SHARED_NAME and one
 * under ApkConfig.SELF_NAME, and returns them through static getters. Each getter returns null
 * until its init method has run once with a Context.
 */
package com.selsatix.vjmedia.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.selsatix.vjmedia.config.ApkConfig;

public class DataManager {
    // 定义持久化数据存储结构
    protected static SharedPreferences sharedConfig = null;

    /**
     * Later calls keep the store that was first opened and ignore their Context.
     */
    public static void initSharedConfig(Context ct) {
        if (sharedConfig == null) {
            sharedConfig = ct.getSharedPreferences(ApkConfig.SHARED_NAME, Context.MODE_PRIVATE);
        }
    }

    public static SharedPreferences getSharedConfig() {
        return sharedConfig;
    }

    // 定义自身存储结构
    protected static SharedPreferences selfConfig = null;

    public static void initSelfConfig(Context ct) {
        if (selfConfig == null) {
            selfConfig = ct.getSharedPreferences(ApkConfig.SELF_NAME, Context.MODE_PRIVATE);
        }
    }

    public static SharedPreferences getSelfConfig() {
        return selfConfig;
    }
}
