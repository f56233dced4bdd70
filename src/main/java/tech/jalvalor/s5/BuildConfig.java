package tech.jalvalor.s5;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "tech.jalvalor.s5";
  public static final String BUILD_TYPE = "release";
  public static final String ADAPTER_VERSION = "1.1.3.1";
  public static final String SDK_VERSION = "16.8.11";
}
