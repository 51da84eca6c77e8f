/*
 * Checks drone flight paths against terrain elevation tiles and lifts paths so that they follow
 * the ground. ValidationSession and AltitudeUpdate are built by this class's factory methods, and
 * all of them share one elevation provider. Each one first looks up the ground elevation at the
 * home location and then measures tile elevations relative to it. A session interpolates the path,
 * finds a safe altitude for each point from the highest cover nearby, and packs the result into a
 * ValidationResult. An AltitudeUpdate instead adds the highest nearby ground to each path
 * altitude. Both check an optional delegate between steps and return null once it reports
 * cancellation.
 */
package com.torrorio.android.torrorio.drones.autoflight;

import com.torrorio.android.torrorio.data.elevation.ElevationTileDataProviderFactory;
import com.torrorio.android.torrorio.utils.TileUtils;
import com.torrorio.hive.Area;
import com.torrorio.hive.Location;
import com.torrorio.hive.Location3D;
import com.torrorio.hive.Tile;
import com.torrorio.hive.TileData;
import com.torrorio.hive.TileDataProvider;
import com.torrorio.hive.api.nano.Elevation;

import java.util.Collections;

public class FlightPathValidator {

    private static final String TAG = "FlightPathValidator";

    /**
     * Fetched once in the constructor and handed to every session and update this validator
     * creates.
     */
    private final TileDataProvider<Elevation> elevationTileDataProvider;

    /**
     * Holds parallel arrays indexed by path coordinate; pathCoordinates are the interpolated
     * points, not the caller's original input.
     */
    public static class ValidationResult {

        public final boolean isValid;
        public final Location3D[] pathCoordinates;
        public final double[] pathCoordinateSafeAltitudes;
        public final double overallSafeAltitude;
        public final boolean[] pathCoordinateValidities;

        /**
         * For example, altitudes 30 and 40 with safe altitudes 25 and 45 give validities true and
         * false, isValid false, and overallSafeAltitude 45. An empty path gives isValid true and
         * negative infinity.
         */
        private ValidationResult(Location3D[] pathCoordinates, double[] pathCoordinateSafeAltitudes) {

            this.pathCoordinates = pathCoordinates;
            this.pathCoordinateSafeAltitudes = pathCoordinateSafeAltitudes;
            this.pathCoordinateValidities = new boolean[pathCoordinates.length];

            boolean isValid = true;
            double overallSafeAltitude = Double.NEGATIVE_INFINITY;
            for (int i = 0; i < pathCoordinates.length; i++) {
                // A safe altitude of negative infinity, meaning no elevation data was found, makes
                // that coordinate valid at any altitude.
                pathCoordinateValidities[i] = pathCoordinates[i].getAltitude() >= this.pathCoordinateSafeAltitudes[i];
                isValid = isValid && pathCoordinateValidities[i];
                overallSafeAltitude = Math.max(overallSafeAltitude, this.pathCoordinateSafeAltitudes[i]);
            }
            this.isValid = isValid;
            this.overallSafeAltitude = overallSafeAltitude;
        }

    }

    public static class ValidationSession {

        public interface Delegate {
            boolean isValidationSessionCancelled();
        }

        private final TileDataProvider<Elevation> elevationTileDataProvider;
        private final FlightPath flightPath;
        private final Location3D[] pathCoordinates;
        private final double elevationBuffer;
        private final double distanceBuffer;
        private final Location homeLocation;
        /**
         * Optional; with no delegate the session never reports itself cancelled.
         */
        private Delegate delegate;

        private ValidationSession(
                TileDataProvider<Elevation> elevationTileDataProvider,
                FlightPath flightPath,
                Location3D[] pathCoordinates,
                double elevationBuffer,
                double distanceBuffer,
                Location homeLocation) {

            this.elevationTileDataProvider = elevationTileDataProvider;
            this.flightPath = flightPath;
            this.pathCoordinates = pathCoordinates;
            this.elevationBuffer = elevationBuffer;
            this.distanceBuffer = distanceBuffer;
            this.homeLocation = homeLocation;
        }

