// Replacement for the app's backend (not available): the map tiles, i.e. the JSON map-object tiles (CloudFront-signed for buildings) and the elevation tiles, built from what the Store holds.
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.flatbuffers.FlatBufferBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.torrorio.android.torrorio.data.elevation.ElevationCell;
import com.torrorio.android.torrorio.data.elevation.ElevationCellTile;
import com.torrorio.android.torrorio.data.elevation.HiveElevationCell;
import com.torrorio.android.torrorio.data.elevation.HiveElevationCellTile;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GET /tiles/{segment}/{zoom}/{x}/{y}.json: the objects located in that Web Mercator tile, as
 * [{"count": n}, [{"type": t, "object": {...}}, ...]]. Segments: building-full (only with a valid
 * CloudFront custom-policy signature: Policy, Signature, Key-Pair-Id), place (with the tags of
 * those places) and waypoint.
 * GET /tiles/elevation/{zoom}/{x}/{y}.fb: an ElevationCellTile ("ect0") and
 * GET /tiles/hive-elevation/{zoom}/{x}/{y}.xz: an xz-compressed HiveElevationCellTile ("het0"),
 * one cell per zoom-24 cell that has elevation. 404 where there is nothing.
 */
final class TileApi {
    /** The CloudFront key pair whose public half is PUBLIC_KEY_FILE. */
    static final String KEY_PAIR_ID = "LOCALKEYPAIR";
    /** Relative to the project directory, where the build and the start run. */
    private static final String PUBLIC_KEY_FILE = "stubs/server/cloudfront_public_key.pem";
    private static final int CELL_ZOOM = 24;
    private static final Pattern TILE = Pattern.compile("/tiles/([A-Za-z-]+)/(\\d+)/(\\d+)/(\\d+)\\.(json|fb|xz)");
    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        TYPES.put("building-full", "building");
        TYPES.put("place", "place");
        TYPES.put("waypoint", "waypoint");
    }

    private static final ObjectMapper JSON = new ObjectMapper();

    private final String baseUrl;
    private final PublicKey publicKey;

    TileApi(String baseUrl) throws IOException {
        this.baseUrl = baseUrl;
        try {
            String pem = new String(Files.readAllBytes(new File(PUBLIC_KEY_FILE).toPath()), StandardCharsets.US_ASCII);
            String base64 = pem.substring(pem.indexOf("-----BEGIN PUBLIC KEY-----") + 26, pem.indexOf("-----END PUBLIC KEY-----"));
            publicKey = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getMimeDecoder().decode(base64)));
        } catch (GeneralSecurityException e) {
            throw new IOException("unreadable " + PUBLIC_KEY_FILE, e);
        }
    }

    void answer(HttpExchange exchange, String path, String query) throws IOException {
        Matcher tile = TILE.matcher(path);
        if (!tile.matches()) {
            HttpApi.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String segment = tile.group(1);
        int zoom = Integer.parseInt(tile.group(2));
        int x = Integer.parseInt(tile.group(3));
        int y = Integer.parseInt(tile.group(4));
        String suffix = tile.group(5);
        byte[] body = null;
        if ("json".equals(suffix) && TYPES.containsKey(segment)) {
            if ("building-full".equals(segment) && !signed(path, query)) {
                HttpApi.send(exchange, 403, "text/plain", "bad or missing signature".getBytes(StandardCharsets.UTF_8));
                return;
            }
            body = objectTile(TYPES.get(segment), zoom, x, y);
        } else if ("fb".equals(suffix) && "elevation".equals(segment) && zoom >= 16 && zoom <= CELL_ZOOM) {
            body = elevationTile(zoom, x, y, false);
        } else if ("xz".equals(suffix) && "hive-elevation".equals(segment) && zoom >= 16 && zoom <= CELL_ZOOM) {
            body = elevationTile(zoom, x, y, true);
        }
        if (body == null) {
            HttpApi.send(exchange, 404, "text/plain", "no tile".getBytes(StandardCharsets.UTF_8));
        } else {
            HttpApi.send(exchange, 200, "json".equals(suffix) ? "application/json" : "application/octet-stream", body);
        }
    }

    /**
     * CloudFront's custom-policy check: the policy signed with SHA1withRSA by the key pair, for
     * exactly this URL, and not expired.
     */
    private boolean signed(String path, String query) {
        Map<String, String> parameters = new HashMap<>();
        for (String pair : String.valueOf(query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                parameters.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        // Only custom-policy URLs pass this check, and the key-pair id must equal one fixed value.
        // CloudFront also accepts canned-policy URLs, which carry Expires instead of Policy, and
        // it checks the id against the distribution's trusted signers.
        if (!KEY_PAIR_ID.equals(parameters.get("Key-Pair-Id")) || parameters.get("Policy") == null
                || parameters.get("Signature") == null) {
            return false;
        }
        try {
            byte[] policy = cloudFrontBase64(parameters.get("Policy"));
            Signature rsa = Signature.getInstance("SHA1withRSA");
            rsa.initVerify(publicKey);
            rsa.update(policy);
            if (!rsa.verify(cloudFrontBase64(parameters.get("Signature")))) {
                return false;
            }
            // Only the first statement of the policy is read.
            JsonNode statement = JSON.readTree(policy).path("Statement").path(0);
            // A policy without AWS:EpochTime gives 0 here, so the expiry test on the next line
            // rejects it.
            long expires = statement.path("Condition").path("DateLessThan").path("AWS:EpochTime").asLong(0);
            // The Resource must equal the requested URL exactly. CloudFront also lets a custom
            // policy's Resource contain '*' wildcards and enforces the optional DateGreaterThan
            // and IpAddress conditions. This stub rejects wildcard resources and ignores those
            // conditions.
            return (baseUrl + path).equals(statement.path("Resource").asText())
                    && System.currentTimeMillis() / 1000 < expires;
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    /** CloudFront writes base64 with '-', '_' and '~' in place of '+', '=' and '/'. */
    private static byte[] cloudFrontBase64(String value) {
        return Base64.getDecoder().decode(value.replace('-', '+').replace('_', '=').replace('~', '/'));
    }

    private byte[] objectTile(String type, int zoom, int x, int y) throws IOException {
        List<Object> items = new ArrayList<>();
        synchronized (Store.class) {
            Set<Object> ids = new HashSet<>();
            for (Map<String, Object> object : Store.all(type)) {
                List<?> location = (List<?>) object.get("location");
                if (location == null || location.size() < 2
                        || !Arrays.equals(tileOf(((Number) location.get(0)).doubleValue(), ((Number) location.get(1)).doubleValue(), zoom), new long[] {x, y})) {
                    continue;
                }
                Map<String, Object> copy = Store.copy(object);
                if ("building".equals(type)) {
                    float[] elevation = Store.elevation(((Number) location.get(0)).doubleValue(), ((Number) location.get(1)).doubleValue());
                    double ground = elevation != null ? elevation[0] : 0;
                    copy.put("absoluteHeightMax", ground + ((Number) object.get("heightMax")).doubleValue());
                    copy.put("absoluteHeightMode", ground + ((Number) object.get("heightMode")).doubleValue());
                }
                items.add(item(type, copy));
                ids.add(object.get("id"));
            }
            if ("place".equals(type)) {
                for (Map<String, Object> tag : Store.all("placeComment")) {
                    if (ids.contains(tag.get("place"))) {
                        items.add(item("placeComment", Store.copy(tag)));
                    }
                }
            }
        }
        Map<String, Object> count = new LinkedHashMap<>();
        count.put("count", items.size());
        return JSON.writeValueAsBytes(Arrays.asList(count, items));
    }

    private static Map<String, Object> item(String type, Map<String, Object> object) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("type", type);
        item.put("object", object);
        return item;
    }

    /** One cell per zoom-24 cell of the tile with elevation, null when there is none. */
    private static byte[] elevationTile(int zoom, int x, int y, boolean hive) throws IOException {
        int cellsPerSide = 1 << (CELL_ZOOM - zoom);
        FlatBufferBuilder builder = new FlatBufferBuilder(1024);
        List<Integer> cells = new ArrayList<>();
        for (int i = 0; i < cellsPerSide; i++) {
            for (int j = 0; j < cellsPerSide; j++) {
                long cellX = (long) x * cellsPerSide + i;
                long cellY = (long) y * cellsPerSide + j;
                float[] elevation = Store.elevation(latitude(cellY + 0.5, CELL_ZOOM), longitude(cellX + 0.5, CELL_ZOOM));
                if (elevation == null) {
                    continue;
                }
                if (hive) {
                    cells.add(HiveElevationCell.createHiveElevationCell(builder, cellX, cellY, (int) elevation[2], elevation[0], elevation[1]));
                } else {
                    int landCover = ElevationCell.createLandCoverVector(builder, new float[] {elevation[1]});
                    cells.add(ElevationCell.createElevationCell(builder, cellX, cellY, elevation[0], landCover, (byte) elevation[2], 0, 0f));
                }
            }
        }
        if (cells.isEmpty()) {
            return null;
        }
        int[] offsets = new int[cells.size()];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = cells.get(i);
        }
        if (!hive) {
            int tile = ElevationCellTile.createElevationCellTile(builder, 0, ElevationCellTile.createCellsVector(builder, offsets));
            ElevationCellTile.finishElevationCellTileBuffer(builder, tile);
            return builder.sizedByteArray();
        }
        int tile = HiveElevationCellTile.createHiveElevationCellTile(builder, HiveElevationCellTile.createCellsVector(builder, offsets));
        HiveElevationCellTile.finishHiveElevationCellTileBuffer(builder, tile);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XZOutputStream xz = new XZOutputStream(out, new LZMA2Options(1));
        xz.write(builder.sizedByteArray());
        xz.close();
        return out.toByteArray();
    }

    /** The Web Mercator tile {x, y} holding the point at the zoom. */
    private static long[] tileOf(double latitude, double longitude, int zoom) {
        double n = 1L << zoom;
        double lat = Math.toRadians(latitude);
        return new long[] {
                (long) Math.floor((longitude + 180) / 360 * n),
                (long) Math.floor((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * n)};
    }

    private static double longitude(double tileX, int zoom) {
        return tileX / (1L << zoom) * 360 - 180;
    }

    private static double latitude(double tileY, int zoom) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * tileY / (1L << zoom)))));
    }
}
