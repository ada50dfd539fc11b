/*
 * A Glide module that makes Glide prefer 32-bit ARGB_8888 when decoding bitmaps.
 */
package com.mivorio.dev453956.app923090;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
	@Override
	public void applyOptions(android.content.Context context, GlideBuilder builder) {
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) {
	}
}
