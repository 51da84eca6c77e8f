/*
 * Holds app-wide settings from two sources: a properties resource loaded once into memory for
 * endpoints and keys, and a private SharedPreferences store for session values, user preferences,
 * media-transfer flags, queued notification texts and switchable feature flags. makeInstance must
 * run before getInstance returns anything but null, and each call replaces the shared instance.
 * Preference getters read the store on every call and setters use apply, which updates the
 * in-memory values at once and writes to disk later. The stored unit system drives the distance
 * and speed text helpers.
 */
package com.torrorio.android.torrorio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.rollbar.android.Rollbar;
import com.torrorio.android.torrorio.data.FileLogger;
import com.torrorio.android.torrorio.utils.DistanceUnit;
import com.torrorio.android.torrorio.utils.UnitSystem;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * App-wide settings. Endpoints and keys are read once from config.properties beside this class;
 * the user's session, preferences and feature toggles are kept in SharedPreferences. Feature flags
 * default to BuildConfig's FEATURE_* values.
 */
public class Config {

    private static final String TAG = "Config";
    private static final String PREFERENCES_NAME = "config";

    private static final String KEY_USER_ID = "userId";
    private static final String KEY_USER_ACCESS = "userAccess";
    private static final String KEY_DEVICE_ID = "deviceId";
    private static final String KEY_GCM_TOKEN = "gcmToken";
    private static final String KEY_CUSTOM_SOCKET_URL = "customSocketUrl";
    private static final String KEY_CUSTOM_SOCKET_PORT = "customSocketPort";
    private static final String KEY_LAST_DRONE_SSID = "lastDroneSSID";
    private static final String KEY_MAP_TYPE = "mapType";
    private static final String KEY_UNIT_SYSTEM = "unitSystem";
    private static final String KEY_MAP_SEARCH_HISTORY = "mapSearchHistory";
    private static final String KEY_WILL_DOWNLOAD_MEDIA_LATER = "willDownloadMediaLater";
    private static final String KEY_WILL_UPLOAD_MEDIA_LATER = "willUploadMediaLater";
    private static final String KEY_RECENTLY_UPLOADED_PHOTO_COUNT = "mediaRecentlyUploadedPhotoCount";
    private static final String KEY_RECENTLY_UPLOADED_TILE_COUNT = "mediaRecentlyUploadedTileCount";
    private static final String KEY_NOTIFICATION_MESSAGES = "notificationMessages";
    private static final String KEY_FEATURE_HIVE_DATA = "featureHiveData";
    private static final String KEY_FEATURE_OBSTRUCTION_ALERTS = "featureObstructionAlerts";
    private static final String KEY_FEATURE_SIDEMAP = "featureSidemap";
    private static final String KEY_FEATURE_SIDEMAP_OBSTRUCTIONS = "featureSidemapObstructions";

    /**
     * Default for getMapType when no map type has been stored yet.
     */
    private static final int MAP_TYPE_STREET = 2;

    /**
     * Set only by makeInstance; stays null until that runs, so callers of getInstance must not run
     * before it.
     */
    private static Config instance = null;

    private final SharedPreferences preferences;
    private final Properties properties = new Properties();
    /**
     * Created on first use by getDroneLog and then reused for the life of this Config.
     */
    private FileLogger droneLog;

    /**
     * Builds a new Config each time, so a second call replaces the shared instance and drops its
     * drone log.
     */
    public static Config makeInstance(Context context) {
        instance = new Config(context);
        return instance;
    }

    public static Config getInstance() {
        return instance;
    }

    public static String getPhoneModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * The preferences file is private to the app. Property loading cannot fail the constructor:
     * any read error is logged and the properties stay empty.
     */
    private Config(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // The resource name is relative to this class's package; when it is absent the stream is
        // null, load throws NullPointerException, and that is caught below.
        InputStream in = Config.class.getResourceAsStream("config.properties");
        try {
            properties.load(in);
            in.close();
        } catch (IOException | NullPointerException e) {
            Log.e(TAG, "config.properties could not be read", e);
        }
    }

    /**
     * Returns null for any key absent from config.properties, including every key when the file
     * could not be read.
     */
    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    // Endpoints and keys

