/*
 * Fragment that shows the current station's schedule feed as a list. onCreateView applies the
 * theme to the title bar and list dividers, stores the "scheduleUrl" argument in the app's
 * customURL, and starts RSSDownloadService with mReceiver; when a result arrives, onReceiveResult
 * re-reads the list from RadioLight and refreshes the adapter. Tapping a nested entry stores its
 * link and starts another download, whose separate receiver opens ScheduleSubviewActivity. Tapping
 * any other entry stores either its link or its generated HTML in customURL and opens
 * WebViewActivity. The intents carry only a receiver, so customURL in RadioLight is the shared
 * channel, and it is always set before each service start or activity launch.
 */
package com.elmeza.radiolight;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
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

public class ScheduleFragment extends SherlockFragment implements CustomResultReceiver.Receiver {

    private RadioLight appContext = null;
    /**
     * A local reference to the app's list, which the adapter reads. It is replaced only in
     * onReceiveResult.
     */
    private List<ScheduleEntryBean> rss;
    private ScheduleAdapter adapter;
    /**
     * Despite its name, this holds a color int that is used for the list divider.
     */
    int dividerDrawable;
    public CustomResultReceiver mReceiver;
    /**
     * Kept separate from mReceiver so that a nested download opens the subview activity instead of
     * refreshing this list.
     */
    private CustomResultReceiver nestedReceiver;

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appContext = RadioLight.getInstance();
        final View v = getActivity().getLayoutInflater().inflate(R.layout.schedule_list, null, false);
        final Intent i;

        rss = appContext.getRss();
        final ListView vi = (ListView) v.findViewById(R.id.scheduleList);

        TextView scheduleTitle = (TextView) v.findViewById(R.id.scheduleTitle);
        // getCurrentStation falls back to the first loaded station when none is selected.
        scheduleTitle.setText(appContext.getCurrentStation().getDescription());

        //set the gradient at the top
        ImageView scheduleTitleBar = (ImageView) v.findViewById(R.id.scheduleTitleBar);
        String currentTheme = appContext.getCurrentTheme();
        // currentTheme must be non-null. Names are matched case-sensitively, and any unmatched
        // name, such as "red", falls through to the orange gradient.
        if (currentTheme.equals("Red")) {
            scheduleTitleBar.setImageResource(R.drawable.gradient_red);
            dividerDrawable = Color.RED;
        } else if (currentTheme.equals("Purple")) {
            scheduleTitleBar.setImageResource(R.drawable.gradient_purple);
            dividerDrawable = Color.rgb(153, 51, 221);
        } else if (currentTheme.equals("Blue")) {
            scheduleTitleBar.setImageResource(R.drawable.gradient_blue);
            dividerDrawable = Color.rgb(51, 181, 229);
        } else if (currentTheme.equals("Yellow")) {
            // Yellow reuses the white gradient image but keeps a yellow divider.
            scheduleTitleBar.setImageResource(R.drawable.gradient_white);
            dividerDrawable = Color.YELLOW;
        } else if (currentTheme.equals("Golden")) {
            scheduleTitleBar.setImageResource(R.drawable.gradient_golden);
            dividerDrawable = Color.rgb(253, 184, 19);
        } else if (currentTheme.equals("Green")) {
            scheduleTitleBar.setImageResource(R.drawable.gradient_green);
            dividerDrawable = Color.GREEN;
        } else if (currentTheme.equals("White")) {
            scheduleTitleBar.setImageResource(R.drawable.gradient_white);
            dividerDrawable = Color.WHITE;
        } else {
            scheduleTitleBar.setImageResource(R.drawable.gradient_orange);
            dividerDrawable = Color.rgb(255, 132, 0);
        }

        //Create our Resultreceiver
        mReceiver = new CustomResultReceiver(new Handler());
        //This class implements our custom interface. It is now our listener / observer.
        mReceiver.setReceiver(this);

        // getArguments() must be non-null. A missing key stores null as the custom URL.
        String customURL = getArguments().getString("scheduleUrl", null);
        appContext.setCustomURL(customURL);

