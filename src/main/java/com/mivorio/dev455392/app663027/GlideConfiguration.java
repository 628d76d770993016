package com.mivorio.dev455392.app663027;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{
    @Override
    public final void a(final GlideBuilder builder)
    {
        // Decodes images at full 32-bit ARGB quality.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
