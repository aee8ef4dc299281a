/*
 * Stand-in: the Glide module interface under the obfuscated name that GlideConfiguration
 * implements; its one member lets a module set the builder's options.
 */
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a_2 {
    void a(f_2 builder);
}
