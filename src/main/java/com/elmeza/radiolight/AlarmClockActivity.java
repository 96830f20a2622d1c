/*
 * Shows the stored alarms and lets the user add, edit or switch them on and off. The alarms field
 * is shared with the inner adapter: onResume replaces it with a fresh read from Alarms and asks
 * for a redraw, and the adapter reads it by position for each row. A row tap passes that alarm's
 * id to SetAlarmActivity, while the add button starts it with no id. A checkbox click changes the
 * listed alarm and the database through Alarms.enableAlarm.
 */
package com.elmeza.radiolight;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.velmevio.kcezfm.R;
import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The Alarm tab: lists the alarms with their time, repeat days and an enable box. The add button
 * and a tap on a row open SetAlarmActivity.
 */
public class AlarmClockActivity extends SherlockFragment
{
	/**
	 * Empty until onResume first loads it, so the adapter can count it before then.
	 */
	private List<Alarm>		alarms	= new ArrayList<Alarm>();
	private AlarmAdapter	adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View v = inflater.inflate(R.layout.alarm_clock, container, false);

		v.findViewById(R.id.alarmAdd).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				startActivity(new Intent(getActivity(), SetAlarmActivity.class));
			}
		});

		ListView list = (ListView) v.findViewById(R.id.alarmList);
		adapter = new AlarmAdapter(inflater);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> listview, View view, int position, long id)
			{
				Intent intent = new Intent(getActivity(), SetAlarmActivity.class);
				// The position indexes alarms directly; it matches the tapped row because the
				// adapter draws this same list in order.
				intent.putExtra(Alarms.ALARM_ID, alarms.get(position).id);
				startActivity(intent);
			}
		});
		return v;
	}

	/**
	 * Re-reads the alarms, so one added or edited in SetAlarmActivity shows on return.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		alarms = Alarms.getAlarms(getActivity());
		// The field gets a new list object, which works because the adapter reads the field on
		// each call and keeps no reference of its own.
		adapter.notifyDataSetChanged();
	}

	class AlarmAdapter extends BaseAdapter
	{
		private LayoutInflater	inflater;

		AlarmAdapter(LayoutInflater inflater)
		{
			this.inflater = inflater;
		}

		@Override
		public int getCount()
		{
			return alarms.size();
		}

		@Override
		public Object getItem(int position)
		{
			return alarms.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return alarms.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final Alarm alarm = alarms.get(position);
			// A new row is inflated on every call, so a recycled row and its old checkbox listener
			// are never reused.
			convertView = inflater.inflate(R.layout.alarm_list_row, parent, false);

			// Only hour and minute are set on a Calendar at now, so only the time part matters;
			// hour 7, minutes 5 shows as 07:05 or 7:05 AM, following the device's 24-hour setting.
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, alarm.hour);
			c.set(Calendar.MINUTE, alarm.minutes);
			TextView time = (TextView) convertView.findViewById(R.id.alarmRowTime);
			time.setText(DateFormat.getTimeFormat(getActivity()).format(c.getTime()));
			TextView days = (TextView) convertView.findViewById(R.id.alarmRowDays);
			days.setText(alarm.daysOfWeek.toString(getActivity()));

			CheckBox enabled = (CheckBox) convertView.findViewById(R.id.alarmRowEnabled);
			enabled.setChecked(alarm.enabled);
			enabled.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// enableAlarm also sets the next alert, or cancels it when none is left.
					alarm.enabled = ((CheckBox) v).isChecked();
					Alarms.enableAlarm(getActivity(), alarm.id, alarm.enabled);
				}
			});
			return convertView;
		}
	}
}
