package com.welnodex.lagudadalioffline;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Configures Glide to prefer the ARGB_8888 pixel format.
 */
public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 builder) {
        // Prefers full 32-bit color decoding over lower-memory pixel formats.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