    public String getHttpUrl() {
        return getProperty("httpUrl");
    }

    public String getApiUrl() {
        return getProperty("apiUrl");
    }

    public String getCdnUploadUrl() {
        return getProperty("cdnUploadUrl");
    }

    public String getCdnDownloadUrl() {
        return getProperty("cdnDownloadUrl");
    }

    public String getMapTileUrl() {
        return getProperty("mapTileUrl");
    }

    public String getElevationTileUrl() {
        return getProperty("elevationTileUrl");
    }

    public String getHiveElevationTileUrl() {
        return getProperty("hiveElevationTileUrl");
    }

    public String getAwsSignedUrlCertificateId() {
        return getProperty("awsSignedUrlCertificateId");
    }

    public String getMixpanelToken() {
        return getProperty("mixpanelToken");
    }

    public String getGoogleOauthClientId() {
        return getProperty("googleOauthClientId");
    }

    public String getGcmSenderId() {
        return getProperty("gcmSenderId");
    }

    public String getMapboxMainmapStyleUrl() {
        return getProperty("mapboxMainmapStyleUrl");
    }

    public String getMapboxSidemapStyleUrl() {
        return getProperty("mapboxSidemapStyleUrl");
    }

    public String getMapboxUploadMapStyleUrl() {
        return getProperty("mapboxUploadMapStyleUrl");
    }

    // Session

    public String getUserId() {
        // Session getters return null until the matching setter has stored a value; the custom
        // socket URL defaults to an empty string instead.
        return preferences.getString(KEY_USER_ID, null);
    }

    public void setUserId(String userId) {
        preferences.edit().putString(KEY_USER_ID, userId).apply();
    }

    public String getUserAccess() {
        return preferences.getString(KEY_USER_ACCESS, null);
    }

    public void setUserAccess(String userAccess) {
        preferences.edit().putString(KEY_USER_ACCESS, userAccess).apply();
    }

    public String getDeviceId() {
        return preferences.getString(KEY_DEVICE_ID, null);
    }

    public void setDeviceId(String deviceId) {
        preferences.edit().putString(KEY_DEVICE_ID, deviceId).apply();
    }

    public String getGCMToken() {
        return preferences.getString(KEY_GCM_TOKEN, null);
    }

    public void setGCMToken(String token) {
        preferences.edit().putString(KEY_GCM_TOKEN, token).apply();
    }

    public String getCustomSocketUrl() {
        return preferences.getString(KEY_CUSTOM_SOCKET_URL, "");
    }

    public void setCustomSocketUrl(String url) {
        preferences.edit().putString(KEY_CUSTOM_SOCKET_URL, url).apply();
    }

    /**
     * 0 or less means no custom port is set.
     */
    public int getCustomSocketPort() {
        return preferences.getInt(KEY_CUSTOM_SOCKET_PORT, 0);
    }

    public void setCustomSocketPort(int port) {
        preferences.edit().putInt(KEY_CUSTOM_SOCKET_PORT, port).apply();
    }

    public String getLastDroneSSID() {
        return preferences.getString(KEY_LAST_DRONE_SSID, null);
    }

    /**
     * Synchronized so two threads asking at once share one FileLogger rather than each creating
     * one.
     */
    public synchronized FileLogger getDroneLog() {
        if (droneLog == null) {
            droneLog = new FileLogger("drone");
        }
        return droneLog;
    }

    /**
     * The current user's record changed on the server: crash reports follow the user.
     */
    public void userChanged() {
        // Passes the stored user id, null when none is set, with empty strings for the other two
        // person fields.
        Rollbar.setPersonData(getUserId(), "", "");
    }

    // Preferences

    public int getMapType() {
        return preferences.getInt(KEY_MAP_TYPE, MAP_TYPE_STREET);
    }

    public void setMapType(int mapType) {
        preferences.edit().putInt(KEY_MAP_TYPE, mapType).apply();
    }

    public UnitSystem getUnitSystem() {
        // Imperial is the default, and any stored value other than Metric's also reads back as
        // Imperial.
        int value = preferences.getInt(KEY_UNIT_SYSTEM, UnitSystem.Imperial.getValue());
        return value == UnitSystem.Metric.getValue() ? UnitSystem.Metric : UnitSystem.Imperial;
    }

