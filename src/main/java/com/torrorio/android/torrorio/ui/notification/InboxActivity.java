/*
 * Shows the notification inbox. It loads rows through a NotificationLoader keyed by the device id
 * and hands the cursor to an InboxAdapter. When a load finishes, the activity treats everything as
 * seen: it clears stored notifications in Data, clears the message list that Config accumulates,
 * and cancels all of the app's posted notifications. The title bar's left button behaves like the
 * back button.
 */
package com.torrorio.android.torrorio.ui.notification;

import android.app.ActionBar;
import android.app.LoaderManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.Data;
import com.torrorio.android.torrorio.data.loaders.NotificationLoader;
import com.torrorio.android.torrorio.tracking.Mixpanel;
import com.torrorio.android.torrorio.ui.HMActivity;
import com.torrorio.android.torrorio.ui.views.HMTitleBar;

@SuppressWarnings("unchecked")
public class InboxActivity extends HMActivity implements LoaderManager.LoaderCallbacks<Cursor> {
  private static final String TAG = "InboxActivity";
  /**
   * Created in onCreate, before the loader starts in onStart, so onLoadFinished always finds it
   * set.
   */
  private InboxAdapter adapter;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.notification_inbox);

    ActionBar bar = getActionBar();
    if (bar != null) {
      bar.setTitle(R.string.notification_inbox_title);
    }
    adapter = new InboxAdapter(this);
    ListView listView = (ListView) findViewById(R.id.notification_inbox_list);
    listView.setAdapter(adapter);

    HMTitleBar titleBar = (HMTitleBar) findViewById(R.id.notification_inbox_title_bar);
    titleBar.setLeftButtonOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
    Mixpanel.getInstance().recordEvent("View: Notification Inbox");
  }

  @Override
  public void onStart() {
    super.onStart();
    // restartLoader, unlike initLoader, drops any previous loader, so each return to the
    // foreground queries again.
    getLoaderManager().restartLoader(0, null, this);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    Log.d(TAG, "onCreateLoader");
    // The id and args are ignored because only loader 0 is ever started.
    return new NotificationLoader(this, Config.getInstance().getDeviceId());
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader,  Cursor data) {
    Log.d(TAG, "onLoadFinished, cursor size " + data.getCount());
    // swapCursor hands back the old cursor without closing it and leaves that to the loader.
    adapter.swapCursor(data);
    // Clearing runs after every finished load, so an entry counts as read once the inbox has
    // loaded it.
    Data.getInstance().clearAllNotifications();
    Config config = Config.getInstance();
    config.clearNotificationMessages();
    
    NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.cancelAll();
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // Drops the adapter's reference so it stops reading a cursor the loader is about to release.
    adapter.swapCursor(null);
  }
}
