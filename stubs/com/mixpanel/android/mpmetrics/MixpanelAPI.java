// Stand-in for the Mixpanel Android library's MixpanelAPI: the real one calls its maker's hosts; this one only records what is tracked, in memory.
package com.mixpanel.android.mpmetrics;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance per token. Tracked events and the People profile stay in memory for tests to
 * read; nothing is sent anywhere.
 */
public class MixpanelAPI {
    private static final Map<String, MixpanelAPI> instances = new HashMap<>();

    private final List<TrackedEvent> trackedEvents = new ArrayList<>();
    private final People people = new People();

    /**
     * One tracked event: its name and a copy of its properties as they were when tracked.
     */
    public static final class TrackedEvent {
        public final String name;
        public final JSONObject properties;

        TrackedEvent(String name, JSONObject properties) {
            this.name = name;
            this.properties = properties;
        }

        @Override
        public String toString() {
            return name + " " + properties;
        }
    }

    /**
     * The People profile: the identified user id and its properties; increments add to a
     * numeric property.
     */
    public static final class People {
        private String distinctId;
        private final Map<String, Object> properties = new LinkedHashMap<>();

        People() {
        }

        public synchronized void identify(String distinctId) {
            this.distinctId = distinctId;
        }

        public synchronized void set(String property, Object value) {
            properties.put(property, value);
        }

        public synchronized void increment(String property, double value) {
            Object current = properties.get(property);
            double base = current instanceof Number ? ((Number) current).doubleValue() : 0;
            properties.put(property, base + value);
        }

        public synchronized String getDistinctId() {
            return distinctId;
        }

        public synchronized Map<String, Object> getProperties() {
            return Collections.unmodifiableMap(new LinkedHashMap<>(properties));
        }
    }

    private MixpanelAPI() {
    }

    public static MixpanelAPI getInstance(Context context, String token) {
        synchronized (instances) {
            MixpanelAPI instance = instances.get(token);
            if (instance == null) {
                instance = new MixpanelAPI();
                instances.put(token, instance);
            }
            return instance;
        }
    }

    public void track(String eventName, JSONObject properties) {
        JSONObject copy = new JSONObject();
        if (properties != null) {
            try {
                copy = new JSONObject(properties.toString());
            } catch (JSONException e) {
                copy = new JSONObject();
            }
        }
        synchronized (trackedEvents) {
            trackedEvents.add(new TrackedEvent(eventName, copy));
        }
    }

    public People getPeople() {
        return people;
    }

    /**
     * The events tracked so far, oldest first.
     */
    public List<TrackedEvent> getTrackedEvents() {
        synchronized (trackedEvents) {
            return new ArrayList<>(trackedEvents);
        }
    }
}
