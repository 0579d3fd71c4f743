package com.elvavo.elvavo.utils.media.image;

import android.content.Context;

import com.bumptech.glide.Glide;

public final class GlideApp {
    public static GlideRequests with(Context context) {
        // The result is cast to GlideRequests, so any other type fails here with
        // ClassCastException.
        return (GlideRequests) Glide.with(context);
    }
}
