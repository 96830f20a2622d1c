/*
 * Plays a live radio stream through MultiPlayer or a podcast through Android's MediaPlayer, and
 * stops the one before starting the other. A URL containing ".xml" is fetched as a playlist on a
 * background thread and its first entry is played, and nextTrack and previousTrack then step
 * through that list with wrap-around. MultiPlayer callbacks set mIsPlaying and post a status
 * report to the main thread for the single OnStatusChangedListener, while "StreamTitle" metadata
 * goes to a static list of listeners. A static instance is shared by getInstance, onBind and the
 * static helpers getCurrentlyPlayingUrl and isPlaylist. Audio focus is requested before each
 * stream starts, and losing it stops the stream.
 */
package com.elmeza.radiolight;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class PlayerService extends IntentService implements PlayerCallback {

    /**
     * Binder that onBind hands out; its getService returns the PlayerService that created it.
     */
    private final IBinder aBinder = new PlayerBinder();
    /**
     * Only one listener is held; each call to setStatusChangedListener replaces it.
     */
    private OnStatusChangedListener aStatusChangedListener;
    private MultiPlayer mPlayer;
    private AudioManager mAudioManager;
    /**
     * Set true by playerStarted and false by playerStopped and onUnbind; the podcast player never
     * changes it.
     */
    private boolean mIsPlaying;
    /**
     * Null while a single URL or a podcast plays; otherwise it is the list that nextTrack and
     * previousTrack walk.
     */
    private ArrayList<String> mPlaylistUrls;
    /**
     * URL of the current stream or podcast; nextTrack and previousTrack use it to find the current
     * position in the playlist.
     */
    private String mStreamUrl;
    private MediaPlayer mPodcastPlayer;
    /**
     * Set only by the private constructor, which runs from getInstance.
     */
    private static PlayerService instance;

    /**
     * Static, so listeners can register before any service object exists, and every instance
     * notifies the same list.
     */
    private static ArrayList<MetadataUpdateListener> mMetadataUpdateListeners = new ArrayList<MetadataUpdateListener>();

    /**
     * Used by Android when a component starts or binds the service; it hands out the binder of
     * getInstance(), so both drive the same playback.
     */
    public PlayerService() {
        super("PlayerService");
    }

    private PlayerService(String name) {
        super(name);
        instance = this;
    }

    public class PlayerBinder extends Binder {
        /**
         * Returns the enclosing service, so a bound client calls that object directly.
         */
        PlayerService getService() {
            return PlayerService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The player is created here on the first creation, and playStream creates it again after
        // onUnbind has set it to null.
        if (mPlayer == null) {
            initiateMediaPlayer();
        }

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

    }

    private void initiateMediaPlayer() {
        mPlayer = new MultiPlayer(this);
    }

    static StringBuilder headers;

    public static void addMetadataUpdateListener(MetadataUpdateListener listener) {
        mMetadataUpdateListeners.add(listener);
    }

    /**
     * Removes the first equal listener and leaves the loop at once, so iteration does not go on
     * over the list it has just changed.
     */
    public static void removeMetadataUpdateListener(MetadataUpdateListener listener) {
        for (MetadataUpdateListener actLis : mMetadataUpdateListeners) {
            if (actLis.equals(listener)) {
                mMetadataUpdateListeners.remove(listener);
                break;
            }
        }
    }

    /**
     * The first call creates the shared object with the private constructor, and later calls
     * return that same object.
     */
    public static PlayerService getInstance() {
        if (instance == null) {
            instance = new PlayerService("PlayerService");
        }
        return instance;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return getInstance().aBinder;
    }

    /**
     * Reports the current state at once, so a new listener starts with the right state; passing
     * null stops the reports.
     */
    public void setStatusChangedListener(OnStatusChangedListener listener) {
        aStatusChangedListener = listener;
        raiseStatusChanged();
    }

    public boolean isPlaying() {
        // A podcast playing in mPodcastPlayer counts as well as the MultiPlayer stream.
        if (mPodcastPlayer != null && mPodcastPlayer.isPlaying()) {
            return true;
        }
        if (mPlayer != null) {
            // mIsPlaying is set only by the MultiPlayer callbacks.
            return mIsPlaying;
        }

        return false;
    }

    /**
     * The list must be non-empty, since get(0) throws on an empty list; the first entry plays
     * first.
     */
    public void play(ArrayList<String> urls) throws Exception {
        mPlaylistUrls = urls;
        playStream(mPlaylistUrls.get(0));
    }

    public void play(String url) throws Exception {
        // The playlist download runs on the thread pool, and its onPostExecute later calls
        // play(list); until then mPlaylistUrls keeps its old value.
        if (url.contains(".xml")) {
            DownloadPlaylistTask downloadTask = new PlayerServiceDownloadPlaylistTask();
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            // Clearing the playlist makes nextTrack and previousTrack do nothing for a single
            // stream.
            mPlaylistUrls = null;
            playStream(url);
        }
    }

    private void playStream(String url) throws Exception {
        mStreamUrl = url;

        // The podcast player is only stopped here; stop() is what releases it.
        if (mPodcastPlayer != null) {
            mPodcastPlayer.stop();
        }

        if (mPlayer == null) {
            initiateMediaPlayer();
        }

        // The running stream stops before focus is requested and the new URL starts; playAsync
        // returns at once, and playerStarted reports the start later.
        mPlayer.stop();
        try {
            // A failed focus request is ignored, so playback starts anyway.
            mAudioManager.requestAudioFocus(audioFocusChangedListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        } catch (Exception e) {
        }
        mPlayer.playAsync(url);
    }

    /**
     * The podcast player is released and set to null, so playPodcastAsync builds a new one;
     * mIsPlaying changes only when MultiPlayer calls playerStopped.
     */
    public void stop() {
        if (mPlayer != null) {
            mPlayer.stop();
        }
        if (mPodcastPlayer != null) {
            mPodcastPlayer.stop();
            mPodcastPlayer.release();
            mPodcastPlayer = null;
        }
    }

    /**
     * Does nothing unless the current URL is in the playlist. For example, with 3 entries and
     * index 2 current, the new index is 3, which wraps to 0.
     */
    public void nextTrack() throws Exception {
        if (mPlaylistUrls != null && mPlaylistUrls.contains(mStreamUrl)) {
            int newIndex = mPlaylistUrls.indexOf(mStreamUrl) + 1;

            newIndex = newIndex >= mPlaylistUrls.size() ? 0 : newIndex;
            playStream(mPlaylistUrls.get(newIndex));
        }
    }

    /**
     * For example, with 3 entries and index 0 current, the new index is -1, which wraps to 2.
     */
    public void previousTrack() throws Exception {
        if (mPlaylistUrls != null && mPlaylistUrls.contains(mStreamUrl)) {
            int newIndex = mPlaylistUrls.indexOf(mStreamUrl) - 1;

            newIndex = newIndex < 0 ? mPlaylistUrls.size() - 1 : newIndex;
            playStream(mPlaylistUrls.get(newIndex));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    }

    /**
     * onPostExecute runs on the main thread; a null playlist is ignored, and a failure to play is
     * logged and not thrown.
     */
    private class PlayerServiceDownloadPlaylistTask extends DownloadPlaylistTask {
        @Override
        protected void onPostExecute(ArrayList<String> playlist) {
            if (playlist != null) {
                try {
                    PlayerService.this.play(playlist);
                } catch (Exception e) {
                    Log.e("PlayerService", "Playing failed!", e);
                }
            }
        }
    }

    /**
     * Stops and reports a playing stream, then drops the player. Returning true asks Android to
     * call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);

        if (mIsPlaying) {
            mPlayer.stop();
            mIsPlaying = false;
            raiseStatusChanged();
        }
        mPlayer = null;
        return true;
    }

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
            // Starts the podcast as soon as prepareAsync finishes.
            mp.start();
            raiseStatusChanged();

        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            raiseStatusChanged();
            // Returning false makes MediaPlayer also call the completion listener.
            return false;
        }
    };

    private MediaPlayer.OnCompletionListener completeListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            raiseStatusChanged();

        }
    };

    /**
     * Nothing is sent without a listener; the value is false when no MultiPlayer exists and
     * mIsPlaying otherwise.
     */
    private void raiseStatusChanged() {
        if (aStatusChangedListener != null) {
            boolean isPlaying = false;
            if (mPlayer == null) {
                isPlaying = false;
            } else {
                isPlaying = mIsPlaying;
            }

            aStatusChangedListener.OnStatusChanged(isPlaying);
        }
    }

    public interface OnStatusChangedListener {
        public void OnStatusChanged(boolean isPlaying);
    }

    private AudioManager.OnAudioFocusChangeListener audioFocusChangedListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                // Every kind of focus loss stops the stream outright, if a player is left, and
                // regaining focus does not resume it.
                case AudioManager.AUDIOFOCUS_GAIN:
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (mPlayer != null) mPlayer.stop();
                    raiseStatusChanged();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (mPlayer != null) mPlayer.stop();
                    raiseStatusChanged();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (mPlayer != null) mPlayer.stop();
                    raiseStatusChanged();
                    break;
            }
        }
    };

    /**
     * Clears the playlist, stops the stream and releases any earlier podcast player, so each call
     * prepares a fresh MediaPlayer.
     */
    public void playPodcastAsync(String aUrl) {
        mPlaylistUrls = null;

        mStreamUrl = aUrl;

        if (mPlayer != null) {
            mPlayer.stop();
        }

        if (mPodcastPlayer != null) {
            mPodcastPlayer.release();
        }
        mPodcastPlayer = new MediaPlayer();
        mPodcastPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        boolean sourceSet = false;
        try {
            mPodcastPlayer.setDataSource(mStreamUrl);
            sourceSet = true;
        } catch (IllegalArgumentException e) {
        } catch (SecurityException e) {
        } catch (IllegalStateException e) {
        } catch (IOException e) {
        }
        // A source that cannot be set is reported as an error, as one that fails to prepare is,
        // and the player is not prepared.
        if (!sourceSet) {
            errorListener.onError(mPodcastPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        // The listeners are attached before prepareAsync, so the prepared and error callbacks
        // reach them.
        mPodcastPlayer.setOnErrorListener(errorListener);
        mPodcastPlayer.setOnPreparedListener(preparedListener);
        mPodcastPlayer.setOnCompletionListener(completeListener);
        mPodcastPlayer.prepareAsync();
    }

    public int getCurrentPosition() {
        // Position in milliseconds, or 0 when no podcast player exists.
        return mPodcastPlayer != null ? mPodcastPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return mPodcastPlayer != null ? mPodcastPlayer.getDuration() : 0;
    }

    public void seekTo(int aTime) {
        if (mPodcastPlayer != null) {
            mPodcastPlayer.seekTo(aTime);
        }
    }

    /**
     * Returns null when no URL has been set or the stored URL is malformed.
     */
    public static URL getCurrentlyPlayingUrl() {
        URL url = null;

        try {
            url = new URL(getInstance().mStreamUrl);
        } catch (MalformedURLException e) {
        }

        return url;
    }

    public static boolean isPlaylist() {
        // True only while a playlist set by play(ArrayList) is active.
        return getInstance().mPlaylistUrls != null;
    }

    @Override
    public void playerStopped(int arg0) {
        // The flag is set on the caller's thread, and the status report is posted to the main
        // looper.
        mIsPlaying = false;
        new Handler(Looper.getMainLooper()).post(raiseStatusChangedTask);
    }

    @Override
    public void playerStarted() {
        mIsPlaying = true;
        new Handler(Looper.getMainLooper()).post(raiseStatusChangedTask);
    }

    @Override
    public void playerPCMFeedBuffer(boolean arg0, int arg1, int arg2) {
    }

    @Override
    public void playerMetadata(String aKey, String aValue) {
        // Only the "StreamTitle" key is forwarded, and its value goes unchanged to every listener
        // in registration order.
        if (aKey != null && aKey.equals("StreamTitle")) {
            for (MetadataUpdateListener listener : mMetadataUpdateListeners) {
                listener.onMetadataChanged(aValue);
            }
        }
    }

    @Override
    public void playerAudioTrackCreated(AudioTrack arg0) {
    }

    @Override
    public void playerException(Throwable arg0) {
        // Reports the current status without changing mIsPlaying.
        new Handler(Looper.getMainLooper()).post(raiseStatusChangedTask);
    }

    /**
     * MultiPlayer reports from its own thread, and the listener changes views: the status is
     * raised on the main thread.
     */
    private final Runnable raiseStatusChangedTask = new Runnable() {
        @Override
        public void run() {
            raiseStatusChanged();
        }
    };

    static public interface MetadataUpdateListener {
        void onMetadataChanged(String title);
    }
}
