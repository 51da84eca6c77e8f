/*
 * Shows one waypoint: a map with its pin and an optional launch-point pin, the creator's name,
 * avatar and date, the altitude, place tags, the top comment's photo and one comment entry.
 * onCreate takes the waypoint id from a link path or an extra, builds the static UI, then starts
 * three loaders whose callbacks bind their cursors into the views. If the id is still a local one,
 * loading waits for an id-update event that swaps in the new id and starts the loaders again.
 * Binding fills the lat/lon and marker fields that the map callbacks read, and the title built
 * while adding place tags is sent by the app-indexing start and end calls in onResume and onPause.
 */
package com.torrorio.android.torrorio.ui.waypoint;

import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.Data;
import com.torrorio.android.torrorio.data.loaders.CommentLoader;
import com.torrorio.android.torrorio.data.loaders.FavoriteLoader;
import com.torrorio.android.torrorio.data.loaders.HMLoader;
import com.torrorio.android.torrorio.data.loaders.WaypointLoader;
import com.torrorio.android.torrorio.tracking.Mixpanel;
import com.torrorio.android.torrorio.ui.HMActivity;
import com.torrorio.android.torrorio.ui.HMNavigation;
import com.torrorio.android.torrorio.ui.user.UserActivity;
import com.torrorio.android.torrorio.ui.views.HMAvatarImageView;
import com.torrorio.android.torrorio.ui.views.HMCommentButton;
import com.torrorio.android.torrorio.ui.views.HMDateTimeTextView;
import com.torrorio.android.torrorio.ui.views.HMFavoriteButton;
import com.torrorio.android.torrorio.ui.views.HMLocationTagView;
import com.torrorio.android.torrorio.ui.views.HMMessageImageView;
import com.torrorio.android.torrorio.ui.waypoint.comment.CommentActivity;
import com.torrorio.android.torrorio.utils.HMAuthUtils;
import com.torrorio.android.torrorio.utils.HMNetworkUtils;
import com.torrorio.android.torrorio.utils.LocationUtils;

import java.util.List;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONObject;

public class WaypointDetailActivity extends HMActivity {
    private static final String TAG = "WaypointDetailActivity";

    /**
     * Loader ids must differ, because each restartLoader call below replaces whatever loader is
     * registered under the same id.
     */
    private static final int WAYPOINT_LOADER_ID = 0;
    private static final int FAVORITE_LOADER_ID = 1;
    private static final int COMMAND_LOADER_ID = 2;

    /**
     * Assigned in setUpUI, so onResume relies on onCreate having already called setUpUI.
     */
    HMCommentButton commentButton;

    HMFavoriteButton favoriteButton;

    private MapFragment waypointMap;
    private HMMessageImageView waypointPhoto;

    private String waypointId;
    /**
     * Zero until bindWaypointData reads the waypoint row; populateTag formats these into the
     * indexing title, so they must be set before it runs.
     */
    private double lat = 0.0;
    private double lon = 0.0;
    /**
     * Each marker is added at most once; the null checks in the show methods rely on this, so a
     * reload neither duplicates nor moves a marker.
     */
    private Marker waypointMarker;
    private Marker launchPointMarker;
    /**
     * Built from the first related place found and stays empty if there are none; app indexing
     * then sends an empty title.
     */
    private String waypointTitle;
    /**
     * Non-null only while a local waypoint id is waiting to be replaced; the id-update handler
     * clears it.
     */
    private HMLoader.LoaderEventListener loaderEventListener;

