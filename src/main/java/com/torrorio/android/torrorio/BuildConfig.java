package com.torrorio.android.torrorio;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.torrorio.android.torrorio";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 3486;
  public static final String VERSION_NAME = "1.6.21";
  public static final boolean FEATURE_AE = true;
  public static final boolean FEATURE_AE_MEASURE_PERFORMANCE = false;
  public static final boolean FEATURE_AUTO_FLIGHT = true;
  public static final boolean FEATURE_FLIGHT_SIMULATION = false;
  public static final boolean FEATURE_HIVEMAGGLE = false;
  public static final boolean FEATURE_HIVE_DATA = false;
  public static final boolean FEATURE_HUD_PLACE_RANKING = true;
  public static final boolean FEATURE_LOAD_HUD_DATA = true;
  public static final boolean FEATURE_MAIN_MAP_MAPBOX = true;
  public static final boolean FEATURE_NEW_ELEVATION_TILES = true;
  public static final boolean FEATURE_NO_SPRITES_ON_GROUND = true;
  public static final boolean FEATURE_OBSTRUCTION_ALERTS = true;
  public static final boolean FEATURE_OFFLINE = true;
  public static final boolean FEATURE_SAFE_HEIGHT = false;
  public static final boolean FEATURE_SIDE_MAP = true;
  public static final boolean FEATURE_SIDE_MAP_FLIGHT_PATH = true;
  public static final boolean FEATURE_SIDE_MAP_OBSTRUCTIONS = true;
  public static final boolean FEATURE_SIDE_MAP_OFFSCREEN_HOME = true;
  public static final boolean FEATURE_SIDE_MAP_RESIZE = true;
  public static final boolean FEATURE_SIDE_MAP_RTH_LINE = false;
  public static final boolean FEATURE_SIDE_MAP_TAP_ANYWHERE = false;
  public static final boolean FEATURE_SIDE_MAP_TILT = false;
  public static final boolean FEATURE_SIDE_MAP_ZOOM_WITH_VELOCITY = true;
  public static final boolean FEATURE_TOGGLE_FEATURES = true;
}
