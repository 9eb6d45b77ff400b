package com.drasaria.chandra.nandini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Playback jobs on every screen: tap a row, pause/play, next/previous, seek, shuffle, repeat, stop. */
public class PlaybackTest extends ScreenTest {
    public PlaybackTest(String screen) {
        super(screen);
    }

    private void playFirstAsset() {
        tapRow(rowOf(AudioItem.MediaType.ASSET));
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        int row = rowOf(AudioItem.MediaType.ASSET);
        tapRow(row);
        assertEquals(AudioService.PlaybackState.Playing, audioService().getState());
        assertTrue(AudioItem.areSame(item(row), audioService().getCurrentItem()));
        assertEquals(audioService().getNowPlayingText(), text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertNotEquals(View.VISIBLE, view(R.id.play).getVisibility());
        host.pass(Duration.ofSeconds(3));
        assertTrue(((SeekBar) view(R.id.seekbar)).getProgress() >= 2000);
        assertNotEquals("0:00", text(R.id.time_current));
        assertTrue(recycler().findViewHolderForAdapterPosition(row).itemView.isSelected());
        assertTrue(rowText(row).startsWith("Playing"));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        playFirstAsset();
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audioService().getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        int before = view(R.id.time_current).getVisibility();
        host.pass(Duration.ofMillis(600));
        assertNotEquals(before, view(R.id.time_current).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audioService().getState());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
    }

    @Test
    public void nextAndPreviousMoveThePlayingTrackOrTheSelection() {
        // Not playing: the selection moves.
        click(R.id.next);
        int selected = audioServicePlaylistOrLocalIndex();
        click(R.id.next);
        assertEquals(selected + 1, audioServicePlaylistOrLocalIndex());
        click(R.id.prev);
        assertEquals(selected, audioServicePlaylistOrLocalIndex());

        tapRow(0);
        click(R.id.next);
        assertTrue(AudioItem.areSame(item(1), audioService().getCurrentItem()));
        click(R.id.prev);
        assertTrue(AudioItem.areSame(item(0), audioService().getCurrentItem()));
    }

    private int audioServicePlaylistOrLocalIndex() {
        for (int i = 0; i < recycler().getAdapter().getItemCount(); i++) {
            if (recycler().findViewHolderForAdapterPosition(i) != null && recycler().findViewHolderForAdapterPosition(i).itemView.isSelected()) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void draggingTheSeekBarMovesThePosition() {
        playFirstAsset();
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        seekBar.setProgress(12000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        host.settle();
        assertTrue(audioService().getPosition() >= 12000);
        assertEquals("0:12", text(R.id.time_current));
    }

    @Test
    public void shuffleTogglesWithToastAndIsKept() {
        click(R.id.indicator_shuffle);
        assertEquals(string("audio_shuffle_is_on"), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", activity.getSharedPreferences("com.drasaria.chandra.nandini.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
        click(R.id.indicator_shuffle);
        assertEquals(string("audio_shuffle_is_off"), ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", activity.getSharedPreferences("com.drasaria.chandra.nandini.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
    }

    @Test
    public void repeatCyclesAndDecidesWhatPlaysAtATracksEnd() {
        playFirstAsset();
        AudioItem first = audioService().getCurrentItem();
        click(R.id.indicator_repeat);
        assertEquals(string("repeating_current_song"), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService().getRepeatMode());
        host.pass(Duration.ofMillis(Host.DURATION_MS + 1000));
        assertTrue(AudioItem.areSame(first, audioService().getCurrentItem()));
        assertEquals(AudioService.PlaybackState.Playing, audioService().getState());

        click(R.id.indicator_repeat);
        assertEquals(string("repeating_all_songs"), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(string("repeat_is_off"), ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", activity.getSharedPreferences("com.drasaria.chandra.nandini.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        host.pass(Duration.ofMillis(Host.DURATION_MS + 1000));
        assertNotEquals(first.uri, audioService().getCurrentItem().uri);
    }

    @Test
    public void stopFromTheOptionsMenu() {
        playFirstAsset();
        host.pass(Duration.ofSeconds(2));
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, audioService().getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }
}
