/*
 * Drives AudioService directly through onStartCommand on Robolectric's paused main looper, and
 * records every broadcast it sends. ShadowMediaPlayer treats each data source as 5000 ms long and
 * logs every source it is handed, so the tests can tell which track was opened and in what order.
 * setUp binds the service and gives it a three-track playlist of URLs. The tests then advance the
 * fake clock to end tracks, and check state broadcasts, playlist index, position and the sources
 * opened.
 */
package com.drasaria.chandra.nandini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the service's action, extra and broadcast names.
     */
    private static final String P = "com.drasaria.chandra.nandini.";
    /**
     * Their order fixes the track indices: 0 is one.wav, 1 is two.wav and 2 is three.wav, with the
     * titles One, Two and Three.
     */
    private static final String[] URIS = {
        "http://127.0.0.1:8765/audio/one.wav", "http://127.0.0.1:8765/audio/two.wav", "http://127.0.0.1:8765/audio/three.wav" };

    /**
     * Every matching broadcast in arrival order; states() and last() scan this list.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * Every source the player was given, in order and including repeats, so reopening a track adds
     * a second entry.
     */
    private final List<DataSource> dataSources = new ArrayList<DataSource>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        service = new Host().service(AudioService.class);
        // The host's decoder: every track lasts 5 s.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            dataSources.add(ds);
            // 5000 ms duration with a 0 ms preparation delay.
            return new ShadowMediaPlayer.MediaInfo(5000, 0);
        });
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" }) {
            filter.addAction(P + "broadcast." + name);
        }
        // Adding DEFAULT lets broadcasts that carry that category match; broadcasts with no
        // categories match in any case.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        playlist = new Playlist.PlaylistBuilder("Audio264550/playlist_test", "Test")
                .addTracks(URIS, new String[] { "One", "Two", "Three" }, new String[] { "", "", "" }, new String[] { "file", "file", "file" })
                .build();
        // The playlist is set on the instance reached through the binder's reference.
        ServiceBinder binder = (ServiceBinder) service.onBind(new Intent(P + "audio.action.START"));
        ((AudioService) binder.serviceReference.get()).setPlaylist(playlist);
    }

    /** A bundled track of the screens: its assets folder and file name. */
    static String[] bundledTrack() throws IOException {
        // Robolectric lists the assets' paths all the way down.
        for (String path : RuntimeEnvironment.getApplication().getAssets().list("")) {
            // The first asset path whose folder starts with Audio2645 and contains a slash, e.g.
            // "Audio264550/a.wav" splits into {"Audio264550", "a.wav"}; the limit of 2 keeps any
            // deeper slashes in the file part.
            if (path.startsWith("Audio2645") && (path.indexOf('/') > 0)) {
                return path.split("/", 2);
            }
        }
        // Fails the calling test when the app bundles no such track.
        throw new IOException("no bundled track");
    }

    private void send(String action, int trackIndex) {
        // Addresses AudioService explicitly and carries TRACK_INDEX even for commands that pass
        // -1.
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        service.onStartCommand(intent, 0, 1);
        // Runs the main-thread work the command queued, so its broadcasts have arrived before send
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void runClock(int millis) {
        // Advances the looper's fake clock, firing position updates and track ends that fall due
        // within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    private static List<DataSource> sources(String... paths) {
        List<DataSource> sources = new ArrayList<DataSource>();
        for (String path : paths) {
            sources.add(DataSource.toDataSource(path));
        }
        return sources;
    }

    /**
     * The latest broadcast of that name, or null if none arrived.
     */
    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if ((P + "broadcast." + name).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playPauseResumeAndStopAreBroadcastAndPositionAdvancesWithTheClock() {
        send(service.getPlayAction(), 1);
        // Exactly two state broadcasts so far, with nothing between Preparing and Playing.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("Two", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        // The URL sources count as streaming, and the duration is the 5000 ms the provider gave.
        assertTrue(service.isStreaming());
        assertEquals(5000, service.getDuration());

        runClock(2000);
        // After 2000 ms of clock, the last position broadcast reports 2000.
        assertEquals(2000, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);

        send(service.getPauseAction(), -1);
        // The clock keeps running while paused, but the position must stay at 2000.
        runClock(1000);
        assertEquals(2000, service.getPosition());
        // Playing the same index after a pause resumes at 2000, and the state goes from Paused to
        // Playing.
        send(service.getPlayAction(), 1);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());
        assertEquals(2000, service.getPosition());

        send(service.getStopAction(), -1);
        // The fifth state broadcast, following Preparing, Playing, Paused and Playing.
        assertEquals("Stopped", states().get(4));
        assertFalse(service.hasTrack());
        // -1 is the position reported once no track is loaded.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void aBundledTrackPlaysFromThePlaylistsAssetFolder() throws IOException {
        String[] track = bundledTrack();
        playlist = new Playlist.PlaylistBuilder(track[0] + "/playlist_test", "Test")
                .addTracks(new String[] { track[1] }, new String[] { "Bundled" }, new String[] { "" }, new String[] { "asset" })
                .build();
        // An "asset" track is found in the folder named by the playlist's path, e.g.
        // "Audio264550/playlist_test" looks in Audio264550.
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        // Exactly one source was opened and it is not a stream.
        assertEquals(1, dataSources.size());
    }

    @Test
    public void repeatOffStopsAfterTheLastTrack() {
        send(service.getPlayAction(), 2);
        // 5100 ms runs 100 ms past the 5000 ms track end, leaving room for the completion to fire.
        runClock(5100);
        assertTrue(service.isStopped());
        // The index stays on the last track instead of moving past it.
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Stopped", states().get(states().size() - 1));
    }

    @Test
    public void repeatOneTrackPlaysTheEndedTrackAgain() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        runClock(5100);
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());
        // Two openings of two.wav: the start and the repeat.
        assertEquals(sources(URIS[1], URIS[1]), dataSources);
    }

    @Test
    public void repeatAllTracksGoesOnAndWrapsToTheFirstTrack() {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        // Track 1 ends at 5000 ms and track 2 starts; the later 5000 ms reaches 10100 ms, past
        // track 2's end at about 10000, so playback wraps to index 0.
        runClock(5100);
        assertEquals(2, playlist.getCurrentIndex());
        runClock(5000);
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("One", service.getNowPlayingText());
    }

    @Test
    public void nextAndPreviousMoveToTheAdjacentTrackAndNextStopsPastTheEnd() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        send(service.getPreviousAction(), -1);
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        // Play 0 opens one.wav, next opens two.wav, and the first previous returns to one.wav; the
        // second previous, at index 0, reopens one.wav rather than wrapping.
        assertEquals(sources(URIS[0], URIS[1], URIS[0], URIS[0]), dataSources);

        send(service.getNextAction(), -1);
        send(service.getNextAction(), -1);
        // From index 0, two nexts reach index 2, and the third finds no further track and stops
        // there.
        send(service.getNextAction(), -1);
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void anUnplayableTrackReportsTheErrorAndStops() {
        // Makes the player throw this IOException when it is given one.wav.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[0]), new IOException("unreachable"));
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        // The exception's message reaches the ERROR broadcast unchanged.
        assertEquals("unreachable", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }
}
