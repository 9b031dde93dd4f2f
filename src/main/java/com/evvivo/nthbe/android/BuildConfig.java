package com.evvivo.nthbe.android;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.evvivo.nthbe.android";
    public static final String BUILD_TYPE = "release";
    public static final String DISTRIBUTION = "website";
    public static final int VERSION_CODE = 558;
    public static final String VERSION_NAME = "2.0.2";
    public static final String SERVICE_API_VERSION = "2.0.1";
    public static final String SERVICE_HOST = "www.service.example";
    public static final boolean NATIVE_CORE_AVAILABLE = true;
    public static final boolean NATIVE_CORE_DEVELOPMENT_UI = false;
}
