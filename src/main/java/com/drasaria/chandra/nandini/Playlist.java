/*
 * Holds a playlist's tracks and descriptive fields and picks the next or previous track for
 * playback. The track list is fixed when the playlist is built; order holds a permutation of the
 * track indices and is used only in SHUFFLE mode, while SEQUENTIAL mode walks a fresh identity
 * array, and currentIndex is -1 while no track is selected. PlaylistBuilder gathers tracks from
 * resource arrays, from RSS feeds it downloads and parses, or from a loader, and build() copies
 * its fields into a new Playlist. PlaylistLoader writes a playlist as JSON and reads it back,
 * rebuilding it through a builder. Builder and loader keep volatile state flags so another thread
 * can poll or cancel them.
 */
package com.drasaria.chandra.nandini;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An ordered list of tracks with a current track, repeat and shuffle modes. In shuffle mode the
 * tracks keep their places and next/previous follow a shuffled play order.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL: the user asked for the next track; COMPLETED: the current one ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String name;
    public String description;
    public String creator;
    public String category;
    public String artwork;
    public String version;
    public String language;
    public String tag;
    public String author;
    public String genre;
    public String subtitle;
    public PlaylistSource source;
    public String className;
    /** The assets folder of the bundled tracks: the id up to its last '/'. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * A permutation of 0..size()-1; it starts as the identity and only shuffle() changes it, so
     * its length always matches the track count.
     */
    private int[] order;
    /**
     * -1 means no track; setCurrentIndex maps every invalid index to -1.
     */
    private int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        // Starts as the identity, so hasSameOrder compares storage order until the first shuffle.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /** Called before a loaded list is merged with the service's; nothing to prepare. */
    public static void checkConsistency() {
    }

    /** True when a track type of the arrays is a feed, which the playlist manager must expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Only the types array is read, and the first feed type found ends the scan.
        for (String type : context.getResources().getStringArray(typesRes)) {
            if (AudioItem.MediaType.fromString(type) == AudioItem.MediaType.FEED) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index clears the selection: setCurrentIndex(5) on a 3-track list leaves
        // -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps "nothing selected" from matching an index of -1.
        return (index != -1) && (index == currentIndex);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins, so duplicate tracks return the lowest index.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, and the match is on the exact string.
            if ((uri != null) && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same logical playlist (same id); false for null. */
    public boolean isSameAs(Playlist other) {
        // TextUtils.equals counts two null ids as equal, so two playlists without ids count as the
        // same.
        return (other != null) && TextUtils.equals(id, other.id);
    }

    /** This very list. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** The same tracks in the same play order, so no reshuffle is needed. */
    public boolean hasSameOrder(Playlist other) {
        if ((other == null) || (other.size() != size())) {
            return false;
        }
        for (int i = 0; i < order.length; i++) {
            // Walks order whatever the shuffle mode, so in SEQUENTIAL mode a leftover shuffled
            // order still affects the result.
            if (!items.get(order[i]).isSameAs(other.items.get(other.order[i]))) {
                return false;
            }
        }
        return true;
    }

    /** A new random play order that starts with the current track. */
    public void shuffle() {
        // The current track is left out here and put first below, so play goes on from it and the
        // rest follow at random: with 4 tracks and current 2 the order is 2, then 0, 1 and 3 in
        // random order. With no valid current track all tracks are shuffled.
        List<Integer> shuffled = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                shuffled.add(i);
            }
        }
        Collections.shuffle(shuffled);
        if (isValidIndex(currentIndex)) {
            shuffled.add(0, currentIndex);
        }
        // Both branches above leave exactly items.size() entries, so every slot of order is
        // overwritten.
        for (int i = 0; i < order.length; i++) {
            order[i] = shuffled.get(i);
        }
    }

    /**
     * SEQUENTIAL returns a new identity array and leaves order untouched, so switching back to
     * SHUFFLE resumes the same shuffled order.
     */
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return order;
        }
        int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; i++) {
            sequential[i] = i;
        }
        return sequential;
    }

    /**
     * -1 when currentIndex is not in the order, which happens only when no track is selected.
     */
    private int orderPosition(int[] playOrder) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order and returns its index, or -1 at the end of the list
     * (where only ALL_TRACKS wraps). A track that ended repeats in ONE_TRACK mode.
     */
    public int next(AdvanceReason reason) {
        int[] playOrder = playOrder();
        if (playOrder.length == 0) {
            return -1;
        }
        // Only a completed track repeats; a MANUAL skip still moves on, and without a valid
        // current track the code falls through to pick the first one.
        if ((reason != AdvanceReason.MANUAL) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // With no current track the -1 from orderPosition makes this 0, the first track in play
        // order. Sequential with 3 tracks and current 2: position 3 is past the end, so it returns
        // -1, or wraps to index 0 under ALL_TRACKS.
        int position = orderPosition(playOrder) + 1;
        if (position >= playOrder.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                // currentIndex is left unchanged when the end is reached.
                return -1;
            }
            position = 0;
        }
        currentIndex = playOrder[position];
        return currentIndex;
    }

    /** Moves to the previous track in play order; at the start only ALL_TRACKS wraps. */
    public void previous() {
        int[] playOrder = playOrder();
        if (playOrder.length == 0) {
            return;
        }
        // At the first track, or with no current track (-1 - 1 = -2), the position falls below 0:
        // ALL_TRACKS wraps to the last track, other modes stay on the first. ONE_TRACK has no
        // effect here.
        int position = orderPosition(playOrder) - 1;
        if (position < 0) {
            position = (repeatMode == RepeatMode.ALL_TRACKS) ? playOrder.length - 1 : 0;
        }
        currentIndex = playOrder[position];
    }

    /** Builds a playlist from the screen's arrays, or, in a playlist manager, by expanding feeds. */
    public static class PlaylistBuilder {
        /**
         * Only addTracks moves the state, so a builder filled by fromResources or by the loader
         * stays PENDING.
         */
        private enum BuilderState { PENDING, RUNNING, DONE }

        public String path;
        public String name;
        public String description;
        public String creator;
        public String category;
        public String artwork;
        public String version;
        public String language;
        public String tag;
        public String author;
        public String genre;
        public String subtitle;
        public PlaylistSource source;
        public String className;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;

        /**
         * Every fill method appends here, so calling several of them concatenates their tracks;
         * PlaylistLoader adds to this list directly.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so another thread can poll isRunning or isPending while addTracks runs.
         */
        private volatile BuilderState state = BuilderState.PENDING;
        private volatile boolean cancelled;
        /**
         * Never reset: one unreadable feed makes build() return null even if other entries were
         * read.
         */
        private boolean failed;

        /**
         * The context is not used; id, name and all other fields stay null.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.path = id;
            this.name = name;
        }

        /** Tracks from the four parallel arrays of files, titles, descriptions and types. */
        public PlaylistBuilder fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            String[] typeArray = resources.getStringArray(types);
            String[] fileArray = resources.getStringArray(files);
            String[] titleArray = resources.getStringArray(titles);
            String[] descriptionArray = resources.getStringArray(descriptions);
            // The files array sets the count, so the other three arrays must be at least as long.
            for (int i = 0; i < fileArray.length; i++) {
                items.add(new AudioItem(fileArray[i], titleArray[i], descriptionArray[i], AudioItem.MediaType.fromString(typeArray[i])));
            }
            return this;
        }

        /**
         * Tracks from the four arrays, with each feed entry replaced by the feed's episodes; the
         * feed's channel fields become the playlist's. A feed that cannot be read fails the build.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = BuilderState.RUNNING;
            // A cancel is checked between entries and, in readFeed, between parser events; tracks
            // added so far are kept and the state still ends as DONE.
            for (int i = 0; (i < files.length) && !cancelled; i++) {
                AudioItem.MediaType type = AudioItem.MediaType.fromString(types[i]);
                if (type != AudioItem.MediaType.FEED) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                } else {
                    try {
                        // A failing feed only sets the flag and the loop goes on with the
                        // remaining entries.
                        readFeed(files[i]);
                    } catch (IOException e) {
                        failed = true;
                    } catch (XmlPullParserException e) {
                        failed = true;
                    }
                }
            }
            state = BuilderState.DONE;
            return this;
        }

        private void readFeed(String url) throws IOException, XmlPullParserException {
            // The request runs on the calling thread, so addTracks must not be called on the main
            // thread.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces off, prefixed names such as "itunes:image" arrive as a single
                // string and match the literals below.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(connection.getInputStream(), null);
                Map<String, String> channel = new HashMap<String, String>();
                Map<String, String> item = null;
                String text = "";
                // After a cancel the channel fields read so far are still applied below.
                for (int event = parser.getEventType(); (event != XmlPullParser.END_DOCUMENT) && !cancelled; event = parser.next()) {
                    String element = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        // Reset at each start tag, so at an end tag text holds what came after the
                        // last start tag: title A between its tags gives "A".
                        text = "";
                        // Inside an item, attribute values go to that item, elsewhere to the
                        // channel.
                        Map<String, String> fields = (item != null) ? item : channel;
                        if ("rss".equals(element)) {
                            channel.put("version", parser.getAttributeValue(null, "version"));
                        } else if ("item".equals(element)) {
                            item = new HashMap<String, String>();
                        } else if ("enclosure".equals(element) && (item != null)) {
                            // The enclosure URL becomes the track's URI; items without one are
                            // skipped when the item closes.
                            item.put("enclosure", parser.getAttributeValue(null, "url"));
                        } else if ("itunes:image".equals(element)) {
                            fields.put("artwork", parser.getAttributeValue(null, "href"));
                        } else if ("itunes:category".equals(element)) {
                            fields.put("genre", parser.getAttributeValue(null, "text"));
                        }
                    } else if (event == XmlPullParser.TEXT) {
                        // One element's text can arrive in several TEXT events, hence the
                        // concatenation.
                        text += parser.getText();
                    } else if (event == XmlPullParser.END_TAG) {
                        if ("item".equals(element)) {
                            // Every episode with an enclosure becomes a FILE track with the item's
                            // title and description.
                            if (item.get("enclosure") != null) {
                                items.add(new AudioItem(item.get("enclosure"), item.get("title"), item.get("description"), AudioItem.MediaType.FILE));
                            }
                            item = null;
                        } else if (!((item != null) ? item : channel).containsKey(element)) {
                            ((item != null) ? item : channel).put(element, text.trim());
                        }
                    }
                }
                // Only non-empty feed values replace the builder's, so with several feeds a later
                // feed's fields override an earlier one's.
                name = pick(channel.get("title"), name);
                description = pick(channel.get("description"), description);
                language = pick(channel.get("language"), language);
                category = pick(channel.get("category"), category);
                author = pick(channel.get("itunes:author"), author);
                creator = pick(channel.get("managingEditor"), creator);
                subtitle = pick(channel.get("itunes:subtitle"), subtitle);
                tag = pick(channel.get("itunes:keywords"), tag);
                genre = pick(channel.get("genre"), genre);
                artwork = pick(channel.get("artwork"), artwork);
                version = pick(channel.get("version"), version);
            } finally {
                connection.disconnect();
            }
        }

        /**
         * A null or empty feed value keeps the current one.
         */
        private static String pick(String fromFeed, String current) {
            return TextUtils.isEmpty(fromFeed) ? current : fromFeed;
        }

        /** The playlist, or null when a feed could not be read. */
        public Playlist build() {
            // Returns null whatever tracks were gathered.
            if (failed) {
                return null;
            }
            // Copied, so tracks added to the builder later do not change the built playlist.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = path;
            // Everything before the last '/': "lists/jazz/top" gives "lists/jazz"; a null id or
            // one without a slash gives "".
            playlist.folder = (path != null) && (path.lastIndexOf('/') >= 0) ? path.substring(0, path.lastIndexOf('/')) : "";
            playlist.name = name;
            playlist.description = description;
            playlist.creator = creator;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.version = version;
            playlist.language = language;
            playlist.tag = tag;
            playlist.author = author;
            playlist.genre = genre;
            playlist.subtitle = subtitle;
            playlist.source = source;
            playlist.className = className;
            // Null modes keep the playlist defaults, OFF and SEQUENTIAL.
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    // No track is selected yet, so every track goes into the shuffle.
                    playlist.shuffle();
                }
            }
            return playlist;
        }

        public void cancel() {
            // Only sets the flag; the loops in addTracks and readFeed stop at their next check.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return state == BuilderState.RUNNING;
        }

        public boolean isPending() {
            return state == BuilderState.PENDING;
        }
    }

    /** Reads and saves a playlist as JSON in the app's private files, with the time it was saved. */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile so a caller on another thread can set CANCELLED, which read() checks
         * between chunks.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in epoch ms. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void read(Context context, String file) throws IOException {
            // A missing file throws from openFileInput before the try block, so the finally block
            // has no stream to close.
            state = LoaderState.RUNNING;
            InputStream in = context.openFileInput(file);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Stops at end of file or as soon as another thread sets CANCELLED.
                for (int n; ((n = in.read(buffer)) > 0) && (state != LoaderState.CANCELLED); ) {
                    bytes.write(buffer, 0, n);
                }
                if (state == LoaderState.CANCELLED) {
                    // A cancelled read keeps the previous json, null on a fresh loader, so
                    // getPlaylist returns null.
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // A missing timestamp or invalid JSON throws JSONException, which sets FAILED
                // instead of propagating; I/O errors do propagate.
                timestamp = json.getLong("timestamp");
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
            } finally {
                // Closes the stream on every exit, including the cancelled return.
                in.close();
            }
        }

        public void save(Context context, String file) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject out = new JSONObject();
                // read() restores this value into timestamp.
                out.put("timestamp", System.currentTimeMillis());
                // Needs a loader built with a playlist; the no-argument constructor leaves
                // playlist null.
                putFields(out, playlist);
                JSONArray tracks = new JSONArray();
                // Tracks are saved in storage order; the play order, current index and repeat and
                // shuffle modes are not saved, so a reloaded playlist gets the defaults.
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    // Saved by constant name so that valueOf in getPlaylist can restore it.
                    track.put("type", item.type.name());
                    tracks.put(track);
                }
                out.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of the same name.
                OutputStream stream = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // JSON errors are rethrown as IOException, so callers handle a single exception
                // type.
                throw new IOException(e);
            }
        }

        private static void putFields(JSONObject out, Playlist playlist) throws JSONException {
            // org.json drops a key whose value is null, and optString with a null fallback in
            // getPlaylist turns the absent key back into null.
            out.put("id", playlist.id);
            out.put("name", playlist.name);
            out.put("description", playlist.description);
            out.put("creator", playlist.creator);
            out.put("category", playlist.category);
            out.put("artwork", playlist.artwork);
            out.put("version", playlist.version);
            out.put("language", playlist.language);
            out.put("tag", playlist.tag);
            out.put("author", playlist.author);
            out.put("genre", playlist.genre);
            out.put("subtitle", playlist.subtitle);
            out.put("className", playlist.className);
            // A null source is left out, which getPlaylist detects with has("source").
            if (playlist.source != null) {
                out.put("source", playlist.source.name());
            }
        }

        /** The playlist that was read, or null. */
        public Playlist getPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            // Rebuilding through PlaylistBuilder derives folder from the id again, and since
            // failed stays false, build() does not return null here.
            PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("name", null));
            builder.description = json.optString("description", null);
            builder.creator = json.optString("creator", null);
            builder.category = json.optString("category", null);
            builder.artwork = json.optString("artwork", null);
            builder.version = json.optString("version", null);
            builder.language = json.optString("language", null);
            builder.tag = json.optString("tag", null);
            builder.author = json.optString("author", null);
            builder.genre = json.optString("genre", null);
            builder.subtitle = json.optString("subtitle", null);
            builder.className = json.optString("className", null);
            if (json.has("source")) {
                builder.source = PlaylistSource.valueOf(json.optString("source"));
            }
            JSONArray tracks = json.optJSONArray("tracks");
            // A missing tracks array gives an empty playlist.
            for (int i = 0; (tracks != null) && (i < tracks.length()); i++) {
                JSONObject track = tracks.optJSONObject(i);
                AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                        track.optString("description", null), AudioItem.MediaType.valueOf(track.optString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                // Nested classes share private access, so tracks go straight into the builder's
                // list without a fill method, leaving its state PENDING.
                builder.items.add(item);
            }
            return builder.build();
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }
    }
}
