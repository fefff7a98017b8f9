package com.lantetor.navmusiclibrary;

import android.content.Context;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;

import com.bumptech.glide.request.RequestOptions;
import com.lantetor.navmusiclibrary.model.MyGlideExtension;

/**
 * RequestOptions with the options of MyGlideExtension. RequestOptions returns itself or a clone
 * of itself, so each result is still a GlideOptions.
 */
public final class GlideOptions extends RequestOptions {

    @NonNull
    @CheckResult
    public GlideOptions roundedCorners(Context context, int radius) {
        MyGlideExtension.roundedCorners(this, context, radius);
        return this;
    }
}
