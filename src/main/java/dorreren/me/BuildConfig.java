package dorreren.me;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "dorreren.me";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 144;
  public static final String VERSION_NAME = "2.2.96-release";
  public static final String GitHash = "8b3fee91105e23eae8e695f6385b6682ec5dcbc7";
}
