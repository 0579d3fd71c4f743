/*
 * Works out a message's content type by running a fixed, ordered chain of matchers, where the
 * first non-null result wins. When none match, a non-empty body gives sms in SMS chats and normal
 * in other chats. An empty or null body gives null. One shared instance is handed out by a
 * synchronized getInstance.
 */
package com.elvavo.chat.message;

import com.elvavo.chat.message.IM800Message.MessageContentType;
import com.elvavo.chat.packet.MessageElementType;
import com.elvavo.chat.packet.element.EmbeddedFile;
import com.elvavo.chat.packet.element.EmbeddedResource;
import com.elvavo.chat.packet.element.Ephemeral;
import com.elvavo.chat.packet.element.Tags;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.filetransfer.FileMimeTypeMatcher;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;

public class CommonMessageContentTypeMatcher implements M800MessageContentTypeMatcher {

    private static CommonMessageContentTypeMatcher instance;

    public static CommonMessageContentTypeMatcher getInstance() {
        // Locking on the class ensures that concurrent first calls create only one instance.
        synchronized (CommonMessageContentTypeMatcher.class) {
            if (instance == null) {
                instance = new CommonMessageContentTypeMatcher();
            }
            return instance;
        }
    }

    /**
     * Filled by the overridable createMatchers when the instance is built; the list order sets the
     * priority.
     */
    private List<M800MessageContentTypeMatcher> matchers = createMatchers();

    @Override
    public MessageContentType getContentType(ElvavoMessage message, ElvavoChatType chatType) {
        // The first match wins, so a message with an embedded file is typed from the file even if
        // it also carries a custom tag.
        for (M800MessageContentTypeMatcher matcher : matchers) {
            MessageContentType contentType = matcher.getContentType(message, chatType);
            if (contentType != null) {
                return contentType;
            }
        }
        // For example, body "hi" in an SMS chat gives sms, and in any other chat gives normal; an
        // empty body gives null.
        if (message.getBody() != null && !message.getBody().isEmpty()) {
            if(chatType == ElvavoChatType.SMS){
                return  MessageContentType.sms;
            }else {
                return MessageContentType.normal;
            }
        } else {
            // No data, cannot determine the type
            return null;
        }
    }

    /**
     * The priority order is file, resource, ephemeral, location, custom, contact.
     */
    protected List<M800MessageContentTypeMatcher> createMatchers() {
        List<M800MessageContentTypeMatcher> list = new ArrayList<M800MessageContentTypeMatcher>();
        list.add(new FileContentMatcher(new FileMimeTypeMatcher()));
        list.add(new ResourceContentMatcher());
        list.add(new EphemeralContentMatcher());
        list.add(new LocationContentMatcher());
        list.add(new CustomMessageContentMatcher());
        list.add(new ContactContentMatcher());
        return list;
    }

    static class ContactContentMatcher implements M800MessageContentTypeMatcher {
        @Override
        public MessageContentType getContentType(ElvavoMessage message, ElvavoChatType chatType) {
            // Scans every extension for a contact tag, unlike the other matchers, which fetch one
            // element by type.
            for (PacketExtension extension : message.getExtensions()) {
                if (extension instanceof Tags && ((Tags) extension).isContactMessageTag()) {
                    return MessageContentType.contact;
                }
            }
            return null;
        }
    }

    static class EphemeralContentMatcher implements M800MessageContentTypeMatcher {
        @Override
        public MessageContentType getContentType(ElvavoMessage message, ElvavoChatType chatType) {
            Ephemeral ephemeral = (Ephemeral) message.getElement(MessageElementType.EPHEMERAL);
            return ephemeral != null ? MessageContentType.ephemeral : null;
        }
    }

    static class ResourceContentMatcher implements M800MessageContentTypeMatcher {
        @Override
        public MessageContentType getContentType(ElvavoMessage message, ElvavoChatType chatType) {
            EmbeddedResource resource = (EmbeddedResource) message.getElement(MessageElementType.EMBEDDED_RESOURCE);
            if (resource == null) {
                return null;
            }

            // Resource types not listed here give null, and so does a remote resource with no
            // network or an unlisted network.
            switch (resource.getType()) {
                case sticker:
                    return MessageContentType.sticker;
                case animation:
                    return MessageContentType.animation;
                case voice_sticker:
                    return MessageContentType.voice_sticker;
                case remote:
                    EmbeddedResource.ResourceNetwork network = resource.getNetwork();
                    if (network != null) {
                        switch (network) {
                            case youtube:
                                return MessageContentType.youtube;
                            case youku:
                                return MessageContentType.youku;
                            case itunes:
                                return MessageContentType.itunes;
                        }
                    }
            }
            return null;
        }
    }

    static class FileContentMatcher implements M800MessageContentTypeMatcher {
        private FileMimeTypeMatcher mimeTypeMatcher;

        public FileContentMatcher(FileMimeTypeMatcher mimeTypeMatcher) {
            this.mimeTypeMatcher = mimeTypeMatcher;
        }

        @Override
        public MessageContentType getContentType(ElvavoMessage message, ElvavoChatType chatType) {
            EmbeddedFile embeddedFile = (EmbeddedFile) message.getElement(MessageElementType.EMBEDDED_FILE);
            if (embeddedFile == null) {
                return null;
            }

            String mimeType = embeddedFile.getMimeType();
            // A file without a MIME type is still typed as a generic file.
            if (mimeType == null) {
                return MessageContentType.file;
            }

            // Category codes: 0 image, 1 audio, 2 video
            switch (mimeTypeMatcher.categoryOf(mimeType)) {
                case 1:
                    return MessageContentType.audio;
                case 2:
                    return MessageContentType.video;
                case 0:
                    return MessageContentType.image;
            }

            // Any other category code, such as 3, falls back to a generic file.
            return MessageContentType.file;
        }
    }

    static class CustomMessageContentMatcher implements M800MessageContentTypeMatcher {
        @Override
        public MessageContentType getContentType(ElvavoMessage message, ElvavoChatType chatType) {
            Tags tags = (Tags) message.getElement(MessageElementType.TAGS);

            // Returns null when there are no tags or the tags are not the custom kind.
            if (tags != null && tags.isCustomMessageTag())
                return MessageContentType.custom;

            return null;
        }
    }

    static class LocationContentMatcher implements M800MessageContentTypeMatcher {
        @Override
        public MessageContentType getContentType(ElvavoMessage message, ElvavoChatType chatType) {
            // Matches only when the body is exactly "Shared a location" and the amount is not
            // -1.0.
            boolean isLocationMessage = "Shared a location".equals(message.getBody())
                    && message.getAmount().doubleValue() != -1.0
                    && message.getAmount().doubleValue() != -1.0;

            return isLocationMessage ? MessageContentType.location : null;
        }
    }
}
