/*
 * Backs a RecyclerView of chosen contacts. Position 0 always shows the current user, and positions
 * 1 to n show the contacts list in insertion order. Adapter positions therefore run one ahead of
 * list indexes: getItemCount adds one, binding subtracts one, and insert or remove notifications
 * use the index plus one. getContacts returns the live list, so changes made through it skip these
 * notifications.
 */
package com.elvavo.elvavo.ui.contacts;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvavo.database.DBElvavoUserView;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.utils.ContactUtils;
import com.elvavo.elvavo.utils.media.image.Gender;
import com.elvavo.elvavo.utils.media.image.ImageHolder;
import com.elvavo.elvavo.widget.helper.ContactThumbnailHelper;

import java.util.ArrayList;
import java.util.List;

public class SelectedContactsAdapter extends RecyclerView.Adapter<SelectedContactsAdapter.ContactViewHolder> {

    /**
     * Holds only the selected contacts; the current user is never stored here.
     */
    private List<DBElvavoUserView> contacts = new ArrayList<>();

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ContactViewHolder(inflater.inflate(R.layout.selected_contact_item, parent, false));
    }

    // Position 0 shows the current user, the selected contacts follow
    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        if (position == 0) {
            holder.nameView.setText(R.string.YOU);

            // The current user's gender comes from the profile's sex value through fromName, while
            // contacts use the numeric index through fromIndex. -1L is passed as the contact id
            // for the current user's own image.
            final Gender userGender = Gender.fromName(ElvavoDatabase.UserProfile.getProfile().getSex());
            final ImageHolder photoHolder = new ImageHolder(
                    ContactUtils.getProfileImageUrl(ElvavoDatabase.User.getCurrentUser(), -1L),
                    null, true, null, userGender.getIcon());
            holder.thumbnailHelper.loadPhoto(photoHolder);
        } else {
            DBElvavoUserView contact = contacts.get(position - 1);

            holder.nameView.setText(contact.getDisplayName());
            Gender userGender = Gender.fromIndex(contact.getGender());
            ImageHolder photoHolder = new ImageHolder(
                    ContactUtils.getProfileImageUrl(contact.getJid(), contact.getContactId()),
                    null, true, null, userGender.getIcon());

            holder.thumbnailHelper.loadPhoto(photoHolder);
        }
    }

    @Override
    public int getItemCount() {
        return contacts.size() + 1;
    }

    public void addContact(DBElvavoUserView contact) {
        contacts.add(contact);
        // After the add, contacts.size() equals the new item's adapter position. For example,
        // adding to two contacts puts the new one at index 2, which is adapter position 3.
        notifyItemInserted(contacts.size());
    }

    public void removeContact(DBElvavoUserView contact) {
        // Matches on contact id rather than object identity. Only the first match is removed, and
        // nothing happens if there is none. Removing index 0 notifies adapter position 1.
        for (int i = 0; i < contacts.size(); i++) {
            if (contacts.get(i).getContactId() == contact.getContactId()) {
                contacts.remove(i);
                notifyItemRemoved(i + 1);
                break;
            }
        }
    }

    /**
     * Returns the backing list itself, not a copy.
     */
    public List<DBElvavoUserView> getContacts() {
        return contacts;
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private ContactThumbnailHelper thumbnailHelper;

        public ContactViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            thumbnailHelper = new ContactThumbnailHelper(itemView);
        }
    }
}
