/*
 * RequestBuilder whose option methods first turn the request's options into a GlideOptions through
 * options(), store the result of the option call and return this. Because of this, standard
 * options and the extension option roundedCorners can be chained in any order.
 */
package com.lantetor.navmusiclibrary;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;

/**
 * RequestBuilder whose option methods keep the request a GlideRequest, so the extension option
 * roundedCorners can follow them in a chain.
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> {

    GlideRequest(@NonNull Glide glide, @NonNull RequestManager requestManager,
                 @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    private GlideOptions options() {
        // A plain RequestOptions is replaced by a new GlideOptions with the old options applied to
        // it. Options set earlier are kept, and the cast below holds.
        if (!(getMutableOptions() instanceof GlideOptions)) {
            requestOptions = new GlideOptions().apply(requestOptions);
        }
        return (GlideOptions) getMutableOptions();
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> placeholder(@Nullable Drawable drawable) {
        // The returned options are stored back, so whichever object the option call returns
        // becomes the request's options.
        requestOptions = options().placeholder(drawable);
        return this;
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> placeholder(@DrawableRes int id) {
        requestOptions = options().placeholder(id);
        return this;
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> fallback(@Nullable Drawable drawable) {
        requestOptions = options().fallback(drawable);
        return this;
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> fallback(@DrawableRes int id) {
        requestOptions = options().fallback(id);
        return this;
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> override(int size) {
        requestOptions = options().override(size);
        return this;
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> centerCrop() {
        requestOptions = options().centerCrop();
        return this;
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> circleCrop() {
        requestOptions = options().circleCrop();
        return this;
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> roundedCorners(Context context, int radius) {
        // GlideOptions.roundedCorners returns the same options object after the extension has
        // changed it.
        requestOptions = options().roundedCorners(context, radius);
        return this;
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> transition(
            @NonNull TransitionOptions<?, ? super TranscodeType> options) {
        // The cast relies on RequestBuilder.transition returning the same builder.
        return (GlideRequest<TranscodeType>) super.transition(options);
    }
}
