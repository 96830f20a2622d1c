/*
 * Activity that lists whichever entries RadioLight currently holds as its schedule feed, opened
 * after a nested feed download in ScheduleFragment. It applies the same theme mapping as the
 * fragment, and it loads the station's first asset image as the icon and the second as the
 * background. Each row shows an entry's title and first description. Tapping a row always stores
 * the entry's generated HTML page in customURL and opens WebViewActivity.
 */
package com.elmeza.radiolight;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velmevio.kcezfm.R;
import com.actionbarsherlock.app.SherlockActivity;

import java.io.InputStream;
import java.util.List;

public class ScheduleSubviewActivity extends SherlockActivity {

    private RadioLight appContext = null;
    /**
     * Captured once in onCreate for the adapter. The click handler re-reads appContext.getRss(),
     * so row positions only match while both refer to the same list.
     */
    private List<ScheduleEntryBean> rss;
    private PodcastAdapter adapter;
    int dividerDrawable;


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = RadioLight.getInstance();
        // Must run before the findViewById calls below, or they return null.
        setContentView(R.layout.schedule_subview_list);

        rss = appContext.getRss();

        final ListView vi = (ListView) this.findViewById(R.id.scheduleList);

        //set the gradient at the top
        ImageView scheduleTitleBar = (ImageView) this.findViewById(R.id.scheduleTitleBar);
        String currentTheme = appContext.getCurrentTheme();
        // Uses the same mapping as ScheduleFragment: currentTheme must be non-null, and unknown
        // names fall back to orange.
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

        ImageView scheduleIcon = (ImageView) this.findViewById(R.id.scheduleIcon);
        ImageView scheduleBackground = (ImageView) this.findViewById(R.id.scheduleBackground);

        Drawable d;
        try {
            // The first image goes to the icon and the second to the background. If any step
            // throws, for example because the station has only one image, the rest are skipped
            // silently, so the icon may be set while the background is not.
            InputStream image = getAssets().open(appContext.getCurrentStation().getImages().get(0).getImage());
            d = Drawable.createFromStream(image, null);
            image.close();
            scheduleIcon.setImageDrawable(d);
            image = getAssets().open(appContext.getCurrentStation().getImages().get(1).getImage());
            d = Drawable.createFromStream(image, null);
            image.close();
            scheduleBackground.setImageDrawable(d);
        } catch (Exception e) {
        }

        adapter = new PodcastAdapter(this);
        vi.setAdapter(adapter);
        vi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listview, View view, int position, long id) {
                // Always shows the generated HTML detail and never opens the entry's link
                // directly, unlike ScheduleFragment.
                appContext.setCustomURL(appContext.getRss().get(position).getRssHtmlDetail());

                Intent intent = new Intent(ScheduleSubviewActivity.this, WebViewActivity.class);
                ScheduleSubviewActivity.this.startActivity(intent);

            }
        });

        // Themed one-pixel divider between the rows.
        vi.setDivider(new ColorDrawable(dividerDrawable));
        vi.setDividerHeight(1);
    }


    /**
     * Lists rss with no stable items or ids, because getItem returns null and every id is 0.
     */
    class PodcastAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        ScheduleFragment context;

        public PodcastAdapter(ScheduleSubviewActivity context) {
            this.inflater = context.getLayoutInflater();
        }

        @Override
        public int getCount() {
            // Unlike the fragment's adapter, this has no guard, so rss must be non-null when the
            // list first lays out.
            return rss.size();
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
            // The same row layout as the fragment is used here, but the time view shows the title
            // and the name view shows description1.
            holder.time.setText(scheduleItem.getTitle());
            holder.title = (TextView) convertView.findViewById(R.id.listRowScheduleName);
            holder.title.setText(scheduleItem.getDescription1());
            convertView.setTag(holder);

            return convertView;
        }

        private class ScheduleHolder {
            public TextView time;
            public TextView title;
        }
    }

}
