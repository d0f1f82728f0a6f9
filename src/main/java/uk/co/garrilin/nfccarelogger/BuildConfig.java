package uk.co.garrilin.nfccarelogger;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "uk.co.garrilin.nfccarelogger";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 137;
  public static final String VERSION_NAME = "1.37";
}
