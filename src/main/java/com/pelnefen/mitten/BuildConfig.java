package com.pelnefen.mitten;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelnefen.mitten";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 550;
  public static final String VERSION_NAME = "0.4.5";
  public static final String STATS_URL = "";
  public static final boolean BETA_NAME_TAG = true;
  public static final String GIT_COMMIT = "00fcd7d";
  public static final String UPDATE_FALLBACK_URL = "https://updates-fallback.example/android.json";
  public static final String UPDATE_URL = "https://updates.example/u/android.json";
}
