/*
 * Base adapter that maps RecyclerView positions to data positions, with room for an optional
 * header row at position 0 and a footer row at the last position. RecyclerView calls getItemCount,
 * getItemViewType, onCreateViewHolder and onBindViewHolder. Each is routed through final methods
 * here that detect header and footer positions and hand all other positions, shifted to data
 * positions, to the four abstract hooks. hasHeader and hasFooter return false, so every view
 * position equals its data position. The nested view holder turns item clicks and long clicks into
 * callbacks that carry the adapter position.
 */
package com.elvavo.elvavo.widget.recycleview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.Locale;

public abstract class AbsRecyclerViewAdapter<VH extends AbsRecyclerViewAdapter.AbsViewHolder> extends RecyclerView.Adapter {
    /**
     * Integer.MIN_VALUE and MAX_VALUE are reserved for the header and footer; getItemViewType
     * throws if a subclass returns either one for a data item, so the types can never collide.
     */
    private static final int VIEW_TYPE_HEADER = Integer.MIN_VALUE;
    private static final int VIEW_TYPE_FOOTER = Integer.MAX_VALUE;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The unchecked cast holds as long as holders come from onCreateViewHolder, which always
        // returns a VH built by createItemViewHolder.
        bindItem((VH) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public final VH createItemViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than the two reserved values is passed unchanged to the subclass.
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                return createHeaderViewHolder(parent);
            case VIEW_TYPE_FOOTER:
                return createFooterViewHolder(parent);
            default:
                // Regular data view holder
                return createDataViewHolder(parent, viewType);
        }
    }

    /**
     * Creates view holders for regular data items.
     */
    protected abstract VH createDataViewHolder(ViewGroup parent, int viewType);

    /**
     * Bind the data to the data view holder
     */
    protected abstract void bindDataViewHolder(VH dataViewHolder, int dataPosition);

    /**
     * The count of items in the actual dataSet
     */
    protected abstract int getDataCount();

    /**
     * Get the view type for the data invariant of footers and header
     */
    protected abstract int getDataViewType(int dataPosition);

    /**
     * Header view holders are not supported.
     */
    private VH createHeaderViewHolder(ViewGroup parent) {
        // Reached only when a caller passes VIEW_TYPE_HEADER directly, because getItemViewType
        // never returns it while hasHeader is false.
        throw new UnsupportedOperationException();
    }

    /**
     * Footer view holders are not supported.
     */
    private VH createFooterViewHolder(ViewGroup parent) {
        // Like the header case, reached only by a direct call with VIEW_TYPE_FOOTER.
        throw new UnsupportedOperationException();
    }

    /**
     * Binds the header; does nothing.
     */
    private void bindHeader(VH viewHolder) {
    }

    /**
     * Binds the footer; does nothing.
     */
    private void bindFooter(VH viewHolder) {
    }

    /**
     * @return whether a footer row is added
     */
    private boolean hasFooter() {
        // A true result here would add one to getItemCount and turn the last view position into
        // the footer.
        return false;
    }

    /**
     * @return whether a header row is added
     */
    private boolean hasHeader() {
        // A true result here would make position 0 the header, and getDataPosition would subtract
        // one from every other position.
        return false;
    }

    @Override
    public final int getItemCount() {
        int itemCount = getDataCount();
        // An empty data set gives zero rows, so a header and footer appear only alongside data;
        // for example, 3 items with both enabled give 5 rows, and 0 items give 0.
        if (itemCount == 0) {
            return itemCount;
        }
        if (hasHeader()) {
            itemCount++;
        }
        if (hasFooter()) {
            itemCount++;
        }
        return itemCount;
    }

    public final void bindItem(VH holder, int viewPosition) {
        // The dispatch order matches getItemViewType, so each holder is bound as the same kind of
        // row it was created for.
        if (isHeaderPosition(viewPosition)) {
            bindHeader(holder);
        } else if (isFooterPosition(viewPosition)) {
            bindFooter(holder);
        } else {
            // With a header, view position 4 becomes data position 3; without one, positions pass
            // through unchanged.
            int dataPosition = getDataPosition(viewPosition);
            bindDataViewHolder(holder, dataPosition);
        }
    }

    @Override
    public final int getItemViewType(int viewPosition) {
        if (isHeaderPosition(viewPosition)) {
            return VIEW_TYPE_HEADER;
        }
        if (isFooterPosition(viewPosition)) {
            return VIEW_TYPE_FOOTER;
        }

        // The subclass sees the data position, not the view position.
        final int viewType = getDataViewType(getDataPosition(viewPosition));
        if (viewType == VIEW_TYPE_HEADER) {
            throw new IllegalStateException("This view type is reserved for type: VIEW_TYPE_HEADER");
        }
        if (viewType == VIEW_TYPE_FOOTER) {
            throw new IllegalStateException("This view type is reserved for type: VIEW_TYPE_FOOTER");
        }
        return viewType;

    }

    /**
     * Throws IndexOutOfBoundsException when the data is empty, when the position is the header (it
     * becomes -1), or when it is at or past the data count; for example, with 3 items and no
     * header, position 3 throws.
     */
    protected int getDataPosition(int viewPosition) {
        if (getDataCount() == 0) {
            throw new IndexOutOfBoundsException(String.format(Locale.ENGLISH, "Trying to get item from the empty data set for view position %d", viewPosition));
        }
        if (hasHeader()) {
            viewPosition--;
        }
        if (viewPosition < 0) {
            throw new IndexOutOfBoundsException(String.format(Locale.ENGLISH, "Invalid list index %d ", viewPosition));
        }
        if (viewPosition >= getDataCount()) {
            throw new IndexOutOfBoundsException(String.format(Locale.ENGLISH, "Trying to get item at index %d from the data with size %d ",
                    viewPosition,
                    getDataCount()));
        }

        return viewPosition;
    }

    private boolean isHeaderPosition(int position) {
        return hasHeader() && position == 0;
    }

    private boolean isFooterPosition(int position) {
        // Footer detection depends on the total row count, which includes the header when there is
        // one, and getItemCount is recomputed on each call.
        return hasFooter() && getItemCount() - 1 == position;
    }

    /**
     * Installs itself as the item view's click and long-click handler once a listener is set, then
     * forwards each event with the position looked up at event time.
     */
    public static class AbsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private OnItemClickListener clickListener;
        private OnItemLongClickListener longClickListener;

        public AbsViewHolder(View itemView) {
            super(itemView);
        }

        protected void setOnItemClickListener(OnItemClickListener listener) {
            clickListener = listener;
            // The holder, not the listener, is set on the view, so onClick looks up the position
            // when the click happens rather than when the item was bound.
            itemView.setOnClickListener(this);
        }

        protected void setOnItemLongClickListener(OnItemLongClickListener longClickListener) {
            this.longClickListener = longClickListener;
            itemView.setOnLongClickListener(this);
        }

        /**
         * The given listener handles clicks on that child view, while long clicks on it go to this
         * holder and so reach the item long-click listener with the item position.
         */
        protected void bindClickListener(View viewId, View.OnClickListener listener) {
            viewId.setOnClickListener(listener);
            viewId.setOnLongClickListener(this);
        }

        @Override
        public final void onClick(View v) {
            if (clickListener != null) {
                int itemPosition = getAdapterPosition();
                // NO_POSITION means the holder has no current adapter position; such events are
                // dropped rather than reported with an invalid index.
                if (itemPosition != RecyclerView.NO_POSITION) {
                    clickListener.onClick(v, itemPosition);
                }
            }
        }

        @Override
        public final boolean onLongClick(View view) {
            if (longClickListener != null) {
                int itemPosition = getAdapterPosition();
                if (itemPosition != RecyclerView.NO_POSITION) {
                    return longClickListener.onItemLongClick(view, itemPosition);
                }
            }
            // A false result leaves the long click unconsumed.
            return false;
        }
    }

    public interface OnItemClickListener {
        /**
         * position is the adapter position, which equals the data position only while there is no
         * header.
         */
        void onClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        /**
         * The return value becomes onLongClick's result, so true consumes the long click.
         */
        boolean onItemLongClick(View view, int position);
    }
}