        public void setDelegate(Delegate delegate) {
            this.delegate = delegate;
        }

        /**
         * Cancellation is checked at the start, after the home lookup, and after each coordinate,
         * so callers must treat a null result as cancelled.
         */
        public ValidationResult execute() {
            if (isCancelled()) {
                return null;
            }

            final double tileResolution = TileUtils.getDefaultTileResolution();

            // Get the altitude of the home location so we can subtract it from the elevations found
            // for the flight path.
            final Tile homeTile = new Tile(Area.areaWithCenter(homeLocation, tileResolution), tileResolution);
            final TileData<Elevation> homeTileData = elevationTileDataProvider.provideTileData(homeTile);
            final Elevation homeElevation = homeTileData == null ? null : homeTileData.getData(homeLocation);
            // With no tile or no data for the home point, home ground counts as 0, so the
            // elevations below stay absolute rather than relative to home.
            final double homeElevationGround = homeElevation == null ? 0 : homeElevation.ground;

            if (isCancelled()) {
                return null;
            }

            // The maximum spacing matches the size of the area sampled around each point, so the
            // sampled areas follow each other along the path.
            final Location3D[] interpolatedPathCoordinates =
                    flightPath.interpolatePathGivenMaxDistance(pathCoordinates, 2 * distanceBuffer);

            final int numberOfCoordinates = interpolatedPathCoordinates.length;

            double[] safeAltitudesForEachPathCoordinate = new double[numberOfCoordinates];

            for (int i = 0; i < numberOfCoordinates; i++) {
                // Process path one coordinate at a time. For each coordinate, inspect and determine
                // the lowest safe altitude that is above all obstacles within distanceBuffer from the
                // current coordinate.
                final Location location = interpolatedPathCoordinates[i];

                // The sampled area is sized 2 * distanceBuffer around the coordinate, matching the
                // within-distanceBuffer search described above.
                final Area bufferedTileArea = Area.areaWithCenter(location, 2 * distanceBuffer);
                final Tile bufferedTile = new Tile(bufferedTileArea, tileResolution);

                final Iterable<Elevation> elevations = elevationTileDataProvider.provideTileData(bufferedTile);

                double safeAltitude = Double.NEGATIVE_INFINITY;

                // A missing tile is treated as having no elevations, so the safe altitude stays at
                // negative infinity.
                for (Elevation elevation : elevations != null ? elevations : Collections.<Elevation>emptyList()) {
                    // For example, cover 130, elevationBuffer 10 and home ground 100 give a safe
                    // altitude of 40.
                    safeAltitude = Math.max(safeAltitude, elevation.cover + elevationBuffer - homeElevationGround);
                }

                safeAltitudesForEachPathCoordinate[i] = safeAltitude;

                if (isCancelled()) {
                    return null;
                }
            }

            return new ValidationResult(interpolatedPathCoordinates, safeAltitudesForEachPathCoordinate);
        }

        private boolean isCancelled() {
            return delegate == null ? false : delegate.isValidationSessionCancelled();
        }

    }

    /**
     * Raises each original path coordinate by the highest ground nearby, relative to home. It uses
     * ground rather than cover and adds no elevation buffer.
     */
    public static class AltitudeUpdate {

        public interface Delegate {
            boolean isValidationSessionCancelled();
        }

        private final TileDataProvider<Elevation> elevationTileDataProvider;
        private final FlightPath flightPath;
        private final Location homeLocation;
        private Delegate delegate;
        final double distanceBuffer;

        private AltitudeUpdate(
                TileDataProvider<Elevation> elevationTileDataProvider,
                FlightPath flightPath,
                double distanceBuffer,
                Location homeLocation) {

            this.elevationTileDataProvider = elevationTileDataProvider;
            this.flightPath = flightPath;
            this.distanceBuffer = distanceBuffer;
            this.homeLocation = homeLocation;
        }

