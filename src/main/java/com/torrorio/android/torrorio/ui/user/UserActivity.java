/*
 * Shows a user's profile: name, bio and avatar from the local user store, with a grid of that
 * user's waypoints and surveys fetched page by page. onCreate picks the user id from the first
 * path segment of a VIEW intent or from a "userId" extra, falling back to the signed-in user, and
 * then wires the views. Each onResume re-reads the profile and asks for another page, and
 * scrolling to the bottom asks for more. The loadingData and endOfData flags gate loadData so that
 * only one fetch runs at a time. Once a fetch reports no data, no further fetch starts.
 */
package com.torrorio.android.torrorio.ui.user;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.Client;
import com.torrorio.android.torrorio.data.Data;
import com.torrorio.android.torrorio.data.models.HMDataCollection;
import com.torrorio.android.torrorio.data.models.HMDataCollectionParameters;
import com.torrorio.android.torrorio.data.models.HMDataObject;
import com.torrorio.android.torrorio.data.models.HMDataType;
import com.torrorio.android.torrorio.debug.HMDebugLog;
import com.torrorio.android.torrorio.tracking.Mixpanel;
import com.torrorio.android.torrorio.ui.HMActivity;
import com.torrorio.android.torrorio.ui.views.HMAvatarImageView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserActivity extends HMActivity {

    private TextView nameText;
    private TextView bioText;
    private HMAvatarImageView avatarImageView;
    private ListView contentListView;
    private HMDataCollection dataCollection;
    private String userId;
    private String currentUserId;

    /**
     * True from the start of a fetch until the rows are applied in updateContentList, or until a
     * fetch returns no data. While it is true, loadData does nothing.
     */
    private boolean loadingData = false;
    /**
     * Set when a fetch reports no data. After that loadData never fetches again, so nothing can
     * clear it for the life of this activity.
     */
    private boolean endOfData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_user);

        // Read before userId is resolved because it is both the fallback id and the test for self
        // versus others.
        currentUserId = Config.getInstance().getUserId();

        // Get user ID
        Intent i = getIntent();
        // For a deep link, the first path segment is taken as the user id. For example, a URI
        // whose path is /abc gives "abc".
        if (TextUtils.equals(i.getAction(), Intent.ACTION_VIEW)) {
            Uri data = i.getData();
            if (data != null) {
                List<String> segments = data.getPathSegments();
                if (segments != null && segments.size() > 0) {
                    userId = data.getPathSegments().get(0);
                }
            }
        }
        else {
            userId = i.getStringExtra("userId");
        }
        // A missing or empty id opens the signed-in user's own profile.
        if (TextUtils.isEmpty(userId)) {
            userId = currentUserId;
        }

        // Must run after userId is set, because setUpUI decides from it whether to show the edit
        // button.
        setUpUI();

        if (TextUtils.equals(userId, currentUserId)) {
            Mixpanel.getInstance().recordEvent("View: Profile, Self");
        }
        else {
            Mixpanel.getInstance().recordEvent("View: Profile, Others");
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and on every return to this screen, for example back from
        // UserEditActivity, so edited name and bio are re-read. loadData is a no-op if a fetch is
        // in flight or the end was reached.
        loadUser();
        loadData();
    }

    private void setUpUI() {
        nameText = (TextView) findViewById(R.id.user_user_name);
        bioText = (TextView) findViewById(R.id.user_user_bio);
        avatarImageView = (HMAvatarImageView) findViewById(R.id.user_user_avatar);
        contentListView = (ListView) findViewById(R.id.content_list);

        contentListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fires when scrolling stops with the last data row visible. With no headers or
                // footers and an adapter of 5 rows, a last visible position of 4 gives 4 >= 4, so
                // the next page loads.
                if (scrollState == SCROLL_STATE_IDLE && contentListView.getLastVisiblePosition() -
                        contentListView.getHeaderViewsCount() - contentListView.getFooterViewsCount() >=
                        contentListView.getAdapter().getCount() - 1) {
                    HMDebugLog.d(UserActivity.this, "Scrolled to end");
                    loadData();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        findViewById(R.id.user_user_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserActivity.this.onBackPressed();
            }
        });

        // The edit button is wired and made visible only on the viewer's own profile; otherwise it
        // keeps its layout visibility.
        if (TextUtils.equals(userId, currentUserId)) {
            View editBtn = findViewById(R.id.user_user_edit);
            editBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(UserActivity.this, UserEditActivity.class);
                    UserActivity.this.startActivity(i);
                }
            });
            editBtn.setVisibility(View.VISIBLE);
        }

        // The listener is always set, but the button is hidden or shown by checkUserRole.
        findViewById(R.id.user_user_admin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(UserActivity.this, AdminActivity.class);
                UserActivity.this.startActivity(i);
            }
        });
    }

    private void loadData() {
        if (!loadingData && !endOfData) {
            loadingData = true;
            // Built once and reused by later fetches. It carries one query for waypoints and one
            // for surveys.
            if (dataCollection == null) {
                HMDataCollectionParameters waypointParams = createDataParameters(HMDataType.WAYPOINT);
                HMDataCollectionParameters surveyParams = createDataParameters(HMDataType.SURVEY);
                dataCollection = new HMDataCollection(new HMDataCollectionParameters[]{waypointParams, surveyParams});
            }
            dataCollection.fetch(new HMDataCollection.DataFetchListener() {
                @Override
                public void onFetched(boolean hasData) {
                    // On no data, loadingData is cleared here. On data, it stays set until
                    // updateContentList has applied the rows.
                    endOfData = !hasData;
                    if (hasData) {
                        processData();
                    }
                    else {
                        loadingData = false;
                    }
                }
            });
        }
    }

    /**
     * Selects objects of the given type created by the profile's user, newest update first, 20 per
     * request.
     */
    private HMDataCollectionParameters createDataParameters(HMDataType type) {
        HMDataCollectionParameters params = new HMDataCollectionParameters();
        params.setType(type);
        params.addFilter("createdBy", userId);
        params.addSort("updatedAt", HMDataCollectionParameters.SortOrder.DESCENDING);
        params.setLimit(20);

        return params;
    }

    private void processData() {
        // Merges the two types into one order. Comparing obj2 to obj1 gives descending update
        // time, so the newest item comes first whatever its type.
        dataCollection.sort(new HMDataCollection.DataComparator() {
            @Override
            public int compare(HMDataObject obj1, HMDataObject obj2) {
                return obj2.getUpdateTime().compareTo(obj1.getUpdateTime());
            }
        });

        // The fetch callback is not bound to the UI thread, so the list update is posted to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateContentList();
            }
        });
    }

    private void updateContentList() {
        ListAdapter currentAdapter = contentListView.getAdapter();
        // The first page creates the adapter. Later pages rebuild the existing adapter's rows from
        // the whole collection and notify the list.
        if (currentAdapter == null) {
            UserContentListAdapter adapter = new UserContentListAdapter(this, R.layout.user_user_content_list_item,
                    dataCollection);
            contentListView.setAdapter(adapter);
        }
        else {
            UserContentListAdapter adapter = (UserContentListAdapter)currentAdapter;
            adapter.updateData(dataCollection);
            adapter.notifyDataSetChanged();
        }

        // Cleared only after the rows are in place, so a scroll-triggered loadData during the
        // rebuild is ignored.
        loadingData = false;
    }

    /**
     * If the cursor has no row, the name and bio views keep their previous text. The cursor is
     * closed either way.
     */
    private void loadUser() {
        if (!TextUtils.isEmpty(userId)) {
            checkUserRole();
            avatarImageView.setUserId(userId, 50d, 50d);
            Cursor c = Data.getInstance().getUser(userId);
            if (c.moveToFirst()) {
                nameText.setText(Data.getStringIfPresent(c, "name"));
                bioText.setText(Data.getStringIfPresent(c, "bio"));
            }
            c.close();
        }
    }

    /**
     * Checks the roles of the signed-in viewer, not of the profile shown, so the admin button
     * depends on who is looking.
     */
    private void checkUserRole() {
        JSONObject filter = new JSONObject();
        try {
            filter.put("id", currentUserId);
        }
        catch (Exception e) {
            HMDebugLog.d(UserActivity.class, "User role check exception", e, false);
        }

        // Hidden before each request, so it reappears only if this response lists "admin". A
        // failed request or a non-admin answer leaves it hidden.
        UserActivity.this.findViewById(R.id.user_user_admin).setVisibility(View.GONE);
        Client.getInstance().readObject("user", filter, new Client.SocketEventCallBack() {
            @Override
            public void onResult(boolean success, JSONObject response) {
                if (success && response != null) {
                    JSONArray users = response.optJSONArray("data");
                    if (users != null && users.length() > 0) {
                        // Only the first user in "data" is inspected.
                        JSONArray roles = users.optJSONObject(0).optJSONArray("roles");
                        if (roles != null && roles.length() > 0) {
                            for (int i = 0; i < roles.length(); i++) {
                                String role = roles.optString(i);
                                if (TextUtils.equals("admin", role)) {
                                    // The answer arrives on the socket thread; views change on the UI thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            UserActivity.this.findViewById(R.id.user_user_admin).setVisibility(View.VISIBLE);
                                        }
                                    });
                                    // Stops scanning the roles after the first "admin" match.
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        });

    }
}
