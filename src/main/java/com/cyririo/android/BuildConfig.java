package com.cyririo.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cyririo.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 208;
  public static final String VERSION_NAME = "7.8.10";
  public static final int LOG_LEVEL = 7;
  public static final boolean USE_CRASHLYTICS = true;
  public static final boolean ENABLE_DEVELOPER_PREFERENCES = false;
  public static final boolean ENABLE_NEWS_FEED_REDESIGN = true;
  public static final String GIT_BRANCH = "origin/release-7.8.10";
  public static final String GIT_SHA = "ebf43849f";
}
