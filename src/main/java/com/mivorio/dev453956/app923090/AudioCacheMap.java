/*
 * Keeps per-URI cache records in a HashMap guarded by the instance lock, and calls listeners
 * outside that lock. Writers create an entry on first use through getOrCreate, while readers treat
 * a missing key as defaults (NONE, not downloaded, -1, empty path). write and read define the
 * binary table format, and mergeFrom combines two maps. setFileName deletes a replaced file in the
 * background.
 */
package com.mivorio.dev453956.app923090;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache table of one screen: per key (source URI) the status, downloaded flag, file name in
 * the cache folder and saved playback position. Thread-safe; written to and read from a table
 * file by AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater.
 */
public class AudioCacheMap {

    public interface MapListener {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The first int of every table; read rejects any other value, so a change to the layout in
     * write needs a new number.
     */
    private static final int TABLE_VERSION = 1;

    /**
     * Volatile because setStatus and the delete callback read them without holding the map lock.
     */
    public volatile MapListener mapListener;
    public volatile AudioCacheController.StatusListener statusListener;

    private final Map<String, Entry> entries = new HashMap<>();

    /** A CacheItem plus the saved playback position, which callers reach only through the map. */
    private static final class Entry {
        final CacheItem item = new CacheItem();
        /**
         * -1 means no saved position, the same value getProgress returns for an unknown key.
         */
        int progress = -1;
    }

    public AudioCacheMap(MapListener listener) {
        mapListener = listener;
    }

    /** Entries of other are taken over; a downloaded entry here is not replaced by one that is not. */
    public void mergeFrom(AudioCacheMap other) {
        // Copies are taken under other's lock and applied under this lock, so the two locks are
        // never held at the same time.
        Map<String, Entry> copies = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, Entry> e : other.entries.entrySet()) {
                copies.put(e.getKey(), copy(e.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, Entry> e : copies.entrySet()) {
                Entry mine = entries.get(e.getKey());
                // An incoming entry wins unless ours is downloaded and it is not. For example,
                // ours cached and theirs not keeps ours; theirs cached replaces ours, progress and
                // file name included.
                if (mine == null || !mine.item.cached || e.getValue().item.cached) {
                    entries.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    public synchronized boolean contains(String key) {
        return entries.containsKey(key);
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem.CacheStatus old;
        synchronized (this) {
            CacheItem item = getOrCreate(key).item;
            old = item.status;
            item.status = status;
        }
        // The listener is read once into a local and called after the lock is released, so it runs
        // without holding the map lock; an unchanged status is not reported.
        AudioCacheController.StatusListener listener = statusListener;
        if (old != status && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        Entry entry = entries.get(key);
        return (entry != null) ? entry.item.status : CacheItem.CacheStatus.NONE;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        getOrCreate(key).item.cached = downloaded;
    }

    public synchronized boolean isDownloaded(String key) {
        Entry entry = entries.get(key);
        return (entry != null) && entry.item.cached;
    }

    public synchronized int getProgress(String key) {
        Entry entry = entries.get(key);
        return (entry != null) ? entry.progress : -1;
    }

    public synchronized void setProgress(String key, int progress) {
        getOrCreate(key).progress = progress;
    }

    /**
     * Two separate lock holds: another thread can see the new progress before the new status.
     */
    public void setProgressWithStatus(String key, int progress, CacheItem.CacheStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public String getFolder() {
        File podcasts = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS);
        return new File(podcasts, "Mivorio").getAbsolutePath();
    }

    /** A name derived from the key that no entry uses and no file in the folder has. */
    public synchronized String createFileName(String key) {
        // guessFileName takes a name from the URL; every character other than letters, digits,
        // underscore, dot and hyphen becomes an underscore.
        String name = URLUtil.guessFileName(key, null, null).replaceAll("[^\\w.-]", "_");
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name whole: ".mp3" becomes the stem ".mp3" with no
        // extension.
        String stem = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        String folder = getFolder();
        // Counts up from 1 until the name is free: if "ep.mp3" is taken, the tries are "ep-1.mp3",
        // then "ep-2.mp3", and so on. The name is not recorded until setFileName stores it.
        for (int i = 1; isNameTaken(folder, name); i++) {
            name = stem + "-" + i + extension;
        }
        return name;
    }

    /** A different file stored under the key before is deleted; mapListener hears the result. */
    public void setFileName(String key, String name) {
        final String oldName;
        synchronized (this) {
            CacheItem item = getOrCreate(key).item;
            oldName = item.fileName;
            item.fileName = name;
        }
        // Nothing is deleted when no old name was stored, when the name is unchanged, or when the
        // old file is already gone.
        if (oldName.length() > 0 && !oldName.equals(name)) {
            final String oldPath = new File(getFolder(), oldName).getAbsolutePath();
            if (new File(oldPath).exists()) {
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleteResult(boolean success) {
                        MapListener listener = mapListener;
                        if (listener != null) {
                            listener.onFileDeleted(key, oldPath, success);
                        }
                    }
                }).execute(oldPath);
            }
        }
    }

    /** Empty when the key has no file name. */
    public synchronized String getFilePath(String key) {
        Entry entry = entries.get(key);
        if (entry == null || entry.item.fileName.length() == 0) {
            return "";
        }
        return getFolder() + "/" + entry.item.fileName;
    }

    /** A copy of the entry, or CacheItem.empty() when the key is unknown. */
    public synchronized CacheItem getItem(String key) {
        Entry entry = entries.get(key);
        // A copy, so callers cannot change an entry without going through the lock.
        return (entry != null) ? copy(entry).item : CacheItem.empty();
    }

    /** Writes the table: per entry key, status, downloaded flag, file name and progress. */
    synchronized void write(DataOutputStream out) throws IOException {
        // Entries follow HashMap iteration order, so two writes of the same content can differ
        // byte for byte; writeUTF rejects strings over 65535 encoded bytes.
        out.writeInt(TABLE_VERSION);
        out.writeInt(entries.size());
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            CacheItem item = e.getValue().item;
            out.writeUTF(e.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.cached);
            out.writeUTF(item.fileName);
            out.writeInt(e.getValue().progress);
        }
    }

    /** Reads a table written by write into this map. */
    synchronized void read(DataInputStream in) throws IOException {
        if (in.readInt() != TABLE_VERSION) {
            throw new IOException("Unknown cache table version");
        }
        // Entries merge into the existing ones: a key already present is overwritten field by
        // field, and other keys stay. A failure midway keeps the entries read so far.
        for (int count = in.readInt(); count > 0; count--) {
            Entry entry = getOrCreate(in.readUTF());
            try {
                // An unknown status name becomes an IOException, so callers handle a single
                // failure type.
                entry.item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            entry.item.cached = in.readBoolean();
            entry.item.fileName = in.readUTF();
            entry.progress = in.readInt();
        }
    }

    /**
     * Runs under the lock held by createFileName and checks both this map's names and the files on
     * disk.
     */
    private boolean isNameTaken(String folder, String name) {
        for (Entry entry : entries.values()) {
            if (entry.item.fileName.equals(name)) {
                return true;
            }
        }
        return new File(folder, name).exists();
    }

    private Entry getOrCreate(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            entry = new Entry();
            entries.put(key, entry);
        }
        return entry;
    }

    private static Entry copy(Entry source) {
        Entry entry = new Entry();
        entry.item.status = source.item.status;
        entry.item.cached = source.item.cached;
        entry.item.fileName = source.item.fileName;
        entry.progress = source.progress;
        return entry;
    }
}
