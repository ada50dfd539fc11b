package com.mivorio.dev453956.app923090;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {
	@Override
	public final void a(GlideBuilder builder) {
		// Prefers 32-bit ARGB decoding, which uses more memory per pixel.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
