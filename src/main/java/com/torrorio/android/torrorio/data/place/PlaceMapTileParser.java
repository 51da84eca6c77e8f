/*
 * Parses map tile JSON nodes into Place messages and attaches each place's comments. A Session
 * handles one parse. Every object node goes through processObjectNode, which collects places into
 * parsedObjects and groups comments by place id. postProcess then links comments to places once
 * all nodes are seen, so a comment may come before or after its place in the input.
 */
package com.torrorio.android.torrorio.data.place;

import com.fasterxml.jackson.databind.JsonNode;
import com.torrorio.android.torrorio.data.MapTileParser;
import com.torrorio.android.torrorio.data.nano.Place;
import com.torrorio.android.torrorio.data.nano.PlaceComment;
import com.torrorio.android.torrorio.data.tiles.nano.Coordinate;

import java.util.ArrayList;
import java.util.HashMap;

public class PlaceMapTileParser extends MapTileParser<Place> {
    
    @Override
    protected MapTileParser.Session<Place> createSession() {
        return new Session();
    }
    
    private static class Session extends MapTileParser.Session<Place> {
        
        /**
         * Maps a place id to the comments that refer to that place, and lives only as long as one
         * session.
         */
        private HashMap<String, ArrayList<PlaceComment>> allPlaceComments;
        
        public Session() {
            allPlaceComments = new HashMap<>();
        }

        @Override
        public void processObjectNode(String type, JsonNode json) {
            if ("place".equals(type)) {
                JsonNode locationJson = json.get("location");
                // Only nodes whose location is an array yield a Place, and all other place nodes
                // are skipped.
                if (locationJson.isArray()) {
                    Place place = new Place();

                    place.id = getString(json, "id");

                    place.location = new Coordinate();
                    // Array element 0 is latitude and element 1 is longitude, and a third element,
                    // if present, is altitude.
                    place.location.latitude = locationJson.get(0).asDouble();
                    place.location.longitude = locationJson.get(1).asDouble();

                    if (locationJson.size() > 2) {
                        place.altitude = locationJson.get(2).asDouble();
                    }

                    place.categoryRank = getDouble(json, "categoryRank");
                    place.name = getString(json, "name");
                    place.area = getDouble(json, "area");
                    place.containerBuildingId = getString(json, "containerBuilding");
                    
                    parsedObjects.add(place);
                }
            } else if ("placeComment".equals(type)) {
                PlaceComment comment = new PlaceComment();

                comment.id = getString(json, "id");
                comment.comment = getString(json, "comment");
                comment.placeId = getString(json, "place");
                comment.waypointId = getString(json, "waypoint");
                
                // Comments sharing a place id are appended in input order, and duplicates are
                // kept.
                ArrayList<PlaceComment> placeComments = allPlaceComments.get(comment.placeId);
                if (placeComments == null) {
                    placeComments = new ArrayList<>();
                    allPlaceComments.put(comment.placeId, placeComments);
                }
                
                placeComments.add(comment);
            }
        }

        @Override
        public void postProcess() {
            for (Place place : parsedObjects) {
                // Comments whose place id matches no parsed place are never attached, and places
                // without comments keep their placeComments unchanged.
                ArrayList<PlaceComment> placeComments = allPlaceComments.get(place.id);
                if (placeComments != null) {
                    place.placeComments = placeComments.toArray(new PlaceComment[placeComments.size()]);
                }
            }
        }
    }
}
