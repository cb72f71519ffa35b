/*
 * Implements MediaPlayerBase on Android's MediaPlayer, registering itself as the player's listener
 * for buffering, preparation, completion, errors, seeks and info. Playback begins with play, which
 * prepares asynchronously; onPrepared then marks the player ready, applies any volume or rate
 * requested earlier and starts it. Most queries and setters check mIsReady and return a default or
 * cache the request until then. Events go to the one registered OnEventListener, with onUpdate
 * turning position changes into TimeChanged and PositionChanged. stop resets the MediaPlayer for a
 * new data source; after release play always fails.
 */
package qualetec.universalmediaplayer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;

@SuppressWarnings("all")
public class MediaPlayerNative implements MediaPlayerBase,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener
{
    /**
     * Set by the first play once prepareAsync is issued and cleared by stop; it tells play whether
     * to prepare, and stop and onError whether playback was begun.
     */
    private boolean mStartPlayback;
    private boolean mIsPlaying;
    /**
     * True from onPrepared until stop; gates the MediaPlayer calls that need a prepared player.
     */
    private boolean mIsReady;
    private boolean mIsReleased;

    /**
     * Indexes into the full track list, cached by the track getters and setters; -1 means not yet
     * known.
     */
    private int     mAudioTrackId = -1;
    private int     mSpuTrackId = -1;
    /**
     * Last requested volume on a 0 to 1 scale.
     */
    private float   mVolume;
    /**
     * Playback position in ms at the last time and position report, compared against by onUpdate.
     */
    private int     mTmpPosition;
    /**
     * Set by onError and cleared by stop; holds back EndReached.
     */
    private boolean mIsError;
    /**
     * Requests made before preparation and applied in onPrepared; -1 means nothing pending.
     */
    private int     mVolumeCache = -1;
    private float   mRateCache   = -1f;

    private Context mContext;
    private OnEventListener mOnEventListener;
    private MediaPlayer mMediaPlayer;

    /**
     * The MediaPlayer is created at once, so setters may be called before any data source is set.
     */
    public MediaPlayerNative(Context context, int index)
    {
        mIsError = false;

        mContext = context;

        mMediaPlayer = createPlayer();
    }

    private MediaPlayer createPlayer()
    {
        MediaPlayer mediaPlayer;

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);

