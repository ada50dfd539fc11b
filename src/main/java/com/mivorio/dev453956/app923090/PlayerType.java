package com.mivorio.dev453956.app923090;

/**
 * Default podcast play mode, stored by name under the preference DEFAULT_PLAY_MODE.
 */
public enum PlayerType {
    /** Play remote episodes by streaming them. */
    STREAM,
    /** Download the episode first, then play the downloaded file. */
    DOWNLOAD
}
