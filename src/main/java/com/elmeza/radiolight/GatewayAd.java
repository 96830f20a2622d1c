/*
 * Plays a full-screen video ad from the application's gateway, then hands over to MainActivity.
 * The video and link URLs come from appContext.gateway, which must be filled before this activity
 * starts. The end of the video and a playback error both lead to openMainActivity, which finishes
 * this screen so Back does not return to the ad; a tap opens the link and leaves the video
 * running.
 */
package com.elmeza.radiolight;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import com.velmevio.kcezfm.R;
import com.actionbarsherlock.app.SherlockActivity;

/**
 * Plays the gateway's video ad full screen before the main screen. A tap opens the gateway's link;
 * the main screen opens when the video ends or cannot be played.
 */
public class GatewayAd extends SherlockActivity {

    private RadioLight appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = RadioLight.getInstance();

        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.gateway_ad);

        VideoView video = (VideoView) findViewById(R.id.gatewayVideo);
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                openMainActivity();
            }
        });
        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                openMainActivity();
                // Returning true marks the error handled, so the completion listener is not called
                // as well and MainActivity opens once.
                return true;
            }
        });
        video.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appContext.gateway.linkUrl)));
            }
        });
        video.setVideoURI(Uri.parse(appContext.gateway.videoUrl));
        video.start();
    }

    private void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