    public void setUnitSystem(UnitSystem unitSystem) {
        preferences.edit().putInt(KEY_UNIT_SYSTEM, unitSystem.getValue()).apply();
    }

    /**
     * Metres in the unit system's length unit: metres, or feet when imperial.
     */
    public double meterToPreferredUnit(double meters) {
        return getUnitSystem() == UnitSystem.Imperial
                ? DistanceUnit.convert(meters, DistanceUnit.METER, DistanceUnit.FOOT) : meters;
    }

    public String distanceText(double meters) {
        // Math.round yields a long, which %d accepts. For example, 12.6 m in metric gives "13 m".
        return String.format(Locale.getDefault(), "%d %s", Math.round(meterToPreferredUnit(meters)),
                getUnitSystem() == UnitSystem.Imperial ? "ft" : "m");
    }

    /**
     * Metres per second as mph, or km/h when metric.
     */
    public String speedText(double metersPerSecond) {
        boolean imperial = getUnitSystem() == UnitSystem.Imperial;
        // Scaling by 3600 gives metres per hour, which is then converted to miles or kilometres.
        // For example, 10 m/s in metric is 36000 m per hour, shown as "36 km/h".
        double perHour = DistanceUnit.convert(metersPerSecond * 3600, DistanceUnit.METER,
                imperial ? DistanceUnit.MILE : DistanceUnit.KILOMETER);
        return String.format(Locale.getDefault(), "%d %s", Math.round(perHour), imperial ? "mph" : "km/h");
    }

    /**
     * A heading in degrees as degrees and the nearest of the eight compass points.
     */
    public String directionText(double heading) {
        String[] points = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        // Brings any heading, negative or above 360, into the range 0 up to but not including 360.
        // For example, -90 gives ((-90) + 360) % 360 = 270.
        double normalized = ((heading % 360) + 360) % 360;
        // Each point covers 45 degrees centred on its direction; the modulo sends values that
        // round up to 8 back to N. For example, 350 / 45 is about 7.78, rounds to 8, and 8 % 8 is
        // 0, so "N".
        int point = (int) Math.round(normalized / 45) % points.length;
        // The degree value gets its own modulo because rounding can reach 360: 359.6 rounds to 360
        // and is shown as "0° N".
        return String.format(Locale.getDefault(), "%d° %s", Math.round(normalized) % 360, points[point]);
    }

    public String getMapSearchHistory() {
        return preferences.getString(KEY_MAP_SEARCH_HISTORY, "");
    }

    public void setMapSearchHistory(String history) {
        preferences.edit().putString(KEY_MAP_SEARCH_HISTORY, history).apply();
    }

    // Media transfer

    public boolean getWillDownloadMediaLater() {
        return preferences.getBoolean(KEY_WILL_DOWNLOAD_MEDIA_LATER, false);
    }

    public void setWillDownloadMediaLater(boolean later) {
        preferences.edit().putBoolean(KEY_WILL_DOWNLOAD_MEDIA_LATER, later).apply();
    }

    public boolean getWillUploadMediaLater() {
        return preferences.getBoolean(KEY_WILL_UPLOAD_MEDIA_LATER, false);
    }

    public void setWillUploadMediaLater(boolean later) {
        preferences.edit().putBoolean(KEY_WILL_UPLOAD_MEDIA_LATER, later).apply();
    }

    public int getMediaRecentlyUploadedPhotoCount() {
        return preferences.getInt(KEY_RECENTLY_UPLOADED_PHOTO_COUNT, 0);
    }

    public void setMediaRecentlyUploadedPhotoCount(int count) {
        preferences.edit().putInt(KEY_RECENTLY_UPLOADED_PHOTO_COUNT, count).apply();
    }

    public int getMediaRecentlyUploadedTileCount() {
        return preferences.getInt(KEY_RECENTLY_UPLOADED_TILE_COUNT, 0);
    }

