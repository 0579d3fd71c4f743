/*
 * Immutable value object carrying a contact's display name, optional subtitle, avatar image holder
 * and chat room participant role. It is built through one of two constructors and read through
 * getters only.
 */
package com.elvavo.elvavo.ui.conference.view;

import com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant;
import com.elvavo.elvavo.utils.media.image.ImageHolder;

/**
 * Helper class for filling up meta information about the contact.
 */

public class ProfileInfoHolder {
    private ImageHolder avatar;
    /**
     * Both strings default to empty, but the constructors assign name as passed, so a null
     * argument replaces the default.
     */
    private String name = "";
    private String subtitle = "";
    private IM800MultiUserChatRoomParticipant.Role role;

    /**
     * Leaves subtitle at its empty-string default.
     */
    public ProfileInfoHolder(String name, ImageHolder avatar, IM800MultiUserChatRoomParticipant.Role role) {
        this.avatar = avatar;
        this.name = name;
        this.role = role;
    }

    public ProfileInfoHolder(String name, String subtitle, ImageHolder avatar, IM800MultiUserChatRoomParticipant.Role role) {
        this.avatar = avatar;
        this.name = name;
        this.role = role;
        this.subtitle = subtitle;
    }

    public ImageHolder getAvatar() {
        return avatar;
    }

    public String getName() {
        return name;
    }

    public IM800MultiUserChatRoomParticipant.Role getRole() {
        return role;
    }

    public String getSubtitle() { return subtitle; }
}
