// Replacement for the app's backend (not available): the objects it holds in memory, with the ids and times it assigns, and the elevation it knows.
package server;

import com.torrorio.hive.api.nano.Api;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Every object is a JSON-like tree of Maps, Lists, Strings, Numbers and Booleans, keyed by type
 * and id. All members lock on Store.class, and callers that combine several calls hold that lock
 * too.
 */
public final class Store {
    /** The client's date pattern: the 'Z' is a literal and both sides use the default time zone. */
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final int CRASH_REPORTS_KEPT = 10;
    private static final double METRES_PER_DEGREE = 111111;
    static final Set<String> TYPES = new HashSet<String>(Arrays.asList("user", "waypoint", "comment",
            "favorite", "place", "placeComment", "issue", "launchPoint", "survey", "notification",
            "device", "drone", "region"));
    /** Fields a create or update never takes from the client. */
    private static final Set<String> PROTECTED = new HashSet<String>(Arrays.asList("id", "clientId",
            "createdBy", "createdAt", "updatedAt", "graphUpdatedAt", "roles", "access"));

    private static final Map<String, Map<String, Map<String, Object>>> objects = new HashMap<>();
    private static final Map<String, Integer> counters = new HashMap<>();
    private static final Map<String, String> userByIdToken = new HashMap<>();
    private static final Map<String, String> accessByUser = new HashMap<>();
    private static final Map<String, byte[]> images = new HashMap<>();
    private static final LinkedList<String> crashReports = new LinkedList<>();
    /** Seeded elevation areas, {south, west, north, east, ground, cover}, oldest first. */
    private static final List<double[]> elevationAreas = new ArrayList<>();
    private static long lastTime;

    private Store() {
    }

    /** Adds a user bound to a sign-in id token, e.g. an admin with roles "admin". Returns its id. */
    public static synchronized String seedUser(String idToken, String name, String email, String... roles) {
        Map<String, Object> user = signUp(idToken, name, email, "");
        user.put("roles", new ArrayList<Object>(Arrays.asList(roles)));
        return (String) user.get("id");
    }

    /** Adds a place for search and the place proxy to find. Returns its id. */
    public static synchronized String seedPlace(String name, String googlePlaceId, double latitude, double longitude) {
        Map<String, Object> place = new LinkedHashMap<>();
        place.put("name", name);
        place.put("googlePlaceId", googlePlaceId);
        place.put("location", new ArrayList<Object>(Arrays.asList(latitude, longitude, 0.0)));
        return (String) create("place", place, null).get("id");
    }

    /** Adds a waypoint that a user made at [latitude, longitude, altitude]. Returns its id. */
    public static synchronized String seedWaypoint(String userId, double latitude, double longitude, double altitude) {
        Map<String, Object> waypoint = new LinkedHashMap<>();
        waypoint.put("location", new ArrayList<Object>(Arrays.asList(latitude, longitude, altitude)));
        return (String) create("waypoint", waypoint, userId).get("id");
    }

    /**
     * Adds a building of the height (metres) with the outline's corners as {latitude, longitude}:
     * it is in the building tiles, and the elevation inside it is classed BUILDING with the cover
     * at ground plus height. Returns its id.
     */
    public static synchronized String seedBuilding(String name, double height, double[]... outline) {
        List<Object> polygon = new ArrayList<>();
        double latitude = 0;
        double longitude = 0;
        for (double[] corner : outline) {
            polygon.add(new ArrayList<Object>(Arrays.asList(corner[0], corner[1])));
            latitude += corner[0] / outline.length;
            longitude += corner[1] / outline.length;
        }
        // Shoelace formula on metres east and north of the first corner.
        double metresPerDegreeLongitude = METRES_PER_DEGREE * Math.cos(Math.toRadians(latitude));
        double area = 0;
        for (int i = 0; i < outline.length; i++) {
            double[] a = outline[i];
            double[] b = outline[(i + 1) % outline.length];
            area += ((a[1] - outline[0][1]) * (b[0] - outline[0][0]) - (b[1] - outline[0][1]) * (a[0] - outline[0][0]))
                    * metresPerDegreeLongitude * METRES_PER_DEGREE / 2;
        }
        Map<String, Object> building = new LinkedHashMap<>();
        building.put("name", name);
        building.put("location", new ArrayList<Object>(Arrays.asList(latitude, longitude)));
        building.put("polygon", polygon);
        building.put("height", height);
        building.put("heightMax", height);
        building.put("heightMode", height);
        building.put("area", Math.abs(area));
        building.put("volume", Math.abs(area) * height);
        return (String) create("building", building, null).get("id");
    }

