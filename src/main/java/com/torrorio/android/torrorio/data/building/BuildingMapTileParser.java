/*
 * Parses JSON map tiles into Building protobuf objects. The parser creates a Session, and the
 * session's processObjectNode is called with each object's type and JSON node. Only objects of
 * type "building" whose "location" is an array are kept: they are turned into Building messages
 * with id, coordinates, an optional footprint polygon and numeric measures, then appended to the
 * session's parsedObjects list. postProcess adds no further step.
 */
package com.torrorio.android.torrorio.data.building;

import com.fasterxml.jackson.databind.JsonNode;
import com.torrorio.android.torrorio.data.MapTileParser;
import com.torrorio.android.torrorio.data.nano.Building;
import com.torrorio.android.torrorio.data.nano.Polygon;
import com.torrorio.android.torrorio.data.tiles.nano.Coordinate;

import java.util.ArrayList;

public class BuildingMapTileParser extends MapTileParser<Building> {

    @Override
    protected MapTileParser.Session<Building> createSession() {
        // A new Session is built on each call, so parsedObjects starts empty for that session.
        return new Session();
    }

    private static class Session extends MapTileParser.Session<Building> {

        @Override
        public void processObjectNode(String type, JsonNode node) {
            if ("building".equals(type)) {
                JsonNode location = node.get("location");
                // A building is kept only when "location" is an array; any other shape is silently
                // skipped and nothing is added.
                if (location.isArray()) {
                    Building building = new Building();

                    building.id = getString(node, "id");

                    building.location = new Coordinate();
                    // The array is read as [latitude, longitude]: index 0 is latitude and index 1
                    // is longitude.
                    building.location.latitude = location.get(0).asDouble();
                    building.location.longitude = location.get(1).asDouble();

                    JsonNode polygonNode = node.get("polygon");
                    // The polygon is optional; without it building.polygon stays unset rather than
                    // becoming an empty polygon.
                    if (polygonNode != null && polygonNode.isArray()) {
                        ArrayList<Coordinate> polygon = new ArrayList<>();
                        // Each point is itself an array in the same [latitude, longitude] order,
                        // and points keep their JSON order.
                        for (JsonNode pointNode : polygonNode) {
                            Coordinate c = new Coordinate();
                            c.latitude = pointNode.get(0).asDouble();
                            c.longitude = pointNode.get(1).asDouble();
                            polygon.add(c);
                        }
                        building.polygon = new Polygon();
                        building.polygon.coordinates = polygon.toArray(new Coordinate[polygon.size()]);
                    }

                    // getString and getDouble are base-class helpers that read the named field
                    // from the node.
                    building.height = getDouble(node, "height");
                    building.name = getString(node, "name");

                    building.volumeLocalRank = getDouble(node, "volumeLocalRank");
                    building.area = getDouble(node, "area");
                    building.volume = getDouble(node, "volume");
                    building.heightMax = getDouble(node, "heightMax");
                    building.heightMode = getDouble(node, "heightMode");
                    building.absoluteHeightMax = getDouble(node, "absoluteHeightMax");
                    building.absoluteHeightMode = getDouble(node, "absoluteHeightMode");

                    parsedObjects.add(building);
                }
            }
        }

        @Override
        public void postProcess() {
            // Nothing to do here
        }
    }
}
