package com.qx.mobile.kofDK;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
