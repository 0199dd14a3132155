package com.allatra;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.allatra.qoocotalk1108";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "qoocotalk1108";
  public static final int VERSION_CODE = 912;
  public static final String VERSION_NAME = "1.4.0.20170807.912";
}
