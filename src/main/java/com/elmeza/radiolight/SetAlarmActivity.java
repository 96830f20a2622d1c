/*
 * Builds the add-or-edit screen for one alarm. onCreate loads the alarm whose id arrives in the
 * intent extra, or a fresh Alarm when there is none, and copies its repeat days, time and label
 * into the widgets. The save button copies the widgets back into that same Alarm object and stores
 * it by id: -1 means not yet stored, any other id is an update. It then reschedules through
 * Alarms.setNextAlert and closes the screen.
 */
package com.elmeza.radiolight;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TimePicker;

import com.velmevio.kcezfm.R;
import com.actionbarsherlock.app.SherlockActivity;

import java.text.DateFormatSymbols;

/**
 * Adds an alarm, or edits the one named by the "alarm_id" extra: time, repeat days and label.
 * Saving stores it enabled and sets the next alert.
 */
public class SetAlarmActivity extends SherlockActivity
{
	// Sunday to Saturday, in Alarm.DaysOfWeek's bit order
	private static final int[]	DAY_IDS	= { R.id.setAlarmDay0, R.id.setAlarmDay1, R.id.setAlarmDay2, R.id.setAlarmDay3,
			R.id.setAlarmDay4, R.id.setAlarmDay5, R.id.setAlarmDay6 };
	/**
	 * The one object that onCreate fills from storage and saveAlarm writes back, so the id it was
	 * loaded with decides between add and update.
	 */
	private Alarm								alarm;
	private TimePicker					timePicker;
	private CheckBox[]					days		= new CheckBox[7];
	private EditText						label;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_alarm);

		// With no extra, id stays -1. saveAlarm treats that as an alarm that has not been stored
		// yet.
		int id = getIntent().getIntExtra(Alarms.ALARM_ID, -1);
		alarm = id == -1 ? new Alarm() : Alarms.getAlarm(this, id);

		timePicker = (TimePicker) findViewById(R.id.setAlarmTime);
		timePicker.setIs24HourView(DateFormat.is24HourFormat(this));
		label = (EditText) findViewById(R.id.setAlarmLabel);
		// getShortWeekdays is indexed from 1 (Sunday) to 7, with index 0 unused, hence names[i +
		// 1] for checkbox i.
		String[] names = new DateFormatSymbols().getShortWeekdays();
		for (int i = 0; i < 7; i++)
		{
			days[i] = (CheckBox) findViewById(DAY_IDS[i]);
			days[i].setText(names[i + 1]);
			days[i].setChecked(alarm.daysOfWeek.isSet(i));
		}

		// A new alarm keeps the picker's default, the current time.
		if (alarm.id != -1)
		{
			timePicker.setCurrentHour(alarm.hour);
			timePicker.setCurrentMinute(alarm.minutes);
			label.setText(alarm.label);
		}

		findViewById(R.id.setAlarmSave).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				saveAlarm();
				finish();
			}
		});
	}

	private void saveAlarm()
	{
		alarm.hour = timePicker.getCurrentHour();
		alarm.minutes = timePicker.getCurrentMinute();
		for (int i = 0; i < 7; i++)
		{
			alarm.daysOfWeek.set(i, days[i].isChecked());
		}
		alarm.label = label.getText().toString();
		// Every save sets enabled, so saving an alarm that was switched off switches it back on.
		alarm.enabled = true;
		if (alarm.id == -1)
		{
			Alarms.addAlarm(this, alarm);
		} else
		{
			Alarms.updateAlarm(this, alarm);
		}
		// Runs after the add or update so the next alert is chosen from the stored alarms,
		// including this alarm's new time.
		Alarms.setNextAlert(this);
	}
}
