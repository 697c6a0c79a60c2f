package com.nordador.mybetaapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.nordador.mybetaapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 13100;
  public static final String VERSION_NAME = "01.31.00";
  public static final Boolean IS_APP_LOGS_ENABLED = false;
  public static final String DEFAULT_SERVER = "app-server.example";
  public static final String DEFAULT_SW_TYPE = "";
  public static final String CLIENT_VERSION = "01.31.00";
}
