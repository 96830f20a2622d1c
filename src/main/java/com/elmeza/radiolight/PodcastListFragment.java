/*
 * Shows a station header and a list of podcast episodes fetched by a service. onCreateView stores
 * the feed URL on the RadioLight application, starts PodcastDownloadService with a
 * CustomResultReceiver, and builds an adapter over the podcast field, which stays null, and the
 * list empty, until onReceiveResult copies the parsed list from the application. A row tap
 * overwrites the application's customURL with the episode link, so customURL holds whichever URL
 * was set last.
 */
package com.elmeza.radiolight;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velmevio.kcezfm.R;
import com.actionbarsherlock.app.SherlockFragment;

import java.util.List;

/**
 * MainActivity's PodcastDetail page: lists the episodes of the "podcastUrl" feed once
 * PodcastDownloadService reports back; a tap opens PodcastActivity on the episode.
 */
public class PodcastListFragment extends SherlockFragment implements CustomResultReceiver.Receiver {

    private RadioLight appContext = null;
    private List<ScheduleEntryBean> podcast;
    private PodcastAdapter adapter;
    public CustomResultReceiver mReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appContext = RadioLight.getInstance();
        final View v = inflater.inflate(R.layout.schedule_list, container, false);

        TextView title = (TextView) v.findViewById(R.id.scheduleTitle);
        title.setText(appContext.getCurrentStation().getDescription());

        // The icon is the station's first image, an asset path; any failure to open or decode it
        // is swallowed, leaving the image view as the layout set it.
        try {
            ImageView icon = (ImageView) v.findViewById(R.id.scheduleIcon);
            icon.setImageDrawable(Drawable.createFromStream(getActivity().getAssets().open(appContext.getCurrentStation().getImages().get(0).getImage()), null));
        } catch (Exception e) {
        }
        ImageView background = (ImageView) v.findViewById(R.id.scheduleBackground);
        background.setImageDrawable(appContext.getBackground());

        // A Handler made here binds to the calling thread, the main thread in onCreateView, so
        // onReceiveResult runs where it may touch the list.
        mReceiver = new CustomResultReceiver(new Handler());
        mReceiver.setReceiver(this);

        // PodcastDownloadService reads the feed URL from the application
        appContext.setCustomURL(getArguments().getString("podcastUrl"));
        Intent i = new Intent(getActivity(), PodcastDownloadService.class);
        // The receiver is Parcelable and travels in the intent; the service answers through it.
        i.putExtra("receiverTag", mReceiver);
        getActivity().startService(i);

        ListView vi = (ListView) v.findViewById(R.id.scheduleList);
        adapter = new PodcastAdapter(inflater);
        vi.setAdapter(adapter);
        vi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listview, View view, int position, long id) {
                // PodcastActivity plays the customURL, here the episode's enclosure
                appContext.setCustomURL(podcast.get(position).getLink());
                startActivity(new Intent(getActivity(), PodcastActivity.class));
            }
        });

        return v;
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // The service stores the parsed feed on the application
        podcast = appContext.getPodcast();
        // resultCode and resultData are ignored, so any result reloads the list from the
        // application; a null podcast then gives zero rows.
        adapter.notifyDataSetChanged();
    }

    class PodcastAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public PodcastAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            // No list until the feed arrives, or when it failed
            return podcast == null ? 0 : podcast.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {
            // getView runs only for positions below getCount, so podcast is non-null here.
            convertView = inflater.inflate(R.layout.schedule_list_row, parent, false);
            ((TextView) convertView.findViewById(R.id.listRowScheduleTime)).setText(podcast.get(position).getPubDate());
            ((TextView) convertView.findViewById(R.id.listRowScheduleName)).setText(podcast.get(position).getTitle());
            return convertView;
        }
    }

}
