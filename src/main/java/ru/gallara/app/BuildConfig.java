package ru.gallara.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.gallara.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 37;
  public static final String VERSION_NAME = "1.6.30";
  public static final String API_BASE_URL = "https://app-server.example";
  public static final boolean REGISTRATION_ENABLED = true;
}
