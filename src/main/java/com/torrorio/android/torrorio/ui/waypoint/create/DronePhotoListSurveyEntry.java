/*
 * Wraps a captured place as a list entry with one photo for each captured tile's image file, in
 * tile order.
 */
package com.torrorio.android.torrorio.ui.waypoint.create;

import com.torrorio.android.torrorio.ui.hud.gameplay.nano.CapturedPlace;
import com.torrorio.android.torrorio.ui.hud.gameplay.nano.CapturedTile;

import java.io.File;

public class DronePhotoListSurveyEntry extends DronePhotoListEntry
{
    public final CapturedPlace capturedPlace;

    public DronePhotoListSurveyEntry(CapturedPlace capturedPlace)
    {
        this.capturedPlace = capturedPlace;
        for(CapturedTile capturedTile : this.capturedPlace.capturedTiles)
            photos.add(new Photo(new File(capturedTile.imageFilePath)));
    }
}
