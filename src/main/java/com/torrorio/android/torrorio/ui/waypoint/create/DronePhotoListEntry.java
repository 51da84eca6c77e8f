/*
 * Defines the base for list rows that carry one or more photos and a selected flag, along with the
 * thumbnail pipeline those photos use. A generator first checks that the file exists, then checks
 * the cache. If both checks fail, it starts a background task that decodes the file, shrinks it to
 * fit 320 by 240, stores it in the cache, and hands it to the callback.
 */
package com.torrorio.android.torrorio.ui.waypoint.create;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;

public abstract class DronePhotoListEntry
{
    public final ArrayList<Photo> photos = new ArrayList<>();
    /**
     * New entries start selected.
     */
    private boolean selected = true;

    public boolean getSelected()
    {
        return selected;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public static class Photo
    {
        public final File file;

        public Photo(File file)
        {
            this.file = file;
        }
    }

    public interface PhotoThumbnailCallback
    {
        void onThumbnailReady(Bitmap bitmap);
    }

    public static class PhotoThumbnailGenerator
    {
        private final PhotoThumbnailCache cache;

        public PhotoThumbnailGenerator(PhotoThumbnailCache cache)
        {
            this.cache = cache;
        }

        /**
         * Returns null when the callback has already run synchronously (the file is missing or the
         * cache has it); otherwise it returns the running task so the caller can cancel it.
         */
        public PhotoThumbnailGenerationTask generateThumbnail(Photo photo, PhotoThumbnailCallback callback)
        {
            if(!photo.file.exists())
            {
                callback.onThumbnailReady(null);
                return null;
            }

            if(cache != null)
            {
                Bitmap bitmap = cache.getThumbnail(photo.file);
                if(bitmap != null)
                {
                    callback.onThumbnailReady(bitmap);
                    return null;
                }
            }

            PhotoThumbnailGenerationTask task = new PhotoThumbnailGenerationTask(cache, callback);
            task.execute(photo.file);
            return task;
        }
    }

    public static class PhotoThumbnailGenerationTask extends AsyncTask<File, Void, Bitmap>
    {
        private static final int maxWidth = 320;
        private static final int maxHeight = 240;

        private final PhotoThumbnailCache cache;
        private final PhotoThumbnailCallback callback;

        private File file;

        private PhotoThumbnailGenerationTask(PhotoThumbnailCache cache, PhotoThumbnailCallback callback)
        {
            this.cache = cache;
            this.callback = callback;
        }

        @Override
        protected Bitmap doInBackground(File... params)
        {
            // The file is kept for onPostExecute, which caches the bitmap under this key.
            file = params[0];

            if(!file.exists())
                return null;

            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if(bitmap == null)
                return null;

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            // Scale down to fit within maxWidth x maxHeight, keeping the aspect ratio
            if(width > maxWidth || height > maxHeight)
            {
                // Example: 4000x3000 becomes 320x(320*3000/4000)=320x240. For 1000x2000, the first
                // step gives 320x640 and the second gives (240*320/640)x240=120x240.
                if(width > maxWidth)
                {
                    height = maxWidth * height / width;
                    width = maxWidth;
                }

                if(height > maxHeight)
                {
                    width = maxHeight * width / height;
                    height = maxHeight;
                }

                // The clamps keep both sides within bounds after the integer rounding in the two
                // steps.
                width = Math.min(width, maxWidth);
                height = Math.min(height, maxHeight);

                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            // Runs on the thread AsyncTask uses for results. A cancelled task gets onCancelled
            // instead, so its bitmap never reaches the callback.
            if(bitmap != null && cache != null)
                cache.putThumbnail(file, bitmap);
            callback.onThumbnailReady(bitmap);
        }
    }

    /**
     * A fixed ring of 25 file/bitmap slots: each put overwrites the oldest slot once the ring is
     * full, and lookups scan the filled slots linearly using File.equals.
     */
    public static class PhotoThumbnailCache
    {
        private static int DEFAULT_SIZE = 25;

        private final int size = DEFAULT_SIZE;
        private int count = 0;
        private int nextIndex = 0;
        private final File[] files = new File[size];
        private final Bitmap[] thumbnails = new Bitmap[size];

        public Bitmap getThumbnail(File file)
        {
            for(int i = 0; i < count; ++i)
            {
                if(files[i].equals(file))
                    return thumbnails[i];
            }
            return null;
        }

        /**
         * Does not check whether the file already has a slot, so the same file can fill several
         * slots, and getThumbnail returns the first one it finds.
         */
        public void putThumbnail(File file, Bitmap bitmap)
        {
            files[nextIndex] = file;
            thumbnails[nextIndex] = bitmap;

            nextIndex = (nextIndex + 1) % size;
            // Example: after 30 puts, count stays at 25 and nextIndex is 30 % 25 = 5, the slot of
            // the oldest remaining thumbnail.
            count = Math.min(size, count + 1);
        }
    }
}
