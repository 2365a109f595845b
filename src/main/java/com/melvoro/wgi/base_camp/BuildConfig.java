package com.melvoro.wgi.base_camp;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.melvoro.wgi.base_camp";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 949;
    public static final String VERSION_NAME = "2.1.1";
}
