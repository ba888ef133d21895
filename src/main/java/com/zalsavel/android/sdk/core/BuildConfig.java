package com.zalsavel.android.sdk.core;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.zalsavel.android.sdk.core";
  public static final String BUILD_TYPE = "release";
  public static final boolean IS_SNAPSHOT = false;
  public static final int VERSION_CODE = 12505;
  public static final String VERSION_NAME = "1.25.5";
  public static final boolean IS_PUBLIC_BUILD = true;
}
