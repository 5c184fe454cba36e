package com.example.mivanor;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.mivanor";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20250319;
  public static final String VERSION_NAME = "1.0.3";
  public static final String BASE_URL = "https://api.backend.example";
}
