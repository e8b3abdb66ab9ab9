package com.obnebex.gps;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String LIBRARY_PACKAGE_NAME = "com.obnebex.gps";
  public static final String BUILD_TYPE = "debug";
}