    /** Ground and cover heights (metres) over a latitude/longitude rectangle; a later area wins where they overlap. */
    public static synchronized void seedElevation(double south, double west, double north, double east, double ground, double cover) {
        elevationAreas.add(new double[] {south, west, north, east, ground, cover});
    }

    /**
     * {ground, cover, classification} at a point: LAND in a seeded area, BUILDING inside a
     * building (ground 0 outside the areas); null where nothing was seeded.
     */
    static synchronized float[] elevation(double latitude, double longitude) {
        float[] result = null;
        for (int i = elevationAreas.size() - 1; i >= 0 && result == null; i--) {
            double[] area = elevationAreas.get(i);
            if (latitude >= area[0] && longitude >= area[1] && latitude < area[2] && longitude < area[3]) {
                result = new float[] {(float) area[4], (float) area[5], Api.Classification_LAND};
            }
        }
        for (Map<String, Object> building : all("building")) {
            if (inside(latitude, longitude, (List<?>) building.get("polygon"))) {
                float ground = result != null ? result[0] : 0;
                return new float[] {ground, ground + ((Number) building.get("height")).floatValue(), Api.Classification_BUILDING};
            }
        }
        return result;
    }

    /** Ray casting over the outline's [latitude, longitude] corners. */
    private static boolean inside(double latitude, double longitude, List<?> polygon) {
        boolean inside = false;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            List<?> a = (List<?>) polygon.get(i);
            List<?> b = (List<?>) polygon.get(j);
            double aLat = ((Number) a.get(0)).doubleValue();
            double aLon = ((Number) a.get(1)).doubleValue();
            double bLat = ((Number) b.get(0)).doubleValue();
            double bLon = ((Number) b.get(1)).doubleValue();
            if ((aLat > latitude) != (bLat > latitude)
                    && longitude < (bLon - aLon) * (latitude - aLat) / (bLat - aLat) + aLon) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** Copies of every object of a type, oldest first. */
    public static synchronized List<Map<String, Object>> objects(String type) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> object : all(type)) {
            result.add(copy(object));
        }
        return result;
    }

    /** The bodies of the last few crash reports the app posted, oldest first. */
    public static synchronized List<String> crashReports() {
        return new ArrayList<>(crashReports);
    }

    static synchronized void clear() {
        objects.clear();
        counters.clear();
        userByIdToken.clear();
        accessByUser.clear();
        images.clear();
        crashReports.clear();
        elevationAreas.clear();
    }

    // accounts =================================================================================

    static synchronized Map<String, Object> signUp(String idToken, String name, String email, String avatar) {
        String existing = userByIdToken.get(idToken);
        if (existing != null && get("user", existing) != null) {
            return get("user", existing);
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("name", name != null ? name : "");
        fields.put("bio", "");
        fields.put("phone", "");
        fields.put("avatar", avatar != null ? avatar : "");
        fields.put("email", email != null ? email : "");
        Map<String, Object> user = create("user", fields, null);
        String id = (String) user.get("id");
        user.put("createdBy", id);
        user.put("roles", new ArrayList<Object>());
        userByIdToken.put(idToken, id);
        accessByUser.put(id, UUID.randomUUID().toString());
        return user;
    }

    static synchronized String userForIdToken(String idToken) {
        return userByIdToken.get(idToken);
    }

    static synchronized String access(String userId) {
        return accessByUser.get(userId);
    }

    /** What others see of a user: no e-mail, and the access token only for the user itself. */
    static synchronized Map<String, Object> userRow(Map<String, Object> user, String viewerId) {
        Map<String, Object> row = copy(user);
        row.remove("email");
        if (viewerId != null && viewerId.equals(user.get("id"))) {
            row.put("access", accessByUser.get(viewerId));
        }
        return row;
    }

    // objects ==================================================================================

    static synchronized Map<String, Object> get(String type, String id) {
        Map<String, Map<String, Object>> ofType = objects.get(type);
        return ofType != null && id != null ? ofType.get(id) : null;
    }

    static synchronized List<Map<String, Object>> all(String type) {
        Map<String, Map<String, Object>> ofType = objects.get(type);
        return ofType != null ? new ArrayList<>(ofType.values()) : new ArrayList<Map<String, Object>>();
    }

    /** Objects of a type whose fields equal every filter value (no filter: all of them). */
    static synchronized List<Map<String, Object>> find(String type, Map<String, Object> filter) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> object : all(type)) {
            if (matches(object, filter)) {
                result.add(object);
            }
        }
        return result;
    }

    static boolean matches(Map<String, Object> object, Map<String, Object> filter) {
        if (filter != null) {
            for (Map.Entry<String, Object> entry : filter.entrySet()) {
                Object value = object.get(entry.getKey());
                if (value == null || !String.valueOf(value).equals(String.valueOf(entry.getValue()))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Stores a new object with an id "type_n", its creator and the server time. */
    static synchronized Map<String, Object> create(String type, Map<String, Object> fields, String userId) {
        Integer n = counters.get(type);
        n = n == null ? 1 : n + 1;
        counters.put(type, n);
        Map<String, Object> object = new LinkedHashMap<>();
        String id = type + "_" + n;
        object.put("id", id);
        if (userId != null) {
            object.put("createdBy", userId);
        }
        String now = time();
        object.put("createdAt", now);
        merge(type, object, fields);
        if ("waypoint".equals(type)) {
            object.put("commentCount", 0);
            object.put("favoriteCount", 0);
            object.put("lastCommenters", new ArrayList<Object>());
            object.put("hasPlaces", false);
        }
        object.put("updatedAt", now);
        object.put("graphUpdatedAt", now);
        Map<String, Map<String, Object>> ofType = objects.get(type);
        if (ofType == null) {
            ofType = new LinkedHashMap<>();
            objects.put(type, ofType);
        }
        ofType.put(id, object);
        return object;
    }

    /** Merges the sent fields into the stored object; null when there is none with that id. */
    static synchronized Map<String, Object> update(String type, String id, Map<String, Object> fields) {
        Map<String, Object> object = get(type, id);
        if (object != null) {
            merge(type, object, fields);
            touch(object);
        }
        return object;
    }

    static synchronized Map<String, Object> delete(String type, String id) {
        Map<String, Map<String, Object>> ofType = objects.get(type);
        return ofType != null && id != null ? ofType.remove(id) : null;
    }

    @SuppressWarnings("unchecked")
    private static void merge(String type, Map<String, Object> object, Map<String, Object> fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            if (!PROTECTED.contains(entry.getKey())) {
                object.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        if ("survey".equals(type)) {
            // The client sends survey images as "images" but its loader reads them as "polygon".
            if (fields.get("images") instanceof List) {
                object.put("polygon", copy(fields.get("images")));
            } else if (fields.get("polygon") instanceof List) {
                object.put("images", copy(fields.get("polygon")));
            }
        }
        if ("notification".equals(type) && object.get("count") instanceof String) {
            // The client sends the count as a string ("0" when cleared).
            try {
                object.put("count", Integer.parseInt((String) object.get("count")));
            } catch (NumberFormatException e) {
                object.put("count", 0);
            }
        }
    }

    private static void touch(Map<String, Object> object) {
        String now = time();
        object.put("updatedAt", now);
        object.put("graphUpdatedAt", now);
    }

    /** The waypoint whose counts or tags a change to this object affects, or null. */
    static String waypointOf(String type, Map<String, Object> object) {
        if ("comment".equals(type) || "placeComment".equals(type)) {
            return (String) object.get("waypoint");
        }
        if ("favorite".equals(type) && "waypoint".equals(object.get("targetType"))) {
            return (String) object.get("targetId");
        }
        return null;
    }

    /**
     * Recomputes a waypoint's comment and favorite counts, last comment time, last three
     * commenters (newest first) and place tag flag from the objects held. Returns the updated
     * waypoint, or null if there is none.
     */
    static synchronized Map<String, Object> refreshWaypoint(String waypointId) {
        Map<String, Object> waypoint = get("waypoint", waypointId);
        if (waypoint == null) {
            return null;
        }
        List<Map<String, Object>> comments = find("comment", Collections.<String, Object>singletonMap("waypoint", waypointId));
        List<Object> lastCommenters = new ArrayList<>();
        String lastCommentTime = null;
        for (int i = comments.size() - 1; i >= 0; i--) {
            Map<String, Object> comment = comments.get(i);
            if (lastCommentTime == null) {
                lastCommentTime = (String) comment.get("createdAt");
            }
            Object author = comment.get("createdBy");
            if (author != null && !lastCommenters.contains(author) && lastCommenters.size() < 3) {
                lastCommenters.add(author);
            }
        }
        int favorites = 0;
        for (Map<String, Object> favorite : all("favorite")) {
            if (waypointId.equals(favorite.get("targetId"))) {
                favorites++;
            }
        }
        waypoint.put("commentCount", comments.size());
        waypoint.put("lastCommenters", lastCommenters);
        if (lastCommentTime != null) {
            waypoint.put("lastCommentTime", lastCommentTime);
        } else {
            waypoint.remove("lastCommentTime");
        }
        waypoint.put("favoriteCount", favorites);
        waypoint.put("hasPlaces", !find("placeComment", Collections.<String, Object>singletonMap("waypoint", waypointId)).isEmpty());
        touch(waypoint);
        return waypoint;
    }

    /**
     * The rows the client reads locally along with an object, as {type, object} pairs: the users
     * who made it (and a waypoint's last commenters), and a waypoint's place tags with their
     * places. The viewer's own user row is left out: the client keeps its own copy of it.
     */
    static synchronized List<Object[]> related(String type, Map<String, Object> object, String viewerId) {
        Map<String, Object[]> result = new LinkedHashMap<>();
        List<Object> userIds = new ArrayList<>();
        userIds.add(object.get("createdBy"));
        if ("waypoint".equals(type)) {
            if (object.get("lastCommenters") instanceof List) {
                userIds.addAll((List<?>) object.get("lastCommenters"));
            }
            for (Map<String, Object> tag : find("placeComment", Collections.<String, Object>singletonMap("waypoint", object.get("id")))) {
                Map<String, Object> place = get("place", (String) tag.get("place"));
                if (place != null) {
                    result.put("place/" + place.get("id"), new Object[] {"place", copy(place)});
                }
                result.put("placeComment/" + tag.get("id"), new Object[] {"placeComment", copy(tag)});
            }
        }
        for (Object userId : userIds) {
            Map<String, Object> user = get("user", (String) userId);
            if (user != null && !user.get("id").equals(viewerId) && !"user".equals(type)) {
                result.put("user/" + userId, new Object[] {"user", userRow(user, viewerId)});
            }
        }
        return new ArrayList<>(result.values());
    }

    // images and crash reports =================================================================

    static synchronized String putImage(byte[] bytes) {
        String name = UUID.randomUUID().toString() + ".jpg";
        images.put(name, bytes);
        return name;
    }

    static synchronized byte[] image(String name) {
        return images.get(name);
    }

    static synchronized void addCrashReport(String body) {
        crashReports.add(body);
        while (crashReports.size() > CRASH_REPORTS_KEPT) {
            crashReports.removeFirst();
        }
    }

    // helpers ==================================================================================

    /** Server time in the client's format; strictly increasing, so paging by time never ties. */
    static synchronized String time() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return new SimpleDateFormat(DATE_PATTERN).format(new Date(lastTime));
    }

    /** Milliseconds of a date in the client's format; 0 when missing or unreadable. */
    static long millis(Object date) {
        if (date instanceof String) {
            try {
                return new SimpleDateFormat(DATE_PATTERN).parse((String) date).getTime();
            } catch (ParseException e) {
                return 0;
            }
        }
        return 0;
    }

    /** Deep copy of a JSON-like tree, so what is sent never changes under the sender. */
    @SuppressWarnings("unchecked")
    static <T> T copy(T value) {
        if (value instanceof Map) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                result.put(entry.getKey(), copy(entry.getValue()));
            }
            return (T) result;
        }
        if (value instanceof List) {
            List<Object> result = new ArrayList<>();
            for (Object item : (List<Object>) value) {
                result.add(copy(item));
            }
            return (T) result;
        }
        return value;
    }
}
