// Stand-in for the device's media decoder, adding to Robolectric's ShadowMediaPlayer only what the
// media player calls and it lacks: the tracks and video size that the caller declares for a source,
// selectTrack, timed text from a file that opens, playback params that keep the speed, and
// buffering updates handed to the player's listener. Name it in @Config(shadows).
package stubs;

import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.PlaybackParams;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(MediaPlayer.class)
public class ShadowMediaDecoder extends ShadowMediaPlayer {
    /** A track of a source: a MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_* and its language. */
    public record Track(int type, String language) {}

    private record Source(int width, int height, List<MediaPlayer.TrackInfo> tracks) {}

    private static final Map<DataSource, Source> sources = new HashMap<>();

    @RealObject private MediaPlayer realPlayer;
    private final List<MediaPlayer.TrackInfo> timedText = new ArrayList<>();
    private MediaPlayer.OnBufferingUpdateListener bufferingListener;
    private float speed = 1f;
    private int selectedTrack = -1;

    /** Declares the video size and tracks of a source, beside its ShadowMediaPlayer.MediaInfo. */
    public static void addSource(DataSource source, int videoWidth, int videoHeight, Track... tracks) {
        List<MediaPlayer.TrackInfo> infos = new ArrayList<>();
        for (Track track : tracks) {
            infos.add(trackInfo(track.type(), track.language()));
        }
        sources.put(source, new Source(videoWidth, videoHeight, infos));
    }

    public static void reset() {
        sources.clear();
    }

    private Source source() {
        return sources.getOrDefault(getDataSource(), new Source(0, 0, List.of()));
    }

    private static MediaPlayer.TrackInfo trackInfo(int type, String language) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_LANGUAGE, language);
        return ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
                ClassParameter.from(int.class, type), ClassParameter.from(MediaFormat.class, format));
    }

    @Implementation
    protected MediaPlayer.TrackInfo[] getTrackInfo() {
        List<MediaPlayer.TrackInfo> tracks = new ArrayList<>(source().tracks());
        tracks.addAll(timedText);
        return tracks.toArray(new MediaPlayer.TrackInfo[0]);
    }

    @Implementation
    protected void selectTrack(int index) {
        selectedTrack = index;
    }

    public int getSelectedTrack() {
        return selectedTrack;
    }

    /** Throws as the device does when the file can't be opened. */
    @Implementation
    protected void addTimedTextSource(String path, String mimeType) throws IOException {
        new FileInputStream(path).close();
        timedText.add(trackInfo(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, "und"));
    }

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return new PlaybackParams().setSpeed(speed);
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        speed = params.getSpeed();
    }

    @Implementation
    protected int getVideoWidth() {
        return source().width();
    }

    @Implementation
    protected int getVideoHeight() {
        return source().height();
    }

    @Implementation
    protected void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        bufferingListener = listener;
    }

    /** Hands the listener a buffering percentage, as the device does while it loads a stream. */
    public void invokeBufferingUpdateListener(int percentage) {
        bufferingListener.onBufferingUpdate(realPlayer, percentage);
    }
}
