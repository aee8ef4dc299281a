/*
 * Stand-in: the Glide builder under the obfuscated name that GlideConfiguration uses; it holds
 * only the decode format field that the configuration sets.
 */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    public DecodeFormat g = DecodeFormat.DEFAULT;
}
