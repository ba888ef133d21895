package com.torlatro.sdk.feature.cardreader.readers.core;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.torlatro.sdk.feature.cardreader.readers.core";
  public static final String BUILD_TYPE = "release";

  public static final boolean IS_PUBLIC_BUILD = true;

  public static final boolean IS_SNAPSHOT = false;

  public static final boolean TEST_WHITE_LIST_INTEGRATOR = false;

  public static final int VERSION_CODE = 22402;

  public static final String VERSION_NAME = "2.24.2";
}
