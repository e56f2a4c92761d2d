package com.melritix;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.shygirlapp";

  public static final String BUILD_TYPE = "debug";

  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final int VERSION_CODE = 61;

  public static final String VERSION_NAME = "0.2.50";

  public static final String BUILD_LABEL = "ShySignal Email Foundation 2026-07-13";
}
