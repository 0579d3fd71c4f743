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
 * Every short-named override forwards to a named method, which calls the parent's short-named
 * method and casts. Chaining by either name therefore keeps a GlideOptions. The named methods call
 * super, not this, so the forwarding never loops.
 */
public final class GlideOptions extends com.bumptech.glide.request.RequestOptions implements Cloneable {
    @Override
    public RequestOptions a(float value) {
        return sizeMultiplier(value);
    }

    @Override
    public RequestOptions a(boolean toggle) {
        return useAnimationPool(toggle);
    }

    @Override
    public RequestOptions b(DiskCacheStrategy strategy) {
        return diskCacheStrategy(strategy);
    }

    @Override
    public RequestOptions a(Priority priority) {
        return priority(priority);
    }

    @Override
    public RequestOptions a(int resourceId) {
        return placeholder(resourceId);
    }

    @Override
    public RequestOptions b(int resourceId) {
        return error(resourceId);
    }

    @Override
    public RequestOptions b(boolean skip) {
        return skipMemoryCache(skip);
    }

    @Override
    public RequestOptions a(int value, int value2) {
        return override(value, value2);
    }

    @Override
    public RequestOptions b(Key signature) {
        return signature(signature);
    }

    @Override
    public RequestOptions b() {
        return copyOptions();
    }

    @Override
    public <Y> RequestOptions a(Option<Y> option, Y y) {
        return setOption(option, y);
    }

    @Override
    public RequestOptions b(Class resourceClass) {
        return resourceClass(resourceClass);
    }

    @Override
    public RequestOptions a(DownsampleStrategy strategy) {
        return downsample(strategy);
    }

    @Override
    public RequestOptions e() {
        return dontAnimate();
    }

    @Override
    public RequestOptions f() {
        return dontTransform();
    }

    @Override
    public RequestOptions g() {
        return centerCrop();
    }

    @Override
    public RequestOptions h() {
        return centerInside();
    }

    @Override
    public RequestOptions a(Transformation transformation) {
        return transform(transformation);
    }

    @Override
    public RequestOptions a(Transformation[] transformations) {
        return transforms(transformations);
    }

    @Override
    public RequestOptions a(RequestOptions o) {
        return applyOptions(o);
    }

    @Override
    public RequestOptions i() {
        return fitCenter();
    }

    @Override
    public RequestOptions j() {
        return circleCrop();
    }

    /**
     * Never throws CloneNotSupportedException; it returns a copy of the options.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copyOptions();
    }

    /**
     * The casts hold only while the parent returns this object or another GlideOptions.
     */
    public final GlideOptions sizeMultiplier(float sizeMultiplier) {
        return (GlideOptions) super.a(sizeMultiplier);
    }

    public final GlideOptions useAnimationPool(boolean toggle) {
        return (GlideOptions) super.a(toggle);
    }

    public final GlideOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return (GlideOptions) super.b(strategy);
    }

    public final GlideOptions priority(Priority priority) {
        return (GlideOptions) super.a(priority);
    }

    /**
     * Resource id shown while loading.
     */
    public final GlideOptions placeholder(int resourceId) {
        return (GlideOptions) super.a(resourceId);
    }

    /**
     * Resource id shown when loading fails.
     */
    public final GlideOptions error(int resourceId) {
        return (GlideOptions) super.b(resourceId);
    }

    public final GlideOptions skipMemoryCache(boolean skipMemoryCache) {
        return (GlideOptions) super.b(skipMemoryCache);
    }

    /**
     * Target width and height for the load.
     */
    public final GlideOptions override(int width, int height) {
        return (GlideOptions) super.a(width, height);
    }

    public final GlideOptions signature(Key signature) {
        return (GlideOptions) super.b(signature);
    }

    public final GlideOptions copyOptions() {
        return (GlideOptions) super.b();
    }

    public final <T> GlideOptions setOption(Option<T> option, T value) {
        return (GlideOptions) super.a(option, value);
    }

    public final GlideOptions resourceClass(Class<?> resourceClass) {
        return (GlideOptions) super.b(resourceClass);
    }

    public final GlideOptions downsample(DownsampleStrategy strategy) {
        return (GlideOptions) super.a(strategy);
    }

    public final GlideOptions dontAnimate() {
        return (GlideOptions) super.e();
    }

    public final GlideOptions dontTransform() {
        return (GlideOptions) super.f();
    }

    public final GlideOptions centerCrop() {
        return (GlideOptions) super.g();
    }

    public final GlideOptions centerInside() {
        return (GlideOptions) super.h();
    }

    public final GlideOptions transform(Transformation<Bitmap> transformation) {
        return (GlideOptions) super.a(transformation);
    }

    @SafeVarargs
    public final GlideOptions transforms(Transformation<Bitmap>... transformations) {
        return (GlideOptions) super.a(transformations);
    }

    /**
     * Merges the given options into these.
     */
    public final GlideOptions applyOptions(RequestOptions options) {
        return (GlideOptions) super.a(options);
    }

    public final GlideOptions fitCenter() {
        return (GlideOptions) super.i();
    }

    public final GlideOptions circleCrop() {
        return (GlideOptions) super.j();
    }
}
