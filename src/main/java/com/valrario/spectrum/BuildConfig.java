package com.valrario.spectrum;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valrario.firstlight";
  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 41;
  public static final String VERSION_NAME = "1.66";

  public static final boolean USE_DEV = false;
}
