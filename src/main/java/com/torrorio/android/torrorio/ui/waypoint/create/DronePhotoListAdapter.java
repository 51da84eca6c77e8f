/*
 * Builds and maintains the grouped data behind a sticky-header photo list, in which each header is
 * a place and each row is a drone photo entry. generateData fills the list with one tagged header
 * per valid capture, each holding a survey entry, plus one untagged header that holds every
 * pending-upload media entry. The headers list is the only structure the list view reads. Each
 * flat position is found by walking the headers in order and summing their entry counts.
 * setHeaderForEntry moves an entry between headers, creates or drops headers as needed, and
 * reports those changes to the activity.
 */
package com.torrorio.android.torrorio.ui.waypoint.create;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torrorio.android.torrorio.drones.nano.MediaInfo;
import com.torrorio.android.torrorio.ui.hud.dji.phantom3.DjiMediaManager;
import com.torrorio.android.torrorio.ui.hud.gameplay.GameplayManager;
import com.torrorio.android.torrorio.ui.hud.gameplay.nano.CapturedPlace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class DronePhotoListAdapter extends BaseAdapter implements StickyListHeadersAdapter
{
    private final DronePhotoListActivity activity;
    private final DronePhotoListEntry.PhotoThumbnailGenerator photoThumbnailGenerator;
    /**
     * Holds the media entries in pending-upload order whatever header they sit under, so
     * getMediaEntryAt and getMediaEntryCount do not change when entries are retagged.
     */
    private final ArrayList<DronePhotoListMediaEntry> mediaEntries = new ArrayList<>();
    /**
     * Display order: the flat list is each header's entries laid end to end in this order, and a
     * header's index here serves as its sticky-header id.
     */
    private final ArrayList<DronePhotoListHeader> headers = new ArrayList<>();

    public DronePhotoListAdapter(DronePhotoListActivity activity, DronePhotoListEntry.PhotoThumbnailGenerator photoThumbnailGenerator)
    {
        this.activity = activity;
        this.photoThumbnailGenerator = photoThumbnailGenerator;
    }

    /**
     * Rebuilds everything from scratch, so any retagging done through setHeaderForEntry since the
     * last call is lost.
     */
    public void generateData()
    {
        headers.clear();
        mediaEntries.clear();

        ArrayList<CapturedPlace> capturedPlaces = GameplayManager.getInstance().getValidCaptures();
        for(CapturedPlace capturedPlace : capturedPlaces)
        {
            DronePhotoListHeader header = new DronePhotoListHeader(capturedPlace.placeId, capturedPlace.placeName, capturedPlace.latitude, capturedPlace.longitude, null);
            header.entries.add(new DronePhotoListSurveyEntry(capturedPlace));
            headers.add(header);
        }

        // Media entries are numbered from 0 in the order the media manager returns them, and the
        // row label shows this number plus one.
        int index = 0;
        for(MediaInfo mediaInfo : DjiMediaManager.getInstance().getPendingUploadMediaInfos())
            mediaEntries.add(new DronePhotoListMediaEntry(mediaInfo, index++));

        // The untagged header is added last even when there is no pending media, and at that point
        // it holds every media entry.
        DronePhotoListHeader untaggedHeader = new DronePhotoListHeader();
        untaggedHeader.entries.addAll(mediaEntries);
        headers.add(untaggedHeader);

        notifyDataSetChanged();
    }

    public List<DronePhotoListHeader> getHeaders()
    {
        // Returns a new list, so callers can't reorder or remove headers, but the header objects
        // and their entry lists are shared.
        return new ArrayList<>(headers);
    }

    public List<DronePhotoListEntry> getEntries()
    {
        ArrayList<DronePhotoListEntry> entries = new ArrayList<>();
        for(DronePhotoListHeader header : headers)
            entries.addAll(header.entries);
        return entries;
    }

    public DronePhotoListMediaEntry getMediaEntryAt(int index)
    {
        // Out-of-range indices at the top return null instead of throwing.
        if(index < mediaEntries.size())
            return mediaEntries.get(index);
        else
            return null;
    }

    public int getMediaEntryCount()
    {
        return mediaEntries.size();
    }

    public boolean isEntryTagged(DronePhotoListEntry entry)
    {
        return getHeaderFor(entry).isTagged;
    }

    /**
     * If a header matching the target already exists, that instance gets the entry and the passed
     * object is dropped; otherwise the passed header is added and the list is re-sorted.
     */
    public void setHeaderForEntry(DronePhotoListHeader header, DronePhotoListEntry entry)
    {
        DronePhotoListHeader currentHeader = getHeaderFor(entry);
        if(currentHeader.isSameHeader(header))
            return;

        boolean isNewHeader = true;
        for(DronePhotoListHeader h : headers)
        {
            if(h.isSameHeader(header))
            {
                header = h;
                isNewHeader = false;
                break;
            }
        }

        // The entry is removed from its old header first, so a header that drops to zero entries
        // is taken out of the list and reported before the new header is touched.
        currentHeader.entries.remove(entry);
        if(currentHeader.entries.size() == 0)
        {
            headers.remove(currentHeader);
            activity.onHeaderRemoved(currentHeader);
        }

        // The entry goes to the end of the target header's list, which sets its new flat position.
        header.entries.add(entry);
        if(isNewHeader)
        {
            headers.add(header);
            // Sorting puts tagged headers before the untagged one, ordered by place name, which
            // shifts header indices and therefore header ids.
            Collections.sort(headers);
            activity.onHeaderAdded(header);
        }

        notifyDataSetChanged();
    }

    public int getPositionOfHeader(DronePhotoListHeader header)
    {
        // Sums the entry counts of the headers that come before the match, giving the flat
        // position of that header's first entry; if no header is equal, the result is the total
        // count.
        int position = 0;
        for(DronePhotoListHeader h : headers)
        {
            if(header.equals(h))
                break;
            position += h.entries.size();
        }
        return position;
    }

    public int getPositionOfEntry(DronePhotoListEntry entry)
    {
        // For headers of 2 and 3 entries where the entry is second in the second header, the
        // result is 2 + 1 = 3; if the entry is not found, the total count comes back.
        int position = 0;
        for(DronePhotoListHeader header : headers)
        {
            int index = header.entries.indexOf(entry);
            if(index >= 0)
            {
                position += index;
                break;
            }
            position += header.entries.size();
        }
        return position;
    }

    public boolean hasAnyEntriesSelected()
    {
        for(DronePhotoListHeader header : headers)
        {
            for(DronePhotoListEntry entry : header.entries)
            {
                if(entry.getSelected())
                    return true;
            }
        }
        return false;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent)
    {
        DronePhotoListHeaderViewHolder viewHolder = null;
        if(convertView == null)
            viewHolder = new DronePhotoListHeaderViewHolder(activity, parent);
        else
            viewHolder = (DronePhotoListHeaderViewHolder)convertView.getTag();
        // The holder is reused through the tag the header view holder stores on its view.
        viewHolder.setHeader(headers.get(getPositionData(position).headerIndex));
        return viewHolder.view;
    }

    @Override
    public long getHeaderId(int position)
    {
        PositionData positionData = getPositionData(position);
        // The header index is used as the id, so adjacent rows from the same header share one
        // sticky header.
        return positionData.headerIndex;
    }

    @Override
    public int getCount()
    {
        int count = 0;
        for(DronePhotoListHeader header : headers)
            count += header.entries.size();
        return count;
    }

    @Override
    public Object getItem(int position)
    {
        return getEntryAtPosition(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is just the position, so it changes whenever entries move between headers.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        DronePhotoListEntryViewHolder viewHolder = null;
        if(convertView == null)
            viewHolder = new DronePhotoListEntryViewHolder(activity, parent, this, photoThumbnailGenerator);
        else
            viewHolder = (DronePhotoListEntryViewHolder)convertView.getTag();
        // A recycled holder ignores setEntry when given the entry it already shows, which keeps
        // its photo cycling running.
        viewHolder.setEntry(getEntryAtPosition(position));
        return viewHolder.view;
    }

    private DronePhotoListEntry getEntryAtPosition(int position)
    {
        PositionData positionData = getPositionData(position);
        return headers.get(positionData.headerIndex).entries.get(positionData.entryIndex);
    }

    private DronePhotoListHeader getHeaderFor(DronePhotoListEntry entry)
    {
        for(DronePhotoListHeader header : headers)
        {
            if(header.entries.contains(entry))
                return header;
        }
        return null;
    }

    // Maps a flat list position to the header index and the entry index within that header
    private PositionData getPositionData(int position)
    {
        // Example: with headers of 1, 1 and 3 entries, position 3 becomes 2 after the first header
        // and 1 after the second, giving header 2, entry 1.
        for(int headerIndex = 0; headerIndex < headers.size(); ++headerIndex)
        {
            int entryCount = headers.get(headerIndex).entries.size();
            if(position < entryCount)
                return new PositionData(headerIndex, position);
            else
                position -= entryCount;
        }
        // Reached only when the position is at or past the total count.
        return null;
    }

    private static class PositionData
    {
        final int headerIndex;
        final int entryIndex;

        public PositionData(int headerIndex, int entryIndex)
        {
            this.headerIndex = headerIndex;
            this.entryIndex = entryIndex;
        }
    }
}
