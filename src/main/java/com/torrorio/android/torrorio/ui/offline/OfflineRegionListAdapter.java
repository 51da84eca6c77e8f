/*
 * Feeds a list of offline regions to a ListView. Each row is built through a view holder that is
 * stored as the row view's tag, and recycled rows are rebound to their new region. updateRegions
 * replaces the whole list, while updateRegion refreshes one visible row in place without a full
 * data-set change.
 */
package com.torrorio.android.torrorio.ui.offline;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.torrorio.android.torrorio.data.offline.Region;

import java.util.ArrayList;
import java.util.List;

public class OfflineRegionListAdapter extends BaseAdapter {

    private final Activity activity;
    private List<Region> regions = new ArrayList<Region>();

    public OfflineRegionListAdapter(final Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return regions.size();
    }

    @Override
    public Object getItem(int position) {
        return regions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OfflineRegionListEntryViewHolder holder;
        if (convertView == null) {
            holder = new OfflineRegionListEntryViewHolder(activity, parent);
        } else {
            // Recycled rows are views built by the holder constructor, which stores the holder as
            // the view's tag.
            holder = (OfflineRegionListEntryViewHolder) convertView.getTag();
        }
        holder.setRegion(regions.get(position));
        return holder.view;
    }

    @Override
    public boolean isEnabled(int position) {
        // No row is clickable as a list item; rows act only through the buttons inside them.
        return false;
    }

    public void updateRegions(List<Region> regions) {
        this.regions = regions;
        notifyDataSetChanged();
    }

    public void updateRegion(final Region region, final ListView listView) {
        // indexOf relies on Region equality. Child views are counted from the first visible row,
        // so a region at index 7 with first visible position 5 is child 2. An off-screen row gives
        // null and is skipped, and getView binds it later when it scrolls in.
        int index = regions.indexOf(region);
        if (index >= 0) {
            View entryView = listView.getChildAt(index - listView.getFirstVisiblePosition());
            if (entryView != null) {
                OfflineRegionListEntryViewHolder holder = (OfflineRegionListEntryViewHolder) entryView.getTag();
                holder.setRegion(region);
            }
        }
    }

}
