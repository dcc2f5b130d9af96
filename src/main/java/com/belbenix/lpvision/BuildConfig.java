package com.belbenix.lpvision;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "com.belbenix.slimplayer.debug";

  public static final String BUILD_TYPE = "debug";

  public static final String PANEL_BASE_URL = "https://panel-host.example/player/panel/";

  public static final int VERSION_CODE = 2;

  public static final String VERSION_NAME = "1.0.1";
}
