package com.elmeza.radiolight;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.velmevio.kcezfm.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * One alarm as kept by Alarms. It travels to AlarmReceiver as raw parcel bytes and to AlarmAlert
 * as a parcelable extra.
 */
public final class Alarm implements Parcelable
{
	public static final Parcelable.Creator<Alarm> CREATOR = new Parcelable.Creator<Alarm>()
	{
		public Alarm createFromParcel(Parcel p)
		{
			return new Alarm(p);
		}

		public Alarm[] newArray(int size)
		{
			return new Alarm[size];
		}
	};

	// -1 until the alarm is stored
	public int				id;
	public boolean		enabled;
	public int				hour;
	public int				minutes;
	public DaysOfWeek	daysOfWeek;
	// the next time it goes off, in ms
	public long				time;
	public String			label;

	/**
	 * A new alarm, not stored yet.
	 */
	public Alarm()
	{
		id = -1;
		daysOfWeek = new DaysOfWeek(0);
		label = "";
	}

	/**
	 * Reads a row of Alarms' query (columns in Alarms.COLUMNS order) and works out its next time.
	 */
	public Alarm(Cursor c)
	{
		id = c.getInt(0);
		hour = c.getInt(1);
		minutes = c.getInt(2);
		daysOfWeek = new DaysOfWeek(c.getInt(3));
		enabled = c.getInt(4) == 1;
		label = c.getString(5);
		time = Alarms.calculateAlarm(hour, minutes, daysOfWeek);
	}

	/**
	 * Fields are read in the order writeToParcel writes them.
	 */
	public Alarm(Parcel p)
	{
		id = p.readInt();
		enabled = p.readInt() == 1;
		hour = p.readInt();
		minutes = p.readInt();
		daysOfWeek = new DaysOfWeek(p.readInt());
		time = p.readLong();
		label = p.readString();
	}

	public int describeContents()
	{
		return 0;
	}

	public void writeToParcel(Parcel p, int flags)
	{
		p.writeInt(id);
		p.writeInt(enabled ? 1 : 0);
		p.writeInt(hour);
		p.writeInt(minutes);
		p.writeInt(daysOfWeek.getCoded());
		p.writeLong(time);
		p.writeString(label);
	}

	public String getLabelOrDefault(Context context)
	{
		if (label == null || label.length() == 0)
		{
			return context.getString(R.string.alarm_default_label);
		}
		return label;
	}

	/**
	 * The repeat days as bits: bit 0 is Sunday, bit 6 Saturday (Calendar.DAY_OF_WEEK - 1). No bit
	 * set means the alarm goes off once.
	 */
	public static final class DaysOfWeek
	{
		private int	days;

		public DaysOfWeek(int days)
		{
			this.days = days;
		}

		public boolean isSet(int day)
		{
			return (days & (1 << day)) > 0;
		}

		public void set(int day, boolean set)
		{
			if (set)
			{
				days |= (1 << day);
			} else
			{
				days &= ~(1 << day);
			}
		}

		public int getCoded()
		{
			return days;
		}

		public boolean isRepeatSet()
		{
			return days != 0;
		}

		/**
		 * Days to add to c to reach the next repeat day; 0 when c's day is one, or none is set.
		 */
		public int getNextAlarm(Calendar c)
		{
			int today = c.get(Calendar.DAY_OF_WEEK) - 1;
			for (int i = 0; i < 7; i++)
			{
				if (isSet((today + i) % 7))
				{
					return i;
				}
			}
			return 0;
		}

		/**
		 * Short day names, e.g. "Mon, Wed", or "Once" when no day is set.
		 */
		public String toString(Context context)
		{
			if (!isRepeatSet())
			{
				return context.getString(R.string.alarm_once);
			}
			String[] names = new DateFormatSymbols().getShortWeekdays();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 7; i++)
			{
				if (isSet(i))
				{
					if (sb.length() > 0)
					{
						sb.append(", ");
					}
					sb.append(names[i + 1]);
				}
			}
			return sb.toString();
		}
	}
}
