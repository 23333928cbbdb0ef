package com.zalvoro.camdetect;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.zalvoro.camdetect";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.36.10";

  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 60;
}
