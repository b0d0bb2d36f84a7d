package ua.jalnedex.land.caves;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ua.jalnedex.land.caves";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1030903;
  public static final String VERSION_NAME = "1.4.0";
  public static final String UPDATE_MANIFEST_URL = "https://caves.example/app/android-release.json";
}
