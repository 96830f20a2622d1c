package com.elmeza.radiolight;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Parcel;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.velmevio.kcezfm.R;

/**
 * Glue class: connects AlarmAlert IntentReceiver to AlarmAlert activity. Passes
 * through Alarm ID.
 */
public class AlarmReceiver extends BroadcastReceiver
{
	/**
	 * If the alarm is older than STALE_WINDOW, ignore.
	 */
	private final static int STALE_WINDOW = 30 * 60 * 1000;
	RadioLight									appContext;
	PlayerService								playerService;
	private static final String	TAG	= AlarmReceiver.class.getName();

	@Override
	@SuppressLint("NewApi")
	public void onReceive(Context context, Intent intent)
	{
		appContext = RadioLight.getInstance();
		playerService = appContext.getPlayerService();
		// Three actions are handled: a killed alarm updates its notification, cancel-snooze clears
		// the saved snooze, and alarm-alert fires the alarm.
		if ("com.elmeza.radiolight.ALARM_KILLED".equals(intent.getAction()))
		{
			updateNotification(context, (Alarm) intent.getParcelableExtra("intent.extra.alarm"),
					intent.getIntExtra("com.elmeza.radiolight.ALARM_KILLED_TIMEOUT", -1));
		} else if ("com.elmeza.radiolight.CANCEL_SNOOZE".equals(intent.getAction()))
		{
			Alarms.saveSnoozeAlert(context, -1, -1);
		} else if ("com.elmeza.radiolight.ALARM_ALERT".equals(intent.getAction()))
		{

			// Grab Alarm from intent
			Alarm alarm = null;

			// The alarm is passed as raw parcel bytes and unmarshalled here.
			final byte[] data = intent.getByteArrayExtra("intent.extra.alarm_raw");
			if (data != null)
			{
				// Parcels are pooled, so the obtained one is recycled in finally even when
				// unmarshalling throws.
				Parcel in = Parcel.obtain();
				try
				{
					in.unmarshall(data, 0, data.length);
					// Unmarshall leaves the read position at the end; it must be rewound before
					// the creator reads fields.
					in.setDataPosition(0);
					alarm = Alarm.CREATOR.createFromParcel(in);
				} catch (RuntimeException e)
				{
					// Malformed bytes throw a RuntimeException; they are treated the same as a
					// missing extra.
					alarm = null;
				} finally
				{
					in.recycle();
				}
			}

			if (alarm == null)
			{
				Log.v(TAG, "Failed to parse the alarm from the intent");
				// Make sure we set the next alert if needed.
				Alarms.setNextAlert(context);
				return;
			}

			// Disable the snooze alert if this alarm is the snooze.
			Alarms.disableSnoozeAlert(context, alarm.id);

			// Disable this alarm if it does not repeat.
			if (!alarm.daysOfWeek.isRepeatSet())
			{
				// A one-shot alarm is switched off here; repeating alarms instead have their next
				// occurrence scheduled.
				Alarms.enableAlarm(context, alarm.id, false);
			} else
			{
				// Enable the next alert if there is one.
				Alarms.setNextAlert(context);
			}

			// Fire up alarm
			// Play alarm using stream handler
			long now = System.currentTimeMillis();
			Log.v(TAG, "Recevied alarm set for " + alarm.time);
			// An alarm more than 30 minutes (1,800,000 ms) past its set time is logged and
			// dropped; the repeat and snooze bookkeeping above has already run either way.
			if (now > alarm.time + STALE_WINDOW)
			{
				Log.v(TAG, "Ignoring stale alarm");
			}
			else
			{
				// Maintain a cpu wake lock while the alarm starts.
				AlarmAlertWakeLock.acquireCpuWakeLock(context);

				/* Close dialogs and window shade */
				Intent closeDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
				context.sendBroadcast(closeDialogs);

				try
				{

					// start play alarm
					AudioManager amgr = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
					// Music volume is forced to maximum before the stream starts, without showing
					// a volume UI (flags 0).
					amgr.setStreamVolume(AudioManager.STREAM_MUSIC, amgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
					// Plays the first URL of the current station; any failure, including an empty
					// URL list, is caught below so the alert still shows.
					playerService.play(appContext.getCurrentStation().getUrls().get(0).getUrl());
				}

				catch (Exception e)
				{

					e.printStackTrace();
				}

				Intent playAlarm = new Intent("com.elmeza.radiolight.ALARM_ALERT");
				playAlarm.putExtra("intent.extra.alarm", alarm);
				// A service intent must name its package since Lollipop; an implicit one throws.
				playAlarm.setPackage(context.getPackageName());
				context.startService(playAlarm);
				Intent alarmAlert = new Intent(context, AlarmAlert.class);
				alarmAlert.putExtra("intent.extra.alarm", alarm);
				alarmAlert.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent pIntent = PendingIntent.getActivity(appContext, 0, intent, 0);

				Notification noti = new NotificationCompat.Builder(appContext).setContentTitle(context.getString(R.string.alarm_notify_text))
						.setSmallIcon(R.drawable.icon).setContentText("ALARM").setContentIntent(pIntent).setSmallIcon(R.drawable.icon).build();

				// The content intent set in the builder is replaced here; using alarm.id as
				// request code keeps each alarm's pending intent distinct.
				noti.contentIntent = PendingIntent.getActivity(context, alarm.id, alarmAlert, 0);
				// Before Jelly Bean there is no priority field, so the older flag is assigned
				// instead.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				{
					noti.flags = Notification.FLAG_HIGH_PRIORITY;
				} else
				{
					noti.priority = Notification.PRIORITY_MAX;
				}
				// Ongoing keeps the alert from being swiped away while it sounds.
				noti.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONGOING_EVENT;

				NotificationManager nm = getNotificationManager(context);

				nm.notify(alarm.id, noti);
			}
		}
	}

	private NotificationManager getNotificationManager(Context context)
	{
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void updateNotification(Context context, Alarm alarm, int timeout)
	{
		NotificationManager nm = getNotificationManager(context);

		// Without an alarm there is nothing to update.
		if (alarm == null)
		{
			Log.v(TAG, "Cannot update notification for killer callback");
			return;
		}

		// Launch SetAlarm when clicked.
		Intent viewAlarm = new Intent(context, SetAlarmActivity.class);
		viewAlarm.putExtra("alarm_id", alarm.id);
		PendingIntent intent = PendingIntent.getActivity(context, alarm.id, viewAlarm, 0);

		// Update the notification to indicate that the alert has been
		// silenced.
		String label = alarm.getLabelOrDefault(context);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext);
		builder.setSmallIcon(R.drawable.stat_notify_alarm);
		builder.setContentText(label);
		builder.setWhen(alarm.time);
		builder.setContentIntent(intent);
		builder.setSubText(context.getString(R.string.alarm_alert_alert_silenced));
		Notification n = builder.build();
		n.flags |= Notification.FLAG_AUTO_CANCEL;

		// The ongoing alert notification with the same id is cancelled before the silenced one,
		// which auto-cancels on tap, is posted.
		nm.cancel(alarm.id);

		nm.notify(alarm.id, n);
	}
}
