package com.lantetor.navmusiclibrary.model;

import android.content.Context;

import com.bumptech.glide.annotation.GlideExtension;
import com.bumptech.glide.annotation.GlideOption;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

/**
 * Options added to the generated Glide API (GlideOptions and GlideRequest).
 */
@GlideExtension
public class MyGlideExtension {

    private MyGlideExtension() {
    }

    /**
     * Crops to the centre and rounds the corners by the given radius in dp.
     */
    @GlideOption
    public static void roundedCorners(RequestOptions options, Context context, int radius) {
        int px = Math.round(radius * context.getResources().getDisplayMetrics().density);
        options.transforms(new CenterCrop(), new RoundedCorners(px));
    }
}
