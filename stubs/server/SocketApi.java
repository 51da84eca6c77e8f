// Replacement for the app's backend (not available): the Socket.IO events the app emits and the pushes it listens for.
package server;

import com.corundumstudio.socketio.AckMode;
import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.corundumstudio.socketio.listener.DataListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every ack is one JSON object, {status:"success", data} or {status:"error", errorCode, error}:
 * the client casts the first ack argument to a JSONObject. Handlers run under the Store lock.
 */
final class SocketApi {
    private interface Handler {
        Object handle(Session session, Map<String, Object> data);
    }

    /** One connected socket: the user it authenticated as and its subscriptions by id. */
    private static final class Session {
        final SocketIOClient client;
        String userId;
        final Map<String, Map<String, Object>> subscriptions = new HashMap<>();

        Session(SocketIOClient client) {
            this.client = client;
        }
    }

    private final SocketIOServer io;
    private final Map<SocketIOClient, Session> sessions = new LinkedHashMap<>();

    SocketApi(String host, int port) {
        Configuration config = new Configuration();
        config.setHostname(host);
        config.setPort(port);
        config.setAckMode(AckMode.MANUAL);
        // Long polling only: during the client's upgrade to a websocket, netty-socketio can leave
        // a packet queued on the transport being left (about 3 in 100 connections lost an ack).
        config.setTransports(Transport.POLLING);
        config.getSocketConfig().setReuseAddress(true);
        io = new SocketIOServer(config);
        io.addDisconnectListener(client -> {
            synchronized (Store.class) {
                sessions.remove(client);
            }
        });
        on("read", this::read);
        on("create", this::create);
        on("update", this::update);
        on("delete", this::delete);
        on("deltaSubscribeTree", this::deltaSubscribeTree);
        on("unsubscribe", this::unsubscribe);
        on("search", this::search);
        on("readTree", this::readTree);
        on("proxy", this::proxy);
    }

    void start() {
        io.start();
    }

