/*
 * Keeps local SQLite tables in step with server collections and gives cursor loaders a shared
 * lifecycle. Server create, update and delete events come in through the static on*Event methods.
 * Each one is routed by collection name to the matching loader's static handler, then the
 * transaction queue is optionally executed, then every registered LoaderEventListener is told.
 * Local writes take the opposite path: createFromContentValues gives the row a "local_" id and a
 * create-queue slot, writes it, and starts the Client create queue. updateAllIds later swaps that
 * local id for the server's id in every table and in the HMIdReference handed back to the caller.
 * Each loader instance subscribes to the Client on start and unsubscribes on stop or reset, owns a
 * single active cursor, and builds subscription JSON from what subclasses return in getCollections
 * and getAtOrAfterUpdates.
 */
package com.torrorio.android.torrorio.data.loaders;

import android.content.AsyncTaskLoader;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.torrorio.android.torrorio.data.Client;
import com.torrorio.android.torrorio.data.Data;
import com.torrorio.android.torrorio.data.HMDatabaseTransactionQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must implement the two filter methods and may override getCollections,
 * getAtOrAfterUpdates and getSubscriptionCount to take part in server subscriptions.
 */
public abstract class HMLoader extends AsyncTaskLoader<Cursor> {
    /**
     * createFromContentValues calls this after the row is inserted, passing the new local id. The
     * call comes before the local filter check and before the create queue starts.
     */
    public interface CreateCallback {
        public void onInsert(String id);
    }

    /**
     * The on*Event methods call these after routing each server event. onIdUpdate comes from
     * updateAllIds once a local id has been replaced in every table.
     */
    public interface LoaderEventListener {
        public void onCreate(String type, JSONObject object);
        public void onUpdate(String type, JSONObject object);
        public void onDelete(String type, JSONObject object);
        public void onIdUpdate(String oldId, String newId);
    }

    private static final String TAG = "HMLoader";
    public static final String idColumn = "_id";
    /**
     * Each local create, local update and server-row delete sets this from
     * Client.getNextCreateSlot. That is how the row joins the pending create queue.
     */
    public static final String queueSlotColumn = "queue_slot";
    public static final String createdAtColumn = "created_at";
    public static final String updatedAtColumn = "updated_at";
    public static final String graphUpdatedAtColumn = "graph_updated_at";
    /**
     * deleteFromContentValues sets this to 1 for rows the server already knows. Such rows stay in
     * the table flagged for removal instead of being deleted outright.
     */
    public static final String removeColumn = "remove";
    public static final String createdByColumn = "created_by";

    // Prefix for ids of objects that have not yet been created on the server
    private static final String LOCAL_ID_PREFIX = "local_";

    /**
     * Static, so every loader in the process shares it. The event methods and updateAllIds all
     * notify this same list.
     */
    private static ArrayList<LoaderEventListener> loaderEventListeners = new ArrayList<>();
    /**
     * Maps each pending local id to the reference returned by createFromContentValues.
     * updateAllIds can then change the id inside the object callers already hold. The entry is
     * removed once the id has been replaced.
     */
    private static HashMap<String, HMIdReference> localIdReferences = new HashMap<>();

    /**
     * The last cursor delivered by this loader. This class closes it when a different cursor
     * replaces it and on reset.
     */
    private Cursor activeCursor;
    /**
     * A random value fixed for the life of this instance. It prefixes every subscriptionId, so
     * getSubscriptions and getUnsubscribes produce matching ids.
     */
    private String uniqueId;
    /**
     * Only setLoading writes this and only isLoading reads it within this class.
     */
    private boolean loading = false;

    /**
     * Set only by the two-argument constructor; the one-argument constructor leaves it null.
     */
    protected String filterId;

    public HMLoader(Context context) {
        super(context);
        this.uniqueId = UUID.randomUUID().toString();
    }

    public HMLoader(Context context, String filterId) {
        super(context);
        this.uniqueId = UUID.randomUUID().toString();
        this.filterId = filterId;
    }

    public String getUniqueId() {
        return this.uniqueId;
    }

    /**
     * Subclass rule for whether a server object from the given collection belongs to this loader's
     * data.
     */
    public abstract boolean passesFilter(String collection, JSONObject data);

    /**
     * Subclass rule for whether a locally written row in the given table belongs to this loader's
     * data.
     */
    public abstract boolean passesLocalFilter(String table, ContentValues contentValues);

