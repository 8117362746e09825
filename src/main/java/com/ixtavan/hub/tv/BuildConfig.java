package com.ixtavan.hub.tv;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.ixtavan.hub.tv.staging";
  public static final String BUILD_TYPE = "debugStaging";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "1.0.2-staging";
  public static final String ENVIRONMENT_NAME = "staging";
  public static final String API_BASE_URL = "https://api.media-service.example";
  public static final boolean ALLOW_SERVER_OVERRIDE = false;
  public static final boolean CATALOG_SYNC_DIAGNOSTICS = true;
  public static final boolean PLAYBACK_DIAGNOSTICS = true;
}
