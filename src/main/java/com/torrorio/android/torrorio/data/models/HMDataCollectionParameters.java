package com.torrorio.android.torrorio.data.models;

import com.torrorio.android.torrorio.debug.HMDebugLog;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parameter object to define a Torrorio data collection.
 */
public class HMDataCollectionParameters {
    /**
     * Sort order.
     */
    public enum SortOrder {
        /**
         * This value is what toJSON sends: 1 for ascending, -1 for descending.
         */
        ASCENDING(1),
        DESCENDING(-1);

        private int value;

        SortOrder(int value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return Integer.toString(this.value);
        }

        public int toInteger() {
            return this.value;
        }
    }

    //region variables
    private HMDataType type = HMDataType.UNKNOWN;
    /**
     * Always sent, including the default 0.
     */
    private int limit = 0;
    private Date offset = null;
    private JSONObject filter = new JSONObject();
    private JSONObject sort = new JSONObject();
    //endregion

    /**
     * Set type of data for fetch.
     *
     * @param type HMDataType to fetch.
     */
    public void setType(HMDataType type) {
        this.type = type;
    }

    /**
     * Set maximum number of object to fetch in this request.
     *
     * @param limit Int maximum number of objects.
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * Set time reference of data object to fetch, only fetch data before offset.
     *
     * @param offset Date offset.
     */
    public void setOffset(Date offset) {
        this.offset = offset;
    }

    // region manipulation
    /**
     * Add a search filter by property.
     *
     * @param field String name of field to filter by.
     * @param value String value to filter with.
     */
    public void addFilter(String field, String value) {
        try {
            // A second filter on the same field replaces the first.
            this.filter.put(field, value);
        } catch (JSONException e) {
            HMDebugLog.d(this, "Add filter exception", e, false);
        }
    }

    /**
     * Add a sorting rule.
     *
     * @param field     String name of field to sort by.
     * @param sortOrder HMDataCollectionParameters.SortOrder enum to define sort order.
     */
    public void addSort(String field, SortOrder sortOrder) {
        try {
            // A second rule on the same field replaces the first.
            this.sort.put(field, sortOrder.toInteger());
        } catch (JSONException e) {
            HMDebugLog.d(this, "Add sorting exception", e, false);
        }
    }

    // json representation =================================================================

    @Override
    public String toString() {
        return this.toJSON().toString();
    }

    /**
     * Get JSONObject representation of this parameter.
     *
     * @return JSONObject of parameter.
     */
    public JSONObject toJSON() {
        // Builds, for example,
        // {"collection":{"filter":{"text":"x"},"type":"comment"},"order":{"sort":{"createdAt":-1},"limit":20},"from":{"before":"<ISO
        // 8601>"}}. An empty filter or sort is left out, and "from" appears only when an offset is
        // set.
        JSONObject result = new JSONObject();
        JSONObject collection = new JSONObject();
        JSONObject order = new JSONObject();

        try {
            if (this.filter.length() > 0) {
                collection.put("filter", this.filter);
            }

            // An UNKNOWN type is sent as an empty string.
            collection.put("type", this.type.toString());

            if (this.sort.length() > 0) {
                order.put("sort", this.sort);
            }

            order.put("limit", this.limit);

            result.put("collection", collection);
            result.put("order", order);

            if (this.offset != null) {
                JSONObject from = new JSONObject();
                from.put("before", HMDataObject.dateToIso8601(this.offset));
                result.put("from", from);
            }
        } catch (JSONException e) {
            HMDebugLog.d(this, "Parameter error", e, false);
        }

        return result;
    }
    // endregion
}
