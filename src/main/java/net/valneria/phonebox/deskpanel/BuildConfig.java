package net.valneria.phonebox.deskpanel;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.valneria.phonebox.deskpanel";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.10.6";
  public static final int VERSION_CODE = 60;
}