    void stop() {
        io.stop();
        synchronized (Store.class) {
            sessions.clear();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void on(String event, final Handler handler) {
        io.addEventListener(event, Map.class, (DataListener<Map>) (client, data, ack) -> {
            Object answer;
            synchronized (Store.class) {
                Session session = sessions.get(client);
                if (session == null) {
                    session = new Session(client);
                    sessions.put(client, session);
                }
                try {
                    answer = handler.handle(session, data != null ? data : new HashMap<String, Object>());
                } catch (RuntimeException e) {
                    answer = error("serverError", String.valueOf(e));
                }
            }
            if (answer != null && ack.isAckRequested()) {
                ack.sendAckData(answer);
            }
        });
    }

    // events ===================================================================================

    /** With {id, access} on type user it authenticates the socket; otherwise a plain query. */
    private Object read(Session session, Map<String, Object> data) {
        Map<String, Object> collection = map(data.get("collection"));
        String type = (String) collection.get("type");
        Map<String, Object> filter = map(collection.get("filter"));
        if ("user".equals(type) && filter.containsKey("access")) {
            String id = (String) filter.get("id");
            Map<String, Object> user = Store.get("user", id);
            String access = Store.access(id);
            if (user == null || access == null || !access.equals(filter.get("access"))) {
                return error("unauthorized", "unknown user or wrong access");
            }
            session.userId = id;
            return success(listOf(Store.userRow(user, id)));
        }
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> object : Store.find(type, filter)) {
            result.add(row(type, object, session.userId));
        }
        return success(result);
    }

    private Object create(Session session, Map<String, Object> data) {
        String type = (String) data.get("type");
        if (session.userId == null) {
            return error("unauthenticated", "authenticate first");
        }
        if (!Store.TYPES.contains(type)) {
            return error("badType", "unknown type " + type);
        }
        Map<String, Object> object = Store.create(type, map(data.get("object")), session.userId);
        push("create", type, object, session);
        afterChange(type, object);
        return success(row(type, object, session.userId));
    }

    private Object update(Session session, Map<String, Object> data) {
        String type = (String) data.get("type");
        Map<String, Object> fields = map(data.get("object"));
        if (session.userId == null) {
            return error("unauthenticated", "authenticate first");
        }
        Map<String, Object> before = Store.get(type, (String) fields.get("id"));
        String oldWaypoint = before != null ? Store.waypointOf(type, before) : null;
        Map<String, Object> object = Store.update(type, (String) fields.get("id"), fields);
        if (object == null) {
            return error("notFound", "no " + type + " " + fields.get("id"));
        }
        push("update", type, object, session);
        afterChange(type, object);
        if (oldWaypoint != null && !oldWaypoint.equals(Store.waypointOf(type, object))) {
            Map<String, Object> waypoint = Store.refreshWaypoint(oldWaypoint);
            if (waypoint != null) {
                push("update", "waypoint", waypoint, null);
            }
        }
        return success(row(type, object, session.userId));
    }

    /** Deleting what is already gone succeeds, so the client's queue never stalls on it. */
    private Object delete(Session session, Map<String, Object> data) {
        String type = (String) data.get("type");
        String id = (String) data.get("id");
        if (session.userId == null) {
            return error("unauthenticated", "authenticate first");
        }
        Map<String, Object> object = Store.delete(type, id);
        if (object == null) {
            return success(Collections.singletonMap("id", (Object) id));
        }
        push("delete", type, object, session);
        afterChange(type, object);
        return success(row(type, object, session.userId));
    }

    /**
     * Answers the objects of the collection changed at or after atOrAfterUpdate, each after the
     * rows it relates to, and remembers the subscription for later pushes.
     */
    private Object deltaSubscribeTree(Session session, Map<String, Object> data) {
        Map<String, Object> collection = map(data.get("collection"));
        String type = (String) collection.get("type");
        if (data.get("subscriptionId") != null) {
            session.subscriptions.put(String.valueOf(data.get("subscriptionId")), collection);
        }
        long after = Store.millis(data.get("atOrAfterUpdate"));
        List<Map<String, Object>> objects = new ArrayList<>();
        for (Map<String, Object> object : Store.find(type, map(collection.get("filter")))) {
            if (Store.millis(object.get("graphUpdatedAt")) >= after) {
                objects.add(object);
            }
        }
        sortByTime(objects, "graphUpdatedAt", 1);
        Map<String, Object> deltas = new LinkedHashMap<>();
        for (Map<String, Object> object : objects) {
            for (Object[] related : Store.related(type, object, session.userId)) {
                Map<String, Object> row = map(related[1]);
                deltas.put(related[0] + "/" + row.get("id"), delta((String) related[0], row));
            }
            deltas.put(type + "/" + object.get("id"), delta(type, row(type, object, session.userId)));
        }
        return success(new ArrayList<Object>(deltas.values()));
    }

    private Object unsubscribe(Session session, Map<String, Object> data) {
        session.subscriptions.remove(String.valueOf(data.get("subscriptionId")));
        return null;
    }

    /** Name search over the places held inside locationGrid [[swLat, swLng], [neLat, neLng]]. */
    private Object search(Session session, Map<String, Object> data) {
        String type = data.get("type") != null ? (String) data.get("type") : "place";
        String field = data.get("searchField") != null ? (String) data.get("searchField") : "name";
        String locationField = data.get("locationField") != null ? (String) data.get("locationField") : "location";
        String text = String.valueOf(data.get("searchText")).toLowerCase();
        int limit = data.get("numResults") instanceof Number ? ((Number) data.get("numResults")).intValue() : 5;
        List<Object> grid = data.get("locationGrid") instanceof List ? list(data.get("locationGrid")) : null;
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> object : Store.all(type)) {
            double[] location = location(object.get(locationField));
            if (result.size() >= limit || location == null
                    || !String.valueOf(object.get(field)).toLowerCase().contains(text)) {
                continue;
            }
            if (grid != null && grid.size() == 2) {
                double[] sw = location(grid.get(0));
                double[] ne = location(grid.get(1));
                if (sw != null && ne != null && (location[0] < sw[0] || location[0] > ne[0]
                        || location[1] < sw[1] || location[1] > ne[1])) {
                    continue;
                }
            }
            Map<String, Object> found = new LinkedHashMap<>();
            found.put("googlePlaceId", object.get("googlePlaceId") != null ? object.get("googlePlaceId") : "");
            found.put("name", object.get(field));
            found.put("location", listOf(location[0], location[1]));
            result.add(found);
        }
        return success(result);
    }

