package com.mivorio.dev453956.app923090;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and reports that no track info was obtained.
 */
final class Audio489419$19
	implements Runnable
{
	final Audio489419 audio;

	Audio489419$19(Audio489419 paramAudio)
	{
		this.audio = paramAudio;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}
}