    /**
     * Builds "local_" followed by a random UUID and registers the reference so updateAllIds can
     * find it later.
     */
    private static HMIdReference getNewLocalId() {
        String newId = LOCAL_ID_PREFIX + UUID.randomUUID().toString();
        HMIdReference idReference = new HMIdReference(newId);
        localIdReferences.put(newId, idReference);
        return idReference;
    }

    /**
     * The id must be non-null. A server id that happens to start with "local_" would also be
     * treated as local.
     */
    public static boolean isLocalId(String id) {
        return id.startsWith(LOCAL_ID_PREFIX);
    }

    /**
     * Opens the create-queue-bottom cursor of eleven loaders, reads queue_slot from the first row
     * of each, and returns the largest value. The running maximum starts at 0, so empty queues or
     * negative slots give 0. For example, slots 4, none and 9 give 9. Only the first row of each
     * cursor is read, and every cursor is closed after use.
     */
    public static int getHighestSlot() {
        int highestSlot = 0;
        int slot = 0;

        Cursor cursor = WaypointLoader.getCreateQueueBottom();
        // On a fresh cursor moveToNext moves to the first row. It returns false when the cursor is
        // empty, so that loader adds nothing to the maximum.
        if (cursor.moveToNext()) {
            slot = cursor.getInt(cursor.getColumnIndex(queueSlotColumn));
            if (slot > highestSlot) {
                highestSlot = slot;
            }
        }
        cursor.close();

        cursor = NotificationLoader.getCreateQueueBottom();
        if (cursor.moveToNext()) {
            slot = cursor.getInt(cursor.getColumnIndex(queueSlotColumn));
            if (slot > highestSlot) {
                highestSlot = slot;
            }
        }
        cursor.close();

        cursor = CommentLoader.getCreateQueueBottom();
        if (cursor.moveToNext()) {
            slot = cursor.getInt(cursor.getColumnIndex(queueSlotColumn));
            if (slot > highestSlot) {
                highestSlot = slot;
            }
        }
        cursor.close();

        cursor = UserLoader.getCreateQueueBottom();
        if (cursor.moveToNext()) {
            slot = cursor.getInt(cursor.getColumnIndex(queueSlotColumn));
            if (slot > highestSlot) {
                highestSlot = slot;
            }
        }
        cursor.close();

        cursor = PlaceLoader.getCreateQueueBottom();
        if (cursor.moveToNext()) {
            slot = cursor.getInt(cursor.getColumnIndex(queueSlotColumn));
            if (slot > highestSlot) {
                highestSlot = slot;
            }
        }
        cursor.close();

        cursor = PlaceCommentLoader.getCreateQueueBottom();
        if (cursor.moveToNext()) {
            slot = cursor.getInt(cursor.getColumnIndex(queueSlotColumn));
            if (slot > highestSlot) {
                highestSlot = slot;
            }
        }
        cursor.close();

        cursor = FavoriteLoader.getCreateQueueBottom();
        if (cursor.moveToNext()) {
            slot = cursor.getInt(cursor.getColumnIndex(queueSlotColumn));
            if (slot > highestSlot) {
                highestSlot = slot;
            }
        }
        cursor.close();

        cursor = DroneLoader.getCreateQueueBottom();
        if (cursor.moveToNext()) {
            slot = cursor.getInt(cursor.getColumnIndex(queueSlotColumn));
            if (slot > highestSlot) {
                highestSlot = slot;
            }
        }
        cursor.close();

        cursor = IssueLoader.getCreateQueueBottom();
        if (cursor.moveToNext()) {
            slot = cursor.getInt(cursor.getColumnIndex(queueSlotColumn));
            if (slot > highestSlot) {
                highestSlot = slot;
            }
        }
        cursor.close();

        cursor = SurveyLoader.getCreateQueueBottom();
        if (cursor.moveToNext()) {
            slot = cursor.getInt(cursor.getColumnIndex(queueSlotColumn));
            if (slot > highestSlot) {
                highestSlot = slot;
            }
        }
        cursor.close();

        cursor = LaunchPointLoader.getCreateQueueBottom();
        if (cursor.moveToNext()) {
            slot = cursor.getInt(cursor.getColumnIndex(queueSlotColumn));
            if (slot > highestSlot) {
                highestSlot = slot;
            }
        }
        cursor.close();

        return highestSlot;
    }

    /**
     * Same as the three-argument form with the transaction queue executed straight away.
     */
    public static void onCreateEvent(String collection, JSONObject object) {
        onCreateEvent(collection, object, true);
    }

