/*
 * Drives MediaPlayerNative over Robolectric's ShadowMediaPlayer, extended by ShadowMediaDecoder,
 * and records each listener event with its data. Every source needs a MediaInfo (duration,
 * preparation delay) registered for its DataSource before the player opens it. Preparation and
 * playback progress run on the main looper, so tests idle to turn Opening into Playing, or run the
 * clock to the end of a song. playSong clears the setup events, so later assertions see only what
 * the action under test causes.
 */
package qualetec.universalmediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static qualetec.universalmediaplayer.MediaPlayerBase.PlayerStates.*;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer.TrackInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.ShadowMediaDecoder;
import stubs.ShadowMediaDecoder.Track;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaDecoder.class)
public class MediaPlayerNativeTest {
    /**
     * Registered below with a 200000 ms duration, which the seek and end-of-song numbers depend
     * on.
     */
    private static final Uri SONG = Uri.parse("file:///music/song.mp4");

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Parallel lists: data.get(i) is the value that came with events.get(i), or null.
     */
    private final List<MediaPlayerBase.PlayerStates> events = new ArrayList<>();
    private final List<Object> data = new ArrayList<>();
    private Context context;
    private DataSource song;
    private ShadowMediaDecoder decoder;
    private MediaPlayerBase player;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ShadowMediaDecoder.reset();
        song = DataSource.toDataSource(context, SONG);
        ShadowMediaPlayer.addMediaInfo(song, new ShadowMediaPlayer.MediaInfo(200000, 0));
        // Fires when the player builds its MediaPlayer, so decoder refers to the shadow of the
        // most recently created one.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            decoder = (ShadowMediaDecoder) shadow;
            // As on a device: a call in the wrong state throws or reports error -38.
            decoder.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        });
        player = new MediaPlayerNative(context, 0);
        player.setOnEventListener((event, value) -> {
            events.add(event);
            data.add(value);
        });
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Prepares and starts SONG, then drops the Opening and Playing events it caused.
     */
    private void playSong() {
        player.setDataSource(SONG);
        player.play();
        idle();
        events.clear();
        data.clear();
    }

    @Test
    public void playPauseEndStopAndRelease() {
        player.setDataSource(SONG);
        assertTrue(player.play());
        // A second play while still preparing must return true and add no second Opening.
        assertTrue(player.play());
        assertEquals(List.of(Opening), events);
        assertFalse(player.isReady());
        idle();
        assertEquals(List.of(Opening, Playing), events);
        assertTrue(player.isReady() && player.isPlaying() && player.isSeekable());
        assertEquals(200000, player.duration());

        player.pause();
        assertFalse(player.isPlaying());
        player.play();
        // Running the clock for the song's whole 200000 ms after resuming reaches its end, giving
        // EndReached before stop adds Stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200000));
        player.stop();
        assertEquals(List.of(Opening, Playing, Paused, Playing, EndReached, Stopped), events);

        player.release();
        assertTrue(player.isReleased());
        assertFalse(player.play());
    }

    @Test
    public void unreadableSourceReportsErrorOnPlay() {
        Uri missing = Uri.parse("file:///music/missing.mp4");
        // The shadow throws this IOException when that source is set, so play is expected to fail
        // with EncounteredError and no Opening.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, missing), new IOException());

        player.setDataSource(missing);

        assertFalse(player.play());
        assertEquals(List.of(EncounteredError), events);

        // After the error the same player must accept a new source and play normally.
        player.setDataSource(SONG);
        assertTrue(player.play());
        idle();
        assertEquals(List.of(EncounteredError, Opening, Playing), events);
    }

    @Test
    public void assetFileDescriptorSourcePlays() throws Exception {
        File file = folder.newFile("song.mp3");
        Files.write(file.toPath(), new byte[64]);
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        // Registered under the same descriptor, offset 0 and length 64 as the AssetFileDescriptor
        // the player is given.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), 0, 64),
                new ShadowMediaPlayer.MediaInfo(1000, 0));

        player.setDataSource(afd);
        player.play();
        idle();

        assertEquals(List.of(Opening, Playing), events);
        assertEquals(1000, player.duration());
    }

    @Test
    public void volumeSetBeforePlayIsAppliedOncePrepared() {
        // Volume runs 0 to 100; 40 is expected to reach both channels as 0.4f once prepared.
        player.setVolume(40);
        assertEquals(40, player.getVolume());

        playSong();

        assertEquals(0.4f, decoder.getLeftVolume(), 0.0001f);
        assertEquals(0.4f, decoder.getRightVolume(), 0.0001f);
    }

    @Test
    public void seekingAndProgressReports() {
        playSong();

        // 0.25 of 200000 ms is 50000 ms; onUpdate reports PositionChanged with 0.25f, then
        // TimeChanged with 50000 as a Long.
        player.setPosition(0.25f);
        idle();
        assertEquals(50000, player.getTime());
        assertEquals(0.25f, player.getPosition(), 0.0001f);
        player.onUpdate();
        assertEquals(List.of(PositionChanged, TimeChanged), events);
        assertEquals(List.of(0.25f, 50000L), data);

        player.setTime(50200);
        idle();
        player.onUpdate();
        // A 200 ms move is expected to add no event, so events keeps its two.
        assertEquals(2, events.size());
    }

    @Test
    public void rateSetBeforePlayIsAppliedOncePrepared() {
        player.setPlaybackRate(1.5f);
        // Before preparation the rate still reads 1; the 1.5 is expected to reach the decoder's
        // playback params after prepare.
        assertEquals(1f, player.getPlaybackRate(), 0f);

        playSong();

        assertEquals(1.5f, player.getPlaybackRate(), 0f);
    }

    @Test
    public void audioTracksAreFoundAmongAllTracks() {
        // Track indices are 0 video, 1 audio "en", 2 timed text, 3 audio "ja"; audio track 1
        // therefore has id 3, and the first audio id, 1, is selected by default.
        ShadowMediaDecoder.addSource(song, 0, 0, new Track(TrackInfo.MEDIA_TRACK_TYPE_VIDEO, "und"),
                new Track(TrackInfo.MEDIA_TRACK_TYPE_AUDIO, "en"),
                new Track(TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, "fr"),
                new Track(TrackInfo.MEDIA_TRACK_TYPE_AUDIO, "ja"));
        playSong();

        assertEquals(2, player.getAudioTracksLength());
        assertEquals(3, player.getAudioTrackId(1));
        assertEquals("ja", player.getAudioTrackName(1));
        assertEquals(1, player.getAudioTrack());
        // Takes a track id, not an audio-track number, and it reaches selectTrack unchanged.
        player.setAudioTrack(3);
        assertEquals(3, decoder.getSelectedTrack());
        assertEquals(3, player.getAudioTrack());
    }

    @Test
    public void subtitleFileAddsSpuTrack() throws Exception {
        File srt = folder.newFile("song.srt");
        Files.writeString(srt.toPath(), "1\n00:00:01,000 --> 00:00:02,000\nHello\n");
        playSong();

        assertTrue(player.setSubtitleFile(srt.getPath()));
        // The stub fails to open the missing file, so the call returns false and adds no track,
        // leaving one.
        assertFalse(player.setSubtitleFile(new File(folder.getRoot(), "missing.srt").getPath()));
        assertEquals(1, player.getSpuTracksLength());
        // No tracks were declared for SONG, so the added subtitle sits at index 0 of the track
        // list.
        assertEquals(0, player.getSpuTrackId(0));
        player.setSpuTrack(0);
        assertEquals(0, player.getSpuTrack());
    }

    @Test
    public void videoSizeIsReportedOncePrepared() {
        ShadowMediaDecoder.addSource(song, 1280, 720);
        player.setDataSource(SONG);
        // Zero until prepared, even though the size is declared.
        assertEquals(0, player.getVideoWidth());

        player.play();
        idle();

        assertEquals(1280, player.getVideoWidth());
        assertEquals(720, player.getVideoHeight());
    }

    @Test
    public void bufferingReachesListenerAsFloat() {
        playSong();

        // The integer percentage 40 is expected to reach the listener as 40.0f.
        decoder.invokeBufferingUpdateListener(40);

        assertEquals(List.of(Buffering), events);
        assertEquals(List.of(40.0f), data);
    }

    @Test
    public void errorIsReportedWithoutEndReachedExceptInvalidOperation() {
        playSong();

        // Error 1 gives EncounteredError with no EndReached; error -38, the invalid-state code,
        // adds no event.
        decoder.invokeErrorListener(1, 0);
        assertEquals(List.of(EncounteredError), events);
        decoder.invokeErrorListener(-38, 0);
        assertEquals(List.of(EncounteredError), events);
    }
}
