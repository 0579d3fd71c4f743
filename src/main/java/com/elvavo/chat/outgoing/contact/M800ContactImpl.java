/*
 * Plain holder for a contact's phone, name, jid and timestamp, filled by the constructor and
 * returned unchanged by the getters; with no setters the values stay fixed once built, as when
 * M800ContactContent attaches one to a message.
 */
package com.elvavo.chat.outgoing.contact;

public class M800ContactImpl implements IM800Contact {
    private String phone;
    private String name;
    private String jid;
    private long timestamp;

    public M800ContactImpl(String phone, String name, String jid, long timestamp) {
        this.phone = phone;
        this.name = name;
        this.jid = jid;
        this.timestamp = timestamp;
    }

    @Override
    public String getPhone() {
        return phone;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getJid() {
        return jid;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }
}
