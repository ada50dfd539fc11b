package com.mivorio.dev453956.app923090;

/**
 * Fallback that opens the track-info dialog with only the item's title and description.
 */
final class Audio489419$18
	implements Runnable
{
	final Audio489419 audio;
	final AudioItem item;

	Audio489419$18(Audio489419 paramAudio, AudioItem paramAudioItem)
	{
		this.audio = paramAudio;
		this.item = paramAudioItem;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this.audio.removeDialog(3);
		Audio489419.access$5300(this.audio);
		Audio489419.access$5500(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio489419.access$5100(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
