package com.fenmevo.tv;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
