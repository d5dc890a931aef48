package com.sollavan.loopcoach.companion;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.sollavan.loopcoach.companion";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 29;
  public static final String VERSION_NAME = "0.2.1";
}