    /**
     * Routes by exact, case-sensitive collection name. An unknown name matches no branch, but the
     * queue still runs and listeners are still notified. Pass execute as false to batch several
     * events and run the queue once at the end.
     */
    public static void onCreateEvent(String collection, JSONObject object, boolean execute) {
        if (TextUtils.equals(collection, "waypoint")) {
            WaypointLoader.createFromJSON(object);
        } else if (TextUtils.equals(collection, "notification")) {
            NotificationLoader.createFromJSON(object);
        } else if (TextUtils.equals(collection, "comment")) {
            CommentLoader.createFromJSON(object);
        } else if (TextUtils.equals(collection, "user")) {
            UserLoader.createFromJSON(object);
        } else if (TextUtils.equals(collection, "place")) {
            PlaceLoader.createFromJSON(object);
        } else if (TextUtils.equals(collection, "placeComment")) {
            PlaceCommentLoader.createFromJSON(object);
        } else if (TextUtils.equals(collection, "favorite")) {
            FavoriteLoader.createFromJSON(object);
        } else if (TextUtils.equals(collection, "geoBubble")) {
            GeoBubbleLoader.createFromJSON(object);
        } else if (TextUtils.equals(collection, "drone")) {
            DroneLoader.createFromJSON(object);
        } else if (TextUtils.equals(collection, "geoGroup")) {
            GeoGroupLoader.createFromJSON(object);
        } else if (TextUtils.equals(collection, "region")) {
            RegionLoader.createFromJSON(object);
        } else if (TextUtils.equals(collection, "issue")) {
            IssueLoader.createFromJSON(object);
        } else if (TextUtils.equals(collection, "launchPoint")) {
            LaunchPointLoader.createFromJSON(object);
        } else if (TextUtils.equals(collection, "building")) {
            BuildingLoader.createFromJSON(object);
        } else if (TextUtils.equals(collection, "antenna")) {
            AntennaLoader.createFromJSON(object);
        } else if (TextUtils.equals(collection, "obstruction")) {
            ObstructionLoader.createFromJSON(object);
        } else if (TextUtils.equals(collection, "survey")) {
            SurveyLoader.createFromJSON(object);
        }
        // Listeners are notified after this, so with execute true they run after the queued
        // database work has been executed.
        if (execute) {
            HMDatabaseTransactionQueue.getInstance().execute();
        }
        // Each listener receives the same collection name and JSON object that were passed in.
        for (LoaderEventListener l : loaderEventListeners) {
            l.onCreate(collection, object);
        }
    }

    public static void onUpdateEvent(String collection, JSONObject object) {
        onUpdateEvent(collection, object, true);
    }

    /**
     * Same routing and ordering as onCreateEvent, but each loader's updateFromJSON is called.
     */
    public static void onUpdateEvent(String collection, JSONObject object, boolean execute) {
        if (TextUtils.equals(collection, "waypoint")) {
            WaypointLoader.updateFromJSON(object);
        } else if (TextUtils.equals(collection, "notification")) {
            NotificationLoader.updateFromJSON(object);
        } else if (TextUtils.equals(collection, "comment")) {
            CommentLoader.updateFromJSON(object);
        } else if (TextUtils.equals(collection, "user")) {
            UserLoader.updateFromJSON(object);
        } else if (TextUtils.equals(collection, "place")) {
            PlaceLoader.updateFromJSON(object);
        } else if (TextUtils.equals(collection, "placeComment")) {
            PlaceCommentLoader.updateFromJSON(object);
        } else if (TextUtils.equals(collection, "favorite")) {
            FavoriteLoader.updateFromJSON(object);
        } else if (TextUtils.equals(collection, "geoBubble")) {
            GeoBubbleLoader.updateFromJSON(object);
        } else if (TextUtils.equals(collection, "drone")) {
            DroneLoader.updateFromJSON(object);
        } else if (TextUtils.equals(collection, "geoGroup")) {
            GeoGroupLoader.updateFromJSON(object);
        } else if (TextUtils.equals(collection, "region")) {
            RegionLoader.updateFromJSON(object);
        } else if (TextUtils.equals(collection, "issue")) {
            IssueLoader.updateFromJSON(object);
        } else if (TextUtils.equals(collection, "launchPoint")) {
            LaunchPointLoader.updateFromJSON(object);
        } else if (TextUtils.equals(collection, "building")) {
            BuildingLoader.updateFromJSON(object);
        } else if (TextUtils.equals(collection, "antenna")) {
            AntennaLoader.updateFromJSON(object);
        } else if (TextUtils.equals(collection, "obstruction")) {
            ObstructionLoader.updateFromJSON(object);
        } else if (TextUtils.equals(collection, "survey")) {
            SurveyLoader.updateFromJSON(object);
        }
        if (execute) {
            HMDatabaseTransactionQueue.getInstance().execute();
        }
        for (LoaderEventListener l : loaderEventListeners) {
            l.onUpdate(collection, object);
        }
    }

