/*
 * Builds the carrier-specific addresses for the team account, the SMS gateway and system
 * multicast, and checks incoming addresses against them. Each getter reads the user carrier from
 * app config and falls back to the static domain field when that value is null. toDisplayName can
 * overwrite that fallback from a team address, so later lookups without a configured carrier use
 * the last domain seen.
 */
package com.elvavo.chat;

import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.utils.ElvavoStringUtils;

import org.jivesoftware.smack.util.StringUtils;

public class ChatConstant {
    /**
     * Used only when no carrier is configured; it is mutable and is rewritten by updateDomain.
     */
    private static String domain = "im.example";

    public static boolean isTeamAddress(String id) {
        // Strips the resource before comparing, so "team@x/phone" matches "TEAM@x" because the
        // comparison ignores case.
        id = StringUtils.parseBareAddress(id);
        return getTeamJid().equalsIgnoreCase(id);
    }

    public static boolean isSmsAddress(String address) {
        address = StringUtils.parseServer(address);
        return getSmsDomain().equalsIgnoreCase(address);
    }

    public static boolean isSystemMulticastJid(String jid) {
        jid = StringUtils.parseServer(jid);
        return getMulticastDomain().equalsIgnoreCase(jid);
    }

    public static String getMulticastDomain() {
        String carrier = ElvavoDatabase.AppConfig.userCarrier.getString();
        carrier = carrier == null ? domain : carrier;

        return "multicast." + carrier;
    }

    public static String getTeamJid() {
        String carrier = ElvavoDatabase.AppConfig.userCarrier.getString();
        carrier = carrier == null ? domain : carrier;

        return "team@" + carrier;
    }

    public static String getSmsDomain() {
        String carrier = ElvavoDatabase.AppConfig.userCarrier.getString();
        carrier = carrier == null ? domain : carrier;

        return "sms." + carrier;
    }

    /**
     * Converts JID address to more readable format.
     */
    public static String toDisplayName(String address, ElvavoChatType chatType) {
        switch (chatType) {
            case SYSTEM_TEAM:
                // Must run before getTeamJid so the fallback domain comes from this address when
                // no carrier is set.
                updateDomain(address);
                address = getTeamJid();
                break;
            case SMS:
                if(address.contains("@")){
                    address = ElvavoStringUtils.parseName(address);
                }
                break;
        }

        // Chat types other than SYSTEM_TEAM and SMS keep the address unchanged; every result ends
        // with the type name in parentheses.
        return address + "(" + chatType.name() + ")";
    }

    private static void updateDomain(String address) {
        String[] parts = address.split("@");
        // Takes the last '@' segment, so "a@b@c" yields "c"; "a" or "a@" split to one part and
        // leave the domain unchanged.
        if (parts.length >= 2) {
            domain = parts[parts.length - 1];
        }
    }
}
