package com.mivorio.dev887273.app1064086;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Applies DecodeFormat.PREFER_ARGB_8888 to the Glide builder it receives.
 */
public class GlideConfiguration implements a {
    @Override public final void a(GlideBuilder builder) {
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
