package sy.madrasa.app;

/**
 * Build-time values.
 */
public final class BuildConfig {
	public static final String SCHOOL_URL = "";
	public static final String DIRECTORY_URL = "https://directory.example/app/schools/";
	public static final boolean SCHOOL_PICKER = true;

	public static final String APPLICATION_ID = "sy.madrasa.app";
	public static final int VERSION_CODE = 3;
	public static final String VERSION_NAME = "1.0.0";
	public static final boolean DEBUG = false;
	public static final String BUILD_TYPE = "release";
}
