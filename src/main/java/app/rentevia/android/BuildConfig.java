package app.rentevia.android;

public final class BuildConfig {
    public static final String APPLICATION_ID = "app.rentevia.android";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String DEV_OPEN_PERSON = "";
    public static final String DEV_ID_TOKEN = "";
    public static final String FLAVOR = "updat";
    public static final String UPDAT_LATEST_URL = "https://updat.ru/api/v1/apps/rentevia/latest";
    public static final int VERSION_CODE = 10;
    public static final String VERSION_NAME = "1.0.9";
    public static final boolean RU_STORE = true;
    public static final boolean HAS_GOOGLE_SIGNIN = false;
}
