package pl.calmeto.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final java.lang.String APPLICATION_ID = "pl.calmeto.app";
  public static final java.lang.String BUILD_TYPE = "debug";
  public static final java.lang.String VERSION_NAME = "0.3.67";
  public static final int VERSION_CODE = 77;
  public static final boolean LOCAL_FIXTURES = false;
}
