/*
 * Hosts the radio app's main screen. It loads the current station from the shared RadioLight
 * singleton, applies that station's colour theme and background, and builds one action-bar tab and
 * one ViewPager page per configured view, keeping the two in step. A sliding drawer lists the
 * stations plus an Options row; picking a station stops playback, runs GatewayDownloadService and
 * restarts the activity once its result arrives. Start-up also launches the RSS and podcast
 * download services, a background check that refreshes config.xml when the server's Last-Modified
 * time changes, and a call listener that stops playback when the phone rings.
 */
package com.elmeza.radiolight;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velmevio.kcezfm.R;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

public class MainActivity extends SherlockFragmentActivity implements ActionBar.TabListener{

    public enum RowType {
        LIST_ITEM, HEADER_ITEM
    }

    StationManager stationManager;
    RadioLight appContext;
    /**
     * Views of the current station, in tab and page order; the pager adapter's constructor
     * reassigns it from the same station.
     */
    List<View> fragments;
    /**
     * Index of the page last selected by swiping; written by the page-change listener.
     */
    int currentPosition;
    List<Station> stations;
    PagerAdapter mainAdapter;
    private BitmapDrawable background;
    /**
     * Drawer row labels: each station's name followed by a final "Options" row, or just "Options"
     * when there is a single station.
     */
    private String[] stationNames;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mTitle;
    private CharSequence mDrawerTitle;
    private PlayerService playerService;
    private ListView mDrawerList;
    private PhoneStateListener phoneStateListener;
    ViewPager mPager;
    ActionBar mActionBar;
    ActionBar.Tab tab;
    ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Get the application context
        appContext = RadioLight.getInstance();
        stationManager = appContext.getStationManager();
        stations = stationManager.getStations();

        String theme = appContext.getCurrentStation().getTheme();
        appContext.setCurrentTheme(theme);