    public static void onDeleteEvent(String collection, JSONObject object) {
        onDeleteEvent(collection, object, true);
    }

    /**
     * Same routing and ordering as onCreateEvent, but each loader's deleteFromJSON is called.
     */
    public static void onDeleteEvent(String collection, JSONObject object, boolean execute) {
        if (TextUtils.equals(collection, "waypoint")) {
            WaypointLoader.deleteFromJSON(object);
        } else if (TextUtils.equals(collection, "notification")) {
            NotificationLoader.deleteFromJSON(object);
        } else if (TextUtils.equals(collection, "comment")) {
            CommentLoader.deleteFromJSON(object);
        } else if (TextUtils.equals(collection, "user")) {
            UserLoader.deleteFromJSON(object);
        } else if (TextUtils.equals(collection, "place")) {
            PlaceLoader.deleteFromJSON(object);
        } else if (TextUtils.equals(collection, "placeComment")) {
            PlaceCommentLoader.deleteFromJSON(object);
        } else if (TextUtils.equals(collection, "favorite")) {
            FavoriteLoader.deleteFromJSON(object);
        } else if (TextUtils.equals(collection, "geoBubble")) {
            GeoBubbleLoader.deleteFromJSON(object);
        } else if (TextUtils.equals(collection, "drone")) {
            DroneLoader.deleteFromJSON(object);
        } else if (TextUtils.equals(collection, "geoGroup")) {
            GeoGroupLoader.deleteFromJSON(object);
        } else if (TextUtils.equals(collection, "region")) {
            RegionLoader.deleteFromJSON(object);
        } else if (TextUtils.equals(collection, "issue")) {
            IssueLoader.deleteFromJSON(object);
        } else if (TextUtils.equals(collection, "launchPoint")) {
            LaunchPointLoader.deleteFromJSON(object);
        } else if (TextUtils.equals(collection, "building")) {
            BuildingLoader.deleteFromJSON(object);
        } else if (TextUtils.equals(collection, "antenna")) {
            AntennaLoader.deleteFromJSON(object);
        } else if (TextUtils.equals(collection, "obstruction")) {
            ObstructionLoader.deleteFromJSON(object);
        } else if (TextUtils.equals(collection, "survey")) {
            SurveyLoader.deleteFromJSON(object);
        }
        if (execute) {
            HMDatabaseTransactionQueue.getInstance().execute();
        }
        for (LoaderEventListener l : loaderEventListeners) {
            l.onDelete(collection, object);
        }
    }

    /**
     * First updates the shared reference so holders of the create result see the new id, then asks
     * all seventeen loaders to rewrite the id, then notifies listeners. If oldId was never issued
     * here or was already replaced, there is no reference to update, but the loader calls and
     * listener calls still happen.
     */
    public static void updateAllIds(String oldId, String newId) {
        HMIdReference idReference = localIdReferences.remove(oldId);
        if (idReference != null) {
            idReference.setId(newId);
        }
        WaypointLoader.updateIds(oldId, newId);
        NotificationLoader.updateIds(oldId, newId);
        CommentLoader.updateIds(oldId, newId);
        UserLoader.updateIds(oldId, newId);
        PlaceLoader.updateIds(oldId, newId);
        PlaceCommentLoader.updateIds(oldId, newId);
        FavoriteLoader.updateIds(oldId, newId);
        GeoBubbleLoader.updateIds(oldId, newId);
        DroneLoader.updateIds(oldId, newId);
        GeoGroupLoader.updateIds(oldId, newId);
        RegionLoader.updateIds(oldId, newId);
        IssueLoader.updateIds(oldId, newId);
        LaunchPointLoader.updateIds(oldId, newId);
        BuildingLoader.updateIds(oldId, newId);
        AntennaLoader.updateIds(oldId, newId);
        ObstructionLoader.updateIds(oldId, newId);
        SurveyLoader.updateIds(oldId, newId);
        // Iterating over a copy lets a listener add or remove listeners inside onIdUpdate without
        // a ConcurrentModificationException.
        for (LoaderEventListener l : new ArrayList<>(loaderEventListeners)) {
            l.onIdUpdate(oldId, newId);
        }
    }

