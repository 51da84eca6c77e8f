/*
 * Wraps the Mixpanel client in one lazily created shared instance that ties analytics to the
 * signed-in user. On first use it identifies the user by the id from Config and sets the profile's
 * $name from the local user row read through Data. recordEvent stamps each event with the user's
 * id and name, while incrementUserProperty runs only once identification has succeeded. Event and
 * Profile hold the string names sent to Mixpanel.
 */
package com.torrorio.android.torrorio.tracking;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.data.Data;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONObject;

public class Mixpanel {

    private static final String TAG = "Mixpanel";
    private static Mixpanel instance = null;
    private MixpanelAPI mixpanelAPI;
    /**
     * Once true, identifyUser stops reading the user id, so a later sign-in by another user needs
     * resetInstance and a new instance to be identified.
     */
    private boolean userIdentified;

    public static Mixpanel getInstance() {
        // The new instance is cached even if identifyUser fails for lack of a user id; later calls
        // to identifyUser retry then.
        if (instance == null) {
            instance = new Mixpanel();
            // Any user who uses the app should be identified
            instance.identifyUser();
        }
        return instance;
    }

    /**
     * Drops the cached instance so the next getInstance() call identifies the current user.
     */
    public static void resetInstance() {
        instance = null;
    }

    public Mixpanel() {
        userIdentified = false;
        // Each new Mixpanel, including one made after resetInstance, fetches the client for the
        // same Application context and configured token.
        mixpanelAPI = MixpanelAPI.getInstance(Application.getInstance(), Config.getInstance().getMixpanelToken());
    }