    /**
     * One page of a collection, newest first by default, before from.before when given. A
     * waypoint comes after its top comment (its photo), so the page still ends on the type asked.
     */
    private Object readTree(Session session, Map<String, Object> data) {
        Map<String, Object> collection = map(data.get("collection"));
        String type = (String) collection.get("type");
        Map<String, Object> order = map(data.get("order"));
        Map<String, Object> sort = map(order.get("sort"));
        String sortKey = sort.isEmpty() ? "updatedAt" : sort.keySet().iterator().next();
        int direction = sort.get(sortKey) instanceof Number ? ((Number) sort.get(sortKey)).intValue() : -1;
        int limit = order.get("limit") instanceof Number ? ((Number) order.get("limit")).intValue() : 0;
        Object before = map(data.get("from")).get("before");
        List<Map<String, Object>> objects = new ArrayList<>();
        for (Map<String, Object> object : Store.find(type, map(collection.get("filter")))) {
            if (before == null || Store.millis(object.get(sortKey)) < Store.millis(before)) {
                objects.add(object);
            }
        }
        sortByTime(objects, sortKey, direction);
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> object : limit > 0 && objects.size() > limit ? objects.subList(0, limit) : objects) {
            if ("waypoint".equals(type)) {
                for (Map<String, Object> comment : Store.find("comment", Collections.<String, Object>singletonMap("waypoint", object.get("id")))) {
                    if (Boolean.TRUE.equals(comment.get("top"))) {
                        result.add(delta(null, "comment", Store.copy(comment)));
                    }
                }
            }
            result.add(delta(null, type, Store.copy(object)));
        }
        return success(result);
    }

    /** The two Google Places calls the app makes, answered from the places held. */
    private Object proxy(Session session, Map<String, Object> data) {
        String method = String.valueOf(data.get("method"));
        Map<String, Object> params = map(data.get("params"));
        Map<String, Object> answer = new LinkedHashMap<>();
        if (method.endsWith("/place/autocomplete/json")) {
            String input = String.valueOf(params.get("input")).toLowerCase();
            double[] center = null;
            if (params.get("location") != null) {
                String[] parts = String.valueOf(params.get("location")).split(",");
                center = new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
            }
            double radius = params.get("radius") != null ? Double.parseDouble(String.valueOf(params.get("radius"))) : 0;
            List<Object> predictions = new ArrayList<>();
            for (Map<String, Object> place : Store.all("place")) {
                double[] location = location(place.get("location"));
                // Unlike Google Places autocomplete, which searches Google's own place data and
                // treats location and radius only as a bias unless strictbounds is set, this
                // matches the input as a substring anywhere in the held place names and drops
                // every place farther than radius metres from the centre.
                if (!String.valueOf(place.get("name")).toLowerCase().contains(input)
                        || (center != null && radius > 0 && location != null && distance(center, location) > radius)) {
                    continue;
                }
                // Each prediction here carries only place_id and description, whereas Google's
                // predictions also have fields such as terms, types and structured_formatting.
                Map<String, Object> prediction = new LinkedHashMap<>();
                prediction.put("place_id", placeId(place));
                prediction.put("description", place.get("name"));
                predictions.add(prediction);
            }
            answer.put("status", predictions.isEmpty() ? "ZERO_RESULTS" : "OK");
            answer.put("predictions", predictions);
        } else if (method.endsWith("/place/details/json")) {
            Object wanted = params.get("placeid");
            answer.put("status", "NOT_FOUND");
            for (Map<String, Object> place : Store.all("place")) {
                double[] location = location(place.get("location"));
                if (location != null && placeId(place).equals(wanted)) {
                    Map<String, Object> latLng = new LinkedHashMap<>();
                    latLng.put("lat", location[0]);
                    latLng.put("lng", location[1]);
                    // Only place_id, name and geometry.location are filled in here, whatever else
                    // the request asks for, whereas a Google Places details result can carry many
                    // more fields, such as formatted_address.
                    Map<String, Object> result = new LinkedHashMap<>();
                    result.put("place_id", placeId(place));
                    result.put("name", place.get("name"));
                    result.put("geometry", Collections.singletonMap("location", latLng));
                    answer.put("status", "OK");
                    answer.put("result", result);
                    break;
                }
            }
        } else {
            return error("unsupported", "no proxy for " + method);
        }
        return success(answer);
    }

    // pushes ===================================================================================

    /**
     * Sends the change to every socket but the origin with a matching subscription; creates and
     * updates come after the rows they relate to. A null origin reaches every such socket.
     */
    private void push(String action, String type, Map<String, Object> object, Session origin) {
        for (Session session : sessions.values()) {
            if (session == origin || !subscribed(session, type, object)) {
                continue;
            }
            if (!"delete".equals(action)) {
                for (Object[] related : Store.related(type, object, session.userId)) {
                    session.client.sendEvent("create", delta(null, (String) related[0], map(related[1])));
                }
            }
            session.client.sendEvent(action, delta(null, type, row(type, object, session.userId)));
        }
    }

    private static boolean subscribed(Session session, String type, Map<String, Object> object) {
        for (Map<String, Object> collection : session.subscriptions.values()) {
            if (type.equals(collection.get("type")) && Store.matches(object, map(collection.get("filter")))) {
                return true;
            }
        }
        return false;
    }

    /** A comment, favorite or place tag changes its waypoint's counts, which every watcher gets. */
    private void afterChange(String type, Map<String, Object> object) {
        String waypointId = Store.waypointOf(type, object);
        Map<String, Object> waypoint = waypointId != null ? Store.refreshWaypoint(waypointId) : null;
        if (waypoint != null) {
            push("update", "waypoint", waypoint, null);
        }
    }

    // helpers ==================================================================================

    /** What a socket is sent of an object: a copy, and for users only their public fields. */
    private static Map<String, Object> row(String type, Map<String, Object> object, String viewerId) {
        return "user".equals(type) ? Store.userRow(object, viewerId) : Store.copy(object);
    }

    private static Map<String, Object> success(Object data) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", "success");
        answer.put("data", data);
        return answer;
    }

    private static Map<String, Object> error(String code, String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", "error");
        answer.put("errorCode", code);
        answer.put("error", message);
        return answer;
    }

    private static Map<String, Object> delta(String type, Map<String, Object> object) {
        return delta("create", type, object);
    }

    private static Map<String, Object> delta(String action, String type, Map<String, Object> object) {
        Map<String, Object> delta = new LinkedHashMap<>();
        if (action != null) {
            delta.put("action", action);
        }
        delta.put("type", type);
        delta.put("object", object);
        return delta;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : new HashMap<String, Object>();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object value) {
        return (List<Object>) value;
    }

    private static List<Object> listOf(Object... values) {
        List<Object> result = new ArrayList<>();
        Collections.addAll(result, values);
        return result;
    }

    /** [lat, lng, ...] as doubles, or null. */
    private static double[] location(Object value) {
        if (value instanceof List && ((List<?>) value).size() >= 2
                && ((List<?>) value).get(0) instanceof Number && ((List<?>) value).get(1) instanceof Number) {
            return new double[] {((Number) ((List<?>) value).get(0)).doubleValue(),
                    ((Number) ((List<?>) value).get(1)).doubleValue()};
        }
        return null;
    }

    private static String placeId(Map<String, Object> place) {
        Object googleId = place.get("googlePlaceId");
        return googleId != null && !"".equals(googleId) ? String.valueOf(googleId) : String.valueOf(place.get("id"));
    }

    /** Metres along the great circle. */
    private static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a[0]))
                * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static void sortByTime(List<Map<String, Object>> objects, final String key, final int direction) {
        Collections.sort(objects, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return direction * Long.compare(Store.millis(a.get(key)), Store.millis(b.get(key)));
            }
        });
    }
}