        return(mediaPlayer);
    }

    public void setVideoSurface(Surface surface)
    {
        mMediaPlayer.setSurface(surface);
    }

    /**
     * An IOException is only logged and not rethrown, so the caller gets no signal from this
     * method.
     */
    public void setDataSource(Uri path)
    {
        try {
            mMediaPlayer.setDataSource(mContext, path);
        }
        catch(IOException ex) {
            Log.e("Unity", "Native player path error: " + ex.toString());
        }
    }

    public void setDataSource(AssetFileDescriptor afd)
    {
        try {
            // Only the descriptor's byte range is read, so media stored inside a larger file plays
            // from its offset.
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
        catch(IOException ex) {
            Log.e("Unity", "Native player asset file descriptor error: " + ex.toString());
        }
    }

    /**
     * The first call starts asynchronous preparation and reports Opening; playback then begins in
     * onPrepared. Later calls, once prepared, start or resume playback and report Playing. Returns
     * false once released, or with EncounteredError when no usable data source was set.
     */
    @Override
    public boolean play()
    {
        boolean bRes = false;

        // Checks run in order: released, not yet started, still preparing, then prepared.
        if(mIsReleased)
            bRes = false;
        else
        if(!mStartPlayback)
        {
            mStartPlayback = true;

            try {
                // Returns at once; onPrepared or onError follows later from the player.
                mMediaPlayer.prepareAsync();
            }
            catch(IllegalStateException ex) {
                // Nothing was started, so a new data source and play may follow.
                mStartPlayback = false;
                if(mOnEventListener != null)
                    mOnEventListener.onEventListener(PlayerStates.EncounteredError, null);
                return(false);
            }

            if(mOnEventListener != null)
                mOnEventListener.onEventListener(PlayerStates.Opening, null);

            bRes = true;
        }
        else
        if(!mIsReady)
            bRes = true;    // Still preparing: onPrepared starts playback.
        else
        {
            // Reached only after preparation, so this resumes playback after pause.
            mIsPlaying = true;

            mMediaPlayer.start();

            if(mOnEventListener != null)
                mOnEventListener.onEventListener(PlayerStates.Playing, null);

            bRes = true;
        }

        return(bRes);
    }

    public void pause()
    {
        // Acts only while playing, so a repeated pause, or one before onPrepared, sends no event.
        if(mIsPlaying)
        {
            mIsPlaying = false;

            mMediaPlayer.pause();

            if(mOnEventListener != null)
                mOnEventListener.onEventListener(PlayerStates.Paused, null);
        }
    }

    public void stop()
    {
        // The MediaPlayer is stopped and reset only when play had begun; reset returns it to the
        // state that accepts a new setDataSource.
        if(mStartPlayback)
        {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
        }

        // Cached track, volume and rate requests are dropped, so settings for the next source must
        // be made again; mIsReleased is left as is.
        mStartPlayback = false;
        mIsPlaying = false;
        mIsReady = false;
        mIsError = false;
        mAudioTrackId = -1;
        mSpuTrackId = -1;
        mVolumeCache = -1;
        mRateCache   = -1f;

        // Stopped is reported even when nothing was playing.
        if(mOnEventListener != null)
            mOnEventListener.onEventListener(PlayerStates.Stopped, null);
    }

    public void release()
    {
        // From here on play always returns false.
        mIsReleased = true;
        mMediaPlayer.release();
    }

    public long duration()
    {
        return(mMediaPlayer.getDuration());
    }

    /**
     * Maps 0 to 100 onto MediaPlayer's 0 to 1 gain for both channels, e.g. 50 becomes 0.5; before
     * preparation the raw value is kept for onPrepared.
     */
    public void setVolume(int iVolume)
    {
        mVolume = iVolume / 100f;

        if(mIsReady)
            mMediaPlayer.setVolume(mVolume, mVolume);
        else
            mVolumeCache = iVolume;
    }

    /**
     * Reads back the last request even while it is still pending, e.g. 0.5 gives 50.
     */
    public int getVolume()
    {
        return((int)(mVolume * 100f));
    }

    /**
     * Counts audio tracks; 0 before preparation or below Jelly Bean, the first level with track
     * info.
     */
    public int getAudioTracksLength()
    {
        int iRes = 0;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            if(mIsReady)
                for(MediaPlayer.TrackInfo track: mMediaPlayer.getTrackInfo())
                    if(track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
                        iRes++;

        return(iRes);
    }

    /**
     * Converts the id-th audio track into its index in the full track list: with tracks video,
     * audio, text, audio and id 1, iRes counts past the first three and the loop breaks at index
     * 3. With no match the result is the total track count; before preparation it is 0.
     */
    public int getAudioTrackId(int id)
    {
        int iInd = 0, iRes = 0;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            if(mIsReady)
                for(MediaPlayer.TrackInfo track: mMediaPlayer.getTrackInfo())
                {
                    if(track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
                    {
                        if(id == iInd)
                            break;
                        else
                            iInd++;
                    }

                    iRes++;
                }

        return(iRes);
    }

    /**
     * Language of the id-th audio track, or an empty string when there is none or the player is
     * not ready.
     */
    public String getAudioTrackName(int id)
    {
        int iInd = 0;
        String sRes = "";

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            if(mIsReady)
                for(MediaPlayer.TrackInfo track: mMediaPlayer.getTrackInfo())
                {
                    if(track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
                    {
                        if(id == iInd)
                        {
                            sRes = track.getLanguage();
                            break;
                        }
                        else
                            iInd++;
                    }
                }

        return(sRes);
    }

    /**
     * Returns the cached index, else finds the first audio track in the full list and caches it;
     * stays -1 when none is found or the player is not ready.
     */
    public int getAudioTrack()
    {
        if(mAudioTrackId >= 0)
            return(mAudioTrackId);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            if(mIsReady)
            {
                for(int ii = 0; ii < mMediaPlayer.getTrackInfo().length; ii++)
                    if(mMediaPlayer.getTrackInfo()[ii].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
                    {
                        mAudioTrackId = ii;
                        break;
                    }
            }

        return(mAudioTrackId);
    }

    /**
     * id is an index into the full track list, as returned by getAudioTrackId; ids at or past the
     * track count, and calls before preparation, are ignored.
     */
    public void setAudioTrack(int id)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            if(mIsReady && (id < mMediaPlayer.getTrackInfo().length))
            {
                mMediaPlayer.selectTrack(id);
                mAudioTrackId = id;
            }
    }

    /**
     * The subtitle methods mirror the audio ones but match timed-text tracks, which include those
     * added by setSubtitleFile.
     */
    public int getSpuTracksLength()
    {
        int iRes = 0;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            if(mIsReady)
                for(MediaPlayer.TrackInfo track: mMediaPlayer.getTrackInfo())
                    if(track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT)
                        iRes++;

        return(iRes);
    }

    public int getSpuTrackId(int id)
    {
        int iInd = 0, iRes = 0;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            if(mIsReady)
                for (MediaPlayer.TrackInfo track: mMediaPlayer.getTrackInfo())
                {
                    if(track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT)
                    {
                        if(id == iInd)
                            break;
                        else
                            iInd++;
                    }

                    iRes++;
                }

        return(iRes);
    }

    public String getSpuTrackName(int id)
    {
        int iInd = 0;
        String sRes = "";

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            if(mIsReady)
                for(MediaPlayer.TrackInfo track: mMediaPlayer.getTrackInfo())
                {
                    if(track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT)
                    {
                        if(id == iInd)
                        {
                            sRes = track.getLanguage();
                            break;
                        }
                        else
                            iInd++;
                    }
                }

        return(sRes);
    }

    /**
     * As getAudioTrack, caching the index of the first timed-text track.
     */
    public int getSpuTrack()
    {
        if(mSpuTrackId >= 0)
            return(mSpuTrackId);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            if(mIsReady)
            {
                for(int ii = 0; ii < mMediaPlayer.getTrackInfo().length; ii++)
                    if(mMediaPlayer.getTrackInfo()[ii].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT)
                    {
                        mSpuTrackId = ii;
                        break;
                    }
            }

        return(mSpuTrackId);
    }

    /**
     * Same bounds and readiness rule as setAudioTrack.
     */
    public void setSpuTrack(int id)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            if(mIsReady && (id < mMediaPlayer.getTrackInfo().length))
            {
                mMediaPlayer.selectTrack(id);
                mSpuTrackId = id;
            }
    }

    /**
     * Adds the file as a SubRip timed-text source; true only when the API level allows it and no
     * IOException occurs.
     */
    public boolean setSubtitleFile(String path)
    {
        boolean bRes = false;

        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                mMediaPlayer.addTimedTextSource(path, MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
                bRes = true;
            }
        }
        catch (IOException ex) {
            Log.e("Unity", "Native player subtitle file error: " + ex.toString());
        }

        return(bRes);
    }

    /**
     * Time is in milliseconds and narrowed to int for seekTo; calls before preparation are
     * dropped, not cached.
     */
    public void setTime(long lTime)
    {
        if(mIsReady)
        {
            mMediaPlayer.seekTo((int)lTime);
        }
    }

    /**
     * Milliseconds into playback, 0 before preparation.
     */
    public long getTime()
    {
        long lRes = 0;

        if(mIsReady)
            lRes = mMediaPlayer.getCurrentPosition();

        return(lRes);
    }

    /**
     * fPos is a fraction of the duration, e.g. 0.25 of a 200000 ms track seeks to 50000 ms; calls
     * before preparation are dropped.
     */
    public void setPosition(float fPos)
    {
        if(mIsReady)
        {
            mMediaPlayer.seekTo((int)(fPos * mMediaPlayer.getDuration()));
        }
    }

    /**
     * Inverse of setPosition: 50000 ms into a 200000 ms track gives 0.25.
     */
    public float getPosition()
    {
        float fRes = 0f;

        // A stream of unknown duration stays at 0.
        if(mIsReady && (mMediaPlayer.getDuration() > 0))
            fRes = (float)mMediaPlayer.getCurrentPosition() / mMediaPlayer.getDuration();

        return(fRes);
    }

    public boolean isPlaying()
    {
        return(mIsPlaying);
    }

    public boolean isReady()
    {
        return(mIsReady);
    }

    /**
     * Always reports true; seeking itself still needs a prepared player.
     */
    public boolean isSeekable()
    {
        return(true);
    }

    public boolean isReleased()
    {
        return(mIsReleased);
    }

    /**
     * Speed control needs API 23 (M) or later and is ignored below it; before preparation the rate
     * is cached for onPrepared.
     */
    public void setPlaybackRate(float fRate)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if(mIsReady)
                mMediaPlayer.setPlaybackParams(mMediaPlayer.getPlaybackParams().setSpeed(fRate));
            else
                mRateCache = fRate;
        }
    }

    /**
     * Returns 1 when the speed cannot be read.
     */
    public float getPlaybackRate()
    {
        float fRes = 1f;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if(mIsReady)
                fRes = mMediaPlayer.getPlaybackParams().getSpeed();

        return(fRes);
    }

    /**
     * Width and height are 0 until prepared.
     */
    public int getVideoWidth()
    {
        if(mIsReady)
            return(mMediaPlayer.getVideoWidth());

        return(0);
    }

    public int getVideoHeight()
    {
        if(mIsReady)
            return(mMediaPlayer.getVideoHeight());

        return(0);
    }

    public void setOnEventListener(OnEventListener listener)
    {
        mOnEventListener = listener;
    }

    public void onInitFrame()
    {

    }

    /**
     * Polled by the caller; sends PositionChanged and TimeChanged only when playback moved more
     * than 265 ms from the last report in either direction, e.g. from 1000 to 1300 ms both are
     * sent and 1300 becomes the new mark, while 1200 would send nothing.
     */
    public void onUpdate()
    {
        if(mIsReady && (Math.abs(mMediaPlayer.getCurrentPosition() - mTmpPosition) > 265 ))
        {
            if(mOnEventListener != null)
            {
                mOnEventListener.onEventListener(PlayerStates.PositionChanged, getPosition());
                mOnEventListener.onEventListener(PlayerStates.TimeChanged, getTime());
            }

            mTmpPosition = mMediaPlayer.getCurrentPosition();
        }
    }

    /**
     * The percentage is passed on as a Float.
     */
    public void onBufferingUpdate(MediaPlayer player, int percentage)
    {
        if(mOnEventListener != null)
            mOnEventListener.onEventListener(PlayerStates.Buffering, (float)percentage);
    }

    public void onPrepared(MediaPlayer mediaPlayer)
    {
        // mIsReady is set first so the setters below apply the cached values to the player instead
        // of caching them again.
        mIsReady = true;
        mIsPlaying = true;

        if(mVolumeCache >= 0)
        {
            setVolume(mVolumeCache);
            mVolumeCache = -1;
        }

        if(mRateCache >= 0)
        {
            setPlaybackRate(mRateCache);
            mRateCache   = -1f;
        }

        // Playback starts here without a further play call, and the current position becomes the
        // mark onUpdate compares against.
        mMediaPlayer.start();
        mTmpPosition = mMediaPlayer.getCurrentPosition();

        if(mOnEventListener != null)
            mOnEventListener.onEventListener(PlayerStates.Playing, null);
    }

    public void onCompletion(MediaPlayer mediaPlayer)
    {
        // EndReached is held back after an error, since MediaPlayer also calls onCompletion then.
        if(mIsReady && (mOnEventListener != null) && !mIsError)
            mOnEventListener.onEventListener(PlayerStates.EndReached, null);
    }

    public boolean onError(MediaPlayer mediaPlayer, int error, int extra)
    {
        // -38 (invalid operation) is not reported as a playback error
        if(mStartPlayback && (mOnEventListener != null) && (error != -38))
            mOnEventListener.onEventListener(PlayerStates.EncounteredError, null);

        // Stays set until stop and keeps onCompletion from reporting EndReached.
        mIsError = true;

        // Returning false tells MediaPlayer the error was not handled, so it goes on to call
        // onCompletion.
        return(false);
    }

    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra)
    {
        // Info messages are not handled; false leaves them unconsumed.
        return(false);
    }

    public void onSeekComplete(MediaPlayer mediaPlayer)
    {

    }
}
