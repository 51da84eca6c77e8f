/*
 * Keeps one process-wide Socket.io connection and moves the app's data through it. A count of
 * users starts the connection on the first addUser and posts a delayed stop after the last
 * removeUser. Starting resolves the server address, either from a configured custom host and port
 * or from an HTTP lookup, then connects and authenticates with stored credentials. After
 * authentication it registers the device, sends every active loader's subscriptions, drains
 * locally queued changes one row at a time, and replays pending place-proxy requests. Server
 * pushes and subscription deltas are stored through HMLoader's static handlers, and active loaders
 * whose filters match are told their content changed.
 */
package com.torrorio.android.torrorio.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Ack;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.loaders.CommentLoader;
import com.torrorio.android.torrorio.data.loaders.DroneLoader;
import com.torrorio.android.torrorio.data.loaders.FavoriteLoader;
import com.torrorio.android.torrorio.data.loaders.GeoBubbleLoader;
import com.torrorio.android.torrorio.data.loaders.HMLoader;
import com.torrorio.android.torrorio.data.loaders.IssueLoader;
import com.torrorio.android.torrorio.data.loaders.LaunchPointLoader;
import com.torrorio.android.torrorio.data.loaders.NotificationLoader;
import com.torrorio.android.torrorio.data.loaders.PlaceCommentLoader;
import com.torrorio.android.torrorio.data.loaders.PlaceLoader;
import com.torrorio.android.torrorio.data.loaders.RegionLoader;
import com.torrorio.android.torrorio.data.loaders.SurveyLoader;
import com.torrorio.android.torrorio.data.loaders.UserLoader;
import com.torrorio.android.torrorio.data.loaders.WaypointLoader;
import com.torrorio.android.torrorio.debug.HMDebugLog;
import com.torrorio.android.torrorio.ui.login.AuthenticationActivity;
import com.torrorio.android.torrorio.utils.LocationUtils;

import java.io.File;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton whose instance exists only after makeInstance runs; getInstance returns null before
 * that. Socket callbacks arrive on library threads, and many of them post their work to the
 * application's delay handler before touching the fields below.
 */
@SuppressWarnings("unused")
public class Client {

	/**
	 * Milliseconds removeUser waits after the count reaches zero before closing the socket; a
	 * startSocket inside that window cancels the pending stop and keeps the live connection.
	 */
	private static final long DISCONNECT_DELAY = 5000;
	private static final String TAG = "Client";
	/**
	 * Milliseconds between failed attempts to resolve the socket address; the retry loop in
	 * restartGetSocketIOURL uses it.
	 */
	private static final long GET_SOCKET_IO_URL_RETRY_DELAY = 5000;
	/**
	 * Milliseconds after a failed image upload before the in-flight row is released and the queue
	 * is restarted.
	 */
	private static final long IMAGE_UPLOAD_RETRY_DELAY = 5000;
	/**
	 * Initial timeout in milliseconds for the address lookup; with zero Volley retries each lookup
	 * is a single attempt, and retrying is left to restartGetSocketIOURL.
	 */
	private static final int HTTP_CONNECT_RETRY_TIME = 2000;

	/**
	 * Connection stages in the order they are normally reached; only AUTHENTICATED lets
	 * startCreateQueue send rows and gcmTokenAvailable send the device record.
	 */
	public enum State {
		OFFLINE,
		GETTING_URL,
		CONNECTING,
		CONNECTED,
		AUTHENTICATED
	}

	/**
	 * Set by makeInstance; calling it again replaces the reference with a new Client.
	 */
	private static Client instance = null;

	/**
	 * Number of callers holding the connection open; addUser and removeUser must be balanced, and
	 * restart resets it to zero.
	 */
	private int users = 0;
	/**
	 * Pending address lookup, kept so stopSocket can cancel it; null when no lookup is in flight.
	 */
	private StringRequest urlRequest = null;
	/**
	 * Volley queue shared by the address lookup and the image loader.
	 */
	private RequestQueue requestQueue;
	private ImageLoader imageLoader;
	/**
	 * Current socket, or null after stopSocket; a disconnect event leaves it set, so emits still
	 * go to it while it reconnects.
	 */
	private Socket socket = null;
	/**
	 * Starts null until the first stopSocket or address lookup; written both from the delay
	 * handler and directly from socket listener threads.
	 */
	public State state;
	/**
	 * Last delayed stop posted by removeUser; it is only ever assigned, so once set it stays
	 * non-null and later startSocket calls always remove it from the handler.
	 */
	private Runnable stopRunnable = null;
	/**
	 * Loaders with live subscriptions; every iteration and change synchronizes on the list itself
	 * because subscription acks walk it from socket threads.
	 */
	private final List<HMLoader> activeLoaders = new LinkedList<HMLoader>();

	/**
	 * Next queue_slot number to hand out; starts one above the highest slot already stored so new
	 * changes sort after rows queued before the process started.
	 */
	private int createSlot;
	/**
	 * True when the chosen row has a positive remove column, which makes modifyObjectOnServer send
	 * a delete instead of a create or update.
	 */
	private Boolean activeRemove;
	/**
	 * Server-side type name sent in the message, which can differ from the local table name, e.g.
	 * "placeComment" against table "place_comment".
	 */
	private String activeCreateType;
	private String activeCreateTable;
	/**
	 * Local _id of the row being sent; HMLoader.isLocalId on it decides between create and update.
	 */
	private String activeCreateLocalId;
	/**
	 * Non-null while a row is being uploaded or sent; startCreateQueue refuses to pick another row
	 * until it is cleared, so at most one change is in flight.
	 */
	private JSONObject activeCreate = null;
	/**
	 * Column holding the local path of an image still to upload; null for types with no image.
	 */
	private String activeCreateFilePathColumn;
	/**
	 * Column that receives the uploaded image URL, both in the outgoing JSON and in the local row.
	 */
	private String activeCreateFileColumn;
	private String activeCreateFilePath;

    /**
     * Results for authenticate; every outcome that reaches the callback is posted to the delay
     * handler.
     */
    public interface AuthenticateCallback {
        void onSuccess();
        void onFailure();
    }

    /**
     * reasonStringId is an Android string resource id to show on failure.
     */
    public interface CreateUserCallback {
        void onSuccess();
        void onFailure(int reasonStringId);
    }

	/**
	 * Must run before anything uses getInstance; a second call builds a fresh client with its own
	 * request queue and count of users.
	 */
	public static void makeInstance(Context context) {
		instance = new Client(context);
	}

	public static Client getInstance() {
		return instance;
	}

	/**
	 * The Volley queue backs both the address lookup and the image loader, whose bitmaps go in an
	 * in-memory LRU cache; the slot counter reads stored rows, so the database must be usable at
	 * construction.
	 */
	public Client(Context context) {
		requestQueue = Volley.newRequestQueue(context);
		imageLoader = new ImageLoader(requestQueue, new BitmapLruCache());
		createSlot = HMLoader.getHighestSlot() + 1;
	}

	/**
	 * Only the transition from zero to one starts the socket; e.g. two screens calling addUser in
	 * turn start it once.
	 */
	public void addUser() {
		if (users++ == 0) {
			startSocket();
		}
	}

	/**
	 * On reaching zero, the device record with the latest location is sent while the socket is
	 * still open, then the close is delayed. An extra removeUser drops the count below zero, after
	 * which the next addUser only brings it back to zero without starting anything.
	 */
	public void removeUser() {
		if (--users == 0) {
			sendDevice();			// tell the server the last location
			stopRunnable = new Runnable() {
				@Override
				public void run() {
					stopSocket();
				}
			};
			Application.getInstance().getDelayHandler().postDelayed(stopRunnable, DISCONNECT_DELAY);
		}
	}

