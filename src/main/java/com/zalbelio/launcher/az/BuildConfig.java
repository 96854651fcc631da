package com.zalbelio.launcher.az;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.zalbelio.launcher.az";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "zalbelio";
    public static final int VERSION_CODE = 169;
    public static final String VERSION_NAME = "2.0.169";
    public static final String ENVIRONMENT = "zalbelio";
}
