package id.jta.satya;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "id.jta.satya";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pilot";
  public static final int VERSION_CODE = 27;
  public static final String VERSION_NAME = "0.3.0-pilot-candidate";
}
