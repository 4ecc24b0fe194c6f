package uni.app.UNIEBF3772;

public final class BuildConfig {
  public static final String APPLICATION_ID = "uni.app.UNIEBF3772";

  public static final String BUILD_TYPE = "release";

  public static final String UTSVersion = "45424633373732";

  public static final String OAK = "YOUR_OAK";

  public static final boolean DEBUG = false;

  public static final int VERSION_CODE = 100;

  public static final String VERSION_NAME = "1.0.0";
}
