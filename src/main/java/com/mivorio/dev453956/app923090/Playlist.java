/*
 * Holds an ordered list of audio tracks plus a current position, and moves that position forward
 * or back according to the repeat and shuffle settings. PlaylistExpander builds instances, either
 * from parallel string resource arrays or by downloading RSS podcast feeds on a worker thread and
 * turning each enclosure into a track. PlaylistLoader saves instances as JSON in the app's files
 * directory and reads them back. The expander and the loader each keep a volatile phase or state
 * that the main thread can poll and cancel while the worker runs. Navigation goes through
 * playOrder, which in SHUFFLE mode draws, on first need, a permutation starting at the current
 * track.
 */
package com.mivorio.dev453956.app923090;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of AudioItems with a current index and play modes. One instance is shared by a screen,
 * its playlist manager and AudioService. Lists are built with PlaylistExpander (from the resource
 * arrays or by fetching podcast feeds) and stored with PlaylistLoader.
 */
public class Playlist {

    /**
     * OFF lets an automatic advance stop after the last track, ONE_TRACK makes an automatic
     * advance keep the current track, and ALL_TRACKS wraps to the first; manual steps wrap in
     * every mode.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** SEQUENTIAL plays in list order; SHUFFLE plays in a random order kept beside the list. */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL: the user's next/previous; AUTOMATIC: the service at the end of a track. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** AUTOMATIC: music lists; MANUAL: podcast lists. */
    public enum PlaylistOrigin { AUTOMATIC, MANUAL }

    /**
     * One generator shared by every playlist, used only to draw shuffle orders.
     */
    private static final Random random = new Random();

    public String id;
    public String title;
    public String author;
    public String description;
    public String imageUrl;
    public String website;
    /** Asset sub-folder; an asset's path is folder + "/" + uri, or uri when the folder is empty. */
    public String folder;
    public AudioItem.TrackType trackType;
    /** Class name of the screen that owns the list. */
    public String ownerClassName;
    /** Short owner name (the id's first path part), matched with className.contains(ownerName). */
    public String ownerName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** Last playback state copied from the service; never null. */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    /** Kept for the playlist file only. */
    private PlaylistOrigin origin;
    private final List<AudioItem> items;
    /**
     * Either -1 or a valid index: setCurrentIndex, advance and previous only ever store one of
     * these.
     */
    private int currentIndex = -1;
    /** Play order used in SHUFFLE mode: a permutation of the item indexes; null until needed. */
    private int[] shuffleOrder;

