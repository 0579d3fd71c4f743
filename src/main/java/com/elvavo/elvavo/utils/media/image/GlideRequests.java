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

/**
 * Request manager whose builders are GlideRequest, so calls like placeholder and loadString can be
 * chained. The casts below hold only if the parent returns GlideRequest instances.
 */
public class GlideRequests extends RequestManager {
    @Override
    public RequestBuilder a(Class cls) {
        return asType(cls);
    }

    @Override
    public RequestBuilder f() {
        return asBitmap();
    }

    @Override
    public RequestBuilder g() {
        return asDrawable();
    }

    @Override
    public RequestBuilder a(String string) {
        return loadString(string);
    }

    public GlideRequests(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    public <ResourceType> GlideRequest<ResourceType> asType(Class<ResourceType> resourceClass) {
        return new GlideRequest<>(a, this, resourceClass, b);
    }

    public GlideRequest<Bitmap> asBitmap() {
        return (GlideRequest<Bitmap>) super.f();
    }

    public GlideRequest<Drawable> asDrawable() {
        return (GlideRequest<Drawable>) super.g();
    }

    public GlideRequest<Drawable> loadString(String string) {
        return (GlideRequest<Drawable>) super.a(string);
    }

    /**
     * Defaults that are not a GlideOptions are wrapped in a new one, so the stored defaults are
     * always a GlideOptions.
     */
    @Override
    protected void a(RequestOptions defaultOptions) {
        if (defaultOptions instanceof GlideOptions) {
            super.a(defaultOptions);
        } else {
            super.a(new GlideOptions().applyOptions(defaultOptions));
        }
    }
}
