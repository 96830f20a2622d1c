package com.elmeza.radiolight;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds a cpu wake lock from the moment AlarmReceiver fires an alarm until AlarmAlert ends it.
 */
public class AlarmAlertWakeLock
{
	private static PowerManager.WakeLock	sCpuWakeLock;

	/**
	 * Does nothing while the lock is already held.
	 */
	public static void acquireCpuWakeLock(Context context)
	{
		if (sCpuWakeLock != null)
		{
			return;
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		sCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RadioLight:AlarmAlert");
		sCpuWakeLock.acquire();
	}

	public static void releaseCpuLock()
	{
		if (sCpuWakeLock != null)
		{
			sCpuWakeLock.release();
			sCpuWakeLock = null;
		}
	}
}
