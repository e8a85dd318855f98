// Stand-in for Glide's builder (shrunk name): holds the options modules set.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {

    /** Preferred bitmap format for decoding. */
    public DecodeFormat g = DecodeFormat.DEFAULT;

}
