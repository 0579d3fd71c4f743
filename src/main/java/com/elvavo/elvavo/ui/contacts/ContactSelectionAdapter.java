/*
 * Flattens a list of contacts into one RecyclerView list of letter headers and contacts, each
 * drawn with its own view holder. Subclasses supply the sort key, the contact id and the row
 * binding. A tap on a contact row either hands the item to the selected-listener or, in
 * multi-select mode, toggles its id in a shared set and reports the new checked state.
 */
package com.elvavo.elvavo.ui.contacts;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.widget.helper.ContactThumbnailHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class ContactSelectionAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * A mixed list: String entries are section headers and every other entry is a T.
     * getItemViewType tells them apart by type alone.
     */
    protected List<Object> items = new ArrayList<Object>();
    /**
     * Contact ids checked in multi-select mode, visible to subclasses when they bind rows.
     */
    protected Set<Long> selectedIds = new HashSet<Long>();
    protected boolean multiSelect;

    protected OnItemSelectedListener itemSelectedListener;
    protected OnCheckedChangeListener checkedChangeListener;

    public ContactSelectionAdapter(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /**
     * Headers track only changes between neighbours, compared ignoring case, so the input should
     * already be ordered by sort key. For example, keys Adam, alice, Bob become "A", Adam, alice,
     * "B", Bob, while an unordered list would repeat headers.
     */
    public void setItems(List<T> items) {
        this.items.clear();

        T previous = null;

        // A section header is inserted whenever the first letter of the sort key changes
        for (T item : items) {
            if (previous == null ||
                    !getSortKey(previous).substring(0, 1).equalsIgnoreCase(getSortKey(item).substring(0, 1))) {
                // The header text is the upper-cased first letter of the first item in its group.
                this.items.add(getSortKey(item).substring(0, 1).toUpperCase());
            }

            this.items.add(item);
            previous = item;
        }

        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;

        // View type 0, a String header, gets the section layout; any other type gets the contact
        // row layout.
        switch (viewType) {
            case 0:
                view = inflater.inflate(R.layout.contact_selection_section_item, parent, false);
                return new SectionViewHolder(view);
            default:
                view = inflater.inflate(R.layout.contact_selection_contact_item, parent, false);
                return new ContactViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case 0:
                SectionViewHolder sectionHolder = (SectionViewHolder) holder;
                String section = (String) items.get(position);
                // A "~" header is shown as "#".
                sectionHolder.titleView.setText(section.equals("~") ? "#" : section);
                break;
            case 1:
                ContactViewHolder contactHolder = (ContactViewHolder) holder;
                bindContact(contactHolder, (T) items.get(position));
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Relies on T never being a String; otherwise contacts would be drawn as headers.
        return (items.get(position) instanceof String) ? 0 : 1;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.itemSelectedListener = listener;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.checkedChangeListener = listener;
    }

    public abstract String getSortKey(T item);

    public abstract long getContactId(T item);

    public abstract void bindContact(ContactViewHolder holder, T item);

    public class SectionViewHolder extends RecyclerView.ViewHolder {

        protected TextView titleView;

        public SectionViewHolder(View view) {
            super(view);

            titleView = (TextView) view.findViewById(R.id.tv_section);
        }
    }

    /**
     * Row holder that handles its own clicks. Header rows have no click handling, so only contacts
     * reach the listeners.
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected View thumbnailLayout;
        protected TextView nameView;
        protected TextView statusView;
        protected ImageView indicatorView;
        protected ContactThumbnailHelper thumbnailHelper;

        public ContactViewHolder(View view) {
            super(view);

            nameView = (TextView) view.findViewById(R.id.tv_name);
            statusView = (TextView) view.findViewById(R.id.tv_status);
            indicatorView = (ImageView) view.findViewById(R.id.iv_elvavo_user_indicator);
            thumbnailLayout = view.findViewById(R.id.contact_thumbnail_layout);
            thumbnailHelper = new ContactThumbnailHelper(view);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // A row that was removed or awaits an adapter update has no position, and the tap is
            // ignored.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            Object item = items.get(position);

            // Multi-select toggles the item's id, redraws that row and passes the new state; for
            // example, an unselected id becomes selected and the listener gets true. Single-select
            // just forwards the item.
            if (multiSelect) {
                long id = getContactId((T) item);
                boolean isSelected = selectedIds.contains(id);

                if (isSelected) {
                    selectedIds.remove(id);
                } else {
                    selectedIds.add(id);
                }

                ContactSelectionAdapter.this.notifyItemChanged(position);

                if (checkedChangeListener != null) {
                    checkedChangeListener.onCheckedChanged(item, !isSelected);
                }
            } else {
                if (itemSelectedListener != null) {
                    itemSelectedListener.onItemSelected(item);
                }
            }
        }
    }

    public interface OnItemSelectedListener<T> {
        void onItemSelected(T item);
    }

    public interface OnCheckedChangeListener<T> {
        void onCheckedChanged(T item, boolean isChecked);
    }

}