    /**
     * Once the loader is reset, a late result is closed at once instead of kept. Otherwise the new
     * cursor becomes active and is passed on only while the loader is started.
     */
    @Override
    public void deliverResult(Cursor data) {
        if (isReset()) {
            onReleaseResources(data);
        } else {
            Cursor oldData = activeCursor;
            activeCursor = data;

            if (isStarted()) {
                super.deliverResult(data);
            }

            // The old cursor is closed only after the new one is delivered, and only if it
            // differs. Re-delivering the same cursor from onStartLoading therefore does not close
            // the cursor being shown.
            if (activeCursor != oldData) {
                onReleaseResources(oldData);
            }
        }
    }

    /**
     * Hands back any cached cursor at once, then subscribes to the Client and forces a fresh load
     * even when a cursor was cached.
     */
    @Override
    protected void onStartLoading() {
        Log.d(TAG, "onStartLoading");
        if (activeCursor != null) {
            deliverResult(activeCursor);
        }
        Client.getInstance().subscribe(this);
        forceLoad();
    }

    /**
     * Unsubscribes and cancels any load in progress, but keeps the active cursor so a later start
     * can re-deliver it.
     */
    @Override
    protected void onStopLoading() {
        Log.d(TAG, "onStopLoading");
        Client.getInstance().unsubscribe(this);
        cancelLoad();
    }

    /**
     * A cursor from a cancelled load never becomes active, so it is closed here.
     */
    @Override
    public void onCanceled(Cursor data) {
        Log.d(TAG, "onCanceled");
        super.onCanceled(data);
        onReleaseResources(data);
    }

    /**
     * Calls onStopLoading to cancel and unsubscribe, then closes and forgets the active cursor so
     * a later start loads from scratch.
     */
    @Override
    protected void onReset() {
        Log.d(TAG, "onReset");
        super.onReset();
        onStopLoading();
        onReleaseResources(activeCursor);
        activeCursor = null;
        Client.getInstance().unsubscribe(this);
    }

