package com.elvavo.elvavo.utils.media.image;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

/**
 * Short-named overrides forward to named methods so that chained calls return GlideRequest instead
 * of the base builder.
 */
public class GlideRequest<TranscodeType> extends com.bumptech.glide.RequestBuilder<TranscodeType> implements Cloneable {
    @Override
    public RequestBuilder a(RequestListener requestListener) {
        return listener(requestListener);
    }

    @Override
    public RequestBuilder b() {
        return copy();
    }

    @Override
    public RequestBuilder a(String string) {
        return loadString(string);
    }

    @Override
    public RequestBuilder a(RequestOptions o) {
        return applyOptions(o);
    }

    @Override
    public RequestBuilder a(Object object) {
        return loadObject(object);
    }

    /**
     * Never throws CloneNotSupportedException; it returns a copy of the request.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * Package-private, so only code in this package, such as GlideRequests.asType, can create one.
     */
    GlideRequest(Glide glide, RequestManager requestManager,
                 Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * When a() already yields a GlideOptions it is updated in place. Otherwise b is first applied
     * onto a fresh GlideOptions, so earlier settings carry over before the placeholder is added.
     */
    public GlideRequest<TranscodeType> placeholder(int resourceId) {
        if (a() instanceof GlideOptions) {
            b = ((GlideOptions) a()).placeholder(resourceId);
        } else {
            b = new GlideOptions().applyOptions(b).placeholder(resourceId);
        }
        return (GlideRequest<TranscodeType>) this;
    }

    /**
     * Same handling as placeholder, for the error drawable.
     */
    public GlideRequest<TranscodeType> error(int resourceId) {
        if (a() instanceof GlideOptions) {
            b = ((GlideOptions) a()).error(resourceId);
        } else {
            b = new GlideOptions().applyOptions(b).error(resourceId);
        }
        return (GlideRequest<TranscodeType>) this;
    }

    public GlideRequest<TranscodeType> applyOptions(RequestOptions options) {
        return (GlideRequest<TranscodeType>) super.a(options);
    }

    public GlideRequest<TranscodeType> listener(RequestListener<TranscodeType> listener) {
        return (GlideRequest<TranscodeType>) super.a(listener);
    }

    public GlideRequest<TranscodeType> loadObject(Object object) {
        return (GlideRequest<TranscodeType>) super.a(object);
    }

    public GlideRequest<TranscodeType> loadString(String string) {
        return (GlideRequest<TranscodeType>) super.a(string);
    }

    public GlideRequest<TranscodeType> copy() {
        return (GlideRequest<TranscodeType>) super.b();
    }
}
