/*
 * Builds a group chat room from a DBChatRoom plus a string property map. The base constructor
 * fills the shared room fields first. The room row then supplies the subject, owner and read-only
 * flag, and the map supplies the theme, both notification switches and the group image. The map
 * must not be null, since every lookup calls get on it directly. getRoomName returns the subject,
 * while the inherited getName returns the room id.
 */
package com.m800.sdk.chat.impl;

import android.text.TextUtils;

import com.m800.sdk.chat.muc.IM800MultiUserChatRoom;
import com.elvavo.chat.muc.ElvavoMUC;
import com.elvavo.chat.room.ElvavoChatRoomProperty;
import com.elvavo.database.DBChatRoom;
import com.elvavo.utils.ImageHelper;

import java.io.File;
import java.util.Map;

public class M800MultiUserChatRoomImpl extends M800ChatRoomImpl implements IM800MultiUserChatRoom {

    private String subject;
    private String owner;
    private boolean readonly;
    private boolean smartNotification;
    private String theme;

    private File imageFile;
    private File microImageFile;
    private boolean hasGroupImage;
    private boolean notification;

    M800MultiUserChatRoomImpl(DBChatRoom chatRoom, Map<String, String> propertyMap) {
        super(chatRoom);

        // The subject comes from the room name.
        setSubject(chatRoom.getRoomName());
        setReadonly(chatRoom.isReadonly());
        setOwner(chatRoom.getOwner());

        setTheme(propertyMap.get(ElvavoChatRoomProperty.theme.getPropertyName()));

        // A switch is on only when its value equals the ON status value; a missing key yields null
        // and leaves it off. These two keys use the property enum's name(), unlike theme and
        // image, which use getPropertyName().
        setNotification(ElvavoMUC.NotificationStatus.ON.getValue().equals(
                propertyMap.get(ElvavoChatRoomProperty.notification.name())));
        setSmartNotification(ElvavoMUC.NotificationStatus.ON.getValue().equals(
                propertyMap.get(ElvavoChatRoomProperty.smartNotification.name())));

        // Any non-empty groupImage value marks the room as having an image; the value itself is
        // not used further.
        setHasGroupImage(!TextUtils.isEmpty(
                propertyMap.get(ElvavoChatRoomProperty.groupImage.getPropertyName())));

        // Cached full and micro image files are resolved from the download token only when an
        // image exists; otherwise both stay null.
        if (hasGroupImage()) {
            String downloadToken = propertyMap.get(ElvavoChatRoomProperty.groupImageToken.getPropertyName());

            setImageFile(ImageHelper.getCachedImageFile(downloadToken, ImageHelper.ImageCacheType.FULL));
            setMicroImageFile(ImageHelper.getCachedImageFile(downloadToken, ImageHelper.ImageCacheType.MICRO));
        }
    }

    private void setSubject(String subject) {
        this.subject = subject;
    }

    private void setOwner(String owner) {
        this.owner = owner;
    }

    private void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    private void setSmartNotification(boolean smartNotification) {
        this.smartNotification = smartNotification;
    }

    private void setTheme(String theme) {
        this.theme = theme;
    }

    private void setImageFile(File imageFile) {
        this.imageFile = imageFile;
    }

    private void setMicroImageFile(File microImageFile) {
        this.microImageFile = microImageFile;
    }

    private void setHasGroupImage(boolean hasGroupImage) {
        this.hasGroupImage = hasGroupImage;
    }

    private void setNotification(boolean notification) {
        this.notification = notification;
    }

    @Override
    public String getRoomName(){
        return subject;
    }

    public boolean hasGroupImage() {
        return hasGroupImage;
    }
}