    /**
     * Accepts null and skips cursors that are already closed, so callers need not check before
     * releasing.
     */
    private void onReleaseResources(Cursor data) {
        if (data != null && !data.isClosed()) {
            data.close();
        }
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Same as the three-argument form with no insert callback.
     */
    public static HMIdReference createFromContentValues(ContentValues contentValues, String table) {
        return createFromContentValues(contentValues, table, null);
    }

    /**
     * Modifies the caller's ContentValues by adding the _id and queue_slot columns before the
     * insert. The returned reference starts with the local id, and updateAllIds changes it in
     * place once the server assigns an id.
     */
    public static HMIdReference createFromContentValues(ContentValues contentValues, String table, CreateCallback callback) {
        HMIdReference idReference = getNewLocalId();
        String localId = idReference.getId();
        contentValues.put(idColumn, localId);
        contentValues.put(queueSlotColumn, Client.getInstance().getNextCreateSlot());
        // With CONFLICT_REPLACE, an insert that clashes with an existing key replaces that row
        // instead of failing.
        Data.getInstance().getWritableDatabase().insertWithOnConflict(table, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        if (callback != null) {
            callback.onInsert(localId);
        }
        Client client = Client.getInstance();
        client.localFilterCheck(table, contentValues);
        client.startCreateQueue();
        return idReference;
    }

    /**
     * The values must contain _id, which picks the row to update. The new queue slot puts the
     * changed row back in the create queue, and the queue is then started.
     */
    public static void updateFromContentValues(ContentValues contentValues, String table) {
        contentValues.put(queueSlotColumn, Client.getInstance().getNextCreateSlot());
        Data.getInstance().getWritableDatabase().update(table, contentValues, idColumn + " = ?", new String[] { contentValues.getAsString(idColumn) });
        Client client = Client.getInstance();
        client.localFilterCheck(table, contentValues);
        client.startCreateQueue();
    }

    /**
     * A null or empty _id does nothing. A row whose id is still local was never sent to the
     * server, so it is deleted directly. A server row is instead flagged with remove=1 and a new
     * queue slot, so the deletion is queued like any other change.
     */
    public static void deleteFromContentValues(ContentValues contentValues, String table) {
        String objId = contentValues.getAsString(idColumn);
        if (TextUtils.isEmpty(objId)) {
            return;
        }
        if (isLocalId(objId)) {
            Data.getInstance().getWritableDatabase().delete(table, idColumn + " = ?", new String[] { contentValues.getAsString(idColumn) });
        } else {
            contentValues.put(queueSlotColumn, Client.getInstance().getNextCreateSlot());
            contentValues.put(removeColumn, 1);
            Data.getInstance().getWritableDatabase().update(table, contentValues, idColumn + " = ?", new String[] { contentValues.getAsString(idColumn) });
            Client client = Client.getInstance();
            client.localFilterCheck(table, contentValues);
            client.startCreateQueue();
        }
    }

    /**
     * Returns a cursor with no rows and a single _id column, for callers that need a cursor but
     * have no data.
     */
    public static Cursor makeEmptyCursor() {
        return new MatrixCursor(new String[] { HMLoader.idColumn });
    }

    /**
     * Returns null unless getCollections gives a non-empty array the same length as
     * getAtOrAfterUpdates. Entry i pairs collection i with timestamp i, using the date for 0
     * milliseconds when the timestamp is empty. Its subscriptionId is uniqueId plus "-i", so two
     * collections under uniqueId "u" give "u-0" and "u-1". A JSONException leaves that slot null.
     */
    public JSONObject[] getSubscriptions() {
        JSONObject[] subscriptions = null;
        JSONObject[] collections = getCollections();
        String[] atOrAfterUpdates = getAtOrAfterUpdates();
        if (collections != null && collections.length > 0 && collections.length == atOrAfterUpdates.length) {
            subscriptions = new JSONObject[collections.length];
            for (int i = 0; i < subscriptions.length; i++) {
                JSONObject collection = collections[i];
                String atOrAfterUpdate = atOrAfterUpdates[i];
                try {
                    JSONObject subscription = new JSONObject();
                    subscription.put("collection", collection);
                    if (TextUtils.isEmpty(atOrAfterUpdate)) {
                        atOrAfterUpdate = Data.millisecondsToHMDate(0L);
                    }
                    subscription.put("atOrAfterUpdate", atOrAfterUpdate);
                    String id = getUniqueId() + "-" + i;
                    subscription.put("subscriptionId", id);
                    subscriptions[i] = subscription;
                } catch (JSONException je) {
                    Log.d(TAG, je.toString());
                }
            }
        }
        return subscriptions;
    }

    /**
     * Builds one entry per getSubscriptionCount using the same uniqueId plus "-i" scheme as
     * getSubscriptions. With the default count of 1 this yields only the "-0" id.
     */
    public JSONObject[] getUnsubscribes() {
        JSONObject[] unsubscribes = new JSONObject[getSubscriptionCount()];
        for (int i = 0; i < unsubscribes.length; i++) {
            try {
                JSONObject unsubscribe = new JSONObject();
                String id = getUniqueId() + "-" + i;
                unsubscribe.put("subscriptionId", id);
                unsubscribes[i] = unsubscribe;
            } catch (Exception e) {}
        }
        return unsubscribes;
    }

    /**
     * Default count used by getUnsubscribes; subclasses with more collections override it.
     */
    public int getSubscriptionCount() {
        return 1;
    }

    /**
     * Default null makes getSubscriptions return null for loaders that do not override it.
     */
    protected JSONObject[] getCollections() {
        return null;
    }

    /**
     * Default null; each element is matched by index with getCollections.
     */
    protected String[] getAtOrAfterUpdates() {
        return null;
    }

    /**
     * Duplicates are allowed, so a listener added twice is notified twice per event.
     */
    public static void addLoaderEventListener(LoaderEventListener listener) {
        loaderEventListeners.add(listener);
    }

    /**
     * ArrayList.remove drops only the first matching entry, so a listener added twice must be
     * removed twice.
     */
    public static void removeLoaderEventListener(LoaderEventListener listener) {
        loaderEventListeners.remove(listener);
    }

    /**
     * Returns null, not an empty array, when no listeners are registered. Otherwise it returns a
     * new array, so changing it does not affect the registered list.
     */
    public static LoaderEventListener[] getLoaderEventListener() {
        if (loaderEventListeners.size() < 1) {
            return null;
        } else {
            return loaderEventListeners.toArray(new LoaderEventListener[loaderEventListeners.size()]);
        }
    }
}