	/**
	 * Drops every counted user, closes the connection at once, and one second later counts a
	 * single user again, which runs a full reconnect from the address lookup onward.
	 */
	public void restart() {
		users = 0;
		stopSocket();
		Application.getInstance().getDelayHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				addUser();
			}
		}, 1000);
	}

	/**
	 * A pending delayed stop means the connection is being kept for reuse: the stop is cancelled
	 * and an existing socket is kept. Without a socket, everything is reset and the address lookup
	 * starts over.
	 */
	public void startSocket() {
		HMDebugLog.d(TAG, "startSocket");
		if (stopRunnable != null) {							// we've already started
			Application.getInstance().getDelayHandler().removeCallbacks(stopRunnable);
			if (socket != null) {							// if the socket is connected and gone idle
				return;
			}
		}
		// Closing first cancels any old lookup and socket and sets OFFLINE, which is what lets
		// getSocketIOURL pass its guard.
		stopSocket();										// startup
		getSocketIOURL();
	}

	/**
	 * Does nothing while a lookup is already running. A configured host and port take priority;
	 * otherwise it fetches the configured HTTP URL and reads data.server from a reply such as
	 * {"status":"success","data":{"server":...}}.
	 */
	private void getSocketIOURL() {
		if (state != State.GETTING_URL) {
			state = State.GETTING_URL;
			HMDebugLog.d(TAG, "getting socket URL");
			final String socketUrl = Config.getInstance().getCustomSocketUrl();
			final int socketPort = Config.getInstance().getCustomSocketPort();
			HMDebugLog.d(TAG, socketUrl +":" + socketPort);
			// Both parts are required: a host with port 0 falls through to the HTTP lookup.
			if (!TextUtils.isEmpty(socketUrl) && socketPort > 0) {
				// When LocalNetwork rejects the address, the flow enters the retry loop instead of
				// connecting.
				if (!LocalNetwork.getInstance().setSocketUrl(socketUrl+":"+socketPort)) {
					urlRequest = null;
					restartGetSocketIOURL();
				} else {
					startSocketIO(socketUrl+":"+socketPort);
					HMDebugLog.d(TAG, "Using custom socket setting: "+socketUrl+":"+socketPort);
				}
			} else {
				urlRequest = new StringRequest(Request.Method.GET, Config.getInstance().getHttpUrl(),
						new Response.Listener<String>() {
							@Override
							public void onResponse(String s) {
								try {
									urlRequest = null;
									// Everything below that does not return ends in the retry at
									// the bottom, whether the status is wrong, data or server is
									// missing, or the body is not valid JSON.
									JSONObject response = new JSONObject(s);
									HMDebugLog.d(TAG, "socket URL response " + response);
									if (TextUtils.equals(response.optString("status"), "success")) {
										JSONObject data = response.optJSONObject("data");
										if (data != null) {
											final String url = data.optString("server");
											if (!TextUtils.isEmpty(url)) {
												// A reply that arrives after the state has moved on,
												// for example after stopSocket, is dropped without
												// connecting.
												if (state == State.GETTING_URL) {
													// Connecting is posted to the delay handler rather
													// than done inside the Volley listener.
													Application.getInstance().getDelayHandler().post(
															new Runnable() {
																@Override
																public void run() {
																	if (!LocalNetwork.getInstance().setSocketUrl(url)) {
																		urlRequest = null;
																		restartGetSocketIOURL();
																	} else {
																		startSocketIO(url);
																	}
																}
															}
													);
												}
												// Any non-empty server address ends here without
												// scheduling a retry, even when the state check
												// above dropped it.
												return;
											}
										}
									}
									HMDebugLog.e(TAG, "failure getting URL");
								} catch (JSONException e) {
									HMDebugLog.e(TAG, "JSON error " + e);
								}
								restartGetSocketIOURL();
							}
						},
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError volleyError) {
								HMDebugLog.e(TAG, "socket URL request error: " + volleyError.toString());
								urlRequest = null;
								restartGetSocketIOURL();
							}
						}
				);
				// One attempt with a 2000 ms timeout and no backoff; repeated attempts come from
				// restartGetSocketIOURL.
				urlRequest.setRetryPolicy(new DefaultRetryPolicy(HTTP_CONNECT_RETRY_TIME, 0, 1));
				requestQueue.add(urlRequest);
			}
		}
	}

	/**
	 * After 5000 ms, retries only if still GETTING_URL; a stopSocket or a successful connect in
	 * the meantime changes the state and ends the loop. Setting OFFLINE first is what lets
	 * getSocketIOURL pass its own guard.
	 */
	private void restartGetSocketIOURL() {
		Application.getInstance().getDelayHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (state != State.GETTING_URL) {
					return;
				}
				state = State.OFFLINE;
				getSocketIOURL();
			}
		}, GET_SOCKET_IO_URL_RETRY_DELAY);
	}

	/**
	 * Sets CONNECTING, registers every listener and starts the connection; the connect, create,
	 * update and delete handlers post their work to the delay handler, while the disconnect,
	 * error, timeout and reconnecting handlers write state directly on the socket thread.
	 */
	private void startSocketIO(String url) {
		HMDebugLog.d(TAG, "startSocketIO(" + url + ")");
		state = State.CONNECTING;
		try {
			// A row that was in flight on an earlier socket is released; it is still queued in the
			// database, so it is picked again once the new connection authenticates.
			stopCreateQueue();
			socket = IO.socket(url);
			// Captured so a connect event that is still queued after this socket was replaced can
			// be recognised and dropped.
			final Socket connecting = socket;
			socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
				@Override
				public void call(Object ... args) {
					HMDebugLog.d(TAG, "connect to Socket.io");
					Application.getInstance().getDelayHandler().post(
							new Runnable() {
								@Override
								public void run() {
									// A connect posted before this socket was stopped is dropped.
									if (socket != connecting) {
										return;
									}
									// With no arguments authenticate uses the stored credentials,
									// and when none are stored it still starts loaders and place
									// proxies.
									state = State.CONNECTED;
									authenticate(null);
								}
							}
					);
				}
			}).on(Socket.EVENT_RECONNECT, new Emitter.Listener() {
				@Override
				public void call(Object ... args) {
				 	HMDebugLog.d(TAG, "reconnected");
				}
			}).on(Socket.EVENT_RECONNECTING, new Emitter.Listener() {
				@Override
				public void call(Object ... args) {
				 	HMDebugLog.d(TAG, "reconnecting");
					// While reconnecting, authenticate does nothing and the queue cannot start
					// until a new connect sets CONNECTED.
					state = State.CONNECTING;
				}
			}).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
				@Override
				public void call(Object ... args) {
					// Only the state changes here; the socket field stays set.
					state = State.OFFLINE;
					HMDebugLog.d(TAG, "disconnect from Socket.io");
				}
			}).on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
				@Override
				public void call(Object ... args) {
					state = State.OFFLINE;
					// args[0] is whatever error object the library passes with the event.
					HMDebugLog.d(TAG, "connect error from Socket.io:" + args[0]);
				}
			}).on(Socket.EVENT_CONNECT_TIMEOUT, new Emitter.Listener() {
				@Override
				public void call(Object ... args) {
					state = State.OFFLINE;
					HMDebugLog.d(TAG, "connect timeout from Socket.io");
				}
			}).on(Socket.EVENT_ERROR, new Emitter.Listener() {
				@Override
				public void call(Object ... args) {
					HMDebugLog.d(TAG, "error from Socket.io: " + args[0]);
				}
			}).on("create", new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					// Server pushes carry a {type, object} payload; the cast assumes a JSONObject,
					// and handling is posted so the store and loader updates run on the delay
					// handler.
					final JSONObject arg = (JSONObject)args[0];
					HMDebugLog.d(TAG, "create event" + arg);
					Application.getInstance().getDelayHandler().post(
							new Runnable() {
								@Override
								public void run() {
									onCreateEvent(arg);
								}
							}
					);

				}
			}).on("update", new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					final JSONObject arg = (JSONObject)args[0];
					HMDebugLog.d(TAG, "update event" + arg);
					Application.getInstance().getDelayHandler().post(
							new Runnable() {
								@Override
								public void run() {
									onUpdateEvent(arg);
								}
							}
					);
				}
			}).on("delete", new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					final JSONObject arg = (JSONObject)args[0];
					HMDebugLog.d(TAG, "delete event" + arg);
					Application.getInstance().getDelayHandler().post(
							new Runnable() {
								@Override
								public void run() {
									onDeleteEvent(arg);
								}
							}
					);
				}
			})
			;
			// connect returns at once; the outcome arrives through the listeners registered above.
			socket.connect();
			HMDebugLog.d(TAG, "past connect");

		} catch (URISyntaxException e) {
			HMDebugLog.e(TAG, "startSocket error "+e);
		}
	}

	/**
	 * Can be called in any state: it releases the in-flight row, cancels a pending lookup, closes
	 * the socket and sets OFFLINE. It does not change the user count or a pending delayed stop,
	 * and any retry runnable already posted will see OFFLINE and exit.
	 */
	public void stopSocket() {
		if (state != State.OFFLINE) {
			HMDebugLog.d(TAG, "stopSocket");
		}
		stopCreateQueue();
		if (urlRequest != null) {
			urlRequest.cancel();
		}
		urlRequest = null;
		if (socket != null) {
			// Listeners are removed before closing, so events raised by the close do not reach the
			// handlers above.
			socket.off();
			socket.close();
			socket = null;
		}
		state = State.OFFLINE;
	}

	/**
	 * Uses the stored id and access token.
	 */
	public void authenticate(AuthenticateCallback callback) {
		authenticate(null, null, callback);
	}

	/**
	 * Acts only when CONNECTED with a socket; in any other state it returns without calling the
	 * callback. Blank arguments fall back to the stored id and access token. Success needs an ack,
	 * status "success" and at least one user in data; the first user is stored and the state
	 * becomes AUTHENTICATED.
	 */
	public void authenticate(String id, String access, final AuthenticateCallback callback) {
		if (state == State.CONNECTED && socket != null) {
			if (TextUtils.isEmpty(id)) {
				id = Config.getInstance().getUserId();
			}
			if (TextUtils.isEmpty(access)) {
				access = Config.getInstance().getUserAccess();
			}
			// With either credential missing, this is the signed-out path below, which sends
			// subscriptions and proxy requests but never runs the create queue.
			if (id != null && access != null) {
				try {
					JSONObject params = new JSONObject();
					JSONObject collection = new JSONObject();
					collection.put("type", "user");

					JSONObject filter = new JSONObject();
					filter.put("id", id);
					filter.put("access", access);
					collection.put("filter", filter);
					params.put("collection", collection);

					emitRead(params, new SocketEventCallBack() {
						@Override
						public void onResult(boolean success, JSONObject result) {
							HMDebugLog.d(AuthenticationActivity.class, "" + result);
							if (success && result != null) {
								JSONArray list = result.optJSONArray("data");
								if (list != null && list.length() >= 1 &&
										TextUtils.equals(result.optString("status"), "success")) {
									// A JSONException while preparing the user record is only
									// logged, and the callback is not called.
									try {
										final JSONObject user = list.optJSONObject(0);
										user.put("updatedAt", Data.millisecondsToHMDate(0));
										Application.getInstance().getDelayHandler().post(
											new Runnable() {
												@Override
												public void run() {
													// The user row is written before the state changes,
													// so startAuthenticatedActivities and the callback
													// run with the user already stored.
													HMLoader.onCreateEvent("user", user);
													state = State.AUTHENTICATED;
													startAuthenticatedActivities();
													if (callback != null) {
														callback.onSuccess();
													}
												}
											}
										);

									} catch (JSONException e) {
										HMDebugLog.e(TAG, "JSON error "+e);
									}
								} else if (callback != null) {
									Application.getInstance().getDelayHandler().post(
										new Runnable() {
											@Override
											public void run() {
												callback.onFailure();
											}
										}
									);
								}
							} else if (callback != null) {
								Application.getInstance().getDelayHandler().post(
									new Runnable() {
										@Override
										public void run() {
											callback.onFailure();
										}
									}
								);
							}
						}
					});

				} catch (JSONException e) {
					// Building the request failed, so nothing was sent; failure is still reported
					// on the delay handler.
					HMDebugLog.e(Client.class, "Authentication error: " + e);
					if (callback != null) {
						Application.getInstance().getDelayHandler().post(
							new Runnable() {
								@Override
								public void run() {
									callback.onFailure();
								}
							}
						);
					}
				}
			} else {
				// Signed out: what was asked for before the socket existed goes out now.
				startActiveLoaders();
				startGooglePlaceProxies();
			}
		}
	}

	/**
	 * Called only after AUTHENTICATED is set, which startCreateQueue requires; the device is sent
	 * first, then subscriptions, then the first queued change, then any pending proxy requests.
	 */
	private void startAuthenticatedActivities() {
		sendDevice();
		startActiveLoaders();
		startCreateQueue();
		startGooglePlaceProxies();
	}

	public Socket getSocket() {
		return socket;
	}

	public State getState() {
		return state;
	}

	/**
	 * A push token that arrives after authentication is sent here; one already present is sent by
	 * startAuthenticatedActivities.
	 */
	public void gcmTokenAvailable() {
		if (state == State.AUTHENTICATED) {
			sendDevice();
		}
	}

	/**
	 * Sends nothing unless there is a stored user id, a push token and a socket. With no stored
	 * device id it emits "create", otherwise "update" with that id; a successful reply stores
	 * data.id as the device id so later calls update the same record.
	 */
	private void sendDevice() {
		Config config = Config.getInstance();
		if (!TextUtils.isEmpty(config.getUserId())) {
			String gcmToken = config.getGCMToken();
			if (gcmToken != null && socket != null) {
				try {
					JSONObject message = new JSONObject();
					JSONObject object = new JSONObject();
					object.put("user", config.getUserId());
					object.put("pushToken", gcmToken);
					object.put("os", "Android v"+Build.VERSION.RELEASE);
					object.put("model", Config.getPhoneModel());

					Context context = Application.getInstance().getApplicationContext();
					PackageManager pm = context.getPackageManager();
					String packageName = context.getPackageName();
					int flags = 0;
					try {
						object.put("appVersion", pm.getPackageInfo(packageName, flags).versionName+
								" ("+pm.getPackageInfo(packageName, flags).versionCode+")");
					} catch (PackageManager.NameNotFoundException e) {
						HMDebugLog.e(TAG, "couldn't get version info " + e);
					}

					// Filled in place by LocationUtils.getLastGpsLocation; the three values are
					// sent in the same order as a JSON array.
					double tempLocation[] = new double[3];
					LocationUtils.getLastGpsLocation(tempLocation);
					JSONArray lastLocation = new JSONArray();
					lastLocation.put(0, tempLocation[0]);
					lastLocation.put(1, tempLocation[1]);
					lastLocation.put(2, tempLocation[2]);
					object.put("lastLocation", lastLocation);

					final boolean creation;
					String deviceID = config.getDeviceId();
					if (deviceID == null) {
						creation = true;
					} else {
						object.put("id", deviceID);
						creation = false;
					}
					message.put("type", "device");
					message.put("object", object);
					HMDebugLog.d(TAG, "creating/updating device " + message);
					// The ack handler posts to the delay handler before touching Config; a JSON
					// error while building the message means nothing is sent.
					socket.emit(creation ? "create" : "update", message, new Ack() {
						@Override
						public void call(Object... args) {
							final JSONObject created = (JSONObject)args[0];
							HMDebugLog.d(TAG, "created/updated device " + created);
							Application.getInstance().getDelayHandler().post(
									new Runnable() {
										@Override
										public void run() {
											if (TextUtils.equals(created.optString("status"), "success")) {
												JSONObject data = created.optJSONObject("data");
												if (data != null) {
													Config.getInstance().setDeviceId(data.optString("id"));
												} else {
													HMDebugLog.e(TAG, "couldn't get created device ID");
												}
											} else {
												HMDebugLog.e(TAG, "create device failed: " +
														created.optString("errorCode") + " [" +
														created.optString("error") + "]");
											}
										}
									}
							);
						}
					});
				} catch (JSONException e) {
					HMDebugLog.e(TAG, "JSON error " + e);
				}
			}
		}
	}

	/**
	 * Without a socket the failure callback runs at once on the caller's thread. Otherwise a user
	 * with the given phone number is created, and success needs status "success" plus a data
	 * object; every failed reply reports the same string. A JSONException while building the
	 * message is only logged, with no callback.
	 */
	public void createUser(String phoneNumber, final CreateUserCallback callback) {
		if (socket == null) {
			callback.onFailure(R.string.login_enter_phone_no_net_text);
		} else {
			try {
				JSONObject object = new JSONObject();
				object.put("phone", phoneNumber);
				JSONObject message = new JSONObject();
				message.put("type", "user");
				message.put("object", object);
				HMDebugLog.d(TAG, "creating user " + message);
				socket.emit("create", message, new Ack() {
					@Override
					public void call(Object... args) {
						final JSONObject created = (JSONObject)args[0];
						HMDebugLog.d(TAG, "created user " + created);
						Application.getInstance().getDelayHandler().post(
								new Runnable() {
									@Override
									public void run() {
										if (TextUtils.equals(created.optString("status"), "success")) {
											JSONObject data = created.optJSONObject("data");
											if (data != null) {
												callback.onSuccess();
												return;
											} else {
												HMDebugLog.e(TAG, "couldn't get created user ID");
											}
										} else {
											HMDebugLog.e(TAG, "create user failed: " +
													created.optString("errorCode") + " [" +
													created.optString("error") + "]");
										}
										callback.onFailure(R.string.login_enter_phone_no_net_text);
									}
								}
						);
					}
				});
			} catch (JSONException e) {
				HMDebugLog.e(TAG, "JSON error " + e);
			}
		}
	}

	/**
	 * Resends subscriptions for every registered loader, e.g. after a new connection
	 * authenticates; the list lock is held while the emits are issued.
	 */
	private void startActiveLoaders() {
		synchronized (activeLoaders) {
			for (HMLoader loader : activeLoaders) {
				startSubscription(loader);
			}
		}
	}

	/**
	 * The loader is marked loading and registered before sending, so with no socket it simply
	 * waits until startActiveLoaders sends its subscriptions after connecting.
	 */
	public void subscribe(HMLoader loader) {
		synchronized (activeLoaders) {
			loader.setLoading(true);
			activeLoaders.add(loader);
		}
		startSubscription(loader);
	}

	/**
	 * Emits one "deltaSubscribeTree" per subscription. The last flag comes from the array index,
	 * not from arrival order: with three subscriptions, the ack for index 2 passes true, even if
	 * index 0 answers later. A failed reply is treated as an empty array so loading can still end.
	 */
	private void startSubscription(final HMLoader loader) {
		final JSONObject subscriptions[] = loader.getSubscriptions();
		if (socket != null && subscriptions != null) {
			final int subscriptionCount = subscriptions.length;
			for (int i=0; i<subscriptions.length; i++) {
				JSONObject subscribe = subscriptions[i];
				final String subId = subscribe.optString("subscriptionId");
				HMDebugLog.d(TAG, "deltaSubscribing ("+subId+") "+subscribe);
				final int index = i;
				socket.emit("deltaSubscribeTree", subscribe, new Ack() {
					@Override
					public void call(Object... args) {
						final JSONObject response = (JSONObject) args[0];
						HMDebugLog.d(TAG, "deltaSubscribe ("+subId+") returned " + response);
						JSONArray subscriptionData = null;
						if (TextUtils.equals(response.optString("status"), "success")) {
							subscriptionData = response.optJSONArray("data");
						}
						if (subscriptionData == null) {
							subscriptionData = new JSONArray();
						}
						processInitialSubscriptionTreeData(subscriptionData, loader,
								index+1 == subscriptionCount);
					}
				});
			}
		}
	}

	// this is called from an arbitrary thread
	private void processInitialSubscriptionTreeData(JSONArray subscriptionData,
													final HMLoader loader,
													boolean lastSubscription) {
		// Each delta is stored, and every other active loader whose filter matches it is
		// collected; the subscribing loader is left out because it is refreshed below anyway.
		final Set<HMLoader> loadersToUpdate = new HashSet<HMLoader>();

		// create a set of loaders that need to update
		for (int i=0; i<subscriptionData.length(); i++) {
			JSONObject delta = subscriptionData.optJSONObject(i);
			if (delta != null) {
				if (processSubscriptionData(delta)) {
					String type = delta.optString("type");
					JSONObject object = delta.optJSONObject("object");
					synchronized (activeLoaders) {
						for (HMLoader l : activeLoaders) {
							if (l != loader && l.passesFilter(type, object)) {
								loadersToUpdate.add(l);
							}
						}
					}
				}
			}
		}
		// The transaction queue is executed once, after every delta in this reply has been handed
		// to HMLoader.
		HMDatabaseTransactionQueue.getInstance().execute();
		// Only the reply for the last subscription index posts a refresh; loaders collected while
		// handling earlier replies are not used.
		if (lastSubscription && loader != null) {
			Application.getInstance().getDelayHandler().post(new Runnable() {
				@Override
				public void run() {
					loader.setLoading(false);
					loader.onContentChanged();
					for (HMLoader l : loadersToUpdate) {
						l.onContentChanged();
					}
				}
			});
		}
	}

	/**
	 * Dispatches on the delta's action. optString returns empty strings rather than null, so the
	 * result depends only on object being present; an unknown action returns true while changing
	 * nothing.
	 */
	public boolean processSubscriptionData(JSONObject delta) {
		boolean goodDelta = false;
		if (delta != null) {
			final String action = delta.optString("action");
			final String type = delta.optString("type");
			JSONObject object = delta.optJSONObject("object");
			if (action != null && type != null && object != null) {
				if (TextUtils.equals(action, "create")) {
					HMLoader.onCreateEvent(type, object, false);
				} else if (TextUtils.equals(action, "update")) {
					HMLoader.onUpdateEvent(type, object, false);
				} else if (TextUtils.equals(action, "delete")) {
					HMLoader.onDeleteEvent(type, object, false);
				}
				goodDelta = true;
			}
		}
		return goodDelta;
	}

	/**
	 * A loader that is not registered is ignored. For a registered one, each unsubscribe message
	 * is emitted with no ack; with no socket it is only removed from the list.
	 */
	public void unsubscribe(HMLoader loader) {
		if (activeLoaders.contains(loader)) {
			synchronized (activeLoaders) {
				activeLoaders.remove(loader);
			}
			if (socket != null) {
				JSONObject unsubscribes[] = loader.getUnsubscribes();
				for (int i=0; i<unsubscribes.length; i++) {
					JSONObject unsubscribe = unsubscribes[i];
					HMDebugLog.d(TAG, "unsubscribing " + unsubscribe.optString("subscriptionId"));
					socket.emit("unsubscribe", unsubscribe);
				}
			}
		}
	}

	// call this to do a local (i.e., not server-invoked) onContentChanged()
	public void localFilterCheck(String type, ContentValues values) {
		// Runs on the caller's thread while holding the list lock, so loaders' onContentChanged is
		// called from there.
		synchronized (activeLoaders) {
			for (HMLoader loader : activeLoaders) {
				if (loader.passesLocalFilter(type, values)) {
					HMDebugLog.d(TAG, "local filter content change for type " + type);
					loader.onContentChanged();
				}
			}
		}
	}

	/**
	 * Stores the pushed object through HMLoader, then refreshes each active loader whose filter
	 * accepts it; a missing object is passed along as null. Also used to apply the result of a
	 * local create.
	 */
	private void onCreateEvent(JSONObject create) {
		String type = create.optString("type");
		JSONObject object = create.optJSONObject("object");
		HMLoader.onCreateEvent(type, object);
		// check active loaders to see if they must be updated
		synchronized (activeLoaders) {
			for (HMLoader loader : activeLoaders) {
				if (loader.passesFilter(type, object)) {
					loader.onContentChanged();
				}
			}
		}
	}

	/**
	 * Same flow as onCreateEvent for updates; also applies the server copy returned after a queued
	 * update.
	 */
	private void onUpdateEvent(JSONObject update) {
		String type = update.optString("type");
		JSONObject object = update.optJSONObject("object");
		HMLoader.onUpdateEvent(type, object);
		// check active loaders to see if they must be updated
		synchronized (activeLoaders) {
			for (HMLoader loader : activeLoaders) {
				if (loader.passesFilter(type, object)) {
					loader.onContentChanged();
				}
			}
		}
	}

	/**
	 * Same flow for deletions; also applies the server reply after a queued delete.
	 */
	private void onDeleteEvent(JSONObject delete) {
		String type = delete.optString("type");
		JSONObject object = delete.optJSONObject("object");
		HMLoader.onDeleteEvent(type, object);
		// check active loaders to see if they must be updated
		synchronized (activeLoaders) {
			for (HMLoader loader : activeLoaders) {
				if (loader.passesFilter(type, object)) {
					loader.onContentChanged();
				}
			}
		}
	}

	/**
	 * Post-increment, so each call returns a distinct, rising slot; e.g. with 7 as the highest
	 * stored slot the calls return 8, 9, 10.
	 */
	public int getNextCreateSlot() {
		return createSlot++;
	}

	/**
	 * Sends at most one queued local change at a time. While activeCreate is set, or before
	 * authentication, this returns at once. Every finished or abandoned send clears activeCreate
	 * and calls back here, so the queue drains one row after another. Image uploads create rows
	 * on their own threads, so the pick is synchronized.
	 */
	public synchronized void startCreateQueue() {
		if (activeCreate == null && state == State.AUTHENTICATED) {
			// Chooses the row with the smallest queue_slot across all tables: a table's top row
			// replaces the current choice only when its slot is strictly smaller, so on a tie the
			// table checked earlier wins. E.g. waypoint at slot 5, comment at 3 and place at 3
			// picks the comment.
			int maxCreateSlot = Integer.MAX_VALUE;
			// Reset before the search; only tables from favorite onward read their remove column,
			// so waypoint, notification, comment, user, place and placeComment rows are always
			// created or updated.
			activeRemove = false;
			Cursor cursor = WaypointLoader.getCreateQueueTop();
			// Only the first row of each cursor is examined; the first table needs no slot
			// comparison because the limit still holds Integer.MAX_VALUE.
			if (cursor.moveToNext()) {
				activeCreateType = "waypoint";
				activeCreateTable = "waypoint";
				activeCreateLocalId = Data.getStringIfPresent(cursor, "_id");
				// toJSON's flag is true when the row already has a server id.
				activeCreate = WaypointLoader.toJSON(cursor, !HMLoader.isLocalId(activeCreateLocalId));
				activeCreateFilePathColumn = WaypointLoader.getFilePathColumn();
				activeCreateFileColumn = WaypointLoader.getFileColumn();
				activeCreateFilePath = activeCreateFilePathColumn != null ?
						Data.getStringIfPresent(cursor, activeCreateFilePathColumn) : null;
				maxCreateSlot = Data.getIntIfPresent(cursor, "queue_slot");
			}
			cursor.close();
			
			cursor = NotificationLoader.getCreateQueueTop();
			if (cursor.moveToNext() && cursor.getInt(cursor.getColumnIndex("queue_slot")) < maxCreateSlot) {
				activeCreateType = "notification";
				activeCreateTable = "notification";
				activeCreateLocalId = Data.getStringIfPresent(cursor, "_id");
				activeCreate = NotificationLoader.toJSON(cursor, !HMLoader.isLocalId(activeCreateLocalId));
				activeCreateFilePathColumn = NotificationLoader.getFilePathColumn();
				activeCreateFileColumn = NotificationLoader.getFileColumn();
				activeCreateFilePath = activeCreateFilePathColumn != null ?
						Data.getStringIfPresent(cursor, activeCreateFilePathColumn) : null;
				maxCreateSlot = Data.getIntIfPresent(cursor, "queue_slot");
			}
			cursor.close();

			cursor = CommentLoader.getCreateQueueTop();
			if (cursor.moveToNext() && cursor.getInt(cursor.getColumnIndex("queue_slot")) < maxCreateSlot) {
				activeCreateType = "comment";
				activeCreateTable = "comment";
				activeCreateLocalId = Data.getStringIfPresent(cursor, "_id");
				activeCreate = CommentLoader.toJSON(cursor, !HMLoader.isLocalId(activeCreateLocalId));
				activeCreateFilePathColumn = CommentLoader.getFilePathColumn();
				activeCreateFileColumn = CommentLoader.getFileColumn();
				activeCreateFilePath = activeCreateFilePathColumn != null ?
						Data.getStringIfPresent(cursor, activeCreateFilePathColumn) : null;
				maxCreateSlot = Data.getIntIfPresent(cursor, "queue_slot");
			}
			cursor.close();
			
			cursor = UserLoader.getCreateQueueTop();
			if (cursor.moveToNext() && cursor.getInt(cursor.getColumnIndex("queue_slot")) < maxCreateSlot) {
				activeCreateType = "user";
				activeCreateTable = "user";
				activeCreateLocalId = Data.getStringIfPresent(cursor, "_id");
				activeCreate = UserLoader.toJSON(cursor, !HMLoader.isLocalId(activeCreateLocalId));
				activeCreateFilePathColumn = UserLoader.getFilePathColumn();
				activeCreateFileColumn = UserLoader.getFileColumn();
				activeCreateFilePath = activeCreateFilePathColumn != null ?
						Data.getStringIfPresent(cursor, activeCreateFilePathColumn) : null;
				maxCreateSlot = Data.getIntIfPresent(cursor, "queue_slot");
			}
			cursor.close();
			
			cursor = PlaceLoader.getCreateQueueTop();
			if (cursor.moveToNext() && cursor.getInt(cursor.getColumnIndex("queue_slot")) < maxCreateSlot) {
				activeCreateType = "place";
				activeCreateTable = "place";
				activeCreateLocalId = Data.getStringIfPresent(cursor, "_id");
				activeCreate = PlaceLoader.toJSON(cursor, !HMLoader.isLocalId(activeCreateLocalId));
				activeCreateFilePathColumn = PlaceLoader.getFilePathColumn();
				activeCreateFileColumn = PlaceLoader.getFileColumn();
				activeCreateFilePath = activeCreateFilePathColumn != null ?
						Data.getStringIfPresent(cursor, activeCreateFilePathColumn) : null;
				maxCreateSlot = Data.getIntIfPresent(cursor, "queue_slot");
			}
			cursor.close();

			cursor = PlaceCommentLoader.getCreateQueueTop();
			if (cursor.moveToNext() && cursor.getInt(cursor.getColumnIndex("queue_slot")) < maxCreateSlot) {
				activeCreateType = "placeComment";
				activeCreateTable = "place_comment";
				activeCreateLocalId = Data.getStringIfPresent(cursor, "_id");
				activeCreate = PlaceCommentLoader.toJSON(cursor, !HMLoader.isLocalId(activeCreateLocalId));
				activeCreateFilePathColumn = PlaceCommentLoader.getFilePathColumn();
				activeCreateFileColumn = PlaceCommentLoader.getFileColumn();
				activeCreateFilePath = activeCreateFilePathColumn != null ?
						Data.getStringIfPresent(cursor, activeCreateFilePathColumn) : null;
				maxCreateSlot = Data.getIntIfPresent(cursor, "queue_slot");
			}
			cursor.close();
			
			cursor = FavoriteLoader.getCreateQueueTop();
			if (cursor.moveToNext() && cursor.getInt(cursor.getColumnIndex("queue_slot")) < maxCreateSlot) {
				activeCreateType = "favorite";
				activeCreateTable = "favorite";
				activeCreateLocalId = Data.getStringIfPresent(cursor, "_id");
				// A positive remove column marks a pending deletion of an object the server
				// already knows.
				activeRemove = Data.getIntIfPresent(cursor, "remove") > 0;
				activeCreate = FavoriteLoader.toJSON(cursor, !HMLoader.isLocalId(activeCreateLocalId));
				activeCreateFilePathColumn = FavoriteLoader.getFilePathColumn();
				activeCreateFileColumn = FavoriteLoader.getFileColumn();
				activeCreateFilePath = activeCreateFilePathColumn != null ?
						Data.getStringIfPresent(cursor, activeCreateFilePathColumn) : null;
				maxCreateSlot = Data.getIntIfPresent(cursor, "queue_slot");
			}
			cursor.close();

			cursor = GeoBubbleLoader.getCreateQueueTop();
			if (cursor.moveToNext() && cursor.getInt(cursor.getColumnIndex("queue_slot")) < maxCreateSlot) {
				activeCreateType = "geoBubble";
				activeCreateTable = "geo_bubble";
				activeCreateLocalId = Data.getStringIfPresent(cursor, "_id");
				activeRemove = Data.getIntIfPresent(cursor, "remove") > 0;
				activeCreate = GeoBubbleLoader.toJSON(cursor, !HMLoader.isLocalId(activeCreateLocalId));
				activeCreateFilePathColumn = GeoBubbleLoader.getFilePathColumn();
				activeCreateFileColumn = GeoBubbleLoader.getFileColumn();
				activeCreateFilePath = activeCreateFilePathColumn != null ?
						Data.getStringIfPresent(cursor, activeCreateFilePathColumn) : null;
				maxCreateSlot = Data.getIntIfPresent(cursor, "queue_slot");
			}
			cursor.close();

			cursor = DroneLoader.getCreateQueueTop();
			if (cursor.moveToNext() && cursor.getInt(cursor.getColumnIndex("queue_slot")) < maxCreateSlot) {
				activeCreateType = "drone";
				activeCreateTable = "drone";
				activeCreateLocalId = Data.getStringIfPresent(cursor, "_id");
				activeRemove = Data.getIntIfPresent(cursor, "remove") > 0;
				activeCreate = DroneLoader.toJSON(cursor, !HMLoader.isLocalId(activeCreateLocalId));
				activeCreateFilePathColumn = DroneLoader.getFilePathColumn();
				activeCreateFileColumn = DroneLoader.getFileColumn();
				activeCreateFilePath = activeCreateFilePathColumn != null ?
						Data.getStringIfPresent(cursor, activeCreateFilePathColumn) : null;
				maxCreateSlot = Data.getIntIfPresent(cursor, "queue_slot");
			}
			cursor.close();

			cursor = RegionLoader.getCreateQueueTop();
			if (cursor.moveToNext() && cursor.getInt(cursor.getColumnIndex("queue_slot")) < maxCreateSlot) {
				activeCreateType = "region";
				activeCreateTable = "region";
				activeCreateLocalId = Data.getStringIfPresent(cursor, "_id");
				activeRemove = Data.getIntIfPresent(cursor, "remove") > 0;
				activeCreate = RegionLoader.toJSON(cursor, !HMLoader.isLocalId(activeCreateLocalId));
				activeCreateFilePathColumn = RegionLoader.getFilePathColumn();
				activeCreateFileColumn = RegionLoader.getFileColumn();
				activeCreateFilePath = activeCreateFilePathColumn != null ?
						Data.getStringIfPresent(cursor, activeCreateFilePathColumn) : null;
				maxCreateSlot = Data.getIntIfPresent(cursor, "queue_slot");
			}
			cursor.close();

			cursor = IssueLoader.getCreateQueueTop();
			if (cursor.moveToNext() && cursor.getInt(cursor.getColumnIndex("queue_slot")) < maxCreateSlot) {
				activeCreateType = "issue";
				activeCreateTable = "issue";
				activeCreateLocalId = Data.getStringIfPresent(cursor, "_id");
				activeRemove = Data.getIntIfPresent(cursor, "remove") > 0;
				activeCreate = IssueLoader.toJSON(cursor, !HMLoader.isLocalId(activeCreateLocalId));
				activeCreateFilePathColumn = IssueLoader.getFilePathColumn();
				activeCreateFileColumn = IssueLoader.getFileColumn();
				activeCreateFilePath = activeCreateFilePathColumn != null ?
						Data.getStringIfPresent(cursor, activeCreateFilePathColumn) : null;
				maxCreateSlot = Data.getIntIfPresent(cursor, "queue_slot");
			}
			cursor.close();

			cursor = LaunchPointLoader.getCreateQueueTop();
			if (cursor.moveToNext() && cursor.getInt(cursor.getColumnIndex("queue_slot")) < maxCreateSlot) {
				activeCreateType = "launchPoint";
				activeCreateTable = "launch_point";
				activeCreateLocalId = Data.getStringIfPresent(cursor, "_id");
				activeRemove = Data.getIntIfPresent(cursor, "remove") > 0;
				activeCreate = LaunchPointLoader.toJSON(cursor, !HMLoader.isLocalId(activeCreateLocalId));
				activeCreateFilePathColumn = LaunchPointLoader.getFilePathColumn();
				activeCreateFileColumn = LaunchPointLoader.getFileColumn();
				activeCreateFilePath = activeCreateFilePathColumn != null ?
						Data.getStringIfPresent(cursor, activeCreateFilePathColumn) : null;
				maxCreateSlot = Data.getIntIfPresent(cursor, "queue_slot");
			}
			cursor.close();

			cursor = SurveyLoader.getCreateQueueTop();
			if (cursor.moveToNext() && cursor.getInt(cursor.getColumnIndex("queue_slot")) < maxCreateSlot) {
				activeCreateType = "survey";
				activeCreateTable = "survey";
				activeCreateLocalId = Data.getStringIfPresent(cursor, "_id");
				activeRemove = Data.getIntIfPresent(cursor, "remove") > 0;
				activeCreate = SurveyLoader.toJSON(cursor, !HMLoader.isLocalId(activeCreateLocalId));
				activeCreateFilePathColumn = SurveyLoader.getFilePathColumn();
				activeCreateFileColumn = SurveyLoader.getFileColumn();
				activeCreateFilePath = activeCreateFilePathColumn != null ?
						Data.getStringIfPresent(cursor, activeCreateFilePathColumn) : null;
			}
			cursor.close();

			// When an upload started, or the missing-file path already sent the object, the send
			// happens later; otherwise the row goes out now.
			if (activeCreate != null) {
				if (!uploadImageToServer()) {
					modifyObjectOnServer();
				}
			}
		}
	}

	// returns true if we are uploading an image or the object has already been sent
	private boolean uploadImageToServer() {
		// No path means no image, so the caller sends the object itself.
		boolean uploadStarted = false;
		if (TextUtils.isEmpty(activeCreateFilePath)) {
			uploadStarted = false;
		} else {
			final File uploadImage = new File(activeCreateFilePath);
			// A vanished file has its path cleared in the database so the row never tries again,
			// and the object is sent without the image; true stops the caller from sending it
			// twice.
			if (!uploadImage.exists()) {
				HMDebugLog.e(TAG, "upload image file doesn't exist");
				ContentValues values = new ContentValues();
				values.put(activeCreateFilePathColumn, (String)null);
				Data.getInstance().getWritableDatabase()
						.update(activeCreateTable, values, "_id = ?",
								new String[]{activeCreateLocalId});
				modifyObjectOnServer();
				return true;
			}

			// The uploader reports back from its own thread, so results are posted to the delay
			// handler; progress callbacks are ignored.
			ImageUploader.upload(activeCreateFilePath,
					new ImageUploader.ImageUploaderCallBack() {
						@Override
						public void initUpload(int max) {

						}

						@Override
						public void progressChanged(int amount) {

						}

						@Override
						public void onSuccess(final String url) {
							HMDebugLog.d(TAG, "file uploaded to " + url);
							Application.getInstance().getDelayHandler().post(
									new Runnable() {
										@Override
										public void run() {
											// If stopSocket released the row meanwhile, the URL is
											// only logged and the row keeps its file path, so the
											// image is uploaded again the next time the row is
											// picked.
											if (activeCreate == null) {
												HMDebugLog.e(TAG, "no activeCreate");
											} else {
												try {
													// set the url in the activeCreate
													activeCreate.put(activeCreateFileColumn, url);

													// set the url in the client DB
													ContentValues values = new ContentValues();
													values.put(activeCreateFileColumn, url);
													// .. and clear the file path since we have posted the file
													values.put(activeCreateFilePathColumn, (String)null);
													Data.getInstance().getWritableDatabase()
															.update(activeCreateTable, values, "_id = ?",
																	new String[]{activeCreateLocalId});
													modifyObjectOnServer();
												} catch (JSONException e) {
													HMDebugLog.e(TAG, "JSON error " + e);
												}
											}
										}
									}
							);
						}

						@Override
						public void onFailure(ImageUploader.FailureCode code) {
							HMDebugLog.e(TAG, "upload failed: "+code);
							// After 5000 ms the row is released and the queue restarts; the file
							// path is unchanged, so the same row, if still first, tries the upload
							// again. The check skips this when stopSocket already released it.
							Application.getInstance().getDelayHandler().postDelayed(
									new Runnable() {
										@Override
										public void run() {
											if (activeCreate != null) {
												activeCreate = null;
												startCreateQueue();
											}
										}
									}, IMAGE_UPLOAD_RETRY_DELAY
							);
						}
					});
			uploadStarted = true;
		}
		return uploadStarted;
	}

	/**
	 * Delete when the remove flag is set, create when the row still has a local id, update
	 * otherwise. Without a socket nothing is sent and activeCreate stays set until the next
	 * startSocketIO releases it.
	 */
	private void modifyObjectOnServer() {
		if (socket != null) {
			if (activeRemove) {
				emitDelete();
			} else if (HMLoader.isLocalId(activeCreateLocalId)) {
				emitCreate();
			} else {
				emitUpdate();
			}
		}
	}

	/**
	 * Sends the type and the server id taken from the row's JSON. Every failed reply releases the
	 * row and restarts the queue, so the same row is picked again straight away.
	 */
	private void emitDelete() {
		try {
			JSONObject message = new JSONObject();
			message.put("type", activeCreateType);
			message.put("id", activeCreate.getString("id"));
			HMDebugLog.d(TAG, "deleting " + message);
			socket.emit("delete", message, new Ack() {
				@Override
				public void call(Object... args) {
					final JSONObject deleted = (JSONObject)args[0];
					HMDebugLog.d(TAG, "delete returned " + deleted);
					Application.getInstance().getDelayHandler().post(
							new Runnable() {
								@Override
								public void run() {
									if (deleted == null) {
										HMDebugLog.e(TAG, "no arg[0] in delete return");
										activeCreate = null;
										startCreateQueue();
									} else if (!TextUtils.equals(deleted.optString("status"), "success")) {
										HMDebugLog.e(TAG, "delete error: " +
												deleted.optString("errorCode") + " [" +
												deleted.optString("error") + "]");
										activeCreate = null;
										startCreateQueue();
									} else {
										JSONObject data = deleted.optJSONObject("data");
										if (data == null) {
											HMDebugLog.e(TAG, "no data field in creation return");
											activeCreate = null;
											startCreateQueue();
										} else {
											// activeCreate is null here only if stopSocket ran
											// after the send; then the local row is kept and the
											// queue is not restarted.
											if (activeCreate != null) {
												// delete the local object
												Data.getInstance().getWritableDatabase()
														.delete(activeCreateTable, "_id = ?",
																new String[]{activeCreateLocalId});
												// issue a delete event
												try {
													JSONObject delta = new JSONObject();
													delta.put("type", activeCreateType);
													delta.put("object", data);
													onDeleteEvent(delta);
												} catch (JSONException e) {
													HMDebugLog.e(TAG, "JSON error " + e);
												}
												activeCreate = null;
												startCreateQueue();
											}
										}
									}
								}
							}
					);
				}
			});
		} catch (JSONException e) {
			HMDebugLog.e(TAG, "JSON error " + e);
		}
	}

	/**
	 * On success the server id replaces the local id everywhere HMLoader tracks it, the local row
	 * is deleted, and the returned object is stored through onCreateEvent carrying local_id.
	 * Failed replies release the row and retry it at once.
	 */
	private void emitCreate() {
		try {
			JSONObject message = new JSONObject();
			message.put("type", activeCreateType);
			message.put("object", activeCreate);
			HMDebugLog.d(TAG, "creating " + message);
			socket.emit("create", message, new Ack() {
				@Override
				public void call(Object... args) {
					final JSONObject created = (JSONObject)args[0];
					HMDebugLog.d(TAG, "create returned " + created);
					Application.getInstance().getDelayHandler().post(
							new Runnable() {
								@Override
								public void run() {
									if (created == null) {
										HMDebugLog.e(TAG, "no arg[0] in creation return");
										activeCreate = null;
										startCreateQueue();
									} else if (!TextUtils.equals(created.optString("status"), "success")) {
										HMDebugLog.e(TAG, "creation error: " +
												created.optString("errorCode") + " [" +
												created.optString("error") + "]");
										activeCreate = null;
										startCreateQueue();
									} else {
										JSONObject data = created.optJSONObject("data");
										if (data == null) {
											HMDebugLog.e(TAG, "no data field in creation return");
											activeCreate = null;
											startCreateQueue();
										} else {
											// Skipped when stopSocket released the row during the
											// send; the row then stays queued for the next
											// connection.
											if (activeCreate != null) {
												String newId = data.optString("id");
												// patch in any id changes stemming from this creation
												if (newId != null) {
													HMLoader.updateAllIds(activeCreateLocalId, newId);
												}
												// delete the local object
												Data.getInstance().getWritableDatabase()
														.delete(activeCreateTable, "_id = ?",
																new String[]{activeCreateLocalId});
												// add to the local DB and issue a change event
												try {
													JSONObject delta = new JSONObject();
													data.put("local_id", activeCreateLocalId);
													delta.put("type", activeCreateType);
													delta.put("object", data);
													onCreateEvent(delta);
												} catch (JSONException e) {
													HMDebugLog.e(TAG, "JSON error " + e);
												}
												activeCreate = null;
												startCreateQueue();
											}
										}
									}
								}
							}
					);
				}
			});
		} catch (JSONException e) {
			HMDebugLog.e(TAG, "JSON error " + e);
		}
	}

	/**
	 * On success queue_slot is set to 0, the same value clearCreateQueue treats as not queued, and
	 * the server copy is applied through onUpdateEvent. Failed replies release the row and retry
	 * it at once.
	 */
	private void emitUpdate() {
		try {
			JSONObject message = new JSONObject();
			message.put("type", activeCreateType);
			message.put("object", activeCreate);
			HMDebugLog.d(TAG, "updating " + message);
			socket.emit("update", message, new Ack() {
				@Override
				public void call(Object... args) {
					final JSONObject updated = (JSONObject)args[0];
					HMDebugLog.d(TAG, "update returned " + updated);
					Application.getInstance().getDelayHandler().post(
							new Runnable() {
								@Override
								public void run() {
									if (updated == null) {
										HMDebugLog.e(TAG, "no arg[0] in update return");
										activeCreate = null;
										startCreateQueue();
									} else if (!TextUtils.equals(updated.optString("status"), "success")) {
										HMDebugLog.e(TAG, "update error: " +
												updated.optString("errorCode") + " [" +
												updated.optString("error") + "]");
										activeCreate = null;
										startCreateQueue();
									} else {
										JSONObject data = updated.optJSONObject("data");
										if (data == null) {
											HMDebugLog.e(TAG, "no data field in creation return");
											activeCreate = null;
											startCreateQueue();
										} else {
											if (activeCreate != null) {
												// update our local DB and issue a change event
												ContentValues values = new ContentValues();
												values.put("queue_slot", 0);
												Data.getInstance().getWritableDatabase()
														.update(activeCreateTable, values, "_id = ?",
																new String[]{activeCreateLocalId});
												try {
													JSONObject delta = new JSONObject();
													delta.put("type", activeCreateType);
													delta.put("object", data);
													onUpdateEvent(delta);
												} catch (JSONException e) {
													HMDebugLog.e(TAG, "JSON error " + e);
												}
												activeCreate = null;
												startCreateQueue();
											}
										}
									}
								}
							}
					);
				}
			});
		} catch (JSONException e) {
			HMDebugLog.e(TAG, "JSON error " + e);
		}
	}

	/**
	 * Only releases the in-flight marker; queued rows stay in the database and are picked again
	 * later.
	 */
	private void stopCreateQueue() {
		activeCreate = null;
	}

	/**
	 * Discards every unsent local change by deleting rows with a nonzero queue_slot, including
	 * objects never created on the server. It does not release a row that is currently in flight.
	 */
	public void clearCreateQueue() {
		Data.getInstance().getWritableDatabase().delete("user", "queue_slot != 0", null);
		Data.getInstance().getWritableDatabase().delete("notification", "queue_slot != 0", null);
		Data.getInstance().getWritableDatabase().delete("region", "queue_slot != 0", null);
		Data.getInstance().getWritableDatabase().delete("comment", "queue_slot != 0", null);
		Data.getInstance().getWritableDatabase().delete("waypoint", "queue_slot != 0", null);
		Data.getInstance().getWritableDatabase().delete("place", "queue_slot != 0", null);
		Data.getInstance().getWritableDatabase().delete("place_comment", "queue_slot != 0", null);
		Data.getInstance().getWritableDatabase().delete("favorite", "queue_slot != 0", null);
		Data.getInstance().getWritableDatabase().delete("geo_bubble", "queue_slot != 0", null);
		Data.getInstance().getWritableDatabase().delete("drone", "queue_slot != 0", null);
		Data.getInstance().getWritableDatabase().delete("geo_group", "queue_slot != 0", null);
		Data.getInstance().getWritableDatabase().delete("issue", "queue_slot != 0", null);
		Data.getInstance().getWritableDatabase().delete("launch_point", "queue_slot != 0", null);
		Data.getInstance().getWritableDatabase().delete("survey", "queue_slot != 0", null);
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	/**
	 * Takes the logged text while the logger is locked, resets it, completes it with "]}" and
	 * sends it as a "data" event. The log is reset before parsing, so text that fails to parse is
	 * logged as an error and not sent.
	 */
	private void uploadDroneLog() {
		if (socket != null) {
			FileLogger droneLog = Config.getInstance().getDroneLog();
			if (droneLog.hasData()) {
				String logData = droneLog.getAndLock();
				if (logData != null) {
					droneLog.resetAndUnlock();
					try {
						JSONObject data = new JSONObject(logData + "]}");
						socket.emit("data", data, new Ack() {
							@Override
							public void call(Object... args) {
								HMDebugLog.d(TAG, "flight data ack");
							}
						});
					} catch (JSONException e) {
						HMDebugLog.e(TAG, "JSON exception " + e);
					}
				}
			}
		}
	}

	/**
	 * Pending proxy requests keyed by callback; an entry stays until its reply is delivered or it
	 * is cancelled, and startGooglePlaceProxies resends everything still here after connecting.
	 */
	Map<SocketEventCallBack, GooglePlaceProxySpec> googlePlaceProxies = new HashMap<>();

	/**
	 * The request is recorded before the first try, so if it cannot be sent now, for example with
	 * no socket, it is replayed once the connection comes up.
	 */
	public void googlePlaceProxy(final SocketEventCallBack callBack, String method, JSONObject params) {
		googlePlaceProxies.put(callBack, new GooglePlaceProxySpec(method, params));
		tryGooglePlaceProxy(callBack, method, params);
	}

	/**
	 * After cancelling, a reply that arrives later is dropped by callbackGooglePlaceProxy.
	 */
	public void cancelGooglePlaceProxy(final SocketEventCallBack callBack) {
		googlePlaceProxies.remove(callBack);
	}

	/**
	 * Each pending request is resent with its saved method and parameters; the map is changed only
	 * later, from the posted reply handlers.
	 */
	private void startGooglePlaceProxies() {
		for (SocketEventCallBack callBack : googlePlaceProxies.keySet()) {
			GooglePlaceProxySpec spec = googlePlaceProxies.get(callBack);
			tryGooglePlaceProxy(callBack, spec.method, spec.params);
		}
	}

	/**
	 * Wraps the call as {service, method, params} in a "proxy" event. With a null socket the emit
	 * throws a NullPointerException, which the catch reports while the request stays pending.
	 */
	private void tryGooglePlaceProxy(final SocketEventCallBack callBack, String method, JSONObject params) {
		final JSONObject data = new JSONObject();
		try {
			data.put("service", "googleMapsApi");
			data.put("method", method);
			data.put("params", params);
			socket.emit("proxy", data, new Ack() {
				@Override
				public void call(Object... args) {
					final JSONObject proxy = (JSONObject)args[0];
					HMDebugLog.d(TAG, "googlePlaceProxy returned " + proxy);
					Application.getInstance().getDelayHandler().post(
							new Runnable() {
								@Override
								public void run() {
									if (proxy == null) {
										HMDebugLog.e(TAG, "no arg[0] in googlePlaceProxy return");
										callbackGooglePlaceProxy(callBack, false, null);
									} else if (!TextUtils.equals(proxy.optString("status"), "success")) {
										HMDebugLog.e(TAG, "googlePlaceProxy error: " +
												proxy.optString("errorCode") + " [" +
												proxy.optString("error") + "]");
										callbackGooglePlaceProxy(callBack, false, null);
									} else {
										// extract the actual data from the JSON object response
										callbackGooglePlaceProxy(callBack, true, proxy.optJSONObject("data"));
									}
								}
							}
					);
				}
			});
		} catch (Exception e) {
			Application.rollbarError(TAG, "tryGooglePlaceProxy exception " + e);
		}
	}

	/**
	 * Delivers only while the request is still pending, so a cancelled request or a second reply
	 * after a replay is not delivered twice; the entry is removed after the callback runs.
	 */
	private void callbackGooglePlaceProxy(SocketEventCallBack callBack, boolean success, JSONObject result) {
		if (googlePlaceProxies.containsKey(callBack)) {
			callBack.onResult(success, result);
			googlePlaceProxies.remove(callBack);
		}
	}

	/**
	 * success reports whether a reply arrived; how result is judged depends on the method that
	 * issued the call.
	 */
	public interface SocketEventCallBack {
		void onResult(boolean success, JSONObject result);
	}

	/**
	 * Saved method and parameters, enough to resend a proxy request after reconnecting.
	 */
	private static class GooglePlaceProxySpec {
		public String method;
		public JSONObject params;

		public GooglePlaceProxySpec(String method, JSONObject params) {
			this.method = method;
			this.params = params;
		}
	}


	public void emitSearch(JSONObject params, final SocketEventCallBack callBack) {
		emitEvent("search", params, callBack);
	}

	public void emitRead(JSONObject params, final SocketEventCallBack callBack) {
		emitEvent("read", params, callBack);
	}

	/**
	 * Unlike the other emit helpers, success here also requires status "success" in the reply; a
	 * failed send or null reply gives false and null.
	 */
	public void emitReadTree(JSONObject params, final SocketEventCallBack callBack) {
		emitEvent("readTree", params, new SocketEventCallBack() {
			@Override
			public void onResult(boolean success, JSONObject result) {
				if (callBack != null) {
					if (!success || result == null) {
						callBack.onResult(false, null);
					} else {
						boolean status = TextUtils.equals(result.optString("status", null),
								"success");
						callBack.onResult(status, result);
					}
				}
			}
		});
	}

	public void emitReadGridObjects(JSONObject params, final SocketEventCallBack callBack) {
		emitEvent("app/readGridObjects", params, callBack);
	}

	/**
	 * With no socket or a blank event nothing is sent and the callback is never called. The ack
	 * runs on the socket's thread, not the delay handler, and true only means a reply arrived,
	 * whatever its status. An exception thrown while emitting gives false and null on the caller's
	 * thread.
	 */
	public void emitEvent(final String event, final JSONObject params, final SocketEventCallBack callBack) {
		if (socket != null && !TextUtils.isEmpty(event)) {
			String paramString = params != null ? params.toString() : "";
			HMDebugLog.d(TAG, "Sending event: " + event + " " + paramString);
			try {
				socket.emit(event, params, new Ack() {
					@Override
					public void call(Object... args) {
						final JSONObject results = (JSONObject) args[0];
						HMDebugLog.d(TAG, event + " event returned " + results);
						if (callBack != null) {
							callBack.onResult(true, results);
						}
					}
				});
			} catch (Exception e) {
				HMDebugLog.e(TAG, "emitEvent error: " + e);
				if (callBack != null) {
					callBack.onResult(false, null);
				}
			}
		}
	}

	/**
	 * Builds a read request shaped {collection: {type, filter}}; if building fails it is logged
	 * and whatever was built is still sent.
	 */
	public void readObject(String objectType, JSONObject filterJson, final SocketEventCallBack callBack) {
		JSONObject params = new JSONObject();
		JSONObject collection = new JSONObject();
		try {
			collection.put("type", objectType);
			collection.put("filter", filterJson);
			params.put("collection", collection);
		} catch (JSONException e) {
			HMDebugLog.e(TAG, "read error: " + e);
		}
		emitRead(params, callBack);
	}
}
