package com.elmeza.radiolight;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The alarms kept in SQLite, the saved snooze, and the one AlarmManager alert for the soonest of
 * them.
 */
public class Alarms
{
	public static final String	ALARM_ALERT_ACTION	= "com.elmeza.radiolight.ALARM_ALERT";
	public static final String	ALARM_RAW_DATA			= "intent.extra.alarm_raw";
	public static final String	ALARM_ID						= "alarm_id";

	private static final String	PREFERENCES				= "AlarmClock";
	private static final String	PREF_SNOOZE_ID		= "snooze_id";
	private static final String	PREF_SNOOZE_TIME	= "snooze_time";

	private static final String	TABLE							= "alarms";
	// Alarm(Cursor) reads the columns in this order.
	static final String[]				COLUMNS						= { "_id", "hour", "minutes", "daysofweek", "enabled", "message" };

	/**
	 * The alarms database: one table, one row per alarm.
	 */
	static class AlarmDatabaseHelper extends SQLiteOpenHelper
	{
		AlarmDatabaseHelper(Context context)
		{
			super(context, "alarms.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE alarms (_id INTEGER PRIMARY KEY, hour INTEGER, minutes INTEGER, "
					+ "daysofweek INTEGER, enabled INTEGER, message TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
	}

	private static ContentValues createValues(Alarm alarm)
	{
		ContentValues values = new ContentValues();
		values.put("hour", alarm.hour);
		values.put("minutes", alarm.minutes);
		values.put("daysofweek", alarm.daysOfWeek.getCoded());
		values.put("enabled", alarm.enabled ? 1 : 0);
		values.put("message", alarm.label);
		return values;
	}

	/**
	 * Stores a new alarm and gives it its id.
	 */
	public static int addAlarm(Context context, Alarm alarm)
	{
		SQLiteDatabase db = new AlarmDatabaseHelper(context).getWritableDatabase();
		alarm.id = (int) db.insert(TABLE, null, createValues(alarm));
		db.close();
		return alarm.id;
	}

	public static void updateAlarm(Context context, Alarm alarm)
	{
		SQLiteDatabase db = new AlarmDatabaseHelper(context).getWritableDatabase();
		db.update(TABLE, createValues(alarm), "_id = ?", new String[] { String.valueOf(alarm.id) });
		db.close();
	}

	/**
	 * Returns null when there is no alarm with this id.
	 */
	public static Alarm getAlarm(Context context, int id)
	{
		SQLiteDatabase db = new AlarmDatabaseHelper(context).getReadableDatabase();
		Cursor c = db.query(TABLE, COLUMNS, "_id = ?", new String[] { String.valueOf(id) }, null, null, null);
		Alarm alarm = null;
		if (c.moveToFirst())
		{
			alarm = new Alarm(c);
		}
		c.close();
		db.close();
		return alarm;
	}

	/**
	 * All alarms, ordered by time of day.
	 */
	public static List<Alarm> getAlarms(Context context)
	{
		SQLiteDatabase db = new AlarmDatabaseHelper(context).getReadableDatabase();
		Cursor c = db.query(TABLE, COLUMNS, null, null, null, null, "hour, minutes");
		List<Alarm> alarms = new ArrayList<Alarm>();
		while (c.moveToNext())
		{
			alarms.add(new Alarm(c));
		}
		c.close();
		db.close();
		return alarms;
	}

	/**
	 * Switches an alarm on or off and sets the next alert. Switching it off also drops its snooze.
	 */
	public static void enableAlarm(Context context, int id, boolean enabled)
	{
		ContentValues values = new ContentValues();
		values.put("enabled", enabled ? 1 : 0);
		SQLiteDatabase db = new AlarmDatabaseHelper(context).getWritableDatabase();
		db.update(TABLE, values, "_id = ?", new String[] { String.valueOf(id) });
		db.close();
		if (!enabled)
		{
			disableSnoozeAlert(context, id);
		}
		setNextAlert(context);
	}

	/**
	 * The next occurrence of hour:minutes after now; with repeat days, the first one on a repeat
	 * day. An alarm for the current minute goes to the next day.
	 */
	static long calculateAlarm(int hour, int minutes, Alarm.DaysOfWeek daysOfWeek)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		int nowHour = c.get(Calendar.HOUR_OF_DAY);
		int nowMinute = c.get(Calendar.MINUTE);
		if (hour < nowHour || (hour == nowHour && minutes <= nowMinute))
		{
			c.add(Calendar.DAY_OF_YEAR, 1);
		}
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minutes);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_YEAR, daysOfWeek.getNextAlarm(c));
		return c.getTimeInMillis();
	}

	/**
	 * Sets AlarmManager for the soonest enabled alarm or the snooze, whichever comes first, or
	 * cancels it when there is neither. The alarm goes to AlarmReceiver as raw parcel bytes.
	 */
	public static void setNextAlert(Context context)
	{
		Alarm alarm = null;
		for (Alarm a : getAlarms(context))
		{
			if (a.enabled && (alarm == null || a.time < alarm.time))
			{
				alarm = a;
			}
		}

		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, 0);
		int snoozeId = prefs.getInt(PREF_SNOOZE_ID, -1);
		long snoozeTime = prefs.getLong(PREF_SNOOZE_TIME, -1);
		if (snoozeId != -1 && (alarm == null || snoozeTime < alarm.time))
		{
			Alarm snoozed = getAlarm(context, snoozeId);
			if (snoozed != null)
			{
				snoozed.time = snoozeTime;
				alarm = snoozed;
			}
		}

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(ALARM_ALERT_ACTION);
		intent.setClass(context, AlarmReceiver.class);
		if (alarm == null)
		{
			am.cancel(PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
			return;
		}

		Parcel out = Parcel.obtain();
		alarm.writeToParcel(out, 0);
		intent.putExtra(ALARM_RAW_DATA, out.marshall());
		out.recycle();
		am.set(AlarmManager.RTC_WAKEUP, alarm.time, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
	}

	/**
	 * Saves the snooze of alarm id until time, or clears it when id is -1, and sets the next
	 * alert.
	 */
	public static void saveSnoozeAlert(Context context, int id, long time)
	{
		SharedPreferences.Editor ed = context.getSharedPreferences(PREFERENCES, 0).edit();
		if (id == -1)
		{
			ed.remove(PREF_SNOOZE_ID);
			ed.remove(PREF_SNOOZE_TIME);
		} else
		{
			ed.putInt(PREF_SNOOZE_ID, id);
			ed.putLong(PREF_SNOOZE_TIME, time);
		}
		ed.commit();
		setNextAlert(context);
	}

	/**
	 * Clears the snooze only when it belongs to alarm id.
	 */
	public static void disableSnoozeAlert(Context context, int id)
	{
		int snoozeId = context.getSharedPreferences(PREFERENCES, 0).getInt(PREF_SNOOZE_ID, -1);
		if (snoozeId == id)
		{
			saveSnoozeAlert(context, -1, -1);
		}
	}
}
