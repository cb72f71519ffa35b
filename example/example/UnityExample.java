// Does Unity's part, and no more. Unity loads the plug-in and calls it from C#; no
// registry serves Unity, so this class makes an activity under Robolectric (the Android host), sets
// up the stand-ins from stubs/ with a few items and calls the plug-in as the C# side would, printing
// what Unity receives and what the calls return. Run: mvn -B test -Dtest=UnityExample
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.media.MediaPlayer.TrackInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.alriren.midioutput.MidiOutputManager;
import com.alriren.touchbeat.musiclist.Helper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import qualetec.universalmediaplayer.MediaPlayerBase;
import qualetec.universalmediaplayer.MediaPlayerNative;
import stubs.MediaStoreProvider;
import stubs.ShadowMediaDecoder;
import stubs.ShadowMidiManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMidiManager.class, ShadowMidiManager.ShadowMidiDevice.class,
        ShadowMidiManager.ShadowMidiOutputPort.class, ShadowMediaDecoder.class})
public class UnityExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The device: a keyboard, three songs, one video with an audio and a subtitle track.
        ShadowMidiManager.install(activity);
        ShadowMidiManager.Device keyboard = ShadowMidiManager.attach("Example Keys", 0, 1);
        MediaStoreProvider store = MediaStoreProvider.install();
        String[][] songs = {{"Sunrise", "Ann"}, {"Moonlight", "Ben"}, {"Daybreak", "Cleo"}};
        for (String[] song : songs) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.TITLE, song[0]);
            values.put(MediaStore.Audio.Media.ARTIST, song[1]);
            values.put(MediaStore.Audio.Media.DATA, "/sdcard/Music/" + song[0] + ".mp3");
            values.put(MediaStore.Audio.Media.DURATION, 180000);
            values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
            store.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        Uri video = Uri.parse("file:///sdcard/Movies/intro.mp4");
        DataSource source = DataSource.toDataSource(activity, video);
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaDecoder.addSource(source, 1280, 720,
                new ShadowMediaDecoder.Track(TrackInfo.MEDIA_TRACK_TYPE_AUDIO, "en"));
        File subtitles = File.createTempFile("intro", ".srt");
        subtitles.deleteOnExit();
        Files.writeString(subtitles.toPath(), "1\n00:00:01,000 --> 00:00:03,000\nReady?\n");

        // What the C# side calls.
        MidiOutputManager.init(activity);
        idle();
        keyboard.send(0x90, 60, 100);
        keyboard.send(0x80, 60, 0);
        keyboard.send(0x93, 64, 90);

        System.out.println("getMusicList -> " + Helper.getMusicList(activity));
        System.out.println("getSdcardMusicDirectory -> " + Helper.getSdcardMusicDirectory(activity));

        MediaPlayerBase player = new MediaPlayerNative(activity, 0);
        player.setOnEventListener((event, data) ->
                System.out.println("player event: " + event + (data != null ? " " + data : "")));
        player.setDataSource(video);
        player.play();
        idle();
        System.out.println("setSubtitleFile -> " + player.setSubtitleFile(subtitles.getPath()));
        System.out.println("duration " + player.duration() + " ms, video " + player.getVideoWidth()
                + "x" + player.getVideoHeight() + ", audio tracks " + player.getAudioTracksLength()
                + " (" + player.getAudioTrackName(0) + "), subtitle tracks "
                + player.getSpuTracksLength());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        player.onUpdate();
        player.pause();
        player.stop();
        player.release();

        MidiOutputManager.release();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
