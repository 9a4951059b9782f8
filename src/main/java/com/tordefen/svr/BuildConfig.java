package com.tordefen.svr;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tordefen.svr";
  public static final String BUILD_TYPE = "release";
  // Fields from default config.
  public static final int VERSION_CODE = 46565;
  public static final String VERSION_NAME = "4.65.1";
}
