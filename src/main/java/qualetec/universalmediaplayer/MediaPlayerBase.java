/*
 * Defines the contract for a media player driven from outside: a surface and data source are set,
 * play, pause, stop and release control it, and getters and setters cover tracks, time, position,
 * volume, rate and video size. State and progress changes are pushed to a listener as a
 * PlayerStates value with an optional data object. PlayerState bundles a state with at most one
 * float, long or string value.
 */
package qualetec.universalmediaplayer;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.view.Surface;

@SuppressWarnings("all")
public interface MediaPlayerBase {

    /**
     * The data argument depends on the event: MediaPlayerNative passes a Float for Buffering and
     * PositionChanged, a Long for TimeChanged and null for the others.
     */
    public interface OnEventListener {
        public void onEventListener (PlayerStates event, Object data);
    }

    // video output surface
    public void    setVideoSurface(Surface surface);

    // media data source
    public void    setDataSource(Uri path);
    public void    setDataSource(AssetFileDescriptor afd);
    public boolean setSubtitleFile(String path);

    public boolean play();
    public void    pause();
    public void    stop();
    public void    release();

    public void    setOnEventListener(OnEventListener listener);

    public long    duration();

    // volume
    public void    setVolume(int iVolume);
    public int     getVolume();

    // audio tracks
    public int     getAudioTracksLength();
    /**
     * The id taken by the Id and Name getters is a position among tracks of that kind only, while
     * in MediaPlayerNative the current and selected track use an index into the full track list.
     */
    public int     getAudioTrackId(int id);
    public String  getAudioTrackName(int id);
    public int     getAudioTrack();
    public void    setAudioTrack(int id);

    // subtitles
    public int     getSpuTracksLength();
    public int     getSpuTrackId(int id);
    public String  getSpuTrackName(int id);
    public int     getSpuTrack();
    public void    setSpuTrack(int id);

    // time
    public void    setTime(long lTime);
    public long    getTime();

    // position
    public void    setPosition(float fPos);
    /**
     * In MediaPlayerNative position is a fraction of the duration from 0 to 1 and time is in
     * milliseconds.
     */
    public float   getPosition();

    // status
    public boolean isPlaying();
    public boolean isReady();
    public boolean isSeekable();
    public boolean isReleased();

    // playback rate
    public void    setPlaybackRate(float fRate);
    public float   getPlaybackRate();

    // resolution
    public int     getVideoWidth();
    public int     getVideoHeight();

    /**
     * Hooks for the caller's update loop; MediaPlayerNative leaves onInitFrame empty and uses
     * onUpdate to emit time and position events.
     */
    public void    onInitFrame();
    public void    onUpdate();

    /**
     * Each constructor fills one value field and sets the others to -1 or null, so a getter
     * returning -1 or null can also mean no value of that kind was given.
     */
    static class PlayerState
    {
        private PlayerStates mState;

        private float mValueFloat;
        private long mValueLong;
        private String mValueString;

        public PlayerState(PlayerStates State)
        {
            mState = State;

            mValueFloat = -1;
            mValueLong = -1;
            mValueString = null;
        }

        public PlayerState(PlayerStates State, float Value)
        {
            mState = State;

            mValueFloat = Value;
            mValueLong = -1;
            mValueString = null;
        }

        public PlayerState(PlayerStates State, long Value)
        {
            mState = State;

            mValueFloat = -1;
            mValueLong = Value;
            mValueString = null;
        }

        public PlayerState(PlayerStates State, String Value)
        {
            mState = State;

            mValueFloat = -1;
            mValueLong = -1;
            mValueString = Value;
        }

        public PlayerStates GetState()
        {
            return(mState);
        }

        public float GetFloatValue()
        {
            return(mValueFloat);
        }

        public long GetLongValue()
        {
            return(mValueLong);
        }

        public String GetStringValue()
        {
            return(mValueString);
        }
    }

    /**
     * Reported through OnEventListener; TimeChanged, PositionChanged and Buffering carry progress
     * rather than a lasting state.
     */
    enum PlayerStates
    {
        Empty,
        Opening,
        Buffering,
        Prepared,
        Playing,
        Paused,
        Stopped,
        EndReached,
        EncounteredError,
        TimeChanged,
        PositionChanged,
        SnapshotTaken
    }
}
