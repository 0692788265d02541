package jp.ralnoren.ssimulator;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "jp.ralnoren.ssimulator";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 782;
    public static final String VERSION_NAME = "1.048.24";
}
