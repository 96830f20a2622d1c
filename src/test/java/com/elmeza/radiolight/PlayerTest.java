/*
 * Robolectric tests of the Player tab, run against the local StationServer. Each test starts from
 * Host.begin, which starts the server, clears the app's statics and binds PlayerService. It then
 * opens MainActivity and runs the services the app started. Host.waitFor idles the main looper
 * until the server's counts, the tab's views and the notification reach the expected state. The
 * server is started once per run and serves every test, so its request counts are read before each
 * action and compared as that value plus the requests the action adds.
 */
package com.elmeza.radiolight;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmevio.kcezfm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import station.StationServer;

import java.util.List;

/** Listening on the Player tab, a playlist station, panel ads. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Shown by both the title view and the notification while an ad title is current, instead of
     * the ad's own words.
     */
    private static final String SPONSOR_TEXT = "Please enjoy this message from our sponsors!";

    /**
     * Set by open(); title() and notification() read through them, so every test calls open or
     * sets them first.
     */
    private MainActivity main;
    private View player;

    @Before
    public void setUp() throws Exception {
        Host.begin();
    }

    /** Opens the main screen, its station's first URL replaced when url is given; the Player tab (page 0) starts playing. */
    private PlayerFragment open(String url) throws Exception {
        // Every <url> element equal to the local /stream URL is replaced in a saved config.xml.
        // With null nothing is saved, and the app reads whatever config it finds.
        if (url != null) {
            Host.saveConfig(Host.shippedConfig().replace("<url>http://localhost:8737/stream</url>", "<url>" + url + "</url>"));
        }
        main = Host.openActivity(MainActivity.class);
        // The services MainActivity starts are only recorded by Robolectric; running them here,
        // and idling the looper, lets their results reach the screen before the tab is read.
        Host.runServices();
        // Page 0 of the pager is the Player tab, looked up by the tag its fragment carries;
        // getView is only non-null while that page is attached.
        PlayerFragment fragment = (PlayerFragment) main.getSupportFragmentManager().findFragmentByTag("android:switcher:0");
        player = fragment.getView();
        return fragment;
    }

    private String title() {
        return ((TextView) player.findViewById(R.id.artist_and_album)).getText().toString();
    }

    private String notification() {
        // Notification id 1 carries the current title in EXTRA_TEXT. Null means none is posted or
        // it was cancelled, as a stop does.
        Notification notification = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * A request to path beyond requestsBefore alone is not enough: exactly one open stream means
     * the previous one closed, and isPlaying means the service took the new stream up. For
     * example, with requestsBefore 4, it waits for a fifth request.
     */
    private boolean playingOnly(String path, int requestsBefore) throws Exception {
        return Host.waitFor(() -> StationServer.requests(path) > requestsBefore && StationServer.openStreams() == 1
                && PlayerService.getInstance().isPlaying(), 5000);
    }

    @Test
    public void thePlayerTabPlaysShowsTitlesAndAdsStopsAndPlaysAndARingStopsIt() throws Exception {
        // Read before opening, so that requests + 1 below proves only the tab's first play fetched
        // /stream, and the stop click made no request.
        int requests = StationServer.requests("/stream");
        open(null);
        // The first title must reach the tab and the notification alike, over the one stream
        // opening the tab started.
        assertTrue(Host.waitFor(() -> "The Lanterns - Harbour Lights".equals(title())
                && "The Lanterns - Harbour Lights".equals(notification()) && StationServer.openStreams() == 1, 5000));

        // The stand-in's second title, after 3 s, is its ad.
        WebView banner = (WebView) player.findViewById(R.id.banner_ad);
        // The ad title makes the banner appear, load banner.html, and swap the title and
        // notification for SPONSOR_TEXT.
        assertTrue(Host.waitFor(() -> banner.getVisibility() == View.VISIBLE, 5000));
        assertEquals("http://localhost:8737/banner.html", shadowOf(banner).getLastLoadedUrl());
        assertEquals(SPONSOR_TEXT, title());
        assertEquals(SPONSOR_TEXT, notification());

        // The service is bound: stop ends the stream that opening the tab started, and none other.
        View play = player.findViewById(R.id.play_pause_button);
        TextView nowPlaying = (TextView) player.findViewById(R.id.nowplaying);
        // The stream is playing, so this click stops it. The title resets at once, and the
        // notification is cancelled before the server sees the stream close.
        play.performClick();
        assertEquals("Press Play to Listen", title());
        assertNull(notification());
        assertTrue(Host.waitFor(() -> StationServer.openStreams() == 0, 5000));
        assertEquals(requests + 1, StationServer.requests("/stream"));
        // The service tells the tab that the stream stopped, and later that it started
        assertTrue(Host.waitFor(() -> "press play".equals(nowPlaying.getText().toString()), 5000));

        // Not playing now, so this click plays. playingOnly waits for a second /stream request,
        // since requests + 1 already counts the first.
        play.performClick();
        assertTrue(playingOnly("/stream", requests + 1));
        assertTrue(Host.waitFor(() -> "KCEZ".equals(nowPlaying.getText().toString()), 5000));

        // A ringing call reaches the listener the tab registered. The player stops before this
        // call returns; the server only sees the stream close later.
        shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        assertFalse(PlayerService.getInstance().isPlaying());
        assertTrue(Host.waitFor(() -> StationServer.openStreams() == 0, 5000));
    }

    @Test
    public void shortTitlesShowTheStationNameAndAdTitlesTheBannerWhenTheyNameAWebPage() throws Exception {
        // The fragment is kept so its title handler can be called directly below.
        PlayerFragment fragment = open(null);
        assertTrue(Host.waitFor(() -> "The Lanterns - Harbour Lights".equals(title()), 5000));
        // The stand-in's later titles are kept away; these come as PlayerService hands titles on.
        PlayerService.removeMetadataUpdateListener(fragment);
        WebView banner = (WebView) player.findViewById(R.id.banner_ad);

        // An empty title is too short to show, so the station's name takes its place.
        fragment.onMetadataChanged("");
        assertTrue(Host.waitFor(() -> "KCEZ 102.1 FM".equals(title()), 5000));

        // The URL after the last " - " is loaded into the banner without the trailing "';". The
        // panel ad gives way while the banner shows.
        fragment.onMetadataChanged("ad|main - Sponsor - http://localhost:8737/sponsor.html';");
        assertTrue(Host.waitFor(() -> banner.getVisibility() == View.VISIBLE, 5000));
        assertEquals("http://localhost:8737/sponsor.html", shadowOf(banner).getLastLoadedUrl());
        assertEquals(SPONSOR_TEXT, title());
        assertEquals(View.GONE, player.findViewById(R.id.ad_back).getVisibility());
        // The tap starts an activity whose data is the banner's URL. Robolectric only records it,
        // so it is read back rather than opened.
        banner.performClick();
        assertEquals("http://localhost:8737/sponsor.html", Host.app().getNextStartedActivity().getDataString());

        // An ad title with no web page hides the banner but keeps the sponsor text.
        fragment.onMetadataChanged("ad|main - Sponsor");
        assertTrue(Host.waitFor(() -> banner.getVisibility() == View.GONE, 5000));
        assertEquals(SPONSOR_TEXT, title());
    }

    @Test
    public void closingTheMainScreenLetsGoOfItsWifiLockTitlesAndCallListener() throws Exception {
        int requests = StationServer.requests("/stream");
        // The controller is kept, not just the activity, so the screen can be destroyed later.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        Host.runServices();
        // Compared with requests itself, not requests + 1, because this is the first /stream
        // request since the count was read.
        assertTrue(playingOnly("/stream", requests));
        PlayerFragment fragment = (PlayerFragment) screen.get().getSupportFragmentManager().findFragmentByTag("android:switcher:0");
        // The private field is read by reflection; the lock is held while the screen plays.
        WifiManager.WifiLock lock = (WifiManager.WifiLock) Host.getField(fragment, "aWifiLock");
        assertTrue(lock.isHeld());

        // Destroying the screen releases the lock and unregisters every title listener, which
        // leaves the static list empty.
        screen.destroy();
        assertFalse(lock.isHeld());
        assertTrue(((List<?>) Host.getStatic(PlayerService.class, "mMetadataUpdateListeners")).isEmpty());
        // A ring no longer reaches the closed screen, which would stop what plays now
        PlayerService.getInstance().play("http://localhost:8737/stream");
        assertTrue(playingOnly("/stream", requests + 1));
        shadowOf((TelephonyManager) screen.get().getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        assertTrue(PlayerService.getInstance().isPlaying());
    }

    @Test
    public void aFailedStreamReportsNotPlayingOnTheMainThread() throws Exception {
        // Read first, as /missing gets one request when the tab opens and another after the click.
        int requests = StationServer.requests("/missing");
        open("http://localhost:8737/missing");
        TextView nowPlaying = (TextView) player.findViewById(R.id.nowplaying);
        // Play again, with what the bind showed cleared: the failure must show it again.
        nowPlaying.setText("");
        // The failed first play left nothing playing, so this click plays again rather than
        // stopping.
        player.findViewById(R.id.play_pause_button).performClick();
        // Each "MultiPlayer" thread is waited for, up to 5 s each, so its failure report has been
        // posted before the looper is idled.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("MultiPlayer")) {
                thread.join(5000);
            }
        }
        // The player's thread has reported and ended; views change only on the main thread.
        assertEquals("", nowPlaying.getText().toString());
        Host.idle();
        assertEquals("press play", nowPlaying.getText().toString());
        // requests + 2 covers the tab's first play and this click, and no retry beyond them.
        assertEquals(requests + 2, StationServer.requests("/missing"));
        assertEquals("Contacting Media...", title());
        assertFalse(PlayerService.getInstance().isPlaying());
    }

    @Test
    public void aPlaylistStationPlaysItsFirstEntryAndNextAndPreviousWrap() throws Exception {
        int first = StationServer.requests("/stream/1");
        int second = StationServer.requests("/stream/2");
        int third = StationServer.requests("/stream/3");
        open("http://localhost:8737/playlist.xml");
        assertTrue(playingOnly("/stream/1", first));
        View next = player.findViewById(R.id.next_button);
        View previous = player.findViewById(R.id.previous_button);
        assertEquals(View.VISIBLE, next.getVisibility());
        assertEquals(View.VISIBLE, previous.getVisibility());

        // From the first entry, previous wraps round to the third.
        previous.performClick();
        assertTrue(playingOnly("/stream/3", third));
        next.performClick();
        // first + 1, because the first entry was already requested when the tab opened.
        assertTrue(playingOnly("/stream/1", first + 1));
        next.performClick();
        assertTrue(playingOnly("/stream/2", second));
    }

    @Test
    public void panelAdsRotateEveryTenSecondsAndATapOpensTheShownPanelsLink() throws Exception {
        open(null);
        // Running PanelDownloadService (in open) started the panels' timer, on real time.
        long started = System.currentTimeMillis();
        ImageView back = (ImageView) player.findViewById(R.id.ad_back);
        ImageView front = (ImageView) player.findViewById(R.id.ad_front);
        // The back panel shows first; its link is the sponsor page.
        assertTrue(Host.waitFor(() -> back.getDrawable() != null, 5000));
        back.performClick();
        assertEquals("http://localhost:8737/sponsor.html", Host.app().getNextStartedActivity().getDataString());

        // 12 s covers one 10-s rotation with slack. The front panel then shows a different bitmap,
        // and the back panel is gone.
        assertTrue(Host.waitFor(() -> front.getVisibility() == View.VISIBLE, 12000));
        assertTrue(System.currentTimeMillis() - started > 9000);
        assertEquals(View.GONE, back.getVisibility());
        assertNotSame(((BitmapDrawable) back.getDrawable()).getBitmap(), ((BitmapDrawable) front.getDrawable()).getBitmap());
        front.performClick();
        assertEquals("http://localhost:8737/show.html", Host.app().getNextStartedActivity().getDataString());
    }
}
