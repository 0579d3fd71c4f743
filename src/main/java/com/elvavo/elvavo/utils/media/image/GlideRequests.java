/*
 * A RequestManager that GlideApp's retriever builds for each lifecycle, so every builder it makes
 * is a GlideRequest and every set of default options is a GlideOptions.
 */
package com.elvavo.elvavo.utils.media.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class GlideRequests extends RequestManager {
    /**
     * The base asBitmap and asDrawable create their builders through as(), so routing it to asType
     * is what makes their casts below hold.
     */
    @Override
    public RequestBuilder as(Class cls) {
        return asType(cls);
    }

    @Override
    public RequestBuilder load(String string) {
        return loadString(string);
    }

    public GlideRequests(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    public <ResourceType> GlideRequest<ResourceType> asType(Class<ResourceType> resourceClass) {
        return new GlideRequest<>(glide, this, resourceClass, context);
    }

    public GlideRequest<Bitmap> asBitmap() {
        return (GlideRequest<Bitmap>) super.asBitmap();
    }

    public GlideRequest<Drawable> asDrawable() {
        return (GlideRequest<Drawable>) super.asDrawable();
    }

    /**
     * super.load builds a Drawable builder through as(), hence the cast.
     */
    public GlideRequest<Drawable> loadString(String string) {
        return (GlideRequest<Drawable>) super.load(string);
    }

    /**
     * Wrapping plain defaults in a GlideOptions lets GlideRequest.placeholder and error update the
     * options in place instead of copying them.
     */
    @Override
    protected void setRequestOptions(RequestOptions defaultOptions) {
        if (defaultOptions instanceof GlideOptions) {
            super.setRequestOptions(defaultOptions);
        } else {
            super.setRequestOptions(new GlideOptions().applyOptions(defaultOptions));
        }
    }
}
