/*
 * Describes one section of the photo list: either a place-tagged group or the single untagged
 * group, together with the entries under it. isSameHeader decides when two headers stand for the
 * same group, and the ordering puts tagged groups first, sorted by place name.
 */
package com.torrorio.android.torrorio.ui.waypoint.create;

import android.text.TextUtils;

import java.util.ArrayList;

public class DronePhotoListHeader implements Comparable<DronePhotoListHeader>
{
    public final ArrayList<DronePhotoListEntry> entries = new ArrayList<>();
    public final boolean isTagged;
    public final String placeId;
    public final String placeName;
    public final double lat;
    public final double lon;
    public final String googlePlaceId;

    /**
     * Builds the untagged header, with no place data and zero coordinates.
     */
    public DronePhotoListHeader()
    {
        isTagged = false;
        placeId = null;
        placeName = null;
        lat = 0;
        lon = 0;
        googlePlaceId = null;
    }

    public DronePhotoListHeader(String placeId, String placeName, double lat, double lon, String googlePlaceId)
    {
        isTagged = true;
        this.placeId = placeId;
        this.placeName = placeName;
        this.lat = lat;
        this.lon = lon;
        this.googlePlaceId = googlePlaceId;
    }

    /**
     * Every untagged header matches every other one. Tagged headers match by placeId when it is
     * set, otherwise by googlePlaceId, and when both are empty a header matches nothing, not even
     * itself.
     */
    public boolean isSameHeader(DronePhotoListHeader header)
    {
        if(isTagged != header.isTagged)
            return false;
        if(!isTagged)
            return true;
        else if(!TextUtils.isEmpty(placeId))
            return TextUtils.equals(placeId, header.placeId);
        else if(!TextUtils.isEmpty(googlePlaceId))
            return TextUtils.equals(googlePlaceId, header.googlePlaceId);
        return false;
    }

    @Override
    public int compareTo(DronePhotoListHeader another)
    {
        if(isTagged && !another.isTagged)
            return -1;
        if(!isTagged && another.isTagged)
            return 1;
        return placeName.compareTo(another.placeName);
    }
}
