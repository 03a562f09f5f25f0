/*
 * Feeds a draggable list of media rows, where each row is a MediaItem for its text and images plus
 * a (Long id, String) pair that the drag library holds as its item list. The shown MediaItems and
 * the shown pairs always stay the same length and order, so one position indexes both. Filters
 * narrow the shown rows by search text, category number or favorites, and their results are mapped
 * back through the full lists to rebuild both shown lists together. Taps and long presses go out
 * as local broadcasts. setFavorites redraws at once, while setDragEnabled only stores the flag,
 * which rows pick up when they are next bound.
 */
package com.welbevik.lite.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welbevik.lite.R;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Backs the main screen's drag list. allItems and allPairs are the full lists, kept in the same
 * order (a drag moves both); items and the adapter's item list hold what is shown now. Taps and
 * long presses are broadcast with the item's index in the full list.
 */
public class MediaAdapter extends DragItemAdapter<Pair<Long, String>, MediaAdapter.ViewHolder> {
    private Context context;
    private List<Pair<Long, String>> allPairs;
    private List<MediaItem> allItems;
    /**
     * While nothing is filtered this is the very same list object as allItems, so edits to the
     * full list show without rebuilding it.
     */
    private List<MediaItem> items;
    /**
     * Holds media numbers compared by equals against getMediaNo. It starts empty, so no heart is
     * filled until setFavorites is called.
     */
    private List<String> favorites = new ArrayList<>();
    private Filter filter;
    private int layoutId;
    private int grabHandleId;
    private boolean dragOnLongPress;
    private boolean darkTheme;
    private boolean dragEnabled = false;
    /**
     * The launcher icon is shown while an image loads, when its address is empty and when loading
     * fails, and images are cached in memory and on disk.
     */
    private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ic_launcher)
            .showImageForEmptyUri(R.drawable.ic_launcher)
            .showImageOnFail(R.drawable.ic_launcher)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .build();

    public MediaAdapter(Context context, ArrayList<Pair<Long, String>> pairs, List<MediaItem> allItems, int layoutId, int grabHandleId, boolean dragOnLongPress, boolean darkTheme) {
        this.context = context;
        this.allPairs = pairs;
        this.allItems = allItems;
        this.items = allItems;
        this.layoutId = layoutId;
        this.grabHandleId = grabHandleId;
        this.dragOnLongPress = dragOnLongPress;
        this.darkTheme = darkTheme;
        // Stable ids come from getUniqueItemId, the pair's Long, so each pair needs its own number
        // for the drag list to track rows as they move.
        setHasStableIds(true);
        setItemList(pairs);
    }

    public void setFavorites(List<String> favorites) {
        this.favorites = favorites;
        notifyDataSetChanged();
    }

    /**
     * The drag handle shows only while sorting.
     */
    public void setDragEnabled(boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
    }

    @Override
    public long getUniqueItemId(int position) {
        // mItemList is the pair list last given to setItemList, so the position counts within the
        // shown rows, not the full list.
        return mItemList.get(position).first;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Lets the base drag adapter do its own binding for the row before the fields are filled
        // in.
        super.onBindViewHolder(holder, position);
        MediaItem media = items.get(position);
        holder.mediaNo.setText(media.getMediaNo());
        holder.mediaName.setText(media.getMediaName());
        holder.description.setText(media.getDescription());
        holder.mediaDate.setText(media.getLastUpdate());
        holder.mediaUrl.setText(media.getMediaUrl());
        // The tags hold the drawable ids that the drag view shows while the row is dragged.
        holder.dragLogo.setImageResource(R.drawable.buttonshape_dark);
        holder.dragLogo.setTag(R.drawable.buttonshape_dark);
        // The flag is read at bind time, so a change shows only on rows bound afterwards.
        holder.dragLogo.setVisibility(dragEnabled ? View.VISIBLE : View.GONE);
        holder.mediaLogo.setTag(R.drawable.ic_launcher);
        // An empty logo address skips the image loader and shows the launcher icon directly.
        if (!media.getMediaLogo().equals("")) {
            ImageLoader.getInstance().displayImage(media.getMediaLogo(), holder.mediaLogo, imageOptions);
        } else {
            holder.mediaLogo.setImageResource(R.drawable.ic_launcher);
        }
        holder.favoriteButton.setImageResource(favorites.contains(media.getMediaNo()) ? R.drawable.ic_favorite_black_24dp : R.drawable.ic_favorite_border_black_24dp);
        holder.itemView.setBackgroundColor(context.getResources().getColor(darkTheme ? R.color.colorDark : R.color.colorLight));
    }

    public void resetFilter() {
        // With the field cleared, the next filter getter builds a new filter.
        filter = null;
        showAll();
    }

    /**
     * The whole list is shown as the full lists themselves, so a later load or drag reaches it.
     */
    private void showAll() {
        items = allItems;
        setItemList(allPairs);
    }

    public Filter getSearchFilter() {
        if (filter == null)
            filter = new SearchFilter();
        return filter;
    }

    public Filter getCategoryFilter() {
        if (filter == null)
            filter = new CategoryFilter();
        return filter;
    }

    public Filter getFavoriteFilter() {
        if (filter == null)
            filter = new FavoriteFilter();
        return filter;
    }

    private void sendItemEvent(int position, String event) {
        // The action is the package name plus a fixed suffix, so a receiver must register that
        // same action to get these events.
        Intent intent = new Intent(context.getPackageName() + ".receiver.MediaList");
        intent.putExtra("onItem", event);
        // Maps the shown position to the full list. For example, with full list [A, B, C] and
        // shown list [C, A], position 0 sends index 2.
        intent.putExtra("position", allItems.indexOf(items.get(position)));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Filters the current items, so a second filter narrows the first. An empty or null
     * constraint brings back the full list. performFiltering runs on the Filter worker thread and
     * publishResults runs on the UI thread.
     */
    private abstract class MediaFilter extends Filter {
        abstract boolean matches(MediaItem media, String constraint);

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = new FilterResults();
            // A null or empty constraint hands back the allItems object itself rather than a copy,
            // which publishResults detects by identity.
            if (constraint != null && constraint.length() != 0) {
                List<MediaItem> filtList = new ArrayList<>();
                // Reads the shown list from the worker thread, so each filter narrows whatever an
                // earlier filter left.
                for (MediaItem media : items) {
                    if (matches(media, constraint.toString())) {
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
            // Only the unfiltered branch returns allItems itself, so this identity test restores
            // the full lists without copying them.
            if (results.values == allItems) {
                showAll();
                return;
            }
            List<MediaItem> filtList = new ArrayList<>();
            List<Pair<Long, String>> pairs = new ArrayList<>();
            if (results.values instanceof List<?>) {
                for (Object media : (List<?>) results.values) {
                    // Looks each kept item up in the full list with equals and takes the pair at
                    // the same index, which keeps both shown lists aligned. An item not found in
                    // the full list is dropped. For example, result [B] against full list [A, B,
                    // C] gives pairs [allPairs[1]].
                    int index = allItems.indexOf(media);
                    if (index >= 0) {
                        filtList.add((MediaItem) media);
                        pairs.add(allPairs.get(index));
                    }
                }
            }
            items = filtList;
            setItemList(pairs);
        }
    }

    /**
     * Matches a lower-cased constraint as a substring of the name or the description.
     */
    private class SearchFilter extends MediaFilter {
        @Override
        boolean matches(MediaItem media, String constraint) {
            String textValue = constraint.toLowerCase();
            return media.getMediaName().toLowerCase().contains(textValue) || media.getDescription().toLowerCase().contains(textValue);
        }
    }

    /**
     * The constraint is an exact category number; an item may belong to several categories
     * separated by '|'.
     */
    private class CategoryFilter extends MediaFilter {
        @Override
        boolean matches(MediaItem media, String constraint) {
            // The pipe is escaped because split takes a regex, where a bare | means alternation.
            // Categories "3|12" match the constraint "12" but not "1".
            return Arrays.asList(media.getCategoryNo().split("\\|")).contains(constraint);
        }
    }

    /**
     * The text of the constraint is ignored. Any non-empty constraint keeps the favorites.
     */
    private class FavoriteFilter extends MediaFilter {
        @Override
        boolean matches(MediaItem media, String constraint) {
            // Reads whatever list setFavorites last stored.
            return favorites.contains(media.getMediaNo());
        }
    }

    class ViewHolder extends DragItemAdapter.ViewHolder {
        TextView mediaNo;
        TextView mediaName;
        TextView description;
        TextView mediaDate;
        TextView mediaUrl;
        ImageView dragLogo;
        ImageView mediaLogo;
        ImageButton favoriteButton;

        ViewHolder(View itemView) {
            // The base holder uses the grab handle id and the long-press flag to decide which
            // touch starts a drag.
            super(itemView, grabHandleId, dragOnLongPress);
            mediaNo = itemView.findViewById(R.id.MediaNo);
            mediaName = itemView.findViewById(R.id.MediaName);
            description = itemView.findViewById(R.id.Description);
            mediaDate = itemView.findViewById(R.id.MediaDate);
            mediaUrl = itemView.findViewById(R.id.MediaUrl);
            dragLogo = itemView.findViewById(R.id.DragLogo);
            mediaLogo = itemView.findViewById(R.id.MediaLogo);
            favoriteButton = itemView.findViewById(R.id.FavoriteButton);
        }

        @Override
        public void onItemClicked(View view) {
            // getAdapterPosition is the position among the shown rows, and sendItemEvent turns it
            // into the full-list index.
            sendItemEvent(getAdapterPosition(), "Clicked");
        }

        @Override
        public boolean onItemLongClicked(View view) {
            sendItemEvent(getAdapterPosition(), "LongClicked");
            // Returning true consumes the long press.
            return true;
        }
    }
}
