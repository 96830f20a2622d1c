/*
 * Screen that plays a podcast from the app's custom URL through the shared PlayerService, with a
 * play/stop button, a seek bar counted in seconds and elapsed and total time labels. onCreate
 * takes the service from the application and stops any radio that is playing. onResume starts and
 * binds the service and enables the play button once it is connected, and onPause clears the
 * status listener and unbinds. Tapping play starts a once-a-second loop on the handler that
 * refreshes the seek bar and the labels until playback is stopped or the screen is destroyed.
 */
package com.elmeza.radiolight;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velmevio.kcezfm.R;
import com.actionbarsherlock.app.SherlockActivity;

import java.util.concurrent.TimeUnit;

public class PodcastActivity extends SherlockActivity {

    private String currentUrl;
    /**
     * Set by the play button; it keeps the progress loop running and counts as playing before the
     * service reports it.
     */
    private boolean isPlaying;
    private RadioLight appContext;
    /**
     * Seconds, not milliseconds, like currentTime.
     */
    private long duration;
    private long currentTime;
    private TextView durationText;
    private TextView timeText;
    private TextView mArtistAndAlbumName;
    private SeekBar seekbar;
    private StationManager SM;
    private TextView name;
    private ImageButton playButton;
    /**
     * True only while the user is touching the seek bar, so progress set by the update loop does
     * not trigger a seek.
     */
    private boolean pressedState;
    private Animation fadeIn;
    private Animation fadeOut;
    StringBuilder metaData;
    /**
     * Static and shared by every instance of this screen; set first from the application and again
     * when the binder connects.
     */
    private static PlayerService playerService;
    /**
     * Created with the activity on the main thread, so posted updates may change views.
     */
    private final Handler handler = new Handler();

    private SeekBar.OnSeekBarChangeListener podcastSeek = new SeekBar.OnSeekBarChangeListener() {

        /** Called when the user has finished a touch event. */
        public void onStopTrackingTouch(SeekBar seekBar) {
            pressedState = false;
        }

        /** Called when the user begins a touch event. */
        public void onStartTrackingTouch(SeekBar seekBar) {
            pressedState = true;
        }

        /** Called when the progress level has changed. */
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (playerService.isPlaying() && pressedState) {
                // Progress is in seconds and seekTo takes milliseconds: 90 becomes 90000.
                playerService.seekTo(progress * 1000);
            }
        }
    };

    private android.view.View.OnClickListener playClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The URL is read again at each tap.
            currentUrl = appContext.getCustomURL();
            Log.d("playerService", "The player service is playing the url " + currentUrl);
            // The service's isPlaying counts the podcast as well as the stream, and the local flag
            // a podcast that is still buffering, so a tap while any of them plays stops it.
            if (isPlaying || playerService.isPlaying()) {
                isPlaying = false;
                // Drops the progress loop's pending run, which would show the buffering text
                // over "Press Play to Listen".
                handler.removeCallbacksAndMessages(null);
                playerService.stop();
                playButton.setImageResource(R.drawable.av_play);
                mArtistAndAlbumName.setText("Press Play to Listen");
            } else {
                isPlaying = true;
                try {
                    startPlayProgressUpdater();
                    mArtistAndAlbumName.setText("Now Buffering, Please Wait...");
                    playerService.playPodcastAsync(currentUrl);
                    playButton.setImageResource(R.drawable.av_stop);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private ServiceConnection playerServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast holds because PlayerService.onBind returns its PlayerBinder.
            PlayerService.PlayerBinder binder = (PlayerService.PlayerBinder) service;
            playerService = binder.getService();
            playButton.setEnabled(true);

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

        }
    };

    @Override
    @SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = RadioLight.getInstance();
        SM = appContext.getStationManager();
        // Used until onServiceConnected replaces it with the bound object.
        playerService = appContext.getPlayerService();

        // Stop the radio in case it is playing
        if (playerService.isPlaying()) {
            playerService.stop();
        }

        setContentView(R.layout.activity_media_player);

        name = (TextView) findViewById(R.id.trackname);

        name.setText(SM.getCurrentStation().getName());

        duration = 0;
        currentTime = 0;
        pressedState = false;

        playButton = (ImageButton) findViewById(R.id.play_pause_button);
        playButton.setOnClickListener(playClickListener);

        seekbar = (SeekBar) findViewById(R.id.seek_bar);
        seekbar.setOnSeekBarChangeListener(podcastSeek);

        mArtistAndAlbumName = (TextView) findViewById(R.id.artist_and_album);
        mArtistAndAlbumName.setSelected(true);

        durationText = (TextView) findViewById(R.id.duration_text);
        timeText = (TextView) findViewById(R.id.position_text);

        fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(1000);

        fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(1000);


        LinearLayout podcastController = (LinearLayout) findViewById(R.id.podcast_controller);
        podcastController.setVisibility(View.VISIBLE);

        // While this screen is shown, the volume keys adjust the music stream the podcast plays
        // on.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ImageView background = (ImageView) findViewById(R.id.media_player_background);
        
        // Any failure to load the application's background falls back to the bundled image.
        try {
            background.setImageDrawable(appContext.getBackground());
        } catch (Exception e) {
            background.setImageResource(R.drawable.velmevio_speaker_grill);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (playerService != null) {
            // The listener is cleared before unbinding, so the service stops reporting to a paused
            // screen.
            playerService.setStatusChangedListener(null);
            getApplicationContext().unbindService(playerServiceConnection);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the progress loop with the screen
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        mArtistAndAlbumName.requestFocus();
        Intent intent = new Intent(this, PlayerService.class);
        // Starting the service before binding keeps it running after onPause unbinds.
        getApplicationContext().startService(intent);
        getApplicationContext().bindService(intent, playerServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    public void startPlayProgressUpdater() {
        if (playerService.isPlaying()) {
            try {
                // The service gives milliseconds; both values become whole seconds, and the
                // duration is the seek bar's maximum.
                currentTime = TimeUnit.MILLISECONDS.toSeconds(playerService.getCurrentPosition());
                duration = TimeUnit.MILLISECONDS.toSeconds(playerService.getDuration());

                seekbar.setMax((int) duration);
                seekbar.setProgress((int) currentTime);

                // For example, a duration of 125 s gives 2 minutes and 125 - 120 = 5 seconds,
                // shown as "02:05".
                durationText.setText(String.format("%02d:%02d",

                        TimeUnit.SECONDS.toMinutes(duration),
                        TimeUnit.SECONDS.toSeconds(duration)
                                - TimeUnit.MINUTES
                                .toSeconds(TimeUnit.SECONDS
                                        .toMinutes(duration))));

                timeText.setText(String.format("%02d:%02d",
                        TimeUnit.SECONDS.toMinutes(currentTime),
                        TimeUnit.SECONDS.toSeconds(currentTime)
                                - TimeUnit.MINUTES
                                .toSeconds(TimeUnit.SECONDS
                                        .toMinutes(currentTime))));

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Set once the service reports playing, even when reading the times threw.
            mArtistAndAlbumName.setText("Now Playing");
        } else {
            mArtistAndAlbumName.setText("Now Buffering, Please Wait...");
        }
        // Reschedules itself every second while the local flag stays true; stopping from the
        // button or closing the screen ends the loop.
        if (isPlaying) {
            Runnable nextUpdate = new Runnable() {
                public void run() {
                    startPlayProgressUpdater();
                }
            };

            handler.postDelayed(nextUpdate, 1000);
        }
    }

}
