package bg.childcare;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.example.childcare.website";
  public static final String BUILD_TYPE = "website";
  public static final String VERSION_NAME = "0.1.74-site";
  public static final int VERSION_CODE = 75;
  public static final boolean APP_BLOCKING_PHONE_PILOT = Boolean.parseBoolean("false");
  public static final java.lang.String CLOUD_BACKEND_URL = "https://parent-gateway.example";
  public static final java.lang.String CLOUD_LEASE_AUDIENCE = "com.example.childcare";
  public static final java.lang.String CLOUD_REVIEWER_URL = "";
  public static final java.lang.String CLOUD_SIGNING_KEYS_JSON = "{\"fr-device-v1\":\"<SIGNING_KEY>\"}";
  public static final boolean CALL_NOTIFICATION_HANDOFF = true;
  public static final boolean PLAY_INTERNAL_FULL_BANK = Boolean.parseBoolean("false");
  public static final boolean PLAY_PARENT_SUBSCRIPTION_TEST = Boolean.parseBoolean("false");
  public static final boolean WEBSITE_TRIAL = true;
}