    /**
     * Returns true when the user was already identified or is identified now; returns false only
     * when Config has no user id, in which case nothing is sent and the flag stays false so the
     * next call tries again.
     */
    public boolean identifyUser() {
        if (!userIdentified) {
            String userId = Config.getInstance().getUserId();
            if (!TextUtils.isEmpty(userId)) {
                mixpanelAPI.getPeople().identify(userId);
                String userName = getUserName(userId);
                // userName is null when Data has no row for this id, and that null is still what
                // gets set as $name.
                mixpanelAPI.getPeople().set("$name", userName);
                userIdentified = true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the name column of the first matching row and closes the cursor before returning;
     * gives null when the query finds no row.
     */
    private String getUserName(String userId) {
        String userName = null;
        Cursor cursor = Data.getInstance().getUser(userId);
        if (cursor.moveToFirst()) {
            userName = Data.getStringIfPresent(cursor, "name");
        }
        cursor.close();
        return userName;
    }

    public void incrementUserProperty(String property, double count) {
        // Skipped silently while no user id is known, so counts made before sign-in are lost.
        if (identifyUser()) {
            mixpanelAPI.getPeople().increment(property, count);
        }
    }

    /**
     * Same as recordEvent with no extra properties; the null becomes an empty JSONObject.
     */
    public void recordEvent(String event) {
        this.recordEvent(event, null);
    }

    public void recordEvent(String event, JSONObject properties) {
        // A caller's JSONObject is changed in place: the two user keys below are added to it,
        // replacing any keys of the same name.
        if (properties == null) {
            properties = new JSONObject();
        }
        String userId = Config.getInstance().getUserId();
        // Both keys are always sent; with no user id they hold empty strings, e.g. a null userId
        // becomes "" and no database read happens.
        String userName = "";
        if (TextUtils.isEmpty(userId)) {
            userId = "";
        } else {
            final Cursor cursor = Data.getInstance().getUser(userId);
            if (cursor.moveToFirst()) {
                userName = Data.getStringIfPresent(cursor, "name");
            }
            cursor.close();
        }
        // JSONObject.put declares a checked JSONException; a failure here is only logged and the
        // event is still tracked.
        try {
            properties.put("User ID", userId);
            properties.put("User Name", userName);
        } catch (Exception e) {
            Log.d(TAG, "" + e);
        }
        mixpanelAPI.track(event, properties);
    }

    /**
     * Event names passed to recordEvent; each string is the exact name Mixpanel stores, so
     * tracking relies on these values staying stable.
     */
    public static class Event {
        // Login
        public static final String LOGIN_START = "Login: Start";
        public static final String LOGIN_SUCCESSFUL = "Login: Successful";
        public static final String LOGIN_GOOGLE_OAUTH = "Login: Google Oauth";
        public static final String LOGIN_SIGN_UP = "Login: Sign Up";
        public static final String LOGIN_SIGN_UP_SUCCESSFUL = "Login: Sign Up Successful";

        // Profile
        public static final String VIEW_PROFILE = "View: Profile, Self";

        // Map view
        public static final String VIEW_MAP = "View: Map";

        public static final String TAP_SPRITE = "Tap: Sprite";
        public static final String VIEW_NOTIFICATION_INBOX = "View: Notification Inbox";
        public static final String VIEW_HUD = "View: HUD";
        public static final String TAP_DRONE_SETTING = "Tap: Drone Setting";
        public static final String TAP_FAVORITE = "Tap: Favorite";
        public static final String TAP_FEEDBACK = "Tap: Feedback";
        public static final String TAP_TOS = "Tap: TOS";
        public static final String TAP_PRIVACY = "Tap: Privacy";
        public static final String TAP_FAQ = "Tap: FAQ";
        public static final String TAP_OPEN_SOURCE_LICENSE = "Tap: Open Source License";

        public static final String MAP_CLICK = "Map: Click";
        public static final String MAP_MOVE = "Map: Move";
        public static final String TAP_SEARCH = "Tap: Search";
        public static final String TAP_BUILDING_MARKER = "Tap: Building Marker";
        public static final String TAP_LAUNCH_POINT_MARKER = "Tap: Launch Point Marker";
        public static final String TAP_WAYPOINT_BUBBLE_MARKER = "Tap: Waypoint Bubble Marker";
        public static final String TAP_WAYPOINT_MARKER = "Tap: Waypoint Marker";
        public static final String TAP_FLY_BUTTON = "Tap: Fly Button";
        public static final String TAP_PHOTO_VIDEO_TOGGLE = "Tap: Photo/Video Toggle";
        public static final String VIEW_WAYPOINT_DETAIL = "View: Waypoint Detail";
        // This is for drone download photos
        public static final String VIEW_DRONE_CAMERA_PHOTO_LIST = "View: Drone Camera Photo List";
        public static final String TAP_NOTIFICATION = "Tap: Notification";
        public static final String TAP_ADD_COMMENT = "Tap: Add Comment Button";
        public static final String VIEW_WAYPOINT_COMMENT = "View: Waypoint Comment";
        public static final String VIEW_WAYPOINT_LIST = "View: Waypoint List";
        public static final String VIEW_WAYPOINT_LIST_CLOSE = "View: Waypoint List Close";
        public static final String TAP_ISSUE_BUTTON = "Tap: Issue Button";
        public static final String TAP_ISSUE_MAP = "Tap: Issue Map";
        public static final String TAP_NO_FLY_MARKER = "Tap: No Fly Zone Marker";
        public static final String TAP_ISSUE_TYPE = "Tap: Issue Type";
        public static final String TAP_ISSUE_SUBMIT = "Tap: Issue Submit";
        public static final String TAP_ISSUE_MARKER = "Tap: Issue Marker";

        // Survey
        public static final String EVENT_START_SURVEY = "Event: Start Survey";
        public static final String EVENT_END_SURVEY = "Event: End Survey";

        public static final String TAP_UNIT_SYSTEM_SETTING = "Tap: Unit System Setting";
        public static final String TAP_MAP_TYPE_SETTING = "Tap: Map Type Setting";
        public static final String TAP_DRONE_MARKER = "Tap: Drone Marker";
        public static final String TAP_SEARCH_SUGGESTION = "Tap: Search Suggestion";
        public static final String TAP_CAMERA_SETTING = "Tap: Camera Setting";
        public static final String LOGIN_TAKE_AVATAR = "Login: Take Avatar";
        public static final String LOGIN_SELECT_AVATAR = "Login: Select Avatar";
        public static final String LOGIN_AVATAR_DONE = "Login: Finish Avatar";
        public static final String LOGIN_PROFILE_DONE = "Login: Finish Profile";

        // Setting
        public static final String VIEW_SETTING = "View: Setting";

        // Profile Page
        public static final String VIEW_PROFILE_EDIT = "View: Profile Edit";
        public static final String VIEW_PROFILE_OTHER = "View: Profile, Others";
        public static final String PROFILE_CHANGE_NAME = "Profile: Change Name";
        public static final String PROFILE_CHANGE_AVATAR = "Profile: Change Avatar";

        public static final String DRONE_FLIGHT_START = "Drone: Flight Start";
        public static final String DRONE_FLIGHT_END = "Drone: Flight End";
        public static final String DRONE_DOWNLOAD_PHOTO_CANCEL = "Drone: Download Photo Cancel";
        public static final String DRONE_DOWNLOAD_PHOTO_START = "Drone: Download Photo Start";
        public static final String DRONE_DOWNLOAD_PHOTO_END = "Drone: Download Photo End";
        public static final String DRONE_TAKE_PHOTO = "Drone: Take Photo";
        public static final String DRONE_TAKE_VIDEO = "Drone: Take Video";
        public static final String EVENT_UPLOAD_PHOTO_CANCEL = "Event: Upload Photo Cancel";
        public static final String EVENT_UPLOAD_PHOTO_START = "Event: Upload Photo Start";
        public static final String EVENT_UPLOAD_PHOTO_END = "Event: Upload Photo End";
    }

    /**
     * Short property names, unlike the Event values, which carry a category prefix such as "Tap:
     * ".
     */
    public static class Profile {
        public static final String FLIGHT = "Flight";
        public static final String MAP_SEARCH = "Map Search";
    }
}
