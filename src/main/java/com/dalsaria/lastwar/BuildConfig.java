package com.dalsaria.lastwar;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dalsaria.lastwar";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10046;
  public static final String VERSION_NAME = "1.1.40";
}
