/*
 * Describes an outgoing asset message: an animation, sticker or voice sticker identified by an
 * asset id and a URL. A Builder fills the private fields, and its validate step requires all three
 * to be non-null. When applied to a message, applyTo runs the base content logic first. It then
 * maps the asset type to a content type and an embedded resource type with matching names, and
 * attaches a new EmbeddedResource carrying the id, URL and resource type.
 */
package com.elvavo.chat.outgoing.simple;

import com.google.common.base.Preconditions;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.outgoing.M800MessageContent;
import com.elvavo.chat.outgoing.OutgoingMessageModule;
import com.elvavo.chat.packet.element.EmbeddedResource;

public class M800AssetContent extends M800MessageContent {
    public enum AssetType {
        ANIMATION,
        STICKER,
        VOICE_STICKER
    }

    /**
     * Set only through the Builder. The switch in applyTo dereferences it, which is why validate
     * requires it to be non-null.
     */
    private AssetType assetType;
    private String url;
    private String assetId;

    private M800AssetContent() {

    }

    @Override
    public void applyTo(ElvavoMessage message, OutgoingMessageModule module) {
        // The base logic runs before the asset settings, so the content type and resource set
        // below are applied on top of whatever the base sets.
        super.applyTo(message, module);
        EmbeddedResource.ResourceType resourceType = null;
        IM800Message.MessageContentType contentType = null;

        // Each AssetType maps one-to-one to a content type and a resource type of the same name.
        // For example, STICKER gives sticker for both, and VOICE_STICKER gives voice_sticker for
        // both.
        switch (assetType) {
            case ANIMATION:
                resourceType = EmbeddedResource.ResourceType.animation;
                contentType = IM800Message.MessageContentType.animation;
                break;
            case STICKER:
                resourceType = EmbeddedResource.ResourceType.sticker;
                contentType = IM800Message.MessageContentType.sticker;
                break;
            case VOICE_STICKER:
                resourceType = EmbeddedResource.ResourceType.voice_sticker;
                contentType = IM800Message.MessageContentType.voice_sticker;
                break;
        }
        message.setContentType(contentType);

        // The id, URL and resource type come straight from the builder fields that validate
        // checked.
        EmbeddedResource resource = new EmbeddedResource(assetId, url, resourceType);
        message.setEmbeddedResource(resource);
    }

    @Override
    public boolean isTextOnly() {
        // An asset message carries an embedded resource rather than plain text.
        return false;
    }

    public static class Builder extends M800MessageContent.BaseBuilder<M800AssetContent, Builder> {
        public Builder() {
            super(new M800AssetContent());
        }

        public Builder setAssetType(AssetType assetType) {
            this.content.assetType = assetType;
            return this;
        }

        public Builder setUrl(String url) {
            this.content.url = url;
            return this;
        }

        public Builder setAssetId(String assetId) {
            this.content.assetId = assetId;
            return this;
        }

        @Override
        protected void validate() {
            super.validate();
            // checkNotNull throws NullPointerException on the first null it meets, checking in the
            // order type, URL, id.
            Preconditions.checkNotNull(content.assetType);
            Preconditions.checkNotNull(content.url);
            Preconditions.checkNotNull(content.assetId);
        }
    }
}
