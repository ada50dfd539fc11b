package com.mivorio.dev453956.app923090;

/**
 * Minimal placeholder so the data classes compile on their own branch; the real AudioService is
 * written on the playback branch and replaces this file.
 */
public class AudioService extends android.app.Service {
    public enum PlaybackState { Playing, Preparing, Paused, Stopped }
    public android.os.IBinder onBind(android.content.Intent i) { return null; }
}
