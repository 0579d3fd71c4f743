/*
 * Backs the media grid with one row per MediaObject. Each row carries a relative-date header label
 * and a numeric header id for the sticky headers. The activity calls setItems when its query
 * returns, then drives selection through toggleSelection, deselect, restoreSelection and
 * clearSelection, all of which work on adapter positions. getView binds the overlays and starts a
 * ProcessMediaFile for each cell. In view-tag mode, used for videos, it also records the media in
 * the tag, skips a path already being loaded, and cancels loading while the activity reports
 * scrolling through setCancelPending.
 */
package com.elvavo.elvavo.multiplemediaselect.multimediafile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.multiplemediaselect.multimediafile.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.elvavo.elvavo.multiplemediaselect.multimediafolder.MediaObject;
import com.elvavo.elvavo.multiplemediaselect.multimediafolder.MediaType;
import com.elvavo.elvavo.utils.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StickyGridAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

    /**
     * This counter is static, so header ids keep counting across every adapter instance and every
     * setItems call.
     */
    private static int nextHeaderId = 1;

    private final ArrayList<LineItem> items = new ArrayList<>();
    /**
     * These are positions, not media ids, so they only stay meaningful while items is unchanged.
     */
    private final Set<Integer> selectedPositions = new HashSet<>();
    /**
     * Holds the tasks started in view-tag mode. Entries leave only through cancelLoading, so a
     * path already in the set is not loaded again until then.
     */
    private final Set<ProcessMediaFile> loadingTasks = new HashSet<>();

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * True for videos. It controls whether the tag is set once at inflation or on each bind with
     * the media attached.
     */
    private final boolean useViewTag;

    private boolean selectionMode;
    private boolean placeholderEnabled;
    /**
     * The activity sets this while the grid scrolls, and getView then cancels tasks instead of
     * starting them.
     */
    private boolean cancelPending;

    StickyGridAdapter(Context context, boolean useViewTag) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.useViewTag = useViewTag;
    }

    /**
     * Adds to the existing rows rather than replacing them. Labels get ids in the order they are
     * first seen: with nextHeaderId at 1 and labels Today, Today, Yesterday, the rows get ids 1, 1
     * and 2, and the counter ends at 3.
     */
    public void setItems(List<MediaObject> medias) {
        Map<String, Integer> headerIds = new HashMap<>();

        for (MediaObject media : medias) {
            String header = DateUtil.formatRelativeDate(media.getMediaTakenDateMillis(), context);
            if (!headerIds.containsKey(header)) {
                items.add(new LineItem(nextHeaderId, header, media));
                headerIds.put(header, nextHeaderId);
                nextHeaderId += 1;
            } else {
                items.add(new LineItem(headerIds.get(header), header, media));
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position).media;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, which hasStableIds reports as stable.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.image_item, parent, false);
            holder = new ViewHolder();
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.grid_item);
            holder.selectedOverlay = (ViewGroup) convertView.findViewById(R.id.file_selected);
            holder.videoOverlay = (ViewGroup) convertView.findViewById(R.id.video_play);

            if (!useViewTag) {
                convertView.setTag(holder);
            }
        } else {
            // In view-tag mode, a recycled view's tag was set on its previous bind, so it is still
            // a ViewHolder here.
            holder = (ViewHolder) convertView.getTag();
        }

        String path = items.get(position).media.getPath();
        MediaType type = items.get(position).media.getMediaType();
        if (type == MediaType.VIDEO) {
            holder.videoOverlay.setVisibility(View.VISIBLE);
        } else {
            holder.videoOverlay.setVisibility(View.GONE);
        }

        if (isSelectionMode()) {
            if (!selectedPositions.isEmpty()) {
                if (selectedPositions.contains(position)) {
                    holder.selectedOverlay.setVisibility(View.VISIBLE);
                } else {
                    holder.selectedOverlay.setVisibility(View.GONE);
                }
            } else {
                holder.selectedOverlay.setVisibility(View.GONE);
            }
        } else {
            holder.selectedOverlay.setVisibility(View.GONE);
        }

        // With the placeholder off, a rebound cell shows the default color until its task sets an
        // image. With it on, the previous image stays in place.
        if (!placeholderEnabled) {
            holder.thumbnail.setImageResource(R.color.gallery_defalut);
        }

        if (!useViewTag) {
            // Photo mode starts a fresh task on every bind, with no deduplication and no
            // cancelling.
            new ProcessMediaFile(holder.thumbnail, path, type).execute();
        } else {
            holder.media = items.get(position).media;
            convertView.setTag(holder);

            if (!cancelPending) {
                ProcessMediaFile newTask = new ProcessMediaFile(holder.thumbnail, path, type);
                // Equality is by path, so binding the same file again while its task is tracked
                // starts nothing new.
                if (!loadingTasks.contains(newTask)) {
                    try {
                        newTask.execute();
                        // The task is added only after execute returns, so a failed start is not
                        // tracked.
                        loadingTasks.add(newTask);
                    } catch (Exception ignore) {
                    }
                }
            } else {
                try {
                    // A bind that happens during a scroll cancels every tracked task instead of
                    // starting one.
                    cancelLoading();
                } catch (Exception ignore) {
                }
            }
        }

        return convertView;
    }

    private void cancelLoading() {
        Iterator<ProcessMediaFile> iter = loadingTasks.iterator();
        while (iter.hasNext()) {
            ProcessMediaFile task = iter.next();
            task.cancel(true);
            iter.remove();
        }
    }

    public void setCancelPending(boolean pending) {
        cancelPending = pending;
    }

    public void setPlaceholderEnabled(boolean placeholderEnabled) {
        this.placeholderEnabled = placeholderEnabled;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.header_item, parent, false);
            holder.headerText = (TextView) convertView.findViewById(R.id.header);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // The header shows the label of the row at this position.
        holder.headerText.setText(items.get(position).header);

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        return items.get(position).headerId;
    }

    public int getSelectedCount() {
        return !selectedPositions.isEmpty() ? selectedPositions.size() : 0;
    }

    public void toggleSelection(int position) {
        if (!isSelected(position)) {
            selectedPositions.add(position);
        } else {
            // This removes the boxed Integer value from the set; it is not a removal by index.
            selectedPositions.remove(position);
        }
    }

    public void deselect(int position) {
        selectedPositions.remove(position);
    }

    /**
     * Compares each row's media id with the ids in the returned list using ==. A row is picked
     * when any list entry has the same id, and rows not in the list end up unselected.
     */
    public void restoreSelection(ArrayList<MediaObject> list) {
        selectedPositions.clear();
        for (int index = 0; index < items.size(); index++) {
            for (MediaObject media : list) {
                if (media.getId() == items.get(index).media.getId()) {
                    selectedPositions.add(index);
                }
            }
        }
        notifyDataSetChanged();
    }

    private boolean isSelected(int position) {
        return !selectedPositions.isEmpty() && selectedPositions.contains(position);
    }

    public void clearSelection() {
        selectedPositions.clear();
        // Clearing also leaves selection mode, which onItemClick relies on when the last pick is
        // removed.
        setSelectionMode(false);
    }

    public void setSelectionMode(boolean mode) {
        selectionMode = mode;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public ArrayList<MediaObject> getSelectedItems() {
        ArrayList<MediaObject> list = new ArrayList<>();
        // The order follows HashSet iteration, not grid order.
        for (int position : selectedPositions) {
            list.add(((MediaObject) getItem(position)));
        }

        return list;
    }

    private static class LineItem {
        final int headerId;
        final String header;
        final MediaObject media;

        LineItem(int headerId, String header, MediaObject media) {
            this.headerId = headerId;
            this.header = header;
            this.media = media;
        }
    }

    public static class ViewHolder {
        public ImageView thumbnail;
        /**
         * Filled only in view-tag mode. The activity's scroll listener reads it to restart
         * thumbnail tasks.
         */
        public MediaObject media;
        ViewGroup selectedOverlay;
        ViewGroup videoOverlay;
    }

    private static class HeaderViewHolder {
        TextView headerText;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
