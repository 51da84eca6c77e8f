/*
 * Turns map tile JSON nodes into Waypoint messages, with one Session per parse. Each "waypoint"
 * node whose location is an array becomes a Waypoint in parsedObjects, and every other node type
 * is ignored.
 */
package com.torrorio.android.torrorio.data.waypoint;

import com.fasterxml.jackson.databind.JsonNode;
import com.torrorio.android.torrorio.data.MapTileParser;
import com.torrorio.android.torrorio.data.nano.Waypoint;
import com.torrorio.android.torrorio.data.tiles.nano.Coordinate;

public class WaypointMapTileParser extends MapTileParser<Waypoint> {

    @Override
    protected MapTileParser.Session<Waypoint> createSession() {
        return new Session();
    }

    private static class Session extends MapTileParser.Session<Waypoint> {

        @Override
        public void processObjectNode(String type, JsonNode json) {
            if ("waypoint".equals(type)) {
                JsonNode locationJson = json.get("location");
                // A non-array location skips the node without raising an error.
                if (locationJson.isArray()) {
                    Waypoint waypoint = new Waypoint();

                    waypoint.id = getString(json, "id");

                    waypoint.location = new Coordinate();
                    // Element 0 is latitude and element 1 is longitude, and an optional third
                    // element is altitude.
                    waypoint.location.latitude = locationJson.get(0).asDouble();
                    waypoint.location.longitude = locationJson.get(1).asDouble();

                    if (locationJson.size() > 2) {
                        waypoint.altitude = locationJson.get(2).asDouble();
                    }
                    
                    parsedObjects.add(waypoint);
                }
            }
        }

        @Override
        public void postProcess() {
            // Nothing to do
        }
    }

}
