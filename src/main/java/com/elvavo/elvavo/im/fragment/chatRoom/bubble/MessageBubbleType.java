/*
 * Names the kinds of chat-room message bubble in 29 constants. Every content kind comes as an
 * incoming and outgoing pair, and the system message bubble is the one constant without a
 * direction.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.bubble;

public enum MessageBubbleType {
    ChatRoomStickerIncomingBubble, ChatRoomStickerOutgoingBubble,
    ChatRoomAnimationIncomingBubble, ChatRoomAnimationOutgoingBubble,
    ChatRoomNormalIncomingBubble, ChatRoomNormalOutgoingBubble,
    ChatRoomSystemMessageBubble,
    ChatRoomImageIncomingBubble, ChatRoomImageOutgoingBubble,
    ChatRoomVideoIncomingBubble, ChatRoomVideoOutgoingBubble,
    ChatRoomEphemeralIncomingBubble, ChatRoomEphemeralOutgoingBubble,
    ChatRoomAudioIncomingBubble, ChatRoomAudioOutgoingBubble,
    ChatRoomVoiceStickerIncomingBubble, ChatRoomVoiceStickerOutgoingBubble,
    ChatRoomYouTubeIncomingBubble, ChatRoomYouTubeOutgoingBubble,
    ChatRoomYouKuIncomingBubble, ChatRoomYouKuOutgoingBubble,
    ChatRoomITunesIncomingBubble, ChatRoomITunesOutgoingBubble,
    ChatRoomSmsIncomingBubble, ChatRoomSmsOutgoingBubble,
    ChatRoomFileIncomingBubble, ChatRoomFileOutgoingBubble,
    ChatRoomContactIncomingBubble, ChatRoomContactOutgoingBubble
}
