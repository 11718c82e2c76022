package com.teldalia.meloapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.teldalia.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final String STORE = "direct";
  public static final int VERSION_CODE = 26115224;
  public static final String VERSION_NAME = "3.0.16";
  public static final String YANDEX_API_KEY = "YOUR_YANDEX_API_KEY";

  public static final String NATIVE_FINGERPRINT = "33a5a78784a6a91f";
}
