package fi.fenrotec.mobile.android.tempo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "fi.fenrotec.mobile.android.tempo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fat";
  public static final int VERSION_CODE = 1779;
  public static final String VERSION_NAME = "1.7.79";
}
