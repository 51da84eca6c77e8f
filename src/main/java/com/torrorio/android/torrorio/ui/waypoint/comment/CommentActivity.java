/*
 * Shows the comments of one waypoint as a chat-style list and lets the user post text comments. A
 * loader started in onCreate turns the waypoint's comment rows into loadedCommentList, and
 * refreshComment then posts a Runnable that copies those rows into commentList and either notifies
 * the existing adapter or creates it. CommentAdapter renders each row with the author's name,
 * avatar and time, plus either the comment text or its image, and opens the author's profile on
 * tap. The send button is enabled only while the entry has text; tapping it creates a comment
 * through Data, raises the waypoint's comment count and clears the entry, without touching the
 * list itself.
 */
package com.torrorio.android.torrorio.ui.waypoint.comment;

import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.Data;
import com.torrorio.android.torrorio.data.loaders.CommentLoader;
import com.torrorio.android.torrorio.data.loaders.WaypointLoader;
import com.torrorio.android.torrorio.tracking.Mixpanel;
import com.torrorio.android.torrorio.ui.HMActivity;
import com.torrorio.android.torrorio.ui.user.UserActivity;
import com.torrorio.android.torrorio.ui.views.HMAvatarImageView;
import com.torrorio.android.torrorio.ui.views.HMDateTimeTextView;
import com.torrorio.android.torrorio.ui.views.HMMessageImageView;
import com.torrorio.android.torrorio.ui.views.HMTitleBar;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Activity for the Comment to a waypoint
 */
public class CommentActivity extends HMActivity {
    private static String TAG = "CommentActivity";

    /**
     * Taken from the "waypointId" intent extra and may stay null. It is the loader's query key,
     * the waypoint of new comments, and an analytics property.
     */
    private String waypointId;

    /**
     * The adapter is built on this same list instance. The posted refresh clears and refills it in
     * place so notifyDataSetChanged sees the new rows. Assigning a new list would leave the adapter
     * showing the old one.
     */
    private ArrayList<ContentValues> commentList = new ArrayList<ContentValues>();

    /**
     * The latest loader result, replaced as a whole on each load and read later by the Runnable
     * that refreshComment posts.
     */
    private ArrayList<ContentValues> loadedCommentList = new ArrayList<ContentValues>();

