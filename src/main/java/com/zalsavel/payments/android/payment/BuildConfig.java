package com.zalsavel.payments.android.payment;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.zalsavel.payments.android.payment";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 13608;
  public static final String VERSION_NAME = "1.36.8";
  public static final boolean IS_SNAPSHOT = false;
  public static final boolean IS_PUBLIC_BUILD = true;
}
