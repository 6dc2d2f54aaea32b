package com.quanotro;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.quanotro";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1048;
  public static final String VERSION_NAME = "1.0.48";
}
