/*
 * A RequestOptions subclass whose chainable setters return GlideOptions, so GlideRequest and
 * GlideRequests can keep one typed options object through a chain. Each wrapper calls the base
 * method and casts its result. The cast holds because the base returns either the same object or a
 * clone, and a clone keeps the runtime class. The overrides of set, decode and apply send
 * base-typed calls into the typed wrappers, which call super, so no call loops back.
 */
package com.elvavo.elvavo.utils.media.image;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request options whose chained calls keep returning a GlideOptions.
 */
public final class GlideOptions extends com.bumptech.glide.request.RequestOptions implements Cloneable {
    /**
     * Goes through setOption, which calls super.set, so this override does not recurse.
     */
    @Override
    public <Y> RequestOptions set(Option<Y> option, Y y) {
        return setOption(option, y);
    }

    /**
     * decode maps to resourceClass, which calls super.decode; apply and applyOptions below pair up
     * the same way.
     */
    @Override
    public RequestOptions decode(Class resourceClass) {
        return resourceClass(resourceClass);
    }

    @Override
    public RequestOptions apply(RequestOptions o) {
        return applyOptions(o);
    }

    @Override
    public GlideOptions clone() {
        // The copy made by super.clone keeps the GlideOptions runtime class, so the cast holds.
        return (GlideOptions) super.clone();
    }

    public final GlideOptions sizeMultiplier(float sizeMultiplier) {
        return (GlideOptions) super.sizeMultiplier(sizeMultiplier);
    }

    public final GlideOptions useAnimationPool(boolean toggle) {
        return (GlideOptions) super.useAnimationPool(toggle);
    }

    public final GlideOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return (GlideOptions) super.diskCacheStrategy(strategy);
    }

    public final GlideOptions priority(Priority priority) {
        return (GlideOptions) super.priority(priority);
    }

    public final GlideOptions placeholder(int resourceId) {
        return (GlideOptions) super.placeholder(resourceId);
    }

    public final GlideOptions error(int resourceId) {
        return (GlideOptions) super.error(resourceId);
    }

    public final GlideOptions skipMemoryCache(boolean skipMemoryCache) {
        return (GlideOptions) super.skipMemoryCache(skipMemoryCache);
    }

    public final GlideOptions override(int width, int height) {
        return (GlideOptions) super.override(width, height);
    }

    public final GlideOptions signature(Key signature) {
        return (GlideOptions) super.signature(signature);
    }

    /**
     * Does the same as clone, under a name typed as GlideOptions.
     */
    public final GlideOptions copyOptions() {
        return (GlideOptions) super.clone();
    }

    public final <T> GlideOptions setOption(Option<T> option, T value) {
        return (GlideOptions) super.set(option, value);
    }

    public final GlideOptions resourceClass(Class<?> resourceClass) {
        return (GlideOptions) super.decode(resourceClass);
    }

    public final GlideOptions downsample(DownsampleStrategy strategy) {
        return (GlideOptions) super.downsample(strategy);
    }

    public final GlideOptions dontAnimate() {
        return (GlideOptions) super.dontAnimate();
    }

    public final GlideOptions dontTransform() {
        return (GlideOptions) super.dontTransform();
    }

    public final GlideOptions centerCrop() {
        return (GlideOptions) super.centerCrop();
    }

    public final GlideOptions centerInside() {
        return (GlideOptions) super.centerInside();
    }

    public final GlideOptions transform(Transformation<Bitmap> transformation) {
        return (GlideOptions) super.transform(transformation);
    }

    @SafeVarargs
    public final GlideOptions transforms(Transformation<Bitmap>... transformations) {
        return (GlideOptions) super.transforms(transformations);
    }

    /**
     * Merges the incoming options into this object and returns it. GlideRequest uses this to copy
     * plain RequestOptions into a new GlideOptions.
     */
    public final GlideOptions applyOptions(RequestOptions options) {
        return (GlideOptions) super.apply(options);
    }

    public final GlideOptions fitCenter() {
        return (GlideOptions) super.fitCenter();
    }

    public final GlideOptions circleCrop() {
        return (GlideOptions) super.circleCrop();
    }
}
