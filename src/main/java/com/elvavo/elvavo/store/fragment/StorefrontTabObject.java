/*
 * Tab object tagged with a storefront Type, whose constants pair a server category identifier with
 * a string resource id.
 */
package com.elvavo.elvavo.store.fragment;

import com.elvavo.elvavo.R;

public class StorefrontTabObject extends TabObjectBase {
    
    /**
     * toString returns the identifier, which the lookups here and in StorefrontUtils compare
     * ignoring case. setIdentifier changes the constant itself, so it affects every later match in
     * the process.
     */
    public static enum Type {
        FEATURE("featured", R.string.Feature),
        STICKER("sticker", R.string.ss_sharing_stickerLabel),
        ANIMATION("animation", R.string.ss_sharing_animationLabel),
        VOICE("voice_sticker", R.string.audio_effects),
        CREDIT("credit", R.string.CREDIT),
        OTHERS("others", -1);
        private String identifier;
        private int stringId;

        Type(String identifier, int stringId) {
            this.identifier = identifier;
            this.stringId = stringId;
        }
        public void setIdentifier(String identifier) {
            this.identifier = identifier;
        }
        public String toString() {
            return identifier;
        }
        public int getResourceStringId() {
            return stringId;
        }
    }

    private Type type;

    public StorefrontTabObject(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    /**
     * Returns null when nothing matches, unlike StorefrontUtils.fromIdentifier, which falls back
     * to OTHERS.
     */
    public static Type fromIdentifier(String identifier) {
        for (StorefrontTabObject.Type type : StorefrontTabObject.Type
                .values()) {
            if (type.toString().equalsIgnoreCase(identifier)) {
                return type;
            }
        }
        return null;
    }
}
