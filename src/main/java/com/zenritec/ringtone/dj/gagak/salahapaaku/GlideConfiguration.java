/*
 * Glide module that makes Glide prefer full ARGB_8888 bitmaps when decoding images;
 * registerComponents adds nothing, leaving Glide's default components in place.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

// Decode images as ARGB_8888
public class GlideConfiguration implements GlideModule {
	@Override
	public final void applyOptions(final Context context, final GlideBuilder builder) {
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public void registerComponents(final Context context, final Glide glide) {
	}
}
