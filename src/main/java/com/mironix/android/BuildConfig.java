package com.mironix.android;

/** Compile-time build configuration constants. */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.mironix.android";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "1.1.9";

  // Base URL of the web app.
  public static final String RELEASE_BASE_URL = "https://app.shop-portal.example/";
  // Base URL of the marketplace site.
  public static final String MARKETPLACE_BASE_URL = "https://shop-portal.example/";
  // Whether push messaging is configured.
  public static final boolean PUSH_CONFIGURED = true;

}
