package com.mivorio.dev453956.app923090;

/**
 * Shows the track-info dialog once lookup finishes. Missing info still opens it with title and
 * description only.
 */
final class Audio489419$17
	implements TrackInfoCallback
{
	final Audio489419 audio;
	final AudioItem item;

	Audio489419$17(Audio489419 paramAudio, AudioItem paramAudioItem)
	{
		this.audio = paramAudio;
		this.item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this.audio.removeDialog(3);
		Audio489419.access$5300(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		if (paramTrackInfo != null)
		{
			this.audio.trackInfoArtist = paramTrackInfo.artist;
			this.audio.trackInfoAlbum = paramTrackInfo.album;
			this.audio.trackInfoYear = paramTrackInfo.year;
		}	
		else
		{
		    // A null result blanks artist, album and year, so values from an earlier track are not
		    // shown.
		    this.audio.trackInfoArtist = "";
		    this.audio.trackInfoAlbum = "";
		    this.audio.trackInfoYear = "";
		}		

		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio489419.access$5100(this.audio);
		this.audio.showingTrackInfo = true;
		Audio489419.access$5500(this.audio);
		// Every track-info field is assigned before this call, so the dialog opens with this
		// item's values.
		this.audio.showDialog(2);
	}
}
