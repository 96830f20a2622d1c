/*
 * Activity that lists the stations loaded by StationManager. Tapping a station makes it the app's
 * current station and starts GatewayDownloadService with a receiver. When that service reports
 * back, onReceiveResult checks the app's gateway: a non-empty video URL opens GatewayAd, and
 * anything else opens MainActivity.
 */
package com.elmeza.radiolight;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velmevio.kcezfm.R;
import com.actionbarsherlock.app.SherlockListActivity;

import java.io.InputStream;
import java.util.List;

public class StationViewActivity extends SherlockListActivity implements CustomResultReceiver.Receiver {

    private StationAdapter adapter;
    /**
     * The same ArrayList object that StationManager.getStations returns, so changes made through
     * the manager show up here.
     */
    List<Station> stations;

    private RadioLight appContext;

    private CustomResultReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = RadioLight.getInstance();
        // The first call here loads the stations through StationManager if no manager exists yet.
        stations = appContext.getStationManager().getStations();
        // Window features must be requested before setContentView.
        this.requestWindowFeature((long) Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.station_list);

        adapter = new StationAdapter(this);
        this.setListAdapter(adapter);

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // The chosen station is stored on the app before the gateway download starts.
        appContext.setCurrentStation(stations.get(position));

        //Start IntentService to get the Gateway
        try {
            // A new receiver is created on each tap and registered to this activity.
            mReceiver = new CustomResultReceiver(new Handler());
            //This class implements our custom interface. It is now our listener / observer.
            mReceiver.setReceiver(this);
            final Intent i = new Intent(this, GatewayDownloadService.class);
            i.putExtra("receiverTag", mReceiver);
            this.startService(i);
        } catch (Exception e) {
            Log.d("MainActivity", "Gateway intent failed!");
        }


    }


    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        //check for eligible url and load activity accordingly
        if (appContext.gateway != null && !"".equals(appContext.gateway.videoUrl)) {
            //We have a video link. Load the ad activity
            Intent intent = new Intent(this, GatewayAd.class);
            startActivity(intent);
        } else {
            //No ad video. Load the main activity
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Binds stations to rows, reusing recycled rows through their StationHolder tag. The position
     * serves as both the item and its id.
     */
    class StationAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        SherlockListActivity context;

        public StationAdapter(SherlockListActivity context) {

            this.inflater = context.getLayoutInflater();
            this.context = context;
        }

        @Override
        public int getCount() {
            return stations.size();
        }

        @Override
        public Object getItem(int arg0) {
            return arg0;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Station station = stations.get(position);
            StationHolder holder;

            // A recycled row keeps its holder, so only a new row needs one created and tagged.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.station_list_row, parent, false);
                holder = new StationHolder();
                convertView.setTag(holder);
            } else {
                holder = (StationHolder) convertView.getTag();
            }

            holder.stationIcon = (ImageView) convertView.findViewById(R.id.listRowStationIcon);
            try {
                // Reads the station's first image from the assets. On failure the stack trace is
                // logged, and a recycled row keeps the icon of the station it showed before.
                InputStream icon = this.context.getAssets().open(station.getImages().get(0).getImage());
                Drawable d = Drawable.createFromStream(icon, null);
                icon.close();
                holder.stationIcon.setImageDrawable(d);
            } catch (Exception e) {
                e.printStackTrace();
            }

            holder.stationName = (TextView) convertView.findViewById(R.id.listRowStationName);
            // Name and description are set on every call, so recycled rows never show stale text.
            holder.stationName.setText(station.getName());

            holder.stationDescription = (TextView) convertView.findViewById(R.id.listRowStationDescription);
            holder.stationDescription.setText(station.getDescription());

            return convertView;
        }

        private class StationHolder {
            public TextView stationName;
            public ImageView stationIcon;
            public TextView stationDescription;
        }
    }

}
