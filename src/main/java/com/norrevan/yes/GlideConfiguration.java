package com.norrevan.yes;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide module that configures decoding to
 * prefer ARGB_8888 bitmaps.
 */
public class GlideConfiguration implements GlideModule {

    @Override
    public final void a(GlideBuilder builder) {
        // Trades memory for quality; the default format may decode to a 16-bit format without
        // alpha.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