        // A nested entry's feed opens in ScheduleSubviewActivity, which reads appContext.getRss()
        nestedReceiver = new CustomResultReceiver(new Handler());
        nestedReceiver.setReceiver(new CustomResultReceiver.Receiver() {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                // Fires once the nested feed download reports back and opens the subview on the
                // hosting activity.
                getActivity().startActivity(new Intent(getActivity(), ScheduleSubviewActivity.class));
            }
        });

        //Start IntentService to get the RSS feed
        try {
            // The intent carries only the receiver, so the feed address travels through
            // appContext's customURL, which is set above.
            i = new Intent(getActivity(), RSSDownloadService.class);
            i.putExtra("receiverTag", mReceiver);
            getActivity().startService(i);
        } catch (Exception e) {
            Log.d("MainActivity", "RSS intent not started!");
            e.printStackTrace();
        }

        ImageView scheduleIcon = (ImageView) v.findViewById(R.id.scheduleIcon);
        ImageView scheduleBackground = (ImageView) v.findViewById(R.id.scheduleBackground);

        Drawable d;
        try {
            // Loads the station's first image from the app assets. Any failure, such as an empty
            // image list or a missing asset, is swallowed and leaves the icon as laid out.
            d = Drawable.createFromStream(getActivity().getAssets().open(appContext.getCurrentStation().getImages().get(0).getImage()), null);
            scheduleIcon.setImageDrawable(d);
        } catch (Exception e) {
        }
        try {
            // The speaker-grill fallback is used only if this call throws; a null background
            // simply clears the image.
            scheduleBackground.setImageDrawable(appContext.getBackground());
        } catch (Exception e) {
            scheduleBackground.setImageResource(R.drawable.velmevio_speaker_grill);
        }

        // The adapter reads the fragment's rss field, so swapping that field and then calling
        // notifyDataSetChanged is enough to refresh the rows.
        adapter = new ScheduleAdapter(this);
        vi.setAdapter(adapter);
        vi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listview, View view, int position, long id) {
                // Own list: after a nested tap appContext.getRss() holds the nested feed
                if (rss.get(position).isNestedRss()) {
                    appContext.setCustomURL(rss.get(position).getLink());
                    Intent nested = new Intent(getActivity(), RSSDownloadService.class);
                    nested.putExtra("receiverTag", nestedReceiver);
                    getActivity().startService(nested);
                    return;
                }
                if (rss.get(position).getLink().contains("http://") || rss.get(position).getLink().contains("https://")) {
                    appContext.setCustomURL(rss.get(position).getLink());
                } else {
                    appContext.setCustomURL(rss.get(position).getRssHtmlDetail());
                }

                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                getActivity().startActivity(intent);

            }
        });

        // Themed one-pixel divider between the rows.
        vi.setDivider(new ColorDrawable(dividerDrawable));
        vi.setDividerHeight(1);

        return v;
    }


    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Re-reads the list because appContext may now hold a different list object than the one
        // captured in onCreateView.
        rss = appContext.getRss();
        adapter.notifyDataSetChanged();
    }

    /**
     * Feeds rss into the list view. It has no stable items or ids, because getItem returns null
     * and every id is 0.
     */
    class ScheduleAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        ScheduleFragment context;

        public ScheduleAdapter(ScheduleFragment context) {
            this.inflater = context.getActivity().getLayoutInflater();
        }

        @Override
        public int getCount() {
            int result = 0;
            try {
                // While rss is still null, the exception is swallowed and the count is 0, so the
                // list shows empty until the feed arrives.
                result = rss.size();
            } catch (Exception e) {
                //no results
            }
            return result;

        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ScheduleEntryBean scheduleItem = rss.get(position);
            ScheduleHolder holder;

            // Inflates a fresh row on every call rather than reusing convertView.
            convertView = inflater.inflate(R.layout.schedule_list_row, parent, false);
            holder = new ScheduleHolder();
            holder.time = (TextView) convertView.findViewById(R.id.listRowScheduleTime);
            // The time column shows the entry's pubDate and the name column shows its title.
            holder.time.setText(scheduleItem.getPubDate());
            holder.title = (TextView) convertView.findViewById(R.id.listRowScheduleName);
            holder.title.setText(scheduleItem.getTitle());
            convertView.setTag(holder);

            return convertView;
        }

        private class ScheduleHolder {
            public TextView time;
            public TextView title;
        }
    }

}
