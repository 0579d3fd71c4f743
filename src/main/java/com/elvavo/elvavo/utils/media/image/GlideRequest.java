/*
 * A RequestBuilder subclass whose chain methods return GlideRequest, so calls such as loadString,
 * placeholder and listener can be chained without losing the type. Base-typed load and apply calls
 * are sent to the typed versions, which call super. The placeholder and error setters store their
 * result in the builder's requestOptions as a GlideOptions.
 */
package com.elvavo.elvavo.utils.media.image;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request builder whose chained calls return GlideRequest instead of the base builder.
 */
public class GlideRequest<TranscodeType> extends com.bumptech.glide.RequestBuilder<TranscodeType> implements Cloneable {
    @Override
    public RequestBuilder load(String string) {
        return loadString(string);
    }

    @Override
    public RequestBuilder apply(RequestOptions o) {
        return applyOptions(o);
    }

    @Override
    public RequestBuilder load(Object object) {
        return loadObject(object);
    }

    @Override
    public GlideRequest<TranscodeType> clone() {
        return (GlideRequest<TranscodeType>) super.clone();
    }

    /**
     * Package-private: instances come from GlideRequests.asType, which passes the manager and the
     * target resource class.
     */
    GlideRequest(Glide glide, RequestManager requestManager,
                 Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * When the options already are a GlideOptions they are updated in place. Otherwise they are
     * first applied onto a fresh GlideOptions, so earlier settings carry over before the
     * placeholder is added.
     */
    public GlideRequest<TranscodeType> placeholder(int resourceId) {
        if (getMutableOptions() instanceof GlideOptions) {
            requestOptions = ((GlideOptions) getMutableOptions()).placeholder(resourceId);
        } else {
            requestOptions = new GlideOptions().applyOptions(requestOptions).placeholder(resourceId);
        }
        return (GlideRequest<TranscodeType>) this;
    }

    /**
     * Uses the same two branches as placeholder, here for the drawable shown when the load fails.
     */
    public GlideRequest<TranscodeType> error(int resourceId) {
        if (getMutableOptions() instanceof GlideOptions) {
            requestOptions = ((GlideOptions) getMutableOptions()).error(resourceId);
        } else {
            requestOptions = new GlideOptions().applyOptions(requestOptions).error(resourceId);
        }
        return (GlideRequest<TranscodeType>) this;
    }

    /**
     * The casts in these wrappers hold because the base builder returns itself from apply,
     * listener and load.
     */
    public GlideRequest<TranscodeType> applyOptions(RequestOptions options) {
        return (GlideRequest<TranscodeType>) super.apply(options);
    }

    public GlideRequest<TranscodeType> listener(RequestListener<TranscodeType> listener) {
        return (GlideRequest<TranscodeType>) super.listener(listener);
    }

    public GlideRequest<TranscodeType> loadObject(Object object) {
        return (GlideRequest<TranscodeType>) super.load(object);
    }

    public GlideRequest<TranscodeType> loadString(String string) {
        return (GlideRequest<TranscodeType>) super.load(string);
    }

    /**
     * Does the same as clone, typed as GlideRequest.
     */
    public GlideRequest<TranscodeType> copy() {
        return (GlideRequest<TranscodeType>) super.clone();
    }
}
