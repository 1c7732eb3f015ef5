package online.ralvafen.deep;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "online.ralvafen.deep";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 52;
  public static final String VERSION_NAME = "0.3.49";
  public static final String API_BASE_URL = "https://api.service.example";
}
