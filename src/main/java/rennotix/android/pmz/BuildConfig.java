package rennotix.android.pmz;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LOCAL_ARCHIVE_PASSWORD = "<LOCAL_ARCHIVE_PASSWORD>";
  public static final String ONLINE_ARCHIVE_PASSWORD = "<ONLINE_ARCHIVE_PASSWORD>";
  public static final String APPLICATION_ID = "rennotix.android.pmz";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 59;
  public static final String VERSION_NAME = "1.2.0";
}
