package com.zenritec.ringtone.dj.gagak.salahapaaku;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

// Decode images as ARGB_8888
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
	@Override
	public final void a(final f_2 builder) {
		// Four bytes per pixel, twice the memory of RGB_565 decodes.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
