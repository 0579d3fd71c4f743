/*
 * Defines a fixed two-way table between one-character codes and frequent attribute values such as
 * stanza types, presence states, namespaces and profile keys. ElvavoSlimXMPPMapImpl reads
 * valueToCode to shorten an attribute value and codeToValue to restore it. Both maps are filled
 * once in the static initializer, and the reverse map is the inverse view of the forward one.
 */
package com.elvavo.channel.slim;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

class ElvavoSlimAttributeValues {

    /**
     * Created at declaration so it exists before the static block below runs. HashBiMap rejects a
     * put whose value is already bound to another key by throwing IllegalArgumentException, so a
     * duplicated value in this table makes class initialization fail.
     */
    final static BiMap<String, String> codeToValue = HashBiMap.create();
    /**
     * Assigned only at the end of the static block as the inverse view of codeToValue, so it needs
     * no separate filling and cannot disagree with it.
     */
    final static BiMap<String, String> valueToCode;

    static {
        // Codes run A–Z, then a–z, then underscore, one character each. Lookup is an exact
        // whole-string match and case matters, so "U" expands to "jabber:client" while "u" expands
        // to "urn:elvavo:user:profile".
        codeToValue.put("A","available");
        codeToValue.put("B","chat");
        codeToValue.put("C","com.elvavo.user.profile.application.identifier");
        codeToValue.put("D","com.elvavo.user.profile.application.version");
        codeToValue.put("E","com.elvavo.user.profile.birthday");
        codeToValue.put("F","com.elvavo.user.profile.cover");
        codeToValue.put("G","com.elvavo.user.profile.email");
        codeToValue.put("H","com.elvavo.user.profile.image");
        codeToValue.put("I","com.elvavo.user.profile.name");
        codeToValue.put("J","com.elvavo.user.profile.platform");
        codeToValue.put("K","com.elvavo.user.profile.sex");
        codeToValue.put("L","com.elvavo.user.profile.video");
        codeToValue.put("M","get");
        codeToValue.put("N","groupchat");
        codeToValue.put("O","http://etherx.jabber.org/streams");
        codeToValue.put("P","http://jabber.org/protocol/address");
        codeToValue.put("Q","http://jabber.org/protocol/chatstates");
        codeToValue.put("R","http://jabber.org/protocol/geoloc");
        codeToValue.put("S","http://jabber.org/protocol/nick");
        codeToValue.put("T","http://jabber.org/protocol/offline");
        codeToValue.put("U","jabber:client");
        codeToValue.put("V","jabber:iq:last");
        codeToValue.put("W","jabber:iq:elvavo:management");
        codeToValue.put("X","jabber:iq:roster");
        codeToValue.put("Y","jabber:x:oob");
        codeToValue.put("Z","normal");
        codeToValue.put("a","result");
        codeToValue.put("b","set");
        codeToValue.put("c","subscribe");
        codeToValue.put("d","subscribed");
        codeToValue.put("e","unavailable");
        codeToValue.put("f","unsubscribe");
        codeToValue.put("g","unsubscribed");
        codeToValue.put("h","urn:ietf:params:xml:ns:xmpp-sasl");
        codeToValue.put("i","urn:ietf:params:xml:ns:xmpp-stanzas");
        codeToValue.put("j","urn:ietf:params:xml:ns:xmpp-streams");
        codeToValue.put("k","urn:elvavo");
        codeToValue.put("l","urn:elvavo:ephemeral");
        codeToValue.put("m","urn:elvavo:feature");
        codeToValue.put("n","urn:elvavo:filesharing");
        codeToValue.put("o","urn:elvavo:group");
        codeToValue.put("p","urn:elvavo:receipts:server");
        codeToValue.put("q","urn:elvavo:resource");
        codeToValue.put("r","urn:elvavo:rpc");
        codeToValue.put("s","urn:elvavo:sso");
        codeToValue.put("t","urn:elvavo:theme");
        codeToValue.put("u","urn:elvavo:user:profile");
        codeToValue.put("v","urn:elvavo:verify");
        codeToValue.put("w","urn:xmpp:blocking");
        codeToValue.put("x","urn:xmpp:bob");
        codeToValue.put("y","urn:xmpp:delay");
        codeToValue.put("z","urn:xmpp:ping");
        codeToValue.put("_","urn:xmpp:receipts");

        // The final field has to be assigned inside this block. As a view it reflects the whole
        // table, so valueToCode.get("jabber:client") yields "U".
        valueToCode = codeToValue.inverse();
    }

}
