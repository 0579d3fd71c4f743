/*
 * Binds device address-book contacts to selection rows, showing the name only. Rows sort by pinyin
 * name and are identified by contact id.
 */
package com.elvavo.elvavo.ui.contacts;

import android.view.View;

import com.elvavo.database.DBNativeContact;

public class NativeContactSelectionAdapter extends ContactSelectionAdapter<DBNativeContact> {

    public NativeContactSelectionAdapter(boolean enableMultiSelect) {
        super(enableMultiSelect);
    }

    @Override
    public void bindContact(ContactViewHolder holder, DBNativeContact contact) {
        holder.nameView.setText(contact.getDisplayName());
        // The status line is hidden for these contacts.
        holder.statusView.setVisibility(View.GONE);
        // The indicator is set both ways on every bind, so it appears only for contacts that are
        // also Elvavo users.
        holder.indicatorView.setVisibility(contact.isElvavoUser() ? View.VISIBLE : View.GONE);
    }

    @Override
    public String getSortKey(DBNativeContact contact) {
        return contact.getPinYinName();
    }

    @Override
    public long getContactId(DBNativeContact contact) {
        return contact.getContactId();
    }
}
