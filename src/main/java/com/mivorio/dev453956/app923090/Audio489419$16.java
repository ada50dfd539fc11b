package com.mivorio.dev453956.app923090;

/**
 * Track listener bound to one audio screen and one item.
 */
final class Audio489419$16
	implements UrlCheckTask.TrackListener
{
	final Audio489419 audio;
	final AudioItem item;

	Audio489419$16(Audio489419 paramAudio, AudioItem paramAudioItem)
	{
		this.audio = paramAudio;
		this.item = paramAudioItem;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata paramTrackMetadata)
	{
		Audio489419.access$3300(this.audio, this.item, paramTrackMetadata);
	}

	@Override
	public final void onError(String paramString, int paramInt)
	{
		// Only error codes -3 and -1 record the error string. Every other code is ignored.
		if ((paramInt != -3) && (paramInt != -1)) {
			return;
		}
		this.audio.lastBadHtml = paramString;
	}
}
