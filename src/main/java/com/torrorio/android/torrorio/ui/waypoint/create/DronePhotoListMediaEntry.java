/*
 * Wraps one pending-upload media item as a list entry whose single photo is the item's media file,
 * and keeps its zero-based index for the row label.
 */
package com.torrorio.android.torrorio.ui.waypoint.create;

import com.torrorio.android.torrorio.drones.MediaInfoUtil;
import com.torrorio.android.torrorio.drones.nano.MediaInfo;

public class DronePhotoListMediaEntry extends DronePhotoListEntry
{
    public final MediaInfo mediaInfo;
    public final int index;

    public DronePhotoListMediaEntry(MediaInfo mediaInfo, int index)
    {
        this.mediaInfo = mediaInfo;
        this.index = index;
        photos.add(new Photo(MediaInfoUtil.getMediaFile(mediaInfo)));
    }
}