    private HMTitleBar titleBar;
    private ListView messageListView;
    private EditText textEntry;
    private ImageView sendTextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.waypoint_waypoint_comment_comment);

        // Runs first because the loader and the send handler both read waypointId.
        this.parseData();

        sendTextButton = (ImageView) findViewById(R.id.waypoint_waypoint_comment_comment_button_send_text);
        textEntry = (EditText) findViewById(R.id.waypoint_waypoint_comment_comment_text_entry);
        messageListView = (ListView) findViewById(R.id.waypoint_waypoint_comment_comment_list);
        titleBar = (HMTitleBar) findViewById(R.id.waypoint_waypoint_comment_comment_title_bar);

        // Must follow the findViewById calls, since toggleSendButton and the listeners use
        // textEntry, sendTextButton, messageListView and titleBar.
        this.setUpUI();

        // Started after setUpUI so that messageListView is already assigned when a load finishes
        // and the refresh runs.
        startCommentLoader();
		
		JSONObject mixPanelProps = new JSONObject();
		try {
			// JSONObject.put declares JSONException; if it fails, the view event is still recorded
			// with whatever properties were set.
			mixPanelProps.put("Waypoint ID", waypointId);
		} catch (Exception e) {
		}
		Mixpanel.getInstance().recordEvent("View: Waypoint Comment", mixPanelProps);
    }

    private void startCommentLoader() {
        // restartLoader with id 0 drops any existing loader with that id and starts a fresh
        // CommentLoader for the current waypointId.
        this.getLoaderManager().restartLoader(0, null,
                new LoaderManager.LoaderCallbacks<Cursor>() {
                    @Override
                    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
                        return new CommentLoader(CommentActivity.this, waypointId);
                    }

                    @Override
                    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
						// Rows are collected into a new list, so each load replaces the rows instead
						// of appending duplicates.
						ArrayList<ContentValues> loaded = new ArrayList<ContentValues>();

                        // The cursor starts before the first row, so moveToNext visits every row
                        // in order; an empty cursor yields an empty list and clears the screen.
                        while (cursor.moveToNext()) {
                            String commentId = Data.getStringIfPresent(cursor, "_id");
                            String commentText = Data.getStringIfPresent(cursor, "text");
                            String imagePath = Data.getStringIfPresent(cursor, "image");
                            String localImagePath = Data.getStringIfPresent(cursor, "local_image_path");
                            String authorId = Data.getStringIfPresent(cursor, "created_by");
                            String time = Data.getStringIfPresent(cursor, "created_at");

                            ContentValues data = new ContentValues();
                            data.put("_id", commentId);
                            data.put("text", commentText);
                            data.put("image", imagePath);
                            data.put("local_image_path", localImagePath);
                            data.put("created_by", authorId);
                            data.put("created_at", time);

                            loaded.add(data);
                        }

                        // The whole reference is swapped, so the posted refresh reads one complete
                        // result and never a partly filled list.
                        loadedCommentList = loaded;
                        refreshComment();
                    }

                    @Override
                    public void onLoaderReset(Loader<Cursor> cursorLoader) {

                    }
                });
    }

    private void parseData() {
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            waypointId = bundle.getString("waypointId");
        }
    }

    private void setUpUI() {
        this.toggleSendButton();

        // Tapping the screen background hides the keyboard opened for textEntry.
        findViewById(android.R.id.content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(textEntry.getWindowToken(), 0);
            }
        });

        titleBar.setLeftButtonOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // With stacking from the bottom and normal transcript mode, short threads sit at the
        // bottom, and the list follows new rows only when it is already scrolled to the end.
        messageListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        messageListView.setStackFromBottom(true);

        // Only afterTextChanged does any work: every edit re-checks whether the send button should
        // be enabled.
        textEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                toggleSendButton();
            }
        });

        sendTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A text comment holds only the waypoint id and the entered text, with no image
                // path.
                ContentValues data = new ContentValues();
                data.put("waypoint", waypointId);
                data.put("text", textEntry.getText().toString());

                Data.getInstance().createComment(data);
                WaypointLoader.increaseCommentCount(waypointId);

                // Clearing the entry fires the TextWatcher, which disables and grays the send
                // button again.
                textEntry.setText("");
				
                Mixpanel.getInstance().recordEvent("Tap: Add Comment Button");
            }
        });
    }

    private void refreshComment() {
        // The list update happens inside the posted Runnable, not in onLoadFinished itself, so
        // commentList changes only when that Runnable runs.
        Application.getInstance().getDelayHandler().post(new Runnable() {
            @Override
            public void run() {
                // The first load creates the adapter over commentList. Later loads only notify it,
                // because the list is updated in place just before.
                commentList.clear();
                commentList.addAll(loadedCommentList);
                CommentAdapter adapter = (CommentAdapter) messageListView.getAdapter();
                if (adapter != null) {
                    Log.d(TAG, "Notify data change");
                    adapter.notifyDataSetChanged();
                } else {
                    Log.d(TAG, "New adapter");
                    adapter = new CommentAdapter(CommentActivity.this, commentList);
                    messageListView.setAdapter(adapter);
                }
            }
        });

    }

    /**
     * Passes 0 as the layout resource because getView always inflates its own row layout.
     */
    private class CommentAdapter extends ArrayAdapter<ContentValues> {
        public CommentAdapter(Context context, ArrayList<ContentValues> waypoints) {
            super(context, 0, waypoints);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            ContentValues data = getItem(position);

            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.waypoint_waypoint_comment_comment_list_entry, parent, false);
                // Attached only when a row is inflated; recycled rows keep this keyboard-hiding
                // listener.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(textEntry.getWindowToken(), 0);
                    }
                });
            }

            TextView userView = (TextView) convertView.findViewById(R.id.waypoint_waypoint_comment_comment_list_entry_user);
            TextView textView = (TextView) convertView.findViewById(R.id.waypoint_waypoint_comment_comment_list_entry_text);
            HMMessageImageView imageView = (HMMessageImageView) convertView.findViewById(R.id.waypoint_waypoint_comment_comment_list_entry_image);
            HMDateTimeTextView timeView = (HMDateTimeTextView) convertView.findViewById(R.id.waypoint_waypoint_comment_comment_list_entry_time);
            HMAvatarImageView avatarView = (HMAvatarImageView) convertView.findViewById(R.id.waypoint_waypoint_comment_comment_list_entry_avatar);

            String commentId = data.getAsString("_id");
            String text = data.getAsString("text");
            String imageUrl = data.getAsString("image");
            String localImageUrl = data.getAsString("local_image_path");
            String authorId = data.getAsString("created_by");
            String timeStr = data.getAsString("created_at");

            // Each bind runs a user query through getUserName, so the name reflects the stored
            // user at the time the row is drawn.
            String userName = getUserName(authorId);

            timeView.setTime(timeStr);
            timeView.setShowAgo(false);

            // Loads the author's avatar at 50 by 50.
            avatarView.setUserId(authorId, 50.0, 50.0);
            // The author id rides on the view's tag, and the click listener reads it back; a null
            // tag means no navigation.
            avatarView.setTag(authorId);
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Object obj = view.getTag();
                    if (obj != null) {
                        goToUser(obj.toString());
                    }
                }
            });
            userView.setText(userName);
            userView.setTag(authorId);
            userView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Object obj = view.getTag();
                    if (obj != null) {
                        goToUser(obj.toString());
                    }
                }
            });

            textView.setText(text);

            // A row shows its image when either the remote or the local path is set, otherwise its
            // text. For example, a camera comment with only local_image_path and no text shows as
            // an image, and the image view is given the comment id at 150 by 150.
            if (!TextUtils.isEmpty(imageUrl) || !TextUtils.isEmpty(localImageUrl)) {
                imageView.setActivity(CommentActivity.this);
                imageView.setMessageId(commentId, 150.0, 150.0);

                textView.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
            }

            return convertView;
        }

        private String getUserName(String userId) {
            String userName = "";
            Cursor cursor = Data.getInstance().getUser(userId);
            // An unknown author gives an empty name. The cursor is closed whether or not a row was
            // found.
            if (cursor.moveToFirst()) {
                userName = Data.getStringIfPresent(cursor, "name");
            }
            cursor.close();

            return userName;
        }

        private void goToUser(String userId) {
            // Opens the author's profile by passing the id as the "userId" extra.
            Intent intent = new Intent(getContext(), UserActivity.class);
            intent.putExtra("userId", userId);
            getContext().startActivity(intent);
        }
    }

    private void toggleSendButton() {
        // A fresh drawable is fetched on every call. When the entry is empty it is mutated before
        // the gray filter so the tint does not spread to other users of the same resource, and
        // when text is present it is left unfiltered and shows in its original color.
        Drawable d = getResources().getDrawable(
                R.drawable.ic_send_blue_icon);

        if (TextUtils.isEmpty(textEntry.getText())) {
            sendTextButton.setEnabled(false);
            d = d.mutate();
            d.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        } else {
            sendTextButton.setEnabled(true);
        }
        sendTextButton.setImageDrawable(d);
    }
}
