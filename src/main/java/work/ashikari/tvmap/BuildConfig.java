package work.ashikari.tvmap;

public final class BuildConfig {
    public static final String APPLICATION_ID = "work.ashikari.tvmap";
    public static final String BUILD_TYPE = "debug";
    public static final String STADIA_API_KEY = "YOUR_STADIA_API_KEY";
    public static final String VERSION_NAME = "3.0";
    public static final int VERSION_CODE = 10;
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
