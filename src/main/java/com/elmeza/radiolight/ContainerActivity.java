/*
 * Shows a splash screen, starts the panel and gateway download services, and after SPLASH_DELAY
 * moves on to the next screen. With more than one station it opens the station list. Otherwise it
 * opens the gateway ad or the main screen, depending on the gateway stored on the application at
 * that moment. Because GatewayDownloadService stores that gateway when it finishes, the ad is
 * shown only if a gateway with a non-empty video URL is already stored when the delay ends.
 */
package com.elmeza.radiolight;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velmevio.kcezfm.R;
import com.actionbarsherlock.app.SherlockActivity;

import java.util.List;
import java.util.TimerTask;

public class ContainerActivity extends SherlockActivity {
	private static final int SPLASH_DELAY = 2000;
	List<ScheduleEntryBean> xml;
	String adSite;
	TimerTask adDisplay;
	FrameLayout adLayout;
	RadioLight appContext;
	Station currStation;
	StationManager SM;
	boolean stationsLoaded;
	Runnable displayAd;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = RadioLight.getInstance();
	
			stationsLoaded=false;
			SM = appContext.getStationManager();
			currStation = SM.getCurrentStation();
			stationsLoaded = true;
			Handler handler = new Handler();
			
			// This local runnable is the one posted below; the field of the same name is never
			// assigned here.
			Runnable displayAd = new Runnable(){
					public void run(){ 
						
						try{
								// For example, with three stations the single-station ad choice is
								// skipped entirely.
								if(SM.size()>1){
									Intent intent = new Intent(ContainerActivity.this,StationViewActivity.class);
									startActivity(intent);
									finish();
								}else{
									// No gateway loaded, or an empty video URL, the Gateway
									// default, means no ad is shown.
									if (appContext.gateway != null && !"".equals(appContext.gateway.videoUrl)) {
											Intent intent = new Intent(ContainerActivity.this,GatewayAd.class);
											startActivity(intent);
										} else {
											Intent intent = new Intent(ContainerActivity.this,MainActivity.class);
											startActivity(intent);
										}
								// Runs after either the ad or the main screen is started, so the
								// splash never stays on the back stack.
								finish();
								getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						
								}
						}catch(Exception e){
							Log.d("","Stations didn't load!");
							e.printStackTrace();
						}
					}
				};
			// The runnable runs on this activity's main-thread looper 2000 ms later, after
			// onCreate has finished laying out the splash.
			handler.postDelayed(displayAd, SPLASH_DELAY);
			
			// Android requires window features to be requested before setContentView, or it
			// throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.splash);
			// Any failure starting the services is only logged, and the delayed navigation still
			// happens.
			try{
				Intent panelIntent = new Intent(this, PanelDownloadService.class);
				startService(panelIntent);
				
				Intent gatewayIntent = new Intent(this, GatewayDownloadService.class);
				startService(gatewayIntent);
			}
			catch(Exception e){
				Log.d("MainActivity","Gateway intent failed!");
			}
			
			
			ImageView splashIcon = (ImageView) findViewById(R.id.splashBackground);
			adLayout = (FrameLayout) findViewById(R.id.splashAdFrame);
			// The ad frame starts hidden; nothing in this activity shows it again.
			adLayout.setVisibility(View.GONE);
			
			// Alpha goes from 0 to 1 over 500 ms, slowing near the end.
			Animation fadeIn = new AlphaAnimation(0, 1);
			fadeIn.setInterpolator(new DecelerateInterpolator());
			fadeIn.setDuration(500);

			splashIcon.setAnimation(fadeIn);
			
			
	}		
}
