package com.elmeza.radiolight;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velmevio.kcezfm.R;
import com.actionbarsherlock.app.SherlockActivity;

/**
 * Opened from the alert notification while the alarm plays the station: shows the alarm's label
 * and offers Snooze and Dismiss.
 */
public class AlarmAlert extends SherlockActivity
{
	private static final int	SNOOZE_MINUTES	= 10;
	private Alarm							alarm;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_alert);
		alarm = getIntent().getParcelableExtra("intent.extra.alarm");

		TextView label = (TextView) findViewById(R.id.alarmAlertLabel);
		label.setText(alarm.getLabelOrDefault(this));

		findViewById(R.id.alarmAlertSnooze).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				RadioLight.getInstance().getPlayerService().stop();
				// Saving the snooze also sets the next alert for it.
				Alarms.saveSnoozeAlert(AlarmAlert.this, alarm.id, System.currentTimeMillis() + SNOOZE_MINUTES * 60 * 1000);
				endAlert();
			}
		});

		findViewById(R.id.alarmAlertDismiss).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				RadioLight.getInstance().getPlayerService().stop();
				endAlert();
			}
		});
	}

	/**
	 * Cancels the alarm's notification, releases the wake lock AlarmReceiver took, and finishes.
	 */
	private void endAlert()
	{
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(alarm.id);
		AlarmAlertWakeLock.releaseCpuLock();
		finish();
	}
}
