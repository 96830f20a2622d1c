/*
 * Runs a radio player screen: it starts or stops a stream through PlayerService, shows titles
 * pushed by the service, and rotates sponsor panel images or shows a banner ad in a web view.
 * Creating the view wires the buttons, asks PanelDownloadService for panels and registers as a
 * metadata listener. onStart presses play once, onResume starts and binds the service, and onPause
 * unbinds it. A play click takes a Wi-Fi lock, plays a stream URL or an .xml playlist, and starts
 * a ten-second timer that alternates two image views. Each title update runs ChangeMetadataTask,
 * which parses it off the UI thread and then updates the text, the notification and the banner.
 */
package com.elmeza.radiolight;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmevio.kcezfm.R;
import com.actionbarsherlock.app.SherlockFragment;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerFragment extends SherlockFragment implements PlayerService.MetadataUpdateListener {


	private String currentUrl;
	private RadioLight appContext;
	/**
	 * Static, so every instance shares one reference; it is replaced whenever the bound connection
	 * delivers the service.
	 */
	private static PlayerService playerService;

	private TextView mArtistAndAlbumName;
	private TextView nowPlaying;

	private ImageButton playButton;
	private ImageButton nextButton;
	private ImageButton previousButton;
	private TimerTask doAsynchronousTask;

	private DownloadImageTask downloadImageTask;

	// Ad view
	private boolean isBannerAd;
	/**
	 * Picks which of adBack (true) or adFront (false) the next timer tick fills; it flips on every
	 * tick.
	 */
	private boolean panelAdSwitch;
	/**
	 * Index into panelImages of the image last set by setNextAdImage.
	 */
	private int currentPanel;

	private ImageView adFront;
	private ImageView adBack;

	// Wifi lock held while streaming
	private WifiManager.WifiLock aWifiLock;
	/**
	 * Panel image URLs appended by callAdDisplayTask and read in order by DownloadImageTask.
	 */
	private List<String> downloadUrl = new ArrayList<String>();
	/**
	 * Synchronized because DownloadImageTask fills it on a worker thread while timer ticks read it
	 * on the UI thread; a failed download adds a null entry.
	 */
	private List<Bitmap> panelImages = Collections.synchronizedList(new ArrayList<Bitmap>());
	private Timer adTimer;
	private Timer metadataTimer;
	/**
	 * Set in ChangeMetadataTask.doInBackground and consumed in its onPostExecute.
	 */
	private boolean metadataChanged;
	private String bannerAdUrl;
	private String adUrl;
	private Bitmap adBitmap;
	private Station currentStation;
	private TextView name;
	private String currentMetadata;
	private Animation fadeIn;
	private Animation fadeOut;
	private boolean isPlaying;
	StringBuilder metaData;
	private MainActivity activityContext;
	private ChangeMetadataTask adSwitchTask;
	private CustomResultReceiver mReceiver;
	private Handler mAdUpdateHandler;
	private WebView bannerAdWebview;
	/**
	 * Cleared after the first onStart and set again in onDestroy, so the automatic play click
	 * happens once per fragment lifetime.
	 */
	private boolean firstStart = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
      
		appContext = RadioLight.getInstance();
		activityContext = (MainActivity) getActivity();
		isPlaying = false;

		currentStation = appContext.getCurrentStation();
		// Taken from the activity before binding completes, and it must be non-null because
		// isPlaying() is called on it below.
		playerService = activityContext.getPlayerService();

		View view = inflater.inflate(R.layout.activity_media_player,
				container, false);

		// The field survives a recreated view, so a title already shown is kept instead of the
		// prompt.
		if (currentMetadata == null) currentMetadata = "Press Play to Listen";

		name = (TextView) view.findViewById(R.id.trackname);
		name.setText(this.currentStation.getName());

		adUrl = "";
		bannerAdUrl = "";
		currentPanel = 0;

		playButton = (ImageButton) view.findViewById(R.id.play_pause_button);
		playButton.setOnClickListener(playClickListener);

		nextButton = (ImageButton) view.findViewById(R.id.next_button);
		previousButton = (ImageButton) view.findViewById(R.id.previous_button);

		adFront = (ImageView) view.findViewById(R.id.ad_front);
		adFront.setOnClickListener(panelAdClickListener);

		adBack = (ImageView) view.findViewById(R.id.ad_back);
		adBack.setOnClickListener(panelAdClickListener);

		mArtistAndAlbumName = (TextView) view
				.findViewById(R.id.artist_and_album);
		mArtistAndAlbumName.setSelected(true);

		nowPlaying = (TextView) view.findViewById(R.id.nowplaying);

		fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setDuration(1000);
		fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setDuration(1000);

		bannerAdWebview = (WebView) view.findViewById(R.id.banner_ad);

		// When the view is rebuilt during playback, this restores the stop icon and the panel
		// rotation without another play click.
		if (playerService.isPlaying()) {
			isPlaying = true;
			playButton.setImageResource(R.drawable.av_stop);
			callAdDisplayTask();
		}
    
    // Changes the volume control to work with the streaming media
    getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

      ImageView background = (ImageView) view.findViewById(R.id.media_player_background);
      try {
      background.setImageDrawable(appContext.getBackground());
      } catch (Exception e) {
        background.setImageResource(R.drawable.velmevio_speaker_grill);
      }
      
		mReceiver = new CustomResultReceiver(new Handler());
		mReceiver.setReceiver(new CustomResultReceiver.Receiver() {

			@Override
			public void onReceiveResult(int resultCode, Bundle resultData) {
				// PanelDownloadService's result starts the panel rotation, but only while playing.
				// Otherwise it starts on the next play click.
				if (resultCode == Constants.PANEL_DOWNLOAD_SERVICE) {
					if (isPlaying) {
						callAdDisplayTask();
					}
				}
			}
		});

		// The receiver goes with the intent so the service can report back with
		// PANEL_DOWNLOAD_SERVICE.
		try {
			Intent intent = new Intent(getActivity(),
					PanelDownloadService.class);
			intent.putExtra("receiverTag", mReceiver);
			getActivity().startService(intent);
		} catch (Exception e) {
			Log.d("MainActivity", "Panel intent not started!");
			e.printStackTrace();
		}

		mAdUpdateHandler = new Handler();
		// Listed once, also when the view is created again; titles still reach the notification
		// while the view is away.
		PlayerService.removeMetadataUpdateListener(this);
		PlayerService.getInstance().addMetadataUpdateListener(this);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		
		if (firstStart) {
			// performClick runs the play toggle, so if the service is already playing at first
			// start, this stops it.
			playButton.performClick();
			firstStart = false;
		}
	}

	/**
	 * Shown only after an .xml playlist has loaded, since single streams have no tracks to step
	 * through.
	 */
	private void loadPlaylistControls() {

	  nextButton.setVisibility(View.VISIBLE);
	  nextButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        try{
          playerService.nextTrack();
        } catch (Exception e) {
          Log.d("PlayerFragment", "Next track failed");
        }
      }
    });
	  previousButton.setVisibility(View.VISIBLE);
	  previousButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        try{
          playerService.previousTrack();
        } catch (Exception e) {
          Log.d("PlayerFragment", "Next track failed");
        }
      }
    });
	  
  } 

	@Override
	public void onPause() {
	  super.onPause();
	  
		// Clearing the status listener first keeps the service from calling into a paused view.
		if (playerService != null) {
			playerService.setStatusChangedListener(null);
			getActivity().getApplicationContext().unbindService(
					playerServiceConnection);
		}
	}

	@Override
	public void onResume() {
	  super.onResume();
		mArtistAndAlbumName.requestFocus();

		Intent bindIntent = new Intent(getActivity(), PlayerService.class);
		// The service is started as well as bound, so it keeps running after onPause unbinds it.
		getActivity().getApplicationContext().startService(bindIntent); // We start it to keep it running
		getActivity().getApplicationContext().bindService(bindIntent, playerServiceConnection,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		firstStart = true;
		PlayerService.removeMetadataUpdateListener(this);

		if (adTimer != null) {
			adTimer.cancel();
			adTimer = null;
		}
		if (metadataTimer != null) {
			metadataTimer.cancel();
			metadataTimer = null;
		}
		try {
			if (aWifiLock != null && aWifiLock.isHeld()) {
				aWifiLock.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs once for each title the service reports; the fields it writes are read by onPostExecute
	 * and by the panel timer.
	 */
	private class ChangeMetadataTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				String metadata = params[0];
				Log.d("PlayerMetadata: ", "The metadata value is: " + metaData);

				String[] adValues;
				// Split before the short-title replacement, so adValues always holds the raw
				// title's parts.
				adValues = metadata.split(" - ");

				// A title of zero to two characters is replaced by the station name.
				if (metadata.length() <= 2) {
					metadata = currentStation.getName();
				}

				isBannerAd = false;
				if (metadata.contains("ad|main")) {

					if (adValues.length > 2) {
						// The third part is the banner URL; a trailing semicolon is removed before
						// a trailing quote, so "X';" becomes "X" but "X;'" becomes "X;".
						bannerAdUrl = adValues[2].trim();

						if (bannerAdUrl.endsWith(";")) {
							bannerAdUrl = bannerAdUrl.substring(0,
									bannerAdUrl.length() - 1);
						}
						if (bannerAdUrl.endsWith("'")) {
							bannerAdUrl = bannerAdUrl.substring(0,
									bannerAdUrl.length() - 1);
						}

						isBannerAd = true;
					}
					// Any title containing "ad|main" shows this message, whether or not it carried
					// a banner URL.
					metadata = "Please enjoy this message from our sponsors!";

				}

				if (!metadata.equals(mArtistAndAlbumName.getText())) {
					currentMetadata = metadata;
					metadataChanged = true;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Returns the field's value, which the onPostExecute parameter of the same name then
			// shadows.
			return isBannerAd;
		}

		@Override
		protected void onPostExecute(Boolean isBannerAd) {

			if (isBannerAd) {
				Log.d("android", "banner ads are playing");
				// Loads only when the URL differs from the page already shown, so a repeated ad
				// title does not reload the banner.
				if (isWebUrl(bannerAdUrl) && !bannerAdUrl.equals(bannerAdWebview.getUrl())) {
					bannerAdWebview.loadUrl(bannerAdUrl);
				}
				bannerAdWebview.setBackgroundColor(Color.TRANSPARENT);
				bannerAdWebview.setVisibility(View.VISIBLE);
				bannerAdWebview.setOnClickListener(bannerAdClickListener);
				// The banner replaces the panels only for an http or https URL without
				// "CLIENTSIDE"; otherwise the web view is hidden and the panels stay.
				if (bannerAdUrl != null && !bannerAdUrl.equals("") && !bannerAdUrl.contains("CLIENTSIDE")
						&& isWebUrl(bannerAdUrl)) {
					adFront.setVisibility(View.GONE);
					adBack.setVisibility(View.GONE);
				} else {
					bannerAdWebview.setVisibility(View.GONE);
				}
			} else {
				bannerAdWebview.setVisibility(View.GONE);
			}

			if (metadataChanged) {
				mArtistAndAlbumName.setText(currentMetadata);
				activityContext.displayNotification(currentMetadata);
				metadataChanged = false;
			}
			metadataChanged = false;

			isBannerAd = false;
		
			// If playback stopped while the task ran, this puts back the prompt, drops the
			// notification and stops the metadata timer.
			if (!isPlaying) {
				mArtistAndAlbumName.setText("Press Play to Listen");
				activityContext.cancelNotification();
				if (metadataTimer != null) {
					metadataTimer.cancel();
					metadataTimer = null;
				}
			}
		}
	}


	/**
	 * True only when the scheme is http or https, in any case; null or schemeless input gives
	 * false.
	 */
	private static boolean isWebUrl(String url) {
		if (url == null) {
			return false;
		}
		String scheme = Uri.parse(url).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	private void playUrl(String url) {
		try {
			WifiManager manager = (WifiManager) appContext
					.getSystemService(Context.WIFI_SERVICE);
			// Each call creates and acquires a new lock and stores it in aWifiLock, after releasing
			// one still held. The play click listener releases the one stored there.
			if (aWifiLock != null && aWifiLock.isHeld()) {
				aWifiLock.release();
			}
			aWifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL,
					appContext.getPackageName() + " Lock");
			aWifiLock.acquire();

			mArtistAndAlbumName.setText("Contacting Media...");

			isPlaying = true;

			// A URL ending in ".xml" is treated as a playlist, and the stop icon appears only
			// after it downloads.
			if (url.endsWith(".xml")) {
				loadPlaylist(url);
			} else {
				playerService.play(url);
				this.playButton.setImageResource(R.drawable.av_stop);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Downloads an .xml playlist and plays its entries
	private void loadPlaylist (String url) {
		
		DownloadPlaylistTask downloadTask = new PlayerFragmentDownloadPlaylistTask();

		downloadTask.executeOnExecutor(
		  AsyncTask.THREAD_POOL_EXECUTOR, 
		  url);

	}
	
	private class PlayerFragmentDownloadPlaylistTask extends DownloadPlaylistTask {
	  @Override
    protected void onPostExecute(ArrayList<String> result) {
	    // isAdded() keeps a late download from touching the views of a detached fragment.
	    if (result != null && isAdded()) {
	      try {
	        playerService.play(result);
	        playButton.setImageResource(R.drawable.av_stop);
	        loadPlaylistControls();
	      } catch (Exception e) {
	        e.printStackTrace();
	      }
	    }
	  }
	  
	}

	/**
	 * Does nothing while adTimer exists, so both the play click and the download receiver can call
	 * it without adding a second timer. If there are no panels, it returns before creating the
	 * timer, so a later call can try again.
	 */
	public void callAdDisplayTask() {
		try {
			if (adTimer == null) {
				downloadImageTask = new DownloadImageTask();
				if (appContext.getPanels() != null) {
					for (PanelBean panel : appContext.getPanels()) {
						downloadUrl.add(panel.getItem());
					}
					downloadImageTask.execute(new ImageView[] {});
				} else
					return;

				adTimer = new Timer();
				doAsynchronousTask = new TimerTask() {

					@Override
					public void run() {
						// TimerTask runs on the timer thread, so view changes are posted to the
						// handler created in onCreateView.
						mAdUpdateHandler.post(new Runnable() {
							@Override
							public void run() {
								// While a banner ad is active, the panels stay as they are, but
								// the switch below still flips.
								if (!isBannerAd) {
									bannerAdWebview.setVisibility(View.GONE);

									if (panelAdSwitch) {
										// adBack needs at least one image and adFront at least
										// two, so with a single image only adBack is ever made
										// visible.
										if (panelImages.size() > 0){
										  adBack.setVisibility(View.VISIBLE);
										}
										adFront.setVisibility(View.GONE);
										setNextAdImage(adBack);
									} else {
										if (panelImages.size() > 1){
										  adFront.setVisibility(View.VISIBLE);
										}
										setNextAdImage(adFront);
										adBack.setVisibility(View.GONE);
									}
								}
								panelAdSwitch = panelAdSwitch ? false : true;
							}
						});
					}
				};

				// The first tick comes ten seconds after play, then one every ten seconds.
				adTimer.scheduleAtFixedRate(doAsynchronousTask, 10000, 10000);
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Shows the image after the one shown, wrapping after the last, so currentPanel is always the
	 * index of the image on screen and a tap opens that panel's link.
	 */
	private void setNextAdImage(ImageView currentAd) {

		if (!panelImages.isEmpty()) {
			// With three images and currentPanel 2, (2 + 1) % 3 gives 0, wrapping to the first
			// image.
			currentPanel = (currentPanel + 1) % panelImages.size();
			currentAd.setImageBitmap(panelImages.get(currentPanel));
		}

	}

	/**
	 * Downloads the URLs one after another in downloadUrl order and puts the first image on adBack
	 * once finished.
	 */
	public class DownloadImageTask extends AsyncTask<ImageView, Void, Bitmap> {
		ImageView imageView = null;

		@Override
		protected Bitmap doInBackground(ImageView... imageViews) {
			if (appContext.getPanels() != null) {
				// Download every panel image
				for (int ii = 0; ii < downloadUrl.size(); ii++) {
					panelImages.add(download_Image(downloadUrl.get(ii)));
				}

				// Returns the first image, which is null if that download failed.
				return panelImages.isEmpty() ? null : panelImages.get(0);
			} else
				return null;

		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null)
				adBack.setImageBitmap(result);
		}

		/**
		 * Returns null on an IOException; a decoded image is also stored in adBitmap.
		 */
		private Bitmap download_Image(String src) {
			InputStream input = null;
			try {
				URL url = new URL(src);
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.setDoInput(true);
				connection.connect();
				input = connection.getInputStream();
				adBitmap = BitmapFactory.decodeStream(input);
				return adBitmap;

			} catch (IOException e) {
				e.printStackTrace();
				Log.e("Exception", e.getMessage());
				return null;
			} finally {
				if (input != null)
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}
	}

	private ServiceConnection playerServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast needs PlayerService to return its PlayerBinder from onBind.
			PlayerService.PlayerBinder binder = (PlayerService.PlayerBinder) service;
			playerService = binder.getService();
			playButton.setEnabled(true);
			playerService.setStatusChangedListener(statusChangedListener);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
		}
	};
		
	private PlayerService.OnStatusChangedListener statusChangedListener = new PlayerService.OnStatusChangedListener() {
		@Override
		public void OnStatusChanged(boolean isPlaying) {
			playButton.setBackgroundResource(isPlaying ? R.drawable.av_pause : R.drawable.av_play);
			playButton.setEnabled(true);
			// Shows the station code while playing and a prompt otherwise.
			String nowPlayingText = isPlaying ? currentStation.getCode() : "press play";
			nowPlaying.setText(nowPlayingText);
		}
	};
	
	private OnClickListener playClickListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Always plays the station's first URL; an empty URL list throws here.
			currentUrl = currentStation.getUrls().get(0).getUrl();

			if (playerService.isPlaying()) {
				// The lock taken in playUrl is released before stopping, so Wi-Fi is not held
				// while idle.
				if (aWifiLock != null && aWifiLock.isHeld()) {
					aWifiLock.release();
				}
				
				playerService.stop();
				isPlaying = false;
				playButton.setImageResource(R.drawable.av_play);
				mArtistAndAlbumName.setText("Press Play to Listen");
				activityContext.cancelNotification();
			} else {
				playUrl(currentUrl);
				callAdDisplayTask();
			}
		}
	};
	
	private OnClickListener bannerAdClickListener = new OnClickListener() {
    @Override
    public void onClick(View paramView) {
        String clickUrl = bannerAdUrl;
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        // Opens the last parsed banner URL with ACTION_VIEW.
        Uri website = Uri.parse(clickUrl);
        browserIntent.setData(website);
        startActivity(browserIntent);
    }    
};

	private OnClickListener panelAdClickListener = new OnClickListener() {
		@Override
		public void onClick(View paramView) {
			String clickUrl = "";

			try {
				// If currentPanel is outside the panel list, the link is taken from index 1 or 0,
				// chosen by the current switch state; 0 when there is a single panel.
				clickUrl = appContext.getPanels().get(currentPanel)
						.getLink().trim();
			} catch (Exception e) {
				clickUrl = appContext.getPanels()
						.get(panelAdSwitch && appContext.getPanels().size() > 1 ? 1 : 0).getLink().trim();
			}

			Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			Uri website = Uri.parse(clickUrl);
			// Sent as text/html in the BROWSABLE category, so a browser handles the panel link.
			browserIntent.setDataAndType(website, "text/html");
			browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);

			startActivity(browserIntent);
		}
	};

	@Override
	public void onMetadataChanged(String metadata) {
		// Each update gets a new task on the thread pool, so tasks for quick successive titles can
		// run at the same time.
		adSwitchTask = new ChangeMetadataTask();
		adSwitchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				metadata);
	}


}
