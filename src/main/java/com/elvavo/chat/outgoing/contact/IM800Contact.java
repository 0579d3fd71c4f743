package com.elvavo.chat.outgoing.contact;

/**
 * The information of a contact.
 */
public interface IM800Contact {

    /**
     * The mobile number.
     *
     * @return The mobile number.
     */
    String getPhone();

    /**
     * The contact name.
     *
     * @return The contact name.
     */
    String getName();

    /**
     * The JID of the contact.
     *
     * @return The JID of the contact.
     */
    String getJid();

    /**
     * The timestamp of this contact.
     *
     * @return The timestamp.
     */
    long getTimestamp();
}