    private GoogleApiClient googleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.waypoint_waypoint_detail);

        waypointMap = (MapFragment) getFragmentManager().findFragmentById(R.id.waypoint_waypoint_detail_google_map);
        waypointPhoto = (HMMessageImageView) findViewById(R.id.waypoint_waypoint_entry_photo);

        //if activity is started from a link, the waypoint id is the first path segment
        Intent intent = getIntent();
        // A link that has no path segments leaves waypointId null, and the activity then finishes
        // below.
        if (TextUtils.equals(intent.getAction(), Intent.ACTION_VIEW)) {
            Uri data = intent.getData();
            if (data != null) {
                List<String> pathSegments = data.getPathSegments();
                if (pathSegments != null && pathSegments.size() > 0) {
                    waypointId = data.getPathSegments().get(0);
                }
            }
        } else {
            //otherwise the waypoint id comes from the intent extras
            waypointId = intent.getStringExtra("waypointId");
        }

        //if waypointId is empty, finish and go back to previous activity
        if (TextUtils.isEmpty(waypointId)) {
            // setUpUI and the loaders are skipped here, so no button field is assigned for a
            // waypoint that cannot be shown.
            finish();
        } else {
            //check if this is from comment notification
            String commentId = intent.getStringExtra("commentId");
            // A comment notification opens CommentActivity on top of this screen, which still sets
            // itself up underneath, so pressing back returns to the waypoint.
            if (!TextUtils.isEmpty(commentId)) {
                Log.d(TAG, "comment notification id " + commentId +"; waypoint id " + waypointId);
                Intent commentIntent = new Intent(this, CommentActivity.class);
                commentIntent.putExtra("waypointId", waypointId);
                commentIntent.putExtra("commentId", commentId);
                startActivity(commentIntent);
            }

            setUpUI();
            startLoaders();

            JSONObject property = new JSONObject();
            // If put fails, the property object stays empty and the view event is still recorded
            // without the id.
            try {
                property.put("Waypoint ID", waypointId);
            } catch (Exception e) {
            }
            Mixpanel.getInstance().recordEvent("View: Waypoint Detail", property);
        }
    }

    @Override
    protected void onPause() {
        // The indexing view is ended before the listener is removed, and both happen before
        // super.onPause.
        recordPageViewStop();

        if (loaderEventListener != null) {
            HMLoader.removeLoaderEventListener(loaderEventListener);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again on every resume because onIdUpdate may have replaced waypointId while the
        // screen was paused.
        commentButton.setWaypointId(waypointId);
        favoriteButton.setTargetId(waypointId);
        favoriteButton.setTargetType("waypoint");
        if (loaderEventListener != null) {
            // Removing before adding keeps exactly one registration across repeated resumes;
            // onPause removes it again.
            HMLoader.removeLoaderEventListener(loaderEventListener);
            HMLoader.addLoaderEventListener(loaderEventListener);
        }
        recordPageViewStart();
    }

    private void setUpUI() {
        // getMap can return null when the map is not ready; then no map settings or listeners are
        // applied, and adjustMapZoom never runs from here.
        GoogleMap map = waypointMap.getMap();
        if (map != null) {
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            UiSettings uiSettings = map.getUiSettings();
            uiSettings.setMyLocationButtonEnabled(false);
            uiSettings.setCompassEnabled(false);
            uiSettings.setZoomControlsEnabled(false);
            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // Returning true consumes the tap, so the map neither shows an info window nor
                    // recentres on the pin.
                    return true;
                }
            });

            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    // Runs once tiles are loaded; if the loaders have not added any marker by
                    // then, adjustMapZoom does nothing.
                    adjustMapZoom();
                }
            });
        }

        ImageView backButton = (ImageView) findViewById(R.id.waypoint_waypoint_detail_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        View viewMore = findViewById(R.id.waypoint_waypoint_comment_view_more);
        viewMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToComment(waypointId);
            }
        });

        commentButton = (HMCommentButton) findViewById(R.id.waypoint_waypoint_entry_comment_button);
        favoriteButton = (HMFavoriteButton) findViewById(R.id.waypoint_waypoint_entry_favorite_button);

        final LinearLayout commentList = (LinearLayout) findViewById(R.id.waypoint_waypoint_detail_comment_list);
        commentList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToComment(waypointId);
            }
        });
    }

    private void bindWaypointData(Cursor data) {

        // With an empty cursor nothing is bound, and the map and views keep their previous state.
        if (data.moveToFirst()) {
            lat = Data.getDoubleIfPresent(data, "location_latitude");
            lon = Data.getDoubleIfPresent(data, "location_longitude");
            // The returned row always holds id, heading and pitch; an empty id means the waypoint
            // has no top comment.
            ContentValues topComment = getTopComment();

            HMAvatarImageView userAvatar = (HMAvatarImageView) findViewById(R.id.waypoint_waypoint_entry_avatar);
            HMDateTimeTextView userDate = (HMDateTimeTextView) findViewById(R.id.waypoint_waypoint_entry_byline);
            TextView userName = (TextView) findViewById(R.id.waypoint_waypoint_entry_name);
            TextView byline = (TextView) findViewById(R.id.waypoint_waypoint_entry_altitude);

            String createdBy = Data.getStringIfPresent(data, "created_by");
            String createdAt = Data.getStringIfPresent(data, "created_at");
            String creator = getUserName(createdBy);

            double waypointAltitude = Data.getDoubleIfPresent(data, "location_altitude");

            // The creator id is stored in the view tag so the click handler can read it; a null
            // creator leaves the tag null and clicks then do nothing.
            userAvatar.setTag(createdBy);
            userAvatar.setUserId(createdBy, 50.0, 50.0);
            userAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object tag = v.getTag();
                    String userId;
                    if (tag != null) {
                        userId = tag.toString();
                    } else {
                        userId = null;
                    }
                    if (userId != null) {
                        goToUser(userId);
                    }
                }
            });

            userDate.setAllCaps(true);
            userDate.setShowAgo(false);
            userDate.setTime(createdAt);

            userName.setTag(createdBy);
            userName.setText(creator);
            userName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object tag = v.getTag();
                    String userId;
                    if (tag != null) {
                        userId = tag.toString();
                    } else {
                        userId = null;
                    }
                    if (userId != null) {
                        goToUser(userId);
                    }
                }
            });

            // Config.distanceText turns the raw altitude into display text, which is put into the
            // byline format string.
            byline.setText(String.format(getString(R.string.waypoint_waypoint_detail_byline), Config.getInstance().distanceText(waypointAltitude)));

            if (topComment.containsKey("id")) {
                String messageId = topComment.getAsString("id");
                waypointPhoto.setActivity(this);
                // With no top comment the id is empty, so the photo view gets only the activity
                // and no message.
                if (!TextUtils.isEmpty(messageId)) {
                    waypointPhoto.setMessageId(messageId, 0, 0);
                }
            }

            FlowLayout tagLayout = (FlowLayout)findViewById(R.id.waypoint_waypoint_entry_tag_panel);
            // Must come after lat and lon are assigned, because the indexing title built inside
            // populateTag formats them.
            populateTag(waypointId, tagLayout);

            double heading = 0.0;
            // When there is no comment the heading is the integer 0 put by getTopComment;
            // getAsDouble converts it to 0.0, so the camera faces north.
            if (topComment.containsKey("heading")) {
                heading = topComment.getAsDouble("heading");
            }
            LatLng waypointLatLng = new LatLng(lat, lon);
            showWaypointOnMap(waypointLatLng, heading);

            String launchPointId = Data.getStringIfPresent(data, "launch_point");
            // A launch point row that is missing yields (0, 0) from getLaunchPoint, and
            // showLaunchPointOnMap then adds no marker.
            if (!TextUtils.isEmpty(launchPointId)) {
                LatLng launchPointLL = getLaunchPoint(launchPointId);
                showLaunchPointOnMap(launchPointLL);
            }
        }
    }

    private void goToComment(final String waypointId) {
        final Application app = Application.getInstance();
        // Each branch below calls endWait, so the wait indicator is never left running whatever
        // the auth result is.
        app.startWait(this);
        //Go to comment screen only if user is authenticated
        HMAuthUtils.authenticatedTask(new Runnable() {
            @Override
            public void run() {
                //authenticated
                Intent intent = new Intent(WaypointDetailActivity.this, CommentActivity.class);
                intent.putExtra("waypointId", waypointId);
                startActivity(intent);
                //important, end wait
                app.endWait();
            }
        }, new Runnable() {
            @Override
            public void run() {
                // The callback picks between the login screen and an offline alert, so an
                // unauthenticated user is never sent to the comment screen.
                HMNetworkUtils.isConnectedToInternet(new HMNetworkUtils.InternetConnectionListener() {
                    @Override
                    public void onResult(boolean success) {
                        // not authenticated shows either login screen if we have connection
                        if (success) {
                            HMNavigation.showLogin(WaypointDetailActivity.this);
                        } else {
                            //or error alert if we don't have connection
                            app.alert(R.string.app_name, R.string.common_error_internet_unavailable, WaypointDetailActivity.this);
                        }
                    }
                });

                //important, end wait
                app.endWait();
            }
        }, 5);
    }

    private void goToUser(String userId) {
        Intent intent = new Intent(this, UserActivity.class);
        intent.putExtra("userId", userId);
        startActivity(intent);
    }

    private void populateTag(String waypointId, FlowLayout tagLayout) {

        Resources r = getResources();
        // Converts 5 dp to pixels; at density 2.0, spacing is 10 px, giving 40 px of left padding
        // and 10 px of bottom padding per tag.
        float px = r.getDisplayMetrics().density;
        int spacing = Math.round(5*px);

        // Clears the old tags so that a reload of the waypoint does not add them twice.
        tagLayout.removeAllViews();

        Data data = Data.getInstance();
        // A null cursor adds no tags and leaves waypointTitle unset.
        Cursor places = data.getRelatedPlaces(waypointId, 0);
        if (places != null) {
            while (places.moveToNext()) {
                HMLocationTagView tagView = new HMLocationTagView(this);
                tagView.setCancelable(false);
                tagView.setSelectable(false);

                String name = Data.getStringIfPresent(places, "name");
                if (name != null) {
                    tagView.setText(name);
                }

                tagView.setPadding(spacing*4, 0, 0, spacing);
                tagLayout.addView(tagView);

                // Only the first place sets the title; later places add tags without changing it.
                if (TextUtils.isEmpty(waypointTitle)) {
                    waypointTitle = String.format(getString(R.string.waypoint_waypoint_detail_deep_link_title), name, LocationUtils.toString(lat, lon, 0));
                }
            }

            places.close();
        }
    }

    private String getUserName(String userId) {
        String username = "";
        // An empty or null id skips the lookup and returns an empty name.
        if (!TextUtils.isEmpty(userId)) {
            Cursor user = Data.getInstance().getUser(userId);
            if (user.moveToFirst()) {
                username = user.getString(user.getColumnIndex("name"));
            }
            user.close();
        }

        return username;
    }

    private ContentValues getTopComment() {
        Cursor cursor = Data.getInstance().getTopWaypointComments(waypointId);
        ContentValues row = new ContentValues();
        // The cursor's first row is taken as the top comment; a missing _id is stored as an empty
        // string so callers can test it with isEmpty.
        if (cursor.moveToFirst()) {
            String id = Data.getStringIfPresent(cursor, "_id");
            double heading = Data.getDoubleIfPresent(cursor, "heading");
            double pitch = Data.getDoubleIfPresent(cursor, "pitch");
            if (id == null) {
                id = "";
            }
            row.put("id", id);
            row.put("heading", heading);
            row.put("pitch", pitch);
        } else {
            // Defaults keep the row shape the same as when a comment exists, so callers can read
            // all three keys without containsKey failing.
            String id = "";
            int heading = 0;
            int pitch = 0;
            row.put("id", id);
            row.put("heading", heading);
            row.put("pitch", pitch);
        }
        cursor.close();
        return row;
    }

    private LatLng getLaunchPoint(String launchPointId) {
        Cursor cursor = Data.getInstance().getLaunchPoint(launchPointId);
        // (0, 0) marks "not found"; the map code treats any zero coordinate as having no position.
        LatLng coord = new LatLng(0.0, 0.0);
        if (cursor.moveToFirst()) {
            double lat = Data.getDoubleIfPresent(cursor, "location_latitude");
            double lon = Data.getDoubleIfPresent(cursor, "location_longitude");
            coord = new LatLng(lat, lon);
        }
        cursor.close();
        return coord;
    }

    private View createCommentEntry(Cursor comment) {
        View entry = getLayoutInflater().inflate(R.layout.waypoint_waypoint_comment_comment_list_entry, null);

        TextView by = (TextView) entry.findViewById(R.id.waypoint_waypoint_comment_comment_list_entry_user);
        TextView text = (TextView) entry.findViewById(R.id.waypoint_waypoint_comment_comment_list_entry_text);
        HMMessageImageView photo = (HMMessageImageView) entry.findViewById(R.id.waypoint_waypoint_comment_comment_list_entry_image);
        HMDateTimeTextView dateTime = (HMDateTimeTextView) entry.findViewById(R.id.waypoint_waypoint_comment_comment_list_entry_time);
        HMAvatarImageView avatar = (HMAvatarImageView) entry.findViewById(R.id.waypoint_waypoint_comment_comment_list_entry_avatar);

        //get data
        String commentId = Data.getStringIfPresent(comment, "_id");
        String comments = Data.getStringIfPresent(comment, "text");
        String imageUrl = Data.getStringIfPresent(comment, "image");
        String localImagePath = Data.getStringIfPresent(comment, "local_image_path");
        String userId = Data.getStringIfPresent(comment, "created_by");
        String dateTimeString  = Data.getStringIfPresent(comment, "created_at");
        String username = getUserName(userId);

        //set data
        dateTime.setTime(dateTimeString);
        dateTime.setShowAgo(false);
        avatar.setUserId(userId, 50, 50);
        // Disabled so the avatar inside a comment entry does not react to taps, and the
        // surrounding comment list receives them.
        avatar.setEnabled(false);
        by.setText(username);
        text.setText(comments);
        text.setMaxLines(4);

        // A remote URL or a local path is enough to show the photo; the text is then hidden, so a
        // photo comment shows no text.
        if (!TextUtils.isEmpty(imageUrl) || !TextUtils.isEmpty(localImagePath)) {
            photo.setActivity(this);
            // The photo is loaded by comment id at 150 x 150 rather than from imageUrl or
            // localImagePath directly.
            photo.setMessageId(commentId, 150, 150);
            ViewGroup.LayoutParams layoutParams = photo.getLayoutParams();
            float density = getResources().getDisplayMetrics().density;
            // Shrinks the photo by 50 dp; at density 3.0 that is 150 px off the layout height.
            layoutParams.height = (int) (layoutParams.height - 50 * density);
            text.setVisibility(View.GONE);
            photo.setVisibility(View.VISIBLE);
        } else {
            text.setVisibility(View.VISIBLE);
            photo.setVisibility(View.GONE);
        }
        entry.setPadding(0, 10, 0, 10);
        return entry;
    }

    private View createMoreCommentEntry(int numbers) {
        TextView textView = new TextView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(params);
        textView.setTextColor(getResources().getColor(R.color.link));
        textView.setTextSize(15.0f);
        textView.setText(String.format(getResources().getQuantityString(R.plurals.waypoint_waypoint_detail_show_more_comments, numbers), numbers));
        return textView;
    }

    //----------------------------------------
    // MARK: Function related to loaders
    //----------------------------------------
    private void startLoaders() {
        Log.d(TAG, "startLoaders");
        // Local ids cannot be loaded yet, so loading is deferred until onIdUpdate supplies the
        // replacement id.
        boolean isLocalId = HMLoader.isLocalId(waypointId);
        if (!isLocalId) {
            //load waypoint
            startWaypointLoader();

            //start listener comment loader
            startCommentLoader();

            //start listener for favorite loader
            startFavoriteLoader();
        } else {
            //wait until the local id is replaced, then start the loaders
            loaderEventListener = new HMLoader.LoaderEventListener() {
                @Override
                public void onCreate(String table, JSONObject item) {

                }

                @Override
                public void onDelete(String table, JSONObject item) {

                }

                @Override
                public void onUpdate(String table, JSONObject item) {

                }

                @Override
                public void onIdUpdate(String oldId, String newId) {
                    // Events for other records are ignored; only the id this screen is waiting on
                    // triggers a restart.
                    if (TextUtils.equals(oldId, waypointId)) {
                        waypointId = newId;
                        // The listener is removed and cleared before startLoaders runs, so onPause
                        // and onResume stop touching it, and the new id, now non-local, starts the
                        // loaders directly.
                        HMLoader.removeLoaderEventListener(loaderEventListener);
                        loaderEventListener = null;
                        startLoaders();
                    }
                }
            };

            HMLoader.addLoaderEventListener(loaderEventListener);
        }
    }

    private void startFavoriteLoader() {
        // Drops any loader registered under this id before restartLoader creates a fresh one with
        // these callbacks.
        getLoaderManager().destroyLoader(FAVORITE_LOADER_ID);
        getLoaderManager().restartLoader(FAVORITE_LOADER_ID, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
                // Keyed by the signed-in user, not the waypoint. Its result refreshes the like button.
                return new FavoriteLoader(getApplicationContext(), Config.getInstance().getUserId());
            }

            @Override
            public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
                // The cursor is not read; setting the target id again lets the button refresh its
                // liked state.
                favoriteButton.setTargetId(waypointId);
                Log.d(TAG, "favorite onLoadFinished");
            }

            @Override
            public void onLoaderReset(Loader<Cursor> cursorLoader) {
            }
        });
    }

    private void startWaypointLoader() {
        getLoaderManager().destroyLoader(WAYPOINT_LOADER_ID);
        getLoaderManager().restartLoader(WAYPOINT_LOADER_ID, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // Reads waypointId when the loader is created, so after an id update restartLoader
                // picks up the new id.
                return new WaypointLoader(getApplicationContext(), waypointId);
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                // May run again when the loader delivers new data; views are rebound, but existing
                // markers stay where they are.
                bindWaypointData(data);
                Log.d(TAG, "waypoint onLoadFinished");
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
            }
        });
    }

    private void startCommentLoader() {
        // How many comments this screen shows inline; it is subtracted from the total to decide
        // between "view more" and "add".
        final int numToDisplay = 1;

        getLoaderManager().destroyLoader(COMMAND_LOADER_ID);
        getLoaderManager().restartLoader(COMMAND_LOADER_ID, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                return new CommentLoader(getApplicationContext(), waypointId);
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                LinearLayout commentList = (LinearLayout) findViewById(R.id.waypoint_waypoint_detail_comment_list);
                // Clears the previous entry so each delivery shows exactly one comment.
                commentList.removeAllViews();

                TextView viewMoreTitle = (TextView) findViewById(R.id.waypoint_waypoint_comment_view_more_title);
                View viewMoreArrow = findViewById(R.id.waypoint_waypoint_comment_view_more_arrow);

                // The cursor's last row is the one shown; an empty cursor adds no entry.
                if (data.moveToLast()) {
                    commentList.addView(createCommentEntry(data));
                }

                //update comment button
                commentButton.setWaypointId(waypointId);

                //show "view more" if there are more comments, otherwise "add"
                int commentCount = commentButton.getCommentCount() - numToDisplay;
                if (commentCount > 0) {
                    viewMoreTitle.setText(R.string.waypoint_comment_view_more);
                    viewMoreArrow.setVisibility(View.VISIBLE);
                } else {
                    viewMoreTitle.setText(R.string.waypoint_comment_add);
                    // INVISIBLE rather than GONE keeps the arrow's space, so the title does not
                    // shift between the two states.
                    viewMoreArrow.setVisibility(View.INVISIBLE);
                }

                // Hides the list when there is no comment, so an empty box is never shown.
                commentList.setVisibility(commentList.getChildCount() == 0 ? View.GONE : View.VISIBLE);

                Log.d(TAG, "comment onLoadFinished");
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
            }
        });
    }

    private void showLaunchPointOnMap(LatLng ll) {
        if (launchPointMarker == null) {
            // Both coordinates must be nonzero; the (0, 0) returned for a missing launch point is
            // therefore skipped.
            if (ll.latitude != 0 && ll.longitude != 0) {
                GoogleMap map = waypointMap.getMap();
                if (map != null) {

                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(ll);
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_home));
                    launchPointMarker = map.addMarker(markerOptions);
                }
            }
        }
    }

    private void showWaypointOnMap(LatLng ll, double heading) {
        if (waypointMarker == null) {
            if (ll.latitude != 0 && ll.longitude != 0) {
                GoogleMap map = waypointMap.getMap();
                if (map != null) {
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(ll);
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_waypoint));
                    // Only the waypoint marker moves the camera; the launch point marker is merely
                    // added to the map.
                    waypointMarker = map.addMarker(markerOptions);

                    //move camera
                    CameraPosition currentCameraPosition = new CameraPosition.Builder().target(ll).tilt(10.0f).bearing((float) heading).build();
                    map.moveCamera(CameraUpdateFactory.newCameraPosition(currentCameraPosition));
                }
            }
        }
    }

    private void adjustMapZoom() {
        GoogleMap map = waypointMap.getMap();
        if (map != null) {
            // Runs only once at least one marker exists; with a single marker the bounds are a
            // single point and the zoom cap below decides the view.
            if (launchPointMarker != null || waypointMarker != null) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                if (launchPointMarker != null) {
                    builder.include(launchPointMarker.getPosition());
                }
                if (waypointMarker != null) {
                    builder.include(waypointMarker.getPosition());
                }
                // Fits every marker on screen with 100 px of padding around the bounds.
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
                float zoom = map.getCameraPosition().zoom;
                //max zoom level will be at 80%
                if (zoom > map.getMaxZoomLevel() * 0.8f) {
                    map.moveCamera(CameraUpdateFactory.zoomTo(map.getMaxZoomLevel() * 0.8f));
                }
            }
        }
    }

    //------------------------------------------------
    // MARK: App Indexing API methods
    //------------------------------------------------
    private void recordPageViewStart() {
        if (googleApiClient == null) {
            // The client is built once and reused across resumes; onPause only disconnects it.
            googleApiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.APP_INDEX_API).build();
        }

        if (!googleApiClient.isConnected()) {
            // connect does not block, so the start call below may be issued before the connection
            // is complete.
            googleApiClient.connect();
        }

        // The deep link repeats the waypoint id as a path segment, which is the same form onCreate
        // parses when the screen is opened from a link.
        Uri uri = Uri.parse("android-app://" + getApplicationContext().getPackageName()
                + "/torrorio/waypoint/" + waypointId);
        Action action = Action.newAction(
                Action.TYPE_VIEW,
                TextUtils.isEmpty(waypointTitle) ? "" : waypointTitle,
                uri
        );
        PendingResult<Status> result = AppIndex.AppIndexApi.start(googleApiClient, action);
        result.setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                Log.d(TAG, "App Indexing API: " + Boolean.toString(status.isSuccess()));
            }
        });
    }

    private void recordPageViewStop() {
        // The end call is skipped when the client is not connected, and the view is then never
        // ended for this resume.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            Uri uri = Uri.parse("android-app://" + getApplicationContext().getPackageName()
                    + "/torrorio/waypoint/" + waypointId);
            // Must match the start action's title and URI so the end call refers to the same view.
            Action action = Action.newAction(
                    Action.TYPE_VIEW,
                    TextUtils.isEmpty(waypointTitle) ? "" : waypointTitle,
                    uri
            );

            PendingResult<Status> result = AppIndex.AppIndexApi.end(googleApiClient, action);
            result.setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    Log.d(TAG, "App Indexing API: " + Boolean.toString(status.isSuccess()));
                }
            });
            // Disconnects after each pause; the next onResume reconnects the same client.
            googleApiClient.disconnect();
        }
    }
}
