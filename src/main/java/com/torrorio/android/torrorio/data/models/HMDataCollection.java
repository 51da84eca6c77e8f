package com.torrorio.android.torrorio.data.models;

import android.text.TextUtils;

import com.torrorio.android.torrorio.data.Client;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Objects fetched for one or more parameter sets, keyed by id in insertion order. An object
 * fetched again under the same id replaces the earlier one but keeps its position.
 */
public class HMDataCollection {
    /**
     * Callback when data is fetched.
     */
    public interface DataFetchListener {
        void onFetched(boolean hasData);
    }

    /**
     * Sorting delegate.
     */
    public interface DataComparator {
        int compare(HMDataObject lhs, HMDataObject rhs);
    }

    //region variables
    private HMDataCollectionParameters[] params;
    /**
     * LinkedHashMap allows one null key, so all objects without an id collapse into a single
     * entry.
     */
    private LinkedHashMap<String, HMDataObject> collection = new LinkedHashMap<>();
    //endregion

    /**
     * Create a collection with parameters.
     *
     * @param params HMDataCollectionParameters to define a collection.
     */
    public HMDataCollection(HMDataCollectionParameters[] params) {
        // Rejecting an empty array keeps totalFetch at one or more, so the completion count can
        // reach its target.
        if (params == null || params.length == 0) {
            throw new InvalidParameterException("Must have at least one parameter");
        }

        this.params = params;
    }

    // public interface ===========================================================================

    /**
     * Fetch data using parameters as filters. After all fetch requests have returned, the
     * callback method is called asynchronously.
     *
     * @param listener Callback to handle fetched collection data.
     */
    public void fetch(final DataFetchListener listener) {
        final int totalFetch = params.length;
        // Shared by all callbacks of this call. It gets one entry per response that arrives with a
        // result.
        final ArrayList<Boolean> fetchHasDatas = new ArrayList<>();

        for (int i = 0; i < totalFetch; i++) {
            final HMDataCollectionParameters param = this.params[i];

            // send fetch request
            Client.getInstance().emitReadTree(param.toJSON(), new Client.SocketEventCallBack() {
                @Override
                public void onResult(boolean result, JSONObject json) {
                    // A failed or null response adds an entry without data, so the count still
                    // reaches totalFetch and the listener is called for this fetch.
                    {
                        JSONArray data = result && json != null ? json.optJSONArray("data") : null;
                        boolean hasData = false;

                        if (data != null && data.length() > 0) {
                            // fetched new data
                            processFetchResult(data, param);
                            hasData = true;
                        }

                        // increase fetch count
                        boolean mainThreadCall = false;

                        // Adding and checking under one lock means only the callback that brings
                        // the size to totalFetch sees true, so the listener fires at most once.
                        synchronized (fetchHasDatas) {
                            fetchHasDatas.add(hasData);
                            // fetch is the last operation
                            mainThreadCall = fetchHasDatas.size() == totalFetch;
                        }

                        if (mainThreadCall && listener != null) {
                            // all fetch is finished
                            boolean hasAnyData = false;

                            for (boolean fetchHasData : fetchHasDatas) {
                                if (fetchHasData) {
                                    hasAnyData = true;
                                    break;
                                }
                            }

                            // Runs on whichever thread delivered the last response.
                            listener.onFetched(hasAnyData);
                        }
                    }
                }
            });
        }
    }

    /**
     * Sort collections based on dataComparator.
     *
     * @param dataComparator HMDataCollection.DataComparator to imply sorting logic.
     */
    public void sort(final DataComparator dataComparator) {
        if (dataComparator != null) {
            List<HMDataObject> list = new ArrayList<>(this.collection.values());
            Collections.sort(list, new Comparator<HMDataObject>() {
                @Override
                public int compare(HMDataObject lhs, HMDataObject rhs) {
                    return dataComparator.compare(lhs, rhs);
                }
            });

            // LinkedHashMap iterates in insertion order, so clearing and re-inserting the sorted
            // list is what makes iteration follow the comparator.
            this.collection.clear();

            for (HMDataObject entry : list) {
                this.collection.put(entry.getId(), entry);
            }
        }
    }

    /**
     * Get an object with id from collection.
     *
     * @param id String id of object to get.
     * @return Object with id
     * Returns null if not found.
     */
    public HMDataObject getObject(final String id) {
        return this.collection.get(id);
    }

    /**
     * Get all data objects.
     *
     * @return Array of all objects in collection.
     * Returns null if collection is empty.
     */
    public HMDataObject[] getAllObjects() {
        // Returns null rather than an empty array when nothing is held, so callers must check.
        return this.collection.size() > 0 ?
                this.collection.values().toArray(new HMDataObject[this.collection.size()]) : null;
    }

    // private interface ========================================================================

    /**
     * Process fetch result and put into collection.
     *
     * @param data   JSONArray to be processed.
     * @param params HMDataCollectionParameters used for this data fetching.
     */
    private void processFetchResult(JSONArray data, HMDataCollectionParameters params) {
        int totalCount = data.length();

        for (int i = 0; i < totalCount; i++) {
            JSONObject entry = data.optJSONObject(i);
            // Entries of any other type are skipped without error.
            String dataType = entry.optString("type");
            JSONObject object = entry.optJSONObject("object");
            HMDataObject dataObject = null;

            if (TextUtils.equals(dataType, HMDataType.WAYPOINT.toString())) {
                dataObject = new HMWaypoint(object);
            } else if (TextUtils.equals(dataType, HMDataType.SURVEY.toString())) {
                dataObject = new HMSurvey(object);
            } else if (TextUtils.equals(dataType, HMDataType.COMMENT.toString())) {
                dataObject = new HMComment(object);
            }

            if (dataObject != null) {
                this.collection.put(dataObject.getId(), dataObject);

                // The next fetch with the same parameters then asks only for objects before this
                // one's update time. If the last entry has an unrecognised type, the offset keeps
                // its earlier value.
                if (i == totalCount - 1) {
                    // last object, update offset to it
                    params.setOffset(dataObject.getUpdateTime());
                }
            }
        }
    }
}
