package com.elvavo.elvavo.im.fragment.chatContacts;

import android.widget.CheckBox;

import com.elvavo.elvavo.ui.contacts.ContactType;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Contact Object for checking the selected contacts
 * It will be equals to ContactUtil object if:
 * 1. contactId is the same
 * 2. contactType is the same
 * */

public class ContactUtil {

    public long contactId;
    public List<String> phoneNumbers;
    public ContactType contactType;
    /**
     * Weak, so a stored selection never keeps a row's check box alive; get() may return null.
     */
    public  WeakReference<CheckBox> checkBox;

    public ContactUtil(long contactId, List<String> phoneNumbers, ContactType contactType, WeakReference<CheckBox> checkBox) {
        this.contactId = contactId;
        this.phoneNumbers = phoneNumbers;
        this.contactType = contactType;
        this.checkBox = checkBox;
    }

    /**
     * Equality uses only contactId and contactType; phone numbers and the check box are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof ContactUtil){
            ContactUtil util = (ContactUtil)o;
            return this.contactId == util.contactId
                    && this.contactType == util.contactType;
        }
        return false;
    }
}
