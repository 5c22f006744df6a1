/*
 * Supplies Glide's module hook: applyOptions sets the decode format on the builder before Glide is
 * built, and registerComponents leaves the default components as they are.
 */
package com.norrevan.yes;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide module that configures decoding to
 * prefer ARGB_8888 bitmaps.
 */
public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
