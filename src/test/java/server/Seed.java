// Test data for the replacement server (stubs/server): users, objects and images that exist before a test starts.
package server;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Seed {

    private Seed() {
    }

    /** An object made by createdBy, from alternating field names and values. Returns its id. */
    public static String object(String type, String createdBy, Object... fieldsAndValues) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            fields.put((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        synchronized (Store.class) {
            Map<String, Object> object = Store.create(type, fields, createdBy);
            String waypoint = Store.waypointOf(type, object);
            if (waypoint != null) {
                Store.refreshWaypoint(waypoint);
            }
            return (String) object.get("id");
        }
    }

    /** An uploaded image; returns its URL. */
    public static String image(byte[] jpeg) {
        return "http://" + ReplacementServer.HOST + ":" + ReplacementServer.HTTP_PORT + "/images/" + Store.putImage(jpeg);
    }
}
