/*
 * Supplies the Elvavo-user details that the generic ContactSelectionAdapter needs for each row.
 * Every row shows the contact's display name and status. It also loads a photo from the contact's
 * profile image URL, with the icon for the contact's gender passed along, and sets a corner
 * overlay. Rows sort by pinyin name and are identified by contact id, the same id that is looked
 * up in selectedIds to mark a row as chosen.
 */
package com.elvavo.elvavo.ui.contacts;

import com.elvavo.database.DBElvavoUserView;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.utils.ContactUtils;
import com.elvavo.elvavo.utils.media.image.Gender;
import com.elvavo.elvavo.utils.media.image.ImageHolder;

/**
 * Binds Elvavo users to contact rows, sorting by pinyin name and identifying rows by contact id.
 */
public class ElvavoContactSelectionAdapter extends ContactSelectionAdapter<DBElvavoUserView> {

    public ElvavoContactSelectionAdapter(boolean enableMultiSelect) {
        super(enableMultiSelect);
    }

    @Override
    public void bindContact(ContactViewHolder holder, DBElvavoUserView contact) {
        holder.nameView.setText(contact.getDisplayName());
        holder.statusView.setText(contact.getStatus());

        Gender userGender = Gender.fromIndex(contact.getGender());
        ImageHolder photoHolder = new ImageHolder(
                ContactUtils.getProfileImageUrl(contact.getJid(), contact.getContactId()),
                null, true, null, userGender.getIcon());

        holder.thumbnailHelper.loadPhoto(photoHolder);

        // Selection wins over blocking, so a selected blocked contact shows the checkbox rather
        // than the block icon. The overlay is hidden explicitly in the last branch so that a
        // reused holder does not keep an overlay from an earlier contact.
        if (selectedIds.contains(contact.getContactId())) {
            holder.thumbnailHelper.showCornerOverlay(R.drawable.icon_checkbox_selected);
        } else if (contact.isBlocked()) {
            holder.thumbnailHelper.showCornerOverlay(R.drawable.icon_block);
        } else {
            holder.thumbnailHelper.setCornerOverlayVisible(false);
        }
    }

    @Override
    public String getSortKey(DBElvavoUserView contact) {
        return contact.getPinYinName();
    }

    @Override
    public long getContactId(DBElvavoUserView contact) {
        return contact.getContactId();
    }
}
