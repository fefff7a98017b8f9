package com.lantetor.navmusiclibrary;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;

/**
 * Entry point to the generated API: the request managers that Glide hands out are GlideRequests,
 * because GeneratedAppGlideModuleImpl builds them.
 */
public final class GlideApp {

    private GlideApp() {
    }

    @NonNull
    public static GlideRequests with(@NonNull Context context) {
        return (GlideRequests) Glide.with(context);
    }
}