    public void setMediaRecentlyUploadedTileCount(int count) {
        preferences.edit().putInt(KEY_RECENTLY_UPLOADED_TILE_COUNT, count).apply();
    }

    public void clearMediaRecentlyUploaded() {
        // Both counts are removed in one edit, so afterwards both getters fall back to 0 together.
        preferences.edit().remove(KEY_RECENTLY_UPLOADED_PHOTO_COUNT)
                .remove(KEY_RECENTLY_UPLOADED_TILE_COUNT).apply();
    }

    // Push notifications, oldest first

    public synchronized void addNotificationMessages(String kind, String message) {
        // Read, append and write back happen under this object's lock, so concurrent adds on this
        // instance do not overwrite each other; new texts go to the end, keeping the oldest first.
        JSONArray messages = notificationMessages();
        messages.put(message);
        preferences.edit().putString(KEY_NOTIFICATION_MESSAGES, messages.toString()).apply();
    }

    public synchronized String[] getNotificationMessages() {
        JSONArray messages = notificationMessages();
        // optString turns any entry that is not text into its string form, so every slot of the
        // result is filled.
        String[] result = new String[messages.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = messages.optString(i);
        }
        return result;
    }

    public synchronized void clearNotificationMessages() {
        preferences.edit().remove(KEY_NOTIFICATION_MESSAGES).apply();
    }

    private JSONArray notificationMessages() {
        try {
            // An absent key parses as an empty array; stored text that is not valid JSON also
            // yields an empty array, so the next add starts a fresh list.
            return new JSONArray(preferences.getString(KEY_NOTIFICATION_MESSAGES, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    // Feature flags

    public boolean isFeatureAugmentationEngineEnabled() {
        // These seven flags come straight from the build and cannot be changed at run time.
        return BuildConfig.FEATURE_AE;
    }

    public boolean isFeatureAutoFlightEnabled() {
        return BuildConfig.FEATURE_AUTO_FLIGHT;
    }

    public boolean isFeatureLoadHudDataEnabled() {
        return BuildConfig.FEATURE_LOAD_HUD_DATA;
    }

    public boolean isFeatureNewElevationTilesEnabled() {
        return BuildConfig.FEATURE_NEW_ELEVATION_TILES;
    }

    public boolean isFeatureSidemapFlightPathEnabled() {
        return BuildConfig.FEATURE_SIDE_MAP_FLIGHT_PATH;
    }

    public boolean isFeatureSidemapTapAnywhereEnabled() {
        return BuildConfig.FEATURE_SIDE_MAP_TAP_ANYWHERE;
    }

    public boolean isFeatureSidemapTiltEnabled() {
        return BuildConfig.FEATURE_SIDE_MAP_TILT;
    }

    public boolean isFeatureHiveDataEnabled() {
        // These four flags can be switched at run time: a stored value wins, and the build default
        // applies only until a setter has stored one.
        return preferences.getBoolean(KEY_FEATURE_HIVE_DATA, BuildConfig.FEATURE_HIVE_DATA);
    }

    public void setIsFeatureHiveDataEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_FEATURE_HIVE_DATA, enabled).apply();
    }

    public boolean isFeatureObstructionAlertsEnabled() {
        return preferences.getBoolean(KEY_FEATURE_OBSTRUCTION_ALERTS, BuildConfig.FEATURE_OBSTRUCTION_ALERTS);
    }

    public void setIsFeatureObstructionAlertsEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_FEATURE_OBSTRUCTION_ALERTS, enabled).apply();
    }

    public boolean isFeatureSidemapEnabled() {
        return preferences.getBoolean(KEY_FEATURE_SIDEMAP, BuildConfig.FEATURE_SIDE_MAP);
    }

    public void setIsFeatureSidemapEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_FEATURE_SIDEMAP, enabled).apply();
    }

    public boolean isFeatureSidemapObstructionsEnabled() {
        return preferences.getBoolean(KEY_FEATURE_SIDEMAP_OBSTRUCTIONS, BuildConfig.FEATURE_SIDE_MAP_OBSTRUCTIONS);
    }

    public void setIsFeatureSidemapObstructionsEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_FEATURE_SIDEMAP_OBSTRUCTIONS, enabled).apply();
    }
}
