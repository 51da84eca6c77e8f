package com.torrorio.android.torrorio.drones;

import android.os.Environment;
import android.text.TextUtils;

import com.torrorio.android.torrorio.drones.nano.MediaInfo;

import java.io.File;

public class MediaInfoUtil {

    private MediaInfoUtil() {}

    public static File getDownloadDirectory() {
        File publicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return new File(publicDirectory, "Torrorio");
    }

    /**
     * Returns null for a null or empty name. Otherwise the file is Downloads/Torrorio/<name>,
     * and no directory is created.
     */
    public static File getMediaFile(MediaInfo mediaInfo) {
        if (TextUtils.isEmpty(mediaInfo.name)) {
            return null;
        }
        return new File(getDownloadDirectory(), mediaInfo.name);
    }

}
