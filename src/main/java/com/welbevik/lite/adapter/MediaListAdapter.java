/*
 * Android list adapter that shows MediaItem rows and narrows them with three Filter kinds. The
 * constructor sets both allItems and items to the same list. Each filter's publishResults replaces
 * items with a new list, and resetFilter points items back at allItems. The text filter searches
 * allItems, while the category and favorite filters search the items shown now, so they narrow
 * whatever is already on screen. The three getters share one cached filter field, so resetFilter
 * must be called before asking for a different kind; otherwise the cached filter is returned.
 */
package com.welbevik.lite.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welbevik.lite.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Backs a list of media rows and offers text, category and favorite filtering. allItems holds the
 * full list; items holds what is shown now.
 */
public class MediaListAdapter extends BaseAdapter {
    /**
     * Starts as an empty list, so filtering by favorites before setFavorites keeps no items.
     */
    private List<String> favorites = new ArrayList<>();
    private List<MediaItem> allItems;
    /**
     * Source for getCount, getItem and getView; it starts as the same list object as allItems.
     */
    private List<MediaItem> items;
    /**
     * One field serves all three getters: whichever kind is created first is returned until
     * resetFilter clears it.
     */
    private Filter filter;
    private LayoutInflater inflater;
    /**
     * Caches one row's view lookups in the row's tag, so a recycled row skips the sixteen
     * findViewById calls.
     */
    private static class ViewHolder {
        TextView mediaNo;
        TextView mediaName;
        TextView categoryNo;
        TextView categoryName;
        TextView description;
        ImageView mediaLogo;
        TextView mediaUrl;
        TextView playerType;
        TextView playerControl;
        TextView openType;
        TextView patternText;
        TextView staticText;
        TextView linkIndex;
        TextView headers;
        TextView userAgent;
        TextView lastUpdate;
    }
    /**
     * The launcher icon stands in while loading, for an empty uri and on failure; logos are cached
     * in memory but not on disk, and EXIF orientation is applied.
     */
    private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ic_launcher)
            .showImageForEmptyUri(R.drawable.ic_launcher)
            .showImageOnFail(R.drawable.ic_launcher)
            .cacheInMemory(true)
            .cacheOnDisk(false)
            .considerExifParams(true)
            .build();
    public MediaListAdapter(Activity context, List<MediaItem> allItems) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = allItems;
        this.allItems = allItems;
    }
    /**
     * FavoriteFilter reads this list at filter time, so it must be set before filtering by favorites.
     */
    public void setFavorites(List<String> favorites) {
        this.favorites = favorites;
    }
    @Override
    public int getCount() { return items.size(); }
    @Override
    public Object getItem(int position) { return getMedia(position); }
    /**
     * The id is just the position in the current list, so it changes whenever a filter replaces
     * items.
     */
    @Override
    public long getItemId(int position) { return position; }
    public MediaItem getMedia(int position) {
        return items.get(position);
    }
    @Override
    public View getView(int i, View view, ViewGroup parent) {
        ViewHolder holder;
        // view is null only when the list has no row to recycle; otherwise its tag already holds
        // the ViewHolder set below.
        if (view == null) {
            view = inflater.inflate(R.layout.menumedialistlistviewrow, parent, false);
            holder = new ViewHolder();
            holder.mediaNo = view.findViewById(R.id.MediaNo);
            holder.mediaName = view.findViewById(R.id.MediaName);
            holder.categoryNo = view.findViewById(R.id.CategoryNo);
            holder.categoryName = view.findViewById(R.id.CategoryName);
            holder.description = view.findViewById(R.id.Description);
            holder.mediaLogo = view.findViewById(R.id.MediaLogo);
            holder.mediaUrl = view.findViewById(R.id.MediaUrl);
            holder.playerType = view.findViewById(R.id.PlayerType);
            holder.playerControl = view.findViewById(R.id.PlayerControl);
            holder.openType = view.findViewById(R.id.OpenType);
            holder.patternText = view.findViewById(R.id.PatternText);
            holder.staticText = view.findViewById(R.id.StaticText);
            holder.linkIndex = view.findViewById(R.id.LinkIndex);
            holder.headers = view.findViewById(R.id.Headers);
            holder.userAgent = view.findViewById(R.id.UserAgent);
            holder.lastUpdate = view.findViewById(R.id.LastUpdate);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        MediaItem media = items.get(i);
        if (media != null) {
            holder.mediaNo.setText(media.getMediaNo());
            holder.mediaName.setText(media.getMediaName());
            holder.categoryNo.setText(media.getCategoryNo());
            holder.categoryName.setText(media.getCategoryName());
            holder.description.setText(media.getDescription());
            // Both branches set the logo, so a recycled row never keeps the previous item's image;
            // an empty logo string skips the loader and shows the launcher icon directly.
            if (!media.getMediaLogo().equals("")) {
                ImageLoader.getInstance().displayImage(media.getMediaLogo(), holder.mediaLogo, imageOptions);
            } else {
                holder.mediaLogo.setImageResource(R.drawable.ic_launcher);
            }
            holder.mediaUrl.setText(media.getMediaUrl());
            holder.playerType.setText(media.getPlayerType());
            holder.playerControl.setText(media.getPlayerControl());
            holder.openType.setText(media.getOpenType());
            holder.patternText.setText(media.getPatternText());
            holder.staticText.setText(media.getStaticText());
            holder.linkIndex.setText(media.getLinkIndex());
            holder.headers.setText(media.getHeaders());
            holder.userAgent.setText(media.getUserAgent());
            holder.lastUpdate.setText(media.getLastUpdate());
        }
        return view;
    }
    public void resetFilter() {
        // Clearing the cache lets the next getter create the requested kind; items points back at
        // allItems, and no notifyDataSetChanged is sent from here.
        filter = null;
        items = allItems;
    }
    public Filter getTextFilter() {
        if (filter == null)
            filter = new MediaListAdapter.TextFilter();
        return filter;
    }
    public Filter getCategoryFilter() {
        if (filter == null)
            filter = new MediaListAdapter.CategoryFilter();
        return filter;
    }
    public Filter getFavoriteFilter() {
        if (filter == null)
            filter = new MediaListAdapter.FavoriteFilter();
        return filter;
    }
    private class TextFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = new FilterResults();
            if (constraint != null && constraint.length() != 0) {
                List<MediaItem> filtList = new ArrayList<>();
                // Both sides are lowercased, so the constraint "ONE" matches a name "Radio One".
                String textValue = constraint.toString().toLowerCase();
                // This loops over allItems, so a shorter text brings back what a longer one hid.
                // An empty or null constraint brings back the full list.
                for (MediaItem media : allItems) {
                    if (media.getMediaName().toLowerCase().contains(textValue) || media.getDescription().toLowerCase().contains(textValue)){
                        filtList.add(media);
                    }
                }
                result.values = filtList;
                result.count = filtList.size();
            } else {
                result.values = allItems;
                result.count = allItems.size();
            }
            return result;
        }
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Only MediaItem elements are copied into a new list, so items stops aliasing allItems
            // even for an empty constraint; a values object that is not a List yields an empty
            // list.
            List<MediaItem> filtList = new ArrayList<>();
            if (results.values instanceof List<?>) {
                for (Object media : (List<?>) results.values) {
                    if (media instanceof MediaItem)
                        filtList.add((MediaItem)media);
                }
            }
            items = filtList;
            notifyDataSetChanged();
        }
    }
    private class CategoryFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = new FilterResults();
            if (constraint != null && constraint.length() != 0) {
                List<MediaItem> filtList = new ArrayList<>();
                // With categoryNo "3|12|7", the constraint "12" matches but "1" does not, since
                // each split part is compared whole.
                String categoryID = constraint.toString();
                // This loops over items, so applying it after another filter narrows that result
                // further; call resetFilter first to search the full list.
                for (MediaItem media : items) {
                    // An item may belong to several categories separated by '|'
                    if (Arrays.asList(media.getCategoryNo().split("\\|")).contains(categoryID)) {
                        filtList.add(media);
                    }
                }
                result.values = filtList;
                result.count = filtList.size();
            } else {
                // An empty constraint restores the full list, even though non-empty ones search
                // only the current items.
                result.values = allItems;
                result.count = allItems.size();
            }
            return result;
        }
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            List<MediaItem> filtList = new ArrayList<>();
            if (results.values instanceof List<?>) {
                for (Object media : (List<?>) results.values) {
                    if (media instanceof MediaItem)
                        filtList.add((MediaItem)media);
                }
            }
            items = filtList;
            notifyDataSetChanged();
        }
    }
    /**
     * The text of the constraint is ignored. Any non-empty constraint keeps the items whose media
     * number appears in favorites.
     */
    private class FavoriteFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = new FilterResults();
            if (constraint != null && constraint.length() != 0) {
                List<MediaItem> filtList = new ArrayList<>();
                // Like the category filter this narrows items, so applying it after a text filter
                // keeps only the favorites among the text matches.
                for (MediaItem media : items) {
                    // Matching is exact String equality on the media number: with favorites
                    // ["5","9"], an item numbered "5" stays and one numbered "15" is dropped.
                    if (favorites.contains(media.getMediaNo())) {
                        filtList.add(media);
                    }
                }
                result.values = filtList;
                result.count = filtList.size();
            } else {
                result.values = allItems;
                result.count = allItems.size();
            }
            return result;
        }
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            List<MediaItem> filtList = new ArrayList<>();
            if (results.values instanceof List<?>) {
                for (Object media : (List<?>) results.values) {
                    if (media instanceof MediaItem)
                        filtList.add((MediaItem) media);
                }
            }
            // Replacing items and notifying here, on the main thread, is what makes the ListView
            // redraw with the filtered rows.
            items = filtList;
            notifyDataSetChanged();
        }
    }
}