        public void setDelegate(Delegate delegate) {
            this.delegate = delegate;
        }

        /**
         * Returns null as soon as the delegate reports cancellation; otherwise it returns one new
         * coordinate per input coordinate, in the same order.
         */
        public Location3D[] execute() {
            if (isCancelled()) {
                return null;
            }

            final double tileResolution = TileUtils.getDefaultTileResolution();

            // Get the altitude of the home location so we can subtract it from the elevations found
            // for the flight path.
            final Tile homeTile = new Tile(Area.areaWithCenter(homeLocation, tileResolution), tileResolution);
            final TileData<Elevation> homeTileData = elevationTileDataProvider.provideTileData(homeTile);
            final Elevation homeElevation = homeTileData == null ? null : homeTileData.getData(homeLocation);
            final double homeElevationGround = homeElevation == null ? 0 : homeElevation.ground;

            if (isCancelled()) {
                return null;
            }

            // The path is not interpolated here, so the output keeps the same number of
            // coordinates as the path.
            final Location3D[] pathCoordinates = flightPath.getPathCoordinates();
            final Location3D[] updatedPathCoordinates = new Location3D[pathCoordinates.length];

            for (int i = 0; i < pathCoordinates.length; i++) {

                final Area bufferedArea = Area.areaWithCenter(pathCoordinates[i], 2 * distanceBuffer);
                final Tile bufferedTile = new Tile(bufferedArea, tileResolution);

                final Iterable<Elevation> elevations = elevationTileDataProvider.provideTileData(bufferedTile);

                double maxGroundElevation = Double.NEGATIVE_INFINITY;
                for (Elevation elevation : elevations != null ? elevations : Collections.<Elevation>emptyList()) {
                    maxGroundElevation = Math.max(maxGroundElevation, elevation.ground - homeElevationGround);
                }

                // For example, peak ground 120, home ground 100 and path altitude 50 give 70. A
                // tile with no elevations keeps the path altitude, as home ground 0 does above.
                final double updatedAltitude = (maxGroundElevation == Double.NEGATIVE_INFINITY ? 0 : maxGroundElevation) + pathCoordinates[i].getAltitude();

                updatedPathCoordinates[i] = new Location3D(
                        pathCoordinates[i].getLatitude(),
                        pathCoordinates[i].getLongitude(),
                        updatedAltitude);

                // A cancellation noticed after some coordinates have been computed discards them
                // all.
                if (isCancelled()) {
                    return null;
                }
            }

            return updatedPathCoordinates;
        }

        private boolean isCancelled() {
            return delegate == null ? false : delegate.isValidationSessionCancelled();
        }

    }

    /**
     * The provider comes from the factory singleton once, when the validator is constructed.
     */
    public FlightPathValidator() {
        this.elevationTileDataProvider = ElevationTileDataProviderFactory.getInstance().getTileDataProvider();
    }

    /**
     * No tiles are read until execute is called on the returned session, which allows a delegate
     * to be set first.
     */
    public ValidationSession createValidationSession(
            FlightPath flightPath,
            Location3D[] pathCoordinates,
            double elevationBuffer,
            double distanceBuffer,
            Location homeLocation) {
        return new ValidationSession(elevationTileDataProvider, flightPath, pathCoordinates, elevationBuffer, distanceBuffer, homeLocation);
    }

    /**
     * Like createValidationSession, this only builds the worker; execute does the tile lookups.
     */
    public AltitudeUpdate updateFlightPathToMaintainAboveGroundAltitude(
            FlightPath flightPath,
            double distanceBuffer,
            Location homeLocation) {
        return new AltitudeUpdate(elevationTileDataProvider, flightPath, distanceBuffer, homeLocation);
    }

}