    /**
     * Private, so instances come only from PlaylistExpander.build or PlaylistLoader. The list is
     * copied, so the builder's later additions do not change a built playlist, though the
     * AudioItem objects themselves are shared.
     */
    private Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = new ArrayList<AudioItem>(items);
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, including -1, give null instead of throwing, so getCurrentItem is
        // null when no track is current.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Index of the current track, -1 when none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index clears the current track. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check stops a caller passing -1 from matching while no track is current.
        return index != -1 && index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        // Compares with isSameAs rather than by reference and returns the first match.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        // Exact string match on uri, first match wins; a null uri is never found.
        if (uri == null) return -1;
        for (int i = 0; i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) return i;
        }
        return -1;
    }

    /** Same list by id (possibly another instance). */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even another list whose id is also null.
        return other != null && id != null && id.equals(other.id);
    }

    /** Same instance. */
    public boolean matches(Playlist other) {
        return this == other;
    }

    /** Both lists play their items in the same order. */
    public boolean sharesOrderWith(Playlist other) {
        // Walks both play orders side by side: a sequential [a,b,c] and another list shuffled to
        // [a,b,c] still share order. Calling playOrder may draw a new shuffle order on either
        // list.
        if (other == null || other.size() != size()) return false;
        int[] order = playOrder();
        int[] otherOrder = other.playOrder();
        for (int i = 0; i < order.length; i++) {
            if (!items.get(order[i]).isSameAs(other.items.get(otherOrder[i]))) return false;
        }
        return true;
    }

    /** Draws a new random play order that starts with the current track. */
    public void shuffle() {
        // Shuffles every index except the current one, then puts the current track first, so
        // switching to shuffle neither skips nor replays it. With 4 items and currentIndex 2, rest
        // [0,1,3] might become [3,0,1], giving [2,3,0,1]; with no current track, all indexes are
        // shuffled.
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) rest.add(i);
        }
        Collections.shuffle(rest, random);
        int[] order = new int[items.size()];
        int n = 0;
        if (isValidIndex(currentIndex)) order[n++] = currentIndex;
        for (int index : rest) order[n++] = index;
        shuffleOrder = order;
    }

    /**
     * Moves to the next track of the play order. At the end of the order a MANUAL step and
     * ALL_TRACKS wrap to the start, while an AUTOMATIC step with repeat OFF ends the list (-1).
     * An AUTOMATIC step with ONE_TRACK stays on the current track.
     */
    public void advance(AdvanceMode mode) {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        // The service replays the same track here; a manual next still moves on, and with no
        // current track the normal step picks the first.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return;
        }
        int[] order = playOrder();
        // When currentIndex is -1, positionOf gives -1, so the step lands on position 0, the first
        // track of the order.
        int position = positionOf(order, currentIndex) + 1;
        // Example: sequential, 3 tracks, current 2 gives position 3, past the end. AUTOMATIC with
        // repeat OFF then gives -1, while MANUAL or ALL_TRACKS go to position 0.
        if (position >= order.length) {
            if (mode == AdvanceMode.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                currentIndex = -1;
                return;
            }
            position = 0;
        }
        currentIndex = order[position];
    }

    /** Moves to the previous track of the play order, wrapping to the last one. */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        int[] order = playOrder();
        int position = positionOf(order, currentIndex) - 1;
        // Example: with no current track, -1 - 1 = -2 wraps to the last position, as does stepping
        // back from position 0.
        if (position < 0) position = order.length - 1;
        currentIndex = order[position];
    }

    /** Item indexes in play order for the current shuffle mode. */
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The stored order is redrawn when missing or when its length differs from the item
            // count, so it always covers every index. Callers get the stored array itself and only
            // read it.
            if (shuffleOrder == null || shuffleOrder.length != items.size()) shuffle();
            return shuffleOrder;
        }
        // Sequential order is the identity [0, 1, …, n-1], rebuilt on each call.
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        return order;
    }

    /** Position of index in order; -1 when absent (so the next step is the first). */
    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) return i;
        }
        return -1;
    }

    /**
     * Run before a screen reconciles a reloaded list with the service's. Playlist keeps no static
     * state that needs preparing, so there is nothing to do.
     */
    public static void prepareSync() {
    }

    /**
     * True when an entry of the arrays has to be fetched off the main thread (a podcast feed);
     * such lists go through the playlist manager, the others are built with fromResources.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        // Only indexes present in both arrays are checked, so a type with no matching file entry
        // is ignored.
        int count = Math.min(types.length, res.getStringArray(filesArrayRes).length);
        for (int i = 0; i < count; i++) {
            if (parseType(types[i]) == AudioItem.TrackType.PODCAST_FEED) return true;
        }
        return false;
    }

    /** Type named in a *_track_types entry; FILE when empty or unknown. */
    private static AudioItem.TrackType parseType(String name) {
        if (name != null) {
            try {
                // The name must match the constant exactly apart from surrounding spaces, so a
                // lower-case name falls back to FILE.
                return AudioItem.TrackType.valueOf(name.trim());
            } catch (IllegalArgumentException e) {
                // fall through
            }
        }
        return AudioItem.TrackType.FILE;
    }

    private static String entry(String[] array, int index) {
        // Lets the parallel arrays differ in length: an entry past the end reads as null.
        return (array != null && index < array.length) ? array[index] : null;
    }

    /** First part of the id ("Podcast35935" of "Podcast35935/podcast_playlist_…"). */
    private static String ownerNameOf(String id, String ownerClassName) {
        // indexOf > 0 ignores a slash at position 0. Without a usable slash, the owner class's
        // simple name is used ("a.b.Foo" gives "Foo"); with neither, the id itself, possibly null.
        if (id != null && id.indexOf('/') > 0) return id.substring(0, id.indexOf('/'));
        if (ownerClassName != null) return ownerClassName.substring(ownerClassName.lastIndexOf('.') + 1);
        return id;
    }

    /**
     * Builds a Playlist. Screens fill it from the resource arrays (fromResources); the managers
     * expand feeds on their worker thread (expand), which can be cancelled from the main thread.
     */
    public static class PlaylistExpander {

        /**
         * Lifecycle of expand: PENDING until it starts, RUNNING while it loops, FINISHED
         * afterwards, even when it throws.
         */
        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int FINISHED = 2;
        /**
         * Namespace URI of the iTunes podcast extension; elements in it get the key prefix
         * "itunes:" in parseRss.
         */
        private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        /** Becomes Playlist.id. */
        public String path;
        public PlaylistOrigin origin;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String ownerClassName;
        public String title;
        public String author;
        public String description;
        public String imageUrl;
        public String website;
        public String folder;
        public AudioItem.TrackType trackType;

        /**
         * Filled only by addItem and parseRss, in the order entries and feed episodes are met.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because the main thread reads the phase and sets cancelled while expand runs on
         * the worker thread.
         */
        private volatile int phase = PENDING;
        private volatile boolean cancelled;
        /** A feed could not be fetched or parsed: build() then returns null. */
        private boolean failed;

        /** Screen side: an empty list, or one filled with fromResources. */
        public PlaylistExpander(Context context) {
        }

        /** Manager side, for expand on the worker thread. */
        public PlaylistExpander(String id, String title) {
            this.path = id;
            this.title = title;
        }

        /** Adds one item per index of the four parallel arrays, as they are. */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            // The files array sets the count; titles, descriptions and types may be shorter, and
            // missing entries give null text and type FILE.
            for (int i = 0; i < files.length; i++) {
                addItem(files[i], entry(titles, i), entry(descriptions, i), parseType(entry(types, i)));
            }
            return this;
        }

        /**
         * Blocking. Adds FILE and LIVE_STREAM entries as given and replaces each PODCAST_FEED entry
         * by the episodes of the feed; the channel's title, description, link, image and author
         * go onto this expander. Stops between items once cancel() is called.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            phase = RUNNING;
            try {
                // cancelled is checked before each entry; a feed already being parsed stops at its
                // next XML event.
                for (int i = 0; files != null && i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = parseType(entry(types, i));
                    if (type != AudioItem.TrackType.PODCAST_FEED) {
                        addItem(files[i], entry(titles, i), entry(descriptions, i), type);
                        continue;
                    }
                    // A failing feed does not stop the loop: later entries are still added, but
                    // failed makes build return null for the whole list.
                    try {
                        readFeed(files[i]);
                    } catch (IOException e) {
                        e.printStackTrace();
                        failed = true;
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                }
            } finally {
                // Set in finally, so isRunning turns false even when a runtime exception escapes.
                phase = FINISHED;
            }
            return this;
        }

        /** The list built so far (id = path); null when a feed failed in expand. */
        public Playlist build() {
            // A cancelled expansion is not marked failed, so it builds whatever was added before
            // the cancel.
            if (failed) return null;
            Playlist playlist = new Playlist(path, items);
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.website = website;
            playlist.folder = folder;
            playlist.trackType = trackType;
            playlist.ownerClassName = ownerClassName;
            playlist.ownerName = ownerNameOf(path, ownerClassName);
            playlist.origin = origin;
            // Unset modes leave the Playlist defaults, SEQUENTIAL and OFF.
            if (shuffleMode != null) playlist.shuffleMode = shuffleMode;
            if (repeatMode != null) playlist.repeatMode = repeatMode;
            return playlist;
        }

        /** Created, expand not started. */
        public boolean isPending() {
            return phase == PENDING;
        }

        public boolean isRunning() {
            return phase == RUNNING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Called from the main thread; expand stops before its next item. */
        public void cancel() {
            // Only raises the flag that expand and parseRss poll; no thread is interrupted, so a
            // blocked network read still waits for its timeout.
            cancelled = true;
        }

        private void addItem(String uri, String title, String description, AudioItem.TrackType type) {
            // Items added here leave artist, album, pubDate and duration unset.
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.type = type;
            items.add(item);
        }

        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Waits of at most 15 s to connect and 30 s between reads bound how long a stalled
            // feed blocks expand, which cancel cannot shorten.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", "application/rss+xml, application/xml, text/xml, */*");
            try {
                int code = connection.getResponseCode();
                // Any status other than 200, including a redirect that HttpURLConnection did not
                // follow, becomes an IOException, which expand records as a failed feed.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + feedUrl);
                }
                InputStream in = connection.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                    // A null encoding lets the parser take the encoding from the XML declaration
                    // or the stream.
                    parser.setInput(in, null);
                    parseRss(parser);
                } finally {
                    in.close();
                }
            } finally {
                // The stream is closed before the connection is released, even when parsing
                // throws.
                connection.disconnect();
            }
        }

        /** RSS 2.0 channel and items; only direct children of channel and item are read. */
        private void parseRss(XmlPullParser parser) throws IOException, XmlPullParserException {
            // Stack of keys of the open elements; when a start tag is read, its top is the parent,
            // which is how only direct children of channel and item are recognised.
            List<String> open = new ArrayList<String>();
            String channelTitle = null;
            String channelImage = null;
            String itunesImage = null;
            AudioItem item = null;
            // Also stops on cancel; items completed so far stay in the list.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                if (event == XmlPullParser.END_TAG) {
                    String name = open.remove(open.size() - 1);
                    // An item is kept only if an enclosure gave it a uri. Its album is the channel
                    // title read so far, so a channel title placed after the items leaves it null.
                    if ("item".equals(name) && item != null) {
                        if (item.uri != null) {
                            item.album = channelTitle;
                            items.add(item);
                        }
                        item = null;
                    }
                    continue;
                }
                if (event != XmlPullParser.START_TAG) continue;
                String parent = open.isEmpty() ? "" : open.get(open.size() - 1);
                String name = parser.getName();
                String namespace = parser.getNamespace();
                // Keys are the plain name when there is no namespace, "itunes:" plus the name for
                // the iTunes namespace, otherwise namespace and name joined by a space, which no
                // check below matches.
                String key = (namespace == null || namespace.length() == 0) ? name
                        : ITUNES.equals(namespace) ? "itunes:" + name : namespace + " " + name;
                open.add(key);
                // An item opens only as a direct child of channel; item elements elsewhere are
                // pushed on the stack but ignored.
                if ("item".equals(key) && "channel".equals(parent)) {
                    item = new AudioItem();
                    item.type = AudioItem.TrackType.FILE;
                } else if ("item".equals(parent) && item != null) {
                    readItemField(parser, key, item);
                    // When readText consumed the element, the loop's next() moves past its end
                    // tag, so the element is popped here. An enclosure stays on its start tag and
                    // is popped by its own end tag.
                    if (parser.getEventType() == XmlPullParser.END_TAG) open.remove(open.size() - 1);
                } else if ("channel".equals(parent)) {
                    if ("itunes:image".equals(key)) {
                        // Only the href attribute is read; the element stays on the stack and is
                        // popped at its end tag.
                        String href = parser.getAttributeValue(null, "href");
                        if (!isEmpty(href)) itunesImage = href.trim();
                        continue;
                    }
                    // Other channel children stay open on the stack, so their descendants are
                    // skipped because no branch accepts them as a parent.
                    if (!"title".equals(key) && !"description".equals(key) && !"link".equals(key)
                            && !"itunes:author".equals(key)) continue;
                    String text = readText(parser);
                    // Popped here because readText already reached the end tag, which the loop
                    // then steps past.
                    open.remove(open.size() - 1);
                    // Empty text keeps an earlier value instead of clearing it.
                    if (text.length() == 0) continue;
                    if ("title".equals(key)) {
                        title = text;
                        channelTitle = text;
                    } else if ("description".equals(key)) {
                        description = plainText(text);
                    } else if ("link".equals(key)) {
                        website = text;
                    } else {
                        author = text;
                    }
                } else if ("image".equals(parent) && "url".equals(key) && open.size() >= 3
                        && "channel".equals(open.get(open.size() - 3))) {
                    // Reached for url inside image inside channel: open then ends with channel,
                    // image, url, hence the size-3 check.
                    String text = readText(parser);
                    open.remove(open.size() - 1);
                    if (text.length() > 0) channelImage = text;
                }
            }
            // The RSS image url wins over itunes:image whichever came first; with neither,
            // imageUrl keeps its earlier value.
            if (channelImage != null) {
                imageUrl = channelImage;
            } else if (itunesImage != null) {
                imageUrl = itunesImage;
            }
        }

        /** One child of an item; leaves the parser on its end tag when the text was read. */
        private static void readItemField(XmlPullParser parser, String key, AudioItem item)
                throws IOException, XmlPullParserException {
            if ("enclosure".equals(key)) {
                // The media URL comes from the url attribute; no text is read, so the parser stays
                // on the start tag.
                String url = parser.getAttributeValue(null, "url");
                if (!isEmpty(url)) item.uri = url.trim();
            } else if ("title".equals(key)) {
                item.title = readText(parser);
            } else if ("description".equals(key)) {
                item.description = plainText(readText(parser));
            } else if ("itunes:summary".equals(key)) {
                // Only fills a description that is still empty; a later description element
                // overwrites it anyway.
                String text = plainText(readText(parser));
                if (isEmpty(item.description)) item.description = text;
            } else if ("pubDate".equals(key)) {
                item.pubDate = readText(parser);
                // The raw pubDate text is reused as year without parsing.
                item.year = item.pubDate;
            } else if ("itunes:duration".equals(key)) {
                item.duration = parseDuration(readText(parser));
            } else if ("itunes:author".equals(key) || ("author".equals(key) && isEmpty(item.author))) {
                String text = readText(parser);
                if (text.length() > 0) {
                    item.author = text;
                    item.artist = text;
                }
            }
        }

        /** Text of the current element, markup inside it dropped; ends on its end tag. */
        private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
            StringBuilder text = new StringBuilder();
            // depth counts nested elements, and the loop ends on the element's own end tag.
            // Example: <title>A <b>B</b></title> gives "A B".
            for (int depth = 1; depth > 0; ) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG) {
                    depth++;
                } else if (event == XmlPullParser.END_TAG) {
                    depth--;
                } else if (event == XmlPullParser.TEXT) {
                    text.append(parser.getText());
                } else if (event == XmlPullParser.END_DOCUMENT) {
                    throw new XmlPullParserException("Unexpected end of feed");
                }
            }
            return text.toString().trim();
        }

        /** Feed descriptions are often HTML; the screens show plain text. */
        @SuppressWarnings("deprecation")
        private static String plainText(String text) {
            // Skips HTML parsing when no tag or entity can be present.
            if (text.indexOf('<') < 0 && text.indexOf('&') < 0) return text;
            return Html.fromHtml(text).toString().trim();
        }

        /** "h:mm:ss", "mm:ss" or plain seconds; 0 when unreadable. */
        private static int parseDuration(String text) {
            int seconds = 0;
            try {
                // Each part multiplies the running total by 60: "1:02:03" gives 1, then 62, then
                // 3723 seconds, and "90" gives 90. Fractions are cut ("12.5" gives 12); an empty
                // or non-numeric part gives 0.
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + (int) Double.parseDouble(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        private static boolean isEmpty(String s) {
            return s == null || s.length() == 0;
        }
    }

    /**
     * Reads and writes a Playlist as JSON in the app's files directory. The manager runs it on its
     * worker thread; the main thread may set state to CANCELLED.
     */
    public static class PlaylistLoader {

        /**
         * IDLE before use, LOADING or SAVING while working, then DONE, FAILED or CANCELLED. finish
         * never replaces CANCELLED.
         */
        public enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /** When the file was saved, in ms since the epoch. */
        public long lastModified;
        /**
         * Volatile because the main thread writes CANCELLED while the worker thread reads it.
         */
        public volatile LoaderState state = LoaderState.IDLE;

        /**
         * Set by the save constructor or by load; null after a failed load.
         */
        private Playlist playlist;

        /** For load. */
        public PlaylistLoader() {
        }

        /** For save. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException, a read error IOException;
         * content that is not a playlist leaves the loader failed.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            File file = new File(context.getFilesDir(), filename);
            String json;
            try {
                json = readFile(file);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
            // A cancel during the read leaves the state CANCELLED and playlist unchanged; the
            // partial text is dropped.
            if (isCancelled()) return;
            try {
                JSONObject object = new JSONObject(json);
                playlist = fromJson(object);
                // The saved timestamp is preferred; a file without it falls back to its
                // modification time.
                lastModified = object.optLong("lastModified", file.lastModified());
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                e.printStackTrace();
                playlist = null;
                finish(LoaderState.FAILED);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                playlist = null;
                finish(LoaderState.FAILED);
            }
        }

        /** The list read by load; null when none was read. */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /** Writes the list (through a temporary file) and stamps the save time. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            File file = new File(context.getFilesDir(), filename);
            // Writing to a temporary file first keeps the previous playlist file intact until the
            // new data has been fully written and renamed over it.
            File temp = new File(context.getFilesDir(), filename + ".tmp");
            try {
                long now = System.currentTimeMillis();
                // The same time goes into the file and into lastModified, so the two agree.
                byte[] data = toJson(playlist, now).toString().getBytes("UTF-8");
                OutputStream out = new FileOutputStream(temp);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                if (!temp.renameTo(file)) {
                    throw new IOException("Cannot write " + file);
                }
                lastModified = now;
                // finish keeps a CANCELLED state, even though the file has already been written.
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                temp.delete();
                finish(LoaderState.FAILED);
                // JSON errors reach callers as IOException, so save has a single checked exception
                // type.
                throw new IOException(e.toString());
            } catch (IOException e) {
                temp.delete();
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        /** A cancel set from the main thread is kept. */
        private void finish(LoaderState result) {
            if (state != LoaderState.CANCELLED) state = result;
        }

        private String readFile(File file) throws IOException {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Stops reading once cancelled; load then discards the partial text.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        /**
         * The shuffle order is not stored, so a loaded list draws a new one the first time it
         * plays in SHUFFLE mode.
         */
        private static JSONObject toJson(Playlist p, long savedAt) throws JSONException {
            JSONObject object = new JSONObject();
            object.put("lastModified", savedAt);
            object.put("id", p.id);
            object.put("title", p.title);
            object.put("author", p.author);
            object.put("description", p.description);
            object.put("imageUrl", p.imageUrl);
            object.put("website", p.website);
            object.put("folder", p.folder);
            object.put("trackType", name(p.trackType));
            object.put("ownerClassName", p.ownerClassName);
            object.put("ownerName", p.ownerName);
            object.put("repeatMode", name(p.repeatMode));
            object.put("shuffleMode", name(p.shuffleMode));
            object.put("origin", name(p.origin));
            object.put("currentIndex", p.currentIndex);
            JSONArray array = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject o = new JSONObject();
                o.put("uri", item.uri);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("year", item.year);
                o.put("author", item.author);
                o.put("pubDate", item.pubDate);
                o.put("duration", item.duration);
                o.put("type", name(item.type));
                array.put(o);
            }
            object.put("items", array);
            return object;
        }

        private static Playlist fromJson(JSONObject object) throws JSONException {
            JSONArray array = object.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem();
                item.uri = string(o, "uri");
                item.title = string(o, "title");
                item.description = string(o, "description");
                item.artist = string(o, "artist");
                item.album = string(o, "album");
                item.year = string(o, "year");
                item.author = string(o, "author");
                item.pubDate = string(o, "pubDate");
                // duration is stored as a number; a missing one reads as 0.
                item.duration = o.optInt("duration", 0);
                String type = string(o, "type");
                item.type = (type != null) ? AudioItem.TrackType.valueOf(type) : null;
                items.add(item);
            }
            Playlist p = new Playlist(string(object, "id"), items);
            p.title = string(object, "title");
            p.author = string(object, "author");
            p.description = string(object, "description");
            p.imageUrl = string(object, "imageUrl");
            p.website = string(object, "website");
            p.folder = string(object, "folder");
            String trackType = string(object, "trackType");
            p.trackType = (trackType != null) ? AudioItem.TrackType.valueOf(trackType) : null;
            p.ownerClassName = string(object, "ownerClassName");
            p.ownerName = string(object, "ownerName");
            String repeatMode = string(object, "repeatMode");
            if (repeatMode != null) p.repeatMode = RepeatMode.valueOf(repeatMode);
            String shuffleMode = string(object, "shuffleMode");
            if (shuffleMode != null) p.shuffleMode = ShuffleMode.valueOf(shuffleMode);
            String origin = string(object, "origin");
            p.origin = (origin != null) ? PlaylistOrigin.valueOf(origin) : null;
            // Goes through setCurrentIndex, so a stored index outside the item range becomes -1.
            p.setCurrentIndex(object.optInt("currentIndex", -1));
            return p;
        }

        private static String name(Enum<?> value) {
            return (value != null) ? value.name() : null;
        }

        /** Absent keys (null values are not stored) read as null. */
        private static String string(JSONObject object, String key) {
            // optString also turns a stored number into its text.
            return object.isNull(key) ? null : object.optString(key);
        }
    }
}
