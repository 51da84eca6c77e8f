/*
 * Parses a tile payload shaped as an array holding a count object followed by an array of {type,
 * object} entries, using Jackson's streaming parser. Each call creates a fresh Session from the
 * subclass, passes every entry's type and object to it in order, calls postProcess once, and
 * returns the session's list. An empty payload yields an empty list. Any error is logged and
 * yields null.
 */
package com.torrorio.android.torrorio.data;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.debug.HMDebugLog;

import java.util.ArrayList;
import java.util.List;

public abstract class MapTileParser<DataType> {

    /**
     * Per-parse state: processObjectNode is called once per entry in payload order, then
     * postProcess once after the last entry, and parsedObjects is what parse returns.
     */
    public abstract static class Session<DataType> {

        public ArrayList<DataType> parsedObjects = new ArrayList<>();

        public abstract void postProcess();
        public abstract void processObjectNode(String type, JsonNode object);

        protected double getDouble(JsonNode json, String key) {
            // A missing key gives 0.0; a present non-numeric node gives Jackson's doubleValue,
            // which is also 0.0.
            return json.has(key) ? json.get(key).doubleValue() : 0.;
        }

        protected String getString(JsonNode json, String key) {
            // A missing key gives an empty string rather than null.
            return json.has(key) ? json.get(key).asText() : "";
        }

    }

    protected abstract Session<DataType> createSession();

    public List<DataType> parse(byte[] bytes) {
        ObjectMapper objectMapper = new ObjectMapper();
        JsonFactory jfactory = new JsonFactory();
        JsonParser parser = null;
        try {
            Session<DataType> session = createSession();
            // An empty payload returns an empty, non-null list, so the fetcher caches it as a tile
            // with no objects.
            if (bytes.length == 0) {
                return session.parsedObjects;
            }
            parser = jfactory.createParser(bytes);
            JsonToken token;
            if ((token = parser.nextToken()) != JsonToken.START_ARRAY) throw new IllegalStateException("Expected an array");
            if ((token = parser.nextToken()) != JsonToken.START_OBJECT) throw new IllegalStateException("Expected a count object");
            // Ignore the count object.
            objectMapper.readTree(parser);
            if ((token = parser.nextToken()) != JsonToken.START_ARRAY) throw new IllegalStateException("Expected an array");
            // Stops at the first token that is not an object start, normally the end of the
            // entries array; anything after that array is not read.
            while ((token = parser.nextToken()) == JsonToken.START_OBJECT) {
                ObjectNode objectNode = (ObjectNode) objectMapper.readTree(parser);

                JsonNode typeNode = objectNode.get("type");
                // If an entry has no "type", get returns null and this line throws; the catch
                // below then turns the whole tile into null.
                String type = typeNode.asText();

                JsonNode object = objectNode.get("object");


                // Entries typed "cluster" reach the session as "geoBubble".
                if(TextUtils.equals(type,"cluster")){
                    type = "geoBubble";
                }

                session.processObjectNode(type, object);

            }
            session.postProcess();
            return session.parsedObjects;
        }
        catch (Exception e) {
            // Every exception, including the IllegalStateExceptions above, is logged and falls
            // through to return null.
            Application.rollbarError(HMDebugLog.getTag(this), "Parse error", e);
        }
        finally {
            if (parser != null) {
                try {
                    parser.close();
                }
                catch (Exception e) {
                    Application.rollbarError(HMDebugLog.getTag(this), "Error closing parser", e);
                }
            }
        }
        return null;
    }
}
