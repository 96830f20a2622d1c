/*
 * Shows the current station's info page in a WebView, with theme-coloured buttons that open phone
 * and email contacts. onCreateView inflates the layout and picks up any saved site. onStart binds
 * the views, then loads either inline HTML built from the station's info text or a bundled asset
 * page, and wires the contact buttons to dial and send intents. The site field links these steps:
 * it is set only when an asset page is loaded, written in onSaveInstanceState and reused after a
 * restore. onKeyDown steps back through WebView history, and onDestroy releases the WebView.
 */
package com.elmeza.radiolight;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.velmevio.kcezfm.R;
import com.actionbarsherlock.app.SherlockFragment;

import java.util.List;

public class InfoViewFragment extends SherlockFragment {

	RadioLight appContext;
	WebView webview;
	ImageView backgroundLayout;
	LinearLayout typeLayout, linksLayout;
	ViewStub infoViewStub;
	ProgressBar progressBar;
	/**
	 * Index 0 to 2 are the reusable link buttons, 3 is website, 4 is phone and 5 is email; onStart
	 * assigns only these six slots.
	 */
	Button[] buttons=new Button[10];
	/**
	 * Stays null when inline HTML is shown, so a restore rebuilds that HTML rather than loading a
	 * URL.
	 */
	String site;
	List<Contact> num, email;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Keeps a restored site, which onStart loads into the new WebView.
		if(savedInstanceState != null) site = savedInstanceState.getString("Site");
		return inflater.inflate(R.layout.info_view, container, false);
		
	}
	
	@SuppressLint("NewApi")
	public void onStart() {
		
		super.onStart();
		
		// Once inflated, a ViewStub is replaced in the hierarchy, so a later onStart finds null
		// here and skips a second inflate.
		infoViewStub = (ViewStub) getView().findViewById(R.id.infoViewStub);
		if(infoViewStub != null) infoViewStub.inflate();
		
		appContext = RadioLight.getInstance();
		webview = (WebView) getView().findViewById(R.id.about_webview);
		buttons[0] = (Button) getView().findViewById(R.id.buttonLink1);
		buttons[1] = (Button) getView().findViewById(R.id.buttonLink2);
		buttons[2] = (Button) getView().findViewById(R.id.buttonLink3);
		buttons[3] = (Button) getView().findViewById(R.id.buttonWebsite);
		buttons[4] = (Button) getView().findViewById(R.id.buttonPhone);
		buttons[5] = (Button) getView().findViewById(R.id.buttonEmail);
		
		String theme = appContext.getCurrentTheme();
		int res = R.drawable.button_background_blue;
		boolean yellow = false;
		
		// Unmatched themes keep the blue default; for example "White" picks the white background
		// and sets yellow, so all six buttons get black text.
		if(theme.equals("Red"))			res = R.drawable.button_background_red;
		else if(theme.equals("Purple")) res = R.drawable.button_background_purple;
		else if(theme.equals("Orange"))  res = R.drawable.button_background_orange;
		else if(theme.equals("Yellow")) {res = R.drawable.button_background_yellow; yellow = true;}
		else if(theme.equals("White")) {res = R.drawable.button_background_white; yellow = true;}
		else if(theme.equals("Golden")) {res = R.drawable.button_background_golden; yellow = true;}
		else if(theme.equals("Green")) res = R.drawable.button_background_green;
		for(int i=0; i<6; i++) {
			buttons[i].setBackgroundResource(res);
			if(yellow) buttons[i].setTextColor(Color.BLACK);
		}
		backgroundLayout = (ImageView) getView().findViewById(R.id.background_image_view);
		typeLayout = (LinearLayout) getView().findViewById(R.id.typeLayout);
		linksLayout = (LinearLayout) getView().findViewById(R.id.linksLayout);
		progressBar = (ProgressBar) getView().findViewById(R.id.progress);
		
		backgroundLayout.setImageDrawable(appContext.getBackground());
		
	    typeLayout.setVisibility(View.GONE);
	    linksLayout.setVisibility(View.GONE);
	    
	    appContext.currentFragmentId = this.getId();

        webview.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	
            	// Returning true tells the WebView the URL was handled here (mailto), while false
            	// lets loading go ahead.
            	boolean ret = true;
            	webview.setBackgroundColor(Color.TRANSPARENT);
            	typeLayout.setVisibility(View.GONE);
            	linksLayout.setVisibility(View.GONE);

				if (url.startsWith("mailto:")) {
					// For example "mailto: info@x" becomes "info@x" after the prefix is removed
					// and the result trimmed.
					String emailAddress = url.replaceFirst("mailto:", "").trim();
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("plain/text").putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });
					startActivity(Intent.createChooser(intent, "Send email..."));
					
				} else {
            	
	            	progressBar.setVisibility(View.VISIBLE);
	                view.loadUrl(url);
	                ret = false;
				}

            	return ret;
            }
            
            public void onPageFinished(WebView view, String url) {
            	
            	progressBar.setVisibility(View.GONE);
            	// The type row shows only on the first page of the history and hides once the user
            	// has followed a link.
            	if(!webview.canGoBack()) {
            		
                	typeLayout.setVisibility(View.VISIBLE);
            		
            	} else {
            		
                	typeLayout.setVisibility(View.GONE);
                	
            	}
            }
        });

        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setSupportZoom(false);
        webview.getSettings().setJavaScriptEnabled(true);
        
        webview.setWebChromeClient(new WebChromeClient() {
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
            {
                Log.d("alert", message);
                result.confirm();
                return true;
            };
        });

        // With no site yet, inline info text takes priority; the bundled asset page is used only
        // when that text is empty.
        if(site == null) {
        	String infoText = appContext.getCurrentStation().getInfoFileString();
        	if(!"".equals(infoText)) {
                String text = "<html><head>" +
						"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" +
						"<meta name=\"viewport\" content=\"width=device-width; user-scalable = yes\" />" +
                		"<style> body{ background:none transparent; color:#fff; font-family:helvetica; font-size:14px; margin:24px; } h2 {font-size:24px} a { color:#fff; } </style>" +
        				"</head><body><script> document.ontouchmove = function(event) { if (document.body.scrollHeight == document.body.clientHeight) event.preventDefault(); } </script> <h2> " + 
						appContext.getCurrentStation().getName() + "</h2><p style=\"margin-top:15px;\">" + 
        				infoText + 
						"<br/><br/> This app is powered by <a href=\"http://www.acmeaudio.example\">Acme Audio</a>.<br/>To find out about Acme Audio mobile apps contact: <a href=\"mailto:sales@acmeaudio.example\">sales@acmeaudio.example</a>.</p>" +
        		        "</body></html>";
        		webview.loadDataWithBaseURL("", text, "text/html", "UTF-8", "");
        		
        	} else {
            	site = "file:///android_asset/" + appContext.getCurrentStation().getInfoFilename() + ".html";
            	webview.loadUrl(site);
        	}
        } else if(webview.getUrl() == null) {
        	// A restored site, with a new WebView that has loaded nothing yet
        	webview.loadUrl(site);
        }
        
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        	// Before Jelly Bean, a black background with an alpha of 1 is used instead of fully
        	// transparent, leaving it almost invisible.
        	webview.setBackgroundColor(0x01000000);
        } else {
        	webview.setBackgroundColor(Color.TRANSPARENT);
        }
	    // Shown here regardless of which load path ran; onPageFinished may hide it again once
	    // navigation leaves the first page.
	    typeLayout.setVisibility(View.VISIBLE);
	    
	    buttons[3].setVisibility(View.GONE);
	    
	    // A contact button shows only when the station has at least one entry of that kind, so the
	    // loops below always have data.
	    if(appContext.getCurrentStation().getPhoneNumbers().size() == 0)
	    	buttons[4].setVisibility(View.GONE);
	    
	    if(appContext.currentStation.getEmails().size() == 0)
	    	buttons[5].setVisibility(View.GONE);
	    
		// Website
	    buttons[3].setOnClickListener(new View.OnClickListener() {
			public void onClick(View view){
				// Hiding buttons 1 and 2 first clears labels left by an earlier press; with one
				// contact, only buttons[0] ends up visible.
				buttons[1].setVisibility(View.GONE);
				buttons[2].setVisibility(View.GONE);
				linksLayout.setVisibility(View.VISIBLE);
       			site = appContext.getCurrentURL().getUrl();
			}
		});

		// Phone
	    buttons[4].setOnClickListener(new View.OnClickListener() {
			public void onClick(View view){
				buttons[1].setVisibility(View.GONE);
				buttons[2].setVisibility(View.GONE);
				linksLayout.setVisibility(View.VISIBLE);
				// Contacts are written into buttons[0..2], the link buttons, so at most 3 are shown.
				// Each press replaces the click listeners of those buttons.
				num = appContext.getCurrentStation().getPhoneNumbers();
				// With five numbers, buttons 0 to 2 get the first three; with two, buttons 0 and 1
				// are filled and button 2 stays hidden.
				for(int i=0; i<num.size() && i<3; i++)
				{
        			// The final local gives each listener its own contact; the loop index could
        			// not be captured.
        			final Contact currentPhoneNumber = num.get(i);
        			buttons[i].setText(currentPhoneNumber.getLabel());
      				buttons[i].setVisibility(View.VISIBLE);
        			buttons[i].setOnClickListener(new View.OnClickListener() {
                       public void onClick(View v) {
                          Intent intent = new Intent(Intent.ACTION_DIAL);
                          intent.setData(Uri.parse("tel:" + currentPhoneNumber.getValue()));
                          startActivity(intent);
                       }
                   });
				}
			}
		});
	 
		// Email
	    buttons[5].setOnClickListener(new View.OnClickListener() {
			public void onClick(View view){
				buttons[1].setVisibility(View.GONE);
				buttons[2].setVisibility(View.GONE);
				linksLayout.setVisibility(View.VISIBLE);
				// Same fill pattern as the phone button, but each link button opens an email
				// chooser instead of the dialer.
				email = appContext.currentStation.getEmails();
				for(int i=0; i<email.size() && i<3; i++)
				{
        			final Contact currentEmail = email.get(i);
        			buttons[i].setText(currentEmail.getLabel());
        			buttons[i].setVisibility(View.VISIBLE);
        			buttons[i].setOnClickListener(new View.OnClickListener() {
        				public void onClick(View view) {
        					Intent mailer = new Intent(Intent.ACTION_SEND);
        					String address = currentEmail.getValue();
        					mailer.setType("plain/text");
        					mailer.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
        					startActivity(Intent.createChooser(mailer, "Send email..."));
        				}
        			});
				}
			}
		});
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
	    if(keyCode == KeyEvent.KEYCODE_BACK) {
	    	
	        // Returning false at the start of history leaves the back key for the caller to
	        // handle, such as closing the fragment.
	        if(!webview.canGoBack()) {
	            return false;
	            
	        } else {
	            webview.goBack();
	            return true;
	        }
	        
	    }
	    
	    // Keys other than back are reported as consumed.
	    return true;
	}
    
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// May store null; onCreateView then leaves site null and onStart takes the inline-or-asset
		// path again.
		savedInstanceState.putString("Site", site);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		webview.invalidate();
		// Called after the fragment is destroyed; the WebView must not be used after this.
		webview.destroy();
	}
}
