// Stand-in for Glide's module interface (shrunk name): a module sets its options on the builder.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {

    void a(f_2 builder);

}
