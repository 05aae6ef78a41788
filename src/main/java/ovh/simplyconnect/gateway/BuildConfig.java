package ovh.simplyconnect.gateway;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ovh.simplyconnect.gateway.dev";
  public static final String BUILD_TYPE = "development";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "0.1.1-dev";
  public static final String API_BASE_URL = "https://gateway-api.example";
}
