package com.MideDor.getthere;

/**
 * The build's constants, as Android's build would generate them (ACRA reads them).
 */
public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "com.MideDor.getthere";
	public static final String BUILD_TYPE = "release";
	public static final int VERSION_CODE = 1;
	public static final String VERSION_NAME = "1.0";
}
