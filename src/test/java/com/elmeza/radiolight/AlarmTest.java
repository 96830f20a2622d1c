/*
 * Drives the alarm feature under Robolectric. Each test starts with Host.begin and reads alarms
 * and notifications through the shadow AlarmManager and NotificationManager. The test plays the
 * system's role itself by sending the scheduled PendingIntent or a notification's content intent.
 * Covered: adding an alarm through the Alarm tab and SetAlarmActivity; delivery (stream playing at
 * full volume, the alert, one-time alarms switched off, repeating ones set for the next day); the
 * next-time rule; the late-alarm cutoff; snooze and dismiss; the killed-alarm and cancel-snooze
 * broadcasts.
 */
package com.elmeza.radiolight;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.velmevio.kcezfm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/** The Alarm tab, and the alarm going off. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    private Context context;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        Host.begin();
        // Shadows are fetched after Host.begin in every test, so no test sees another's scheduled
        // alarms through these fields.
        context = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Today plus days, at hour:minutes, to the minute. */
    private static Calendar at(int days, int hour, int minutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minutes);
        // Seconds and milliseconds are zeroed because alarm times carry only hour and minute and
        // triggerAtTime is compared exactly. For example, at(1, 7, 30) is tomorrow at
        // 07:30:00.000.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * Stores an enabled alarm and schedules it the way SetAlarmActivity.saveAlarm does. days is
     * the DaysOfWeek bit mask, Sunday as bit 0; 0 means no repeat day.
     */
    private Alarm store(int hour, int minutes, int days, String label) {
        Alarm alarm = new Alarm();
        alarm.hour = hour;
        alarm.minutes = minutes;
        alarm.daysOfWeek = new Alarm.DaysOfWeek(days);
        alarm.label = label;
        alarm.enabled = true;
        Alarms.addAlarm(context, alarm);
        Alarms.setNextAlert(context);
        return alarm;
    }

    /** The host's part: the scheduled broadcast goes out when due. */
    private void deliverNext() throws Exception {
        // getNextScheduledAlarm takes the alarm off the shadow's schedule as it returns it. The
        // assertions use peekNextScheduledAlarm, which leaves it there.
        alarms.getNextScheduledAlarm().operation.send();
        Host.idle();
    }

    private boolean playing() {
        return RadioLight.getInstance().getPlayerService().isPlaying();
    }

    private AlarmAlert openAlert(int id) throws Exception {
        // The alert notification is posted under the alarm's id. Sending its content intent opens
        // the AlarmAlert screen, taken next from Host.
        notifications.getNotification(id).contentIntent.send();
        return (AlarmAlert) Host.openNext();
    }

    @Test
    public void anAlarmAddedOnTheAlarmTabIsListedAndSetAndSwitchingItOffCancelsIt() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Tab index 5 is the Alarm page. Idling lets its fragment be created before it is looked
        // up by its switcher tag.
        main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(5));
        Host.idle();
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("android:switcher:5");
        tab.getView().findViewById(R.id.alarmAdd).performClick();
        // MainActivity is paused while SetAlarmActivity is on top and resumed after saving, so the
        // list is read as it stands once MainActivity is back in front.
        controller.pause();

        SetAlarmActivity set = (SetAlarmActivity) Host.openNext();
        TimePicker picker = (TimePicker) set.findViewById(R.id.setAlarmTime);
        picker.setCurrentHour(7);
        picker.setCurrentMinute(30);
        // Only the weekday two days from now is ticked, so the next alert is exactly at(2, 7, 30).
        // DAY_OF_WEEK runs from 1 for Sunday, so day is 0 to 6, the checkbox suffix. For example,
        // a Sunday target gives day 0 and setAlarmDay0.
        Calendar expected = at(2, 7, 30);
        int day = expected.get(Calendar.DAY_OF_WEEK) - 1;
        set.findViewById(set.getResources().getIdentifier("setAlarmDay" + day, "id", set.getPackageName())).performClick();
        ((EditText) set.findViewById(R.id.setAlarmLabel)).setText("Wake up");
        set.findViewById(R.id.setAlarmSave).performClick();
        assertTrue(set.isFinishing());
        controller.resume();
        Host.idle();

        ListView list = (ListView) tab.getView().findViewById(R.id.alarmList);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) row.findViewById(R.id.alarmRowTime)).getText().toString().contains("7:30"));
        // One repeat day is shown as that day's short name alone.
        assertEquals(new DateFormatSymbols().getShortWeekdays()[day + 1], ((TextView) row.findViewById(R.id.alarmRowDays)).getText().toString());
        assertEquals(expected.getTimeInMillis(), alarms.peekNextScheduledAlarm().triggerAtTime);

        CheckBox enabled = (CheckBox) row.findViewById(R.id.alarmRowEnabled);
        assertTrue(enabled.isChecked());
        // Unticking the row's enabled box must cancel the alert, leaving nothing scheduled.
        enabled.performClick();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void theDeliveredAlarmPlaysTheStationLoudAndPostsTheAlertThenIsSwitchedOffOrSetForItsNextDay() throws Exception {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Starting at volume 1 makes the later check show that delivery raised the music stream to
        // its maximum.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        Calendar soon = Calendar.getInstance();
        // Two minutes ahead keeps the time in the future when stored, so the alarm is set for
        // today. deliverNext then fires it early.
        soon.add(Calendar.MINUTE, 2);
        Alarm alarm = store(soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE), 0, "Wake up");

        deliverNext();
        assertTrue(Host.waitFor(() -> playing(), 5000));
        assertEquals("http://localhost:8737/stream", PlayerService.getCurrentlyPlayingUrl().toString());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("Wake up", ((TextView) openAlert(alarm.id).findViewById(R.id.alarmAlertLabel)).getText().toString());
        // A one-time alarm switches itself off once delivered, and no other alert stays scheduled.
        assertFalse(Alarms.getAlarm(context, alarm.id).enabled);
        assertNull(alarms.peekNextScheduledAlarm());

        // Every day, set for the current minute: it goes off now and next tomorrow.
        Calendar now = Calendar.getInstance();
        alarm.hour = now.get(Calendar.HOUR_OF_DAY);
        alarm.minutes = now.get(Calendar.MINUTE);
        alarm.daysOfWeek = new Alarm.DaysOfWeek(0x7f);
        Alarms.updateAlarm(context, alarm);
        Alarms.setNextAlert(context);
        deliverNext();
        assertTrue(Alarms.getAlarm(context, alarm.id).enabled);
        // at(1, ...) is the same minute tomorrow: the minute that just fired counts as used.
        assertEquals(at(1, alarm.hour, alarm.minutes).getTimeInMillis(), alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void theNextTimeIsTheFirstOnARepeatDayOrOnceTheNextComingOne() {
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 2);
        Calendar past = Calendar.getInstance();
        past.add(Calendar.MINUTE, -2);
        for (Calendar c : new Calendar[] { soon, past }) {
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        }
        int h = soon.get(Calendar.HOUR_OF_DAY), m = soon.get(Calendar.MINUTE);
        // Subtracting 1 turns Calendar's 1-based weekday into the 0-based bit index DaysOfWeek
        // uses.
        int soonDay = soon.get(Calendar.DAY_OF_WEEK) - 1;
        int ph = past.get(Calendar.HOUR_OF_DAY), pm = past.get(Calendar.MINUTE);
        int pastDay = past.get(Calendar.DAY_OF_WEEK) - 1;

        // Two minutes ahead falls today with no days or with today's bit, and a day later with
        // only the following day's bit. Two minutes ago falls tomorrow as a one-time alarm, and a
        // full week on when only today repeats. The expression (soonDay + 1) % 7 wraps Saturday
        // (6) to Sunday (0).
        assertEquals(plus(soon, 0), Alarms.calculateAlarm(h, m, new Alarm.DaysOfWeek(0)));
        assertEquals(plus(soon, 0), Alarms.calculateAlarm(h, m, new Alarm.DaysOfWeek(1 << soonDay)));
        assertEquals(plus(soon, 1), Alarms.calculateAlarm(h, m, new Alarm.DaysOfWeek(1 << (soonDay + 1) % 7)));
        assertEquals(plus(past, 1), Alarms.calculateAlarm(ph, pm, new Alarm.DaysOfWeek(0)));
        assertEquals(plus(past, 7), Alarms.calculateAlarm(ph, pm, new Alarm.DaysOfWeek(1 << pastDay)));
    }

    /**
     * Adds whole days on a clone so the caller's Calendar is left as it was.
     */
    private static long plus(Calendar c, int days) {
        Calendar d = (Calendar) c.clone();
        d.add(Calendar.DAY_OF_YEAR, days);
        return d.getTimeInMillis();
    }

    @Test
    public void anAlarmMoreThanHalfAnHourLateIsIgnored() throws Exception {
        Alarm alarm = store(7, 30, 0, "Late");
        for (int minutes : new int[] { 31, 29 }) {
            // time is set to 31 and then 29 minutes in the past. Only the 29-minute case may play
            // and notify, so the cutoff lies between the two.
            alarm.time = System.currentTimeMillis() - minutes * 60 * 1000L;
            // The alarm travels as marshalled Parcel bytes in the ALARM_RAW_DATA extra, and
            // AlarmReceiver is called directly with that intent.
            Parcel out = Parcel.obtain();
            alarm.writeToParcel(out, 0);
            Intent late = new Intent(Alarms.ALARM_ALERT_ACTION).putExtra(Alarms.ALARM_RAW_DATA, out.marshall());
            out.recycle();
            new AlarmReceiver().onReceive(context, late);
            // Whether ignored or delivered, the one-time alarm ends switched off.
            assertFalse(Alarms.getAlarm(context, alarm.id).enabled);
            // 31 runs first, while nothing has played yet, so a non-null URL on the 29 pass comes
            // from that delivery.
            assertEquals(minutes == 29, PlayerService.getCurrentlyPlayingUrl() != null);
            assertEquals(minutes == 29, notifications.getNotification(alarm.id) != null);
        }
    }

    @Test
    public void snoozeSetsTheAlarmTenMinutesOnAndDismissStopsTheStream() throws Exception {
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 2);
        Alarm alarm = store(soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE), 0, "");
        deliverNext();
        assertTrue(Host.waitFor(() -> playing(), 5000));
        AlarmAlert alert = openAlert(alarm.id);
        // An empty label is shown as "Alarm".
        assertEquals("Alarm", ((TextView) alert.findViewById(R.id.alarmAlertLabel)).getText().toString());
        long before = System.currentTimeMillis();
        alert.findViewById(R.id.alarmAlertSnooze).performClick();
        assertFalse(playing());
        assertTrue(alert.isFinishing());
        assertNull(notifications.getNotification(alarm.id));
        // before is read just ahead of the tap, so the scheduled delay must be ten minutes plus at
        // most five seconds of slack.
        long snooze = alarms.peekNextScheduledAlarm().triggerAtTime - before;
        assertTrue(snooze >= 10 * 60 * 1000 && snooze < 10 * 60 * 1000 + 5000);

        deliverNext();
        assertTrue(Host.waitFor(() -> playing(), 5000));
        alert = openAlert(alarm.id);
        alert.findViewById(R.id.alarmAlertDismiss).performClick();
        assertFalse(playing());
        assertTrue(alert.isFinishing());
        // Dismissing a one-time alarm leaves nothing scheduled.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void aKilledAlarmIsShownSilencedAndCancelSnoozeClearsTheSnooze() throws Exception {
        Alarm alarm = store(7, 30, 0, "Wake up");
        // The killed-alarm broadcast posts a notification under the alarm's id, with the label as
        // its text and the silenced string as its subtext.
        context.sendBroadcast(new Intent("com.elmeza.radiolight.ALARM_KILLED").putExtra("intent.extra.alarm", alarm));
        Host.idle();
        Notification silenced = notifications.getNotification(alarm.id);
        assertEquals("Wake up", silenced.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(context.getString(R.string.alarm_alert_alert_silenced), silenced.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());

        long snooze = System.currentTimeMillis() + 60000;
        Alarms.saveSnoozeAlert(context, alarm.id, snooze);
        assertEquals(snooze, alarms.peekNextScheduledAlarm().triggerAtTime);
        context.sendBroadcast(new Intent("com.elmeza.radiolight.CANCEL_SNOOZE"));
        Host.idle();
        // After CANCEL_SNOOZE, the alarm's own stored time is the scheduled trigger again instead
        // of the snooze time.
        assertEquals(Alarms.getAlarm(context, alarm.id).time, alarms.peekNextScheduledAlarm().triggerAtTime);
    }
}
