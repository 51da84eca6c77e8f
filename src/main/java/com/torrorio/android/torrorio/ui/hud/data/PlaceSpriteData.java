/*
 * Wraps a place record as a sprite and gives it a combinedRanking score. The score rises the
 * closer the place is to the load location and the larger and higher ranked its container building
 * and category are. It also collects the waypoint ids of the place's comments. getBuilding returns
 * the container building that the caller looked up, which may be null.
 */
package com.torrorio.android.torrorio.ui.hud.data;

import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.nano.Building;
import com.torrorio.android.torrorio.data.nano.Place;
import com.torrorio.android.torrorio.data.tiles.nano.Coordinate;

public class PlaceSpriteData extends SpriteData {
    public final Place place;
    public final Building containerBuilding;
    public final String[] waypointIds;
    public final String ownedById = null;
    public final double combinedRanking;

    public PlaceSpriteData(Place place, Coordinate loadLocation, Building containerBuilding) {
        super(place.id,
                place.name,
                place.location,
                place.altitude,
                loadLocation);
        this.place = place;
        this.containerBuilding = containerBuilding;

        // One id per place comment, in the same order; an empty comment array gives an empty
        // array.
        this.waypointIds = new String[place.placeComments.length];
        for (int i = 0; i < waypointIds.length; i++)
            waypointIds[i] = place.placeComments[i].waypointId;

        // A zero rank or volume is treated as unset and replaced by the neutral factor 1.0, so it
        // does not zero out the product.
        double categoryRank = 1.0;
        if (place.categoryRank != 0.0)
            categoryRank = place.categoryRank;

        double volume = 1.0;
        double volumeLocalRank = 1.0;
        if (containerBuilding != null) {
            if (containerBuilding.volume != 0.0)
                volume = containerBuilding.volume;
            if (containerBuilding.volumeLocalRank != 0.0)
                volumeLocalRank = containerBuilding.volumeLocalRank;
        }

        // distanceFromLoadLocation is already set because the super constructor runs first. Places
        // past HUD_RADIUS get a negative score. For example, 200 m away with volume 50000,
        // volumeLocalRank 2 and categoryRank 1.5 gives (500 - 200) * 0.5 * 2 * 1.5 = 450.
        combinedRanking = (SpriteDataManager.HUD_RADIUS - distanceFromLoadLocation) * (volume / 100000.0) * volumeLocalRank * categoryRank;
    }

    @DrawableRes
    @Override
    public int getIconResourceId() {
        return R.drawable.hud_unowned_place;
    }

    @StringRes
    @Override
    public int getTypeStringId() {
        return R.string.dji_hud_panel_type_place;
    }

    @Override
    public Building getBuilding() {
        return containerBuilding;
    }
}
