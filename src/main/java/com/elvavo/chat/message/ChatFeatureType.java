/*
 * Lists the chat features, each with a dotted feature name and a numeric code. The codes run from
 * 1 to 15 in declaration order, and NONE is 0.
 */
package com.elvavo.chat.message;

public enum ChatFeatureType {
    CALL_AUDIO("com.elvavo.feature.call.audio", 1),
    CALL_VIDEO("com.elvavo.feature.call.video", 2),
    TEXT("com.elvavo.feature.text", 3),
    SHARING_IMAGE("com.elvavo.feature.sharing.image", 4),
    SHARING_AUDIO("com.elvavo.feature.sharing.audio", 5),
    SHARING_VIDEO("com.elvavo.feature.sharing.video", 6),
    SHARING_STICKER("com.elvavo.feature.sharing.sticker", 7),
    SHARING_ANIMATION("com.elvavo.feature.sharing.animation", 8),
    EPHEMERAL("com.elvavo.feature.ephemeral", 9),
    MUC_TEXT("com.elvavo.feature.muc.text", 10),
    MUC_AUDIO("com.elvavo.feature.muc.audio", 11),
    SHARING_ITUNES("com.elvavo.feature.sharing.itunes", 12),
    SHARING_YOUTUBE("com.elvavo.feature.sharing.youtube", 13),
    SHARING_VOICE_STICKER("com.elvavo.feature.sharing.sound.effect", 14),
    SHARING_YOUKU("com.elvavo.feature.sharing.youku", 15),
    NONE("com.elvavo.feature.none", 0);

    /**
     * Holds the feature string; getName returns this, not the enum's name(). For example,
     * TEXT.getName() is "com.elvavo.feature.text", while TEXT.name() is "TEXT".
     */
    private String name;
    private int value;

    private ChatFeatureType(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    /**
     * The code differs from the ordinal: NONE is last by ordinal, yet its value is 0.
     */
    public int getValue() {
        return value;
    }
}