        try {
            // Uses the second entry of the station's image list as an asset path and decodes it
            // downsampled; if the asset cannot be opened, the bundled splash drawable is used
            // instead.
            background = new BitmapDrawable(getResources(), decodeFile(getAssets().open(appContext.getCurrentStation().getImages().get(1).getImage())));
        } catch (IOException e) {
            //ToDo handle background image not found
            background = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.splash));
            e.printStackTrace();
        }
        // Set the current background image as the default
        appContext.setBackground(background);

        // Keep a reference to the playerService
        playerService = appContext.getPlayerService();

        //Start update check
        ModifiedCheck modifiedCheck= new ModifiedCheck();
        // Starts the config.xml freshness check on a background thread, so the network request
        // stays off the UI thread.
        modifiedCheck.execute(new URL[1]);
        
        // setTheme has to run before setContentView so the inflated layout picks up the station's
        // style; a theme name not listed here leaves the activity's default theme in place.
        if(theme.equals("Blue")){
        	setTheme(R.style.Theme_Blue);
        } else if(theme.equals("Red")){
        	setTheme(R.style.Theme_Red);
        } else if(theme.equals("Orange")){
        	setTheme(R.style.Theme_Orange);
        } else if(theme.equals("Golden")){
        	setTheme(R.style.Theme_Golden);
        } else if(theme.equals("Purple")){
        	setTheme(R.style.Theme_Purple);
        } else if(theme.equals("White")){
        	setTheme(R.style.Theme_White);
        } else if(theme.equals("Green")){
        	setTheme(R.style.Theme_Green);
        }
        
        setContentView(R.layout.activity_main);
        mTitle = mDrawerTitle = getTitle();
        // This view list drives both the tabs and the pager pages, so their indexes match.
        fragments = appContext.currentStation.getViews();

        // Set all the names of the stations below the current station
        if (stations.size() > 1) {

            // Set a length for the string to accomodate all the stations plus 1 for options
            stationNames = new String[stations.size() + 1];

            // Set the first item for each station name
            for (int i = 0; i < stations.size(); i++) {

                // Row i is station i, so drawer positions below stations.size() map directly to
                // station indexes. Example: three stations give an array of four, names at 0 to 2
                // and "Options" at 3.
                stationNames[i] = stations.get(i).getName();
                stationNames[stations.size()] = "Options";

            }

        } else {

            // With only one station no station rows are shown; the drawer holds just the Options
            // row, which opens the preferences screen.
            stationNames = new String[1];
            stationNames[0] = "Options";

        }

        // Start the service messaging
        try {

            // The RSS and podcast downloads are started in separate try blocks, so a failure
            // starting one neither prevents the other nor aborts onCreate.
            final Intent rssIntent = new Intent(this, RSSDownloadService.class);
            startService(rssIntent);

        } catch (final Exception e) {

            Log.d("MainActivity", "RSS intent not started!");
            e.printStackTrace();

        }
        
        try {

            final Intent podcastIntent = new Intent(this, PodcastDownloadService.class);
            startService(podcastIntent);

        } catch (final Exception e) {

            Log.d("MainActivity", "Podcast intent not started!");
            e.printStackTrace();

        }

        // Listen for significant phone states
        phoneStateListener = new PhoneStateListener() {

            @Override
            public void onCallStateChanged(final int state, final String incomingNumber) {

                // Playback is stopped as soon as an incoming call rings; nothing here restarts it
                // when the call ends.
                if (state == TelephonyManager.CALL_STATE_RINGING) {

                    playerService.stop();

                }

                super.onCallStateChanged(state, incomingNumber);

            }

        };

        // Set the listener to the telephony manager
        try {

            // Registration is guarded and any exception is only logged, so the rest of the screen
            // is still set up when the listener cannot be attached.
            final TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

            if (mgr != null) {

                mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

            }

        } catch (final Exception e) {

            e.printStackTrace();

        }

        // Configure the sliding drawer
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        // The adapter reads stationNames, so that array must be filled before this line.
        mDrawerList.setAdapter(new SlidingDrawerAdapter(this, R.layout.drawer_list_item));
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
        mDrawerLayout, /* DrawerLayout object */
        R.drawable.ic_drawer, /* nav drawer image to replace 'Up' caret */
        R.string.pref_drawer_open, /* "open drawer" description for accessibility */
        R.string.pref_drawer_close /* "close drawer" description for accessibility */
        ) {

            // While the drawer is open the action bar shows mDrawerTitle, and after closing it
            // shows mTitle; both hold the activity title captured after setContentView.
            public void onDrawerClosed(android.view.View view) {

                getSupportActionBar().setTitle(mTitle);

            }

            public void onDrawerOpened(android.view.View drawerView) {

                getSupportActionBar().setTitle(mDrawerTitle);

            }

        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // The adapter's constructor also reloads appContext and fragments from the current
        // station.
        PagerAdapter adapter = new RadioLightPlayerAdapter(getSupportFragmentManager(), this);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);

        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        getSupportActionBar().setTitle(appContext.currentStation.getName());

        // Swiping pages selects the matching tab, and selecting a tab moves the pager in
        // onTabSelected, so both stay on the same index.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                currentPosition = position;
                getSupportActionBar().setSelectedNavigationItem(position);

            }

        });

        setSupportProgressBarVisibility(true);

        // Create a new action bar tab for each view
        for (int i = 0; i < fragments.size(); i++) {

            ActionBar.Tab tab = getSupportActionBar().newTab();
            tab.setText("" + fragments.get(i).getTitle());
            tab.setTabListener(this);
            getSupportActionBar().addTab(tab);

        }

    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

        // Because tab positions equal page indexes, the position is used directly as the pager
        // item.
        int position = tab.getPosition();
        pager.setCurrentItem(position);

    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

        // Reselecting a tab moves the pager back to that tab's page, in the same way as a first
        // selection.
        int position = tab.getPosition();
        pager.setCurrentItem(position);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Toggle the drawer from the app icon
        if (item.getItemId() == android.R.id.home) {

            if (mDrawerLayout.isDrawerOpen(mDrawerList)) {

                mDrawerLayout.closeDrawer(mDrawerList);

            } else {

                mDrawerLayout.openDrawer(mDrawerList);

            }

        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Test whether the menu should be opened
        boolean open = false;

        if (keyCode == KeyEvent.KEYCODE_MENU) {

            if (mDrawerLayout.isDrawerOpen(mDrawerList)) {

                mDrawerLayout.closeDrawer(mDrawerList);

            } else {

                mDrawerLayout.openDrawer(mDrawerList);

            }

            open = true;

        } else if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (mDrawerLayout.isDrawerOpen(mDrawerList)) {

                mDrawerLayout.closeDrawer(mDrawerList);

            } else {

                // Looks up the fragment for the current page by a tag built from the pager index;
                // if nothing is registered under that tag, both instanceof checks fail and the
                // activity simply finishes.
                Fragment myFragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getCurrentItem());

                // Info and web pages get the first chance to consume back; the activity finishes
                // only when the current page's handler returns false.
                if(myFragment instanceof InfoViewFragment) {
                    if(((InfoViewFragment) myFragment).onKeyDown(keyCode, event)) {
                        return true;
                    }
                }


                if(myFragment instanceof WebFragment) {
                    if (((WebFragment) myFragment).onKeyDown(keyCode, event)) {
                        return true;
                    }

                }
                finish();

            }

        }

        return open;
    }

    // Helper function to get the current playerService
    public PlayerService getPlayerService() {

        return playerService;

    }

    @Override
    public void onResume() {

        super.onResume();

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Any exception from stopping the player, including a missing player service, is swallowed
        // so teardown continues and the notification is still removed.
        try {

            playerService.stop();

        } catch (Exception e) {

        }

        cancelNotification();

        final TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

    }

    /* Show ongoing notification when playing */
    @SuppressLint("NewApi")
    public void displayNotification(String trackName) {

        // Tapping the notification opens MainActivity, using request code 0 and no PendingIntent
        // flags.
        final Intent intent = new Intent(this, MainActivity.class);
        final PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);

        // The app icon is scaled to 128 by 128 pixels without filtering to serve as the large
        // icon.
        final Bitmap icon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon), 128, 128, false);

        final Notification noti = new NotificationCompat.Builder(this).setContentTitle("Now Playing " + appContext.getCurrentStation().getName()).setContentText(trackName).setSmallIcon(R.drawable.icon).setLargeIcon(icon).setContentIntent(pIntent).build();

        // Raise the notification's priority
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

            noti.flags = Notification.FLAG_HIGH_PRIORITY;

        } else {

            noti.priority = Notification.PRIORITY_HIGH;

        }

        final NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Id 1 is shared with cancelNotification, so each call replaces the previous notification
        // instead of adding another.
        notificationManager.notify(1, noti);

    }

    public void cancelNotification() {

        final NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(1);

    }

    /**
     * Two-pass decode: the first pass reads only the image bounds, and the second decodes with a
     * power-of-two sample size chosen so both sides stay at least REQUIRED_SIZE pixels. The stream
     * is read twice from a mark, then closed.
     */
    private Bitmap decodeFile(InputStream stream) throws IOException {

        stream = new BufferedInputStream(stream);
        stream.mark(Integer.MAX_VALUE);
        // Decode image size
        final BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(stream, null, o);

        // The new size we want to scale to
        final int REQUIRED_SIZE = 250;

        // Find the correct scale value. It should be the power of 2.
        int scale = 1;
        // Doubles scale while halving once more would still leave both sides at least 250.
        // Example: a 1000 by 800 image passes with scale 1 (500 and 400), so scale becomes 2; then
        // 250 passes but 200 fails, so it decodes at 500 by 400. An image under 500 on either side
        // keeps scale 1.
        while (true) {

            if (o.outWidth / scale / 2 >= REQUIRED_SIZE && o.outHeight / scale / 2 >= REQUIRED_SIZE) {

                scale *= 2;

            } else {

                break;

            }

        }

        // Decode with inSampleSize
        final BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        stream.reset();
        final Bitmap bitmap = BitmapFactory.decodeStream(stream, null, o2);
        stream.close();
        return bitmap;

    }

    /**
     * Handles drawer taps and also receives GatewayDownloadService's completion result, which
     * triggers the station switch.
     */
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener, CustomResultReceiver.Receiver {

        private CustomResultReceiver mReceiver;

        @Override
        public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {

            // A row switches station only when there are several stations; the Options row (index
            // stations.size()), and every row in the single-station case, open the preferences
            // screen.
            if (position < stations.size() && stations.size() > 1) {

                // Set the new station as selected
                playerService.stop();
                // Playback stops and the new station is stored before the gateway download starts,
                // so code that reads the current station from here on sees the new one.
                appContext.setCurrentStation(stations.get(position));

                // Create a new result receiver to find out when the GatewayService has finished
                mReceiver = new CustomResultReceiver(new Handler());
                mReceiver.setReceiver(this);

                // Start the gateway service
                try {

                    final Intent gatewayIntent = new Intent(MainActivity.this, GatewayDownloadService.class);
                    gatewayIntent.putExtra("receiverTag", mReceiver);
                    startService(gatewayIntent);

                } catch (final Exception e) {

                    Log.d("MainActivity", "Gateway intent failed!");
                    // If the service cannot be started, no result will arrive, so the switch
                    // happens immediately.
                    switchToNewStation();

                }

            } else {

                // The settings activity
                final Intent intent = new Intent(MainActivity.this, PreferenceActivity.class);
                startActivity(intent);

            }

        }

        // Handle switching to a new station
        private void switchToNewStation() {

            // Start a new gateway ad if available
            if (appContext.gateway != null && !"".equals(appContext.gateway.videoUrl)) {

                final Intent intent = new Intent(MainActivity.this, GatewayAd.class);
                finish();
                startActivity(intent);

            } else {

                // Restart the activity so it uses the new station
                finish();

                // The original intent is relaunched after a 1.5 second pause, posted so the main
                // thread is not blocked meanwhile.
                Log.d("MainActivity", "Relaunching in 1500ms...");
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        startActivity(getIntent());

                    }

                }, 1500L);

            }

        }

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {

            // Stops playback again through the PlayerService singleton before switching; the
            // result code and data are not examined.
            PlayerService.getInstance().stop();
            switchToNewStation();

        }

    }

    /**
     * Background task that only calls updateConfig with the current station's remote config URL;
     * its result is always null.
     */
    private class ModifiedCheck extends AsyncTask<URL, Integer, Long>{
        @Override

        protected Long doInBackground(URL... params) {
            Log.d("updateConfig", "config.xml update is starting");
            String downloadUrl = stationManager.getCurrentStation().getRemoteConfig();

            updateConfig(downloadUrl);

            return null;
        }
        protected void onPostExecute(Long result) {
        }
    }

    /**
     * Builds one page per view of the current station, choosing the fragment class from the view's
     * type string.
     */
    class RadioLightPlayerAdapter extends CustomFragmentPagerAdapter {

        FragmentManager fm;

        public RadioLightPlayerAdapter(android.support.v4.app.FragmentManager fm, MainActivity mainActivity) {
            super(fm);
            // Reassigns the activity's appContext and fragments fields, so the pages and the tabs
            // come from the same station's views.
            appContext = RadioLight.getInstance();
            fragments = appContext.getCurrentStation().getViews();

        }

        @Override
        public SherlockFragment getItem(int i) {

        /* make a new fragment based on the passed position and display it */
            SherlockFragment thisFragment;

            if(fragments.get(i).getType().equals("PlayerDetail")){
                thisFragment = new PlayerFragment();
            }
            else if(fragments.get(i).getType().equals("InfoDetail")){
                // Info pages get their URL through the app context, not through fragment
                // arguments; the other URL-based pages receive it in a Bundle under their own key.
                appContext.setCurrentURL(fragments.get(i).getUrl());
                thisFragment = new InfoViewFragment();
            }
            else if(fragments.get(i).getType().equals("ScheduleList")){
                Bundle data = new Bundle();
                data.putString("scheduleUrl", fragments.get(i).getUrl().getUrl());

                thisFragment = new ScheduleFragment();
                thisFragment.setArguments(data);
            }
            else if(fragments.get(i).getType().equals("WebDetail")){
                Bundle data = new Bundle();
                data.putString("weburl", fragments.get(i).getUrl().getUrl());

                thisFragment = new WebFragment();
                thisFragment.setArguments(data);
            }
            else if(fragments.get(i).getType().equals("AlarmDetail")){
                thisFragment = new AlarmClockActivity();
            }
            else if(fragments.get(i).getType().equals("PodcastDetail")){
                Bundle data = new Bundle();

                data.putString("podcastUrl", fragments.get(i).getUrl().getUrl());

                thisFragment = new PodcastListFragment();
                thisFragment.setArguments(data);
            }
            else{
                //default case missing/wrong type in config.xml
                thisFragment = new InfoViewFragment();
            }

            return thisFragment;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    /**
     * Drawer list adapter over stationNames; each row shows a name and, while several stations
     * exist, a description looked up by position.
     */
    class SlidingDrawerAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        ScheduleFragment context;

        public SlidingDrawerAdapter(MainActivity activity,
                                    int drawerListItem) {
            inflater = activity.getLayoutInflater();
        }

        @Override
        public int getCount() {
            return stationNames.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public android.view.View getView(int position, android.view.View convertView, ViewGroup parent) {

            // A fresh row is inflated on every call; convertView is not reused.
            android.view.View view = inflater.inflate(R.layout.drawer_list_item, parent, false);
            // The last row gets the "Options" header and the first row the "Stations" header. With
            // a single station both conditions point at row 0, and the first check gives it the
            // Options header.
            if(position == (stationNames.length - 1)) {
                TextView headerTitle = (TextView)view.findViewById(R.id.drawerHeaderText);
                headerTitle.setText("Options");
                headerTitle.setVisibility(android.view.View.VISIBLE);
            }else if(position == 0){
                TextView headerTitle = (TextView)view.findViewById(R.id.drawerHeaderText);
                headerTitle.setText("Stations");
                headerTitle.setVisibility(android.view.View.VISIBLE);
            }

            final DrawerHolder holder = new DrawerHolder();
            holder.drawerTitle = (TextView) view.findViewById(R.id.drawerMainText);
            holder.drawerTitle.setText(stationNames[position]);

            holder.drawerSubtitle = (TextView) view.findViewById(R.id.drawerSubText);
            try {

                // Any exception raised while looking up the description hides the subtitle instead
                // of failing the row.
                if (stations.size() > 1) {

                    holder.drawerSubtitle.setText(stationManager.getStation(position).getDescription());

                } else {

                    holder.drawerSubtitle.setVisibility(android.view.View.GONE);

                }
            } catch (Exception e){
                // Hide the description when it can't be looked up
                holder.drawerSubtitle.setVisibility(android.view.View.GONE);
            }


            view.setTag(holder);

            return view;
        }

        private class DrawerHolder {
            public TextView drawerTitle;
            public TextView drawerSubtitle;
        }

    }

    /**
     * Downloads the remote config only when its Last-Modified time differs from the one saved
     * after the previous download, and stores it as config.xml in the app's files directory.
     */
    public void updateConfig(String downloadUrl) {
        try {
            File file;
            InputStream is = null;
            URL url;
            FileOutputStream outstream = null;
            URLConnection uconn = null;
            long configLastModified;
            String filename = "config.xml";
            url = new URL(downloadUrl);
            file = new File(getFilesDir().getAbsolutePath() + "/" + filename);
            uconn = url.openConnection();

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            // Example: the first run finds the default 0; a server that sends no Last-Modified
            // header also reports 0, so nothing is downloaded. Any other reported value triggers
            // the download and is then saved.
            configLastModified = prefs.getLong("lastModified", 0);
            long remoteModified = uconn.getLastModified();
            if (remoteModified != configLastModified) {
                is = uconn.getInputStream();
                BufferedInputStream bstream = new BufferedInputStream(is);
                ByteArrayBuffer baf = new ByteArrayBuffer(5000);
                int current;
                // The whole body is read byte by byte into a growable buffer, with an initial
                // capacity of 5000, before the file is opened, so the existing file is overwritten
                // only after the download has finished.
                try {
                    while ((current = bstream.read()) != -1) {
                        baf.append(current);
                    }
                } finally {
                    bstream.close();
                }
                outstream = new FileOutputStream(file);
                try {
                    outstream.write(baf.toByteArray());
                    outstream.flush();
                } finally {
                    outstream.close();
                }
                int dotindex = filename.lastIndexOf('.');
                String basename = null;
                if (dotindex >= 0) {
                    basename = filename.substring(0, dotindex);
                }
                // The timestamp is saved only after the file write succeeded; an earlier
                // IOException skips it, so the next check downloads again.
                prefs.edit().putLong("lastModified", remoteModified).commit();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
