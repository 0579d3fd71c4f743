/*
 * Carries one picture request: the display type, the source stack, the ids each source needs, the
 * gender and the default image, where -1 in contactId and defaultImage means not set.
 * ImageDownloader fills unset defaults and pops the stack, so callers reuse a holder through clone
 * or the copying ImageLoaderHolder constructor.
 */
package com.elvavo.elvavo.utils.image;

import android.graphics.drawable.Drawable;

import com.elvavo.elvavo.utils.image.ImageDownloader.DisplayType;
import com.elvavo.elvavo.utils.image.ImageDownloader.UserType;

import java.io.Serializable;
import java.util.Stack;

public class ImageHolder implements Serializable {
    public DisplayType displayType = DisplayType.PROFILE;
    public Stack<UserType> userTypeStack = new Stack<UserType>();
    public String socialId = null;
    public String imageTag = null;
    public long contactId = -1L;
    public int defaultImage = -1;
    /**
     * Transient, so it is lost on serialization; clone and the full constructor leave it null.
     */
    public transient Drawable defaultImageDrawable = null;
    public Gender gender = Gender.UNDEFINED;
    public String jid = null;

    public ImageHolder() {
    }

    public ImageHolder(DisplayType displayType, Stack<UserType> userTypeStack, long contactId, String jid, String socialId, String imageTag, Gender gender, int defaultImage) {
        this.displayType = displayType;
        this.userTypeStack = userTypeStack;
        this.contactId = contactId;
        this.jid = jid;
        this.imageTag = imageTag;
        this.socialId = socialId;
        this.gender = gender;
        this.defaultImage = defaultImage;
    }

    @Override
    public ImageHolder clone() {
        final ImageHolder holder = new ImageHolder();
        holder.displayType = this.displayType;
        // The stack is copied so popping the clone's sources leaves this holder's stack unchanged.
        holder.userTypeStack = (Stack<UserType>) userTypeStack.clone();
        holder.socialId = this.socialId;
        holder.imageTag = this.imageTag;
        holder.contactId = this.contactId;
        holder.defaultImage = this.defaultImage;
        holder.gender = this.gender;
        holder.jid = this.jid;

        return holder;
    }
}
