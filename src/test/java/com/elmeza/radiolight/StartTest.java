/*
 * The start path: ContainerActivity's splash, its services and the 2-s timer, then the activity
 * the app starts next. That is the station list when the config has several stations, the gateway
 * ad when the gateway config has a video, and otherwise the main screen. The tests also cover the
 * main screen's tabs, pager and drawer, switching station from the drawer, the options screen, and
 * saving a changed remote config. Configs are made by editing the shipped config.xml text and
 * saving it before the app starts.
 */
package com.elmeza.radiolight;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.VideoView;

import com.velmevio.kcezfm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/** Start, station list, gateway ad, main screen, switching station, options, config update. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        Host.begin();
    }

    /**
     * Returns whatever activity the app started after the splash, or null when it started none.
     */
    private Activity start() throws Exception {
        Host.openActivity(ContainerActivity.class);
        Host.runServices();
        Host.advance(2000);
        return Host.openNext();
    }

    private String twoStations() throws Exception {
        String config = Host.shippedConfig();
        // Everything from the first <station> up to </stations> is copied with the name changed.
        // The shipped single station therefore becomes two, the copy second.
        String station = config.substring(config.indexOf("<station>"), config.indexOf("</stations>"));
        return config.replace("</stations>", station.replace("KCEZ 102.1 FM", "KZZZ 99.9 FM") + "</stations>");
    }

    @Test
    public void oneStationOpensTheMainScreenAfterTheSplash() throws Exception {
        Host.openActivity(ContainerActivity.class);
        Host.runServices();
        // The panels and gateway come from the services' downloads, and an empty videoUrl means no
        // gateway video, so the main screen follows directly.
        assertEquals(2, RadioLight.getInstance().getPanels().size());
        assertEquals("", RadioLight.getInstance().gateway.videoUrl);
        // Opening the splash took about half a second of the 2 s.
        Host.advance(1000);
        assertNull(Host.app().getNextStartedActivity());
        Host.advance(1000);
        // The 2-s mark has passed now, so the main screen has been started.
        MainActivity main = (MainActivity) Host.openNext();
        assertEquals(6, main.getSupportActionBar().getTabCount());
        assertEquals("Podcast", main.getSupportActionBar().getTabAt(4).getText());
        assertEquals(6, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void aGatewayThatFailsToLoadStillOpensTheMainScreen() throws Exception {
        // The gateway file fails to load, which leaves gateway null without stopping the start.
        Host.saveConfig(Host.shippedConfig().replace("gateway.xml", "missing-gateway.xml"));
        assertTrue(start() instanceof MainActivity);
        assertNull(RadioLight.getInstance().gateway);
    }

    @Test
    public void severalStationsOpenTheListAndATapOpensThatStation() throws Exception {
        Host.saveConfig(twoStations());
        Activity list = start();
        assertTrue(list instanceof StationViewActivity);
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        // Row 1 is the copied station, shown with its name and description.
        assertEquals("[KZZZ 99.9 FM, Your hometown hit music station]", Host.texts(rows.getAdapter().getView(1, null, rows)).toString());
        shadowOf(rows).performItemClick(1);
        // The tap starts the station's services, which must run before the main screen is started.
        Host.runServices();
        MainActivity main = (MainActivity) Host.openNext();
        assertEquals("KZZZ 99.9 FM", main.getSupportActionBar().getTitle());
    }

    @Test
    public void aGatewayVideoPlaysBeforeTheMainScreen() throws Exception {
        Host.saveConfig(Host.shippedConfig().replace("gateway.xml", "gateway-video.xml"));
        // Replacing the gateway file makes start() return the ad instead of the main screen.
        GatewayAd ad = (GatewayAd) start();
        VideoView video = (VideoView) ad.findViewById(R.id.gatewayVideo);
        assertEquals("http://localhost:8737/ad.mp4", shadowOf(video).getVideoURIString());
        // A tap on the video opens the sponsor's page, without ending the ad.
        video.performClick();
        assertEquals("http://localhost:8737/sponsor.html", Host.app().getNextStartedActivity().getDataString());
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(Host.openNext() instanceof MainActivity);
        assertTrue(ad.isFinishing());
    }

    @Test
    public void tabsAndPagesStayInStepAndTheDrawerToggles() throws Exception {
        MainActivity main = (MainActivity) start();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // A tab choice moves the pager, and below a page change selects the tab.
        main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(3));
        assertEquals(3, pager.getCurrentItem());
        // The pager's scroll and the drawer animate; the frames let them settle before the next
        // step or check.
        Host.frames(main);
        pager.setCurrentItem(1);
        assertEquals(1, main.getSupportActionBar().getSelectedNavigationIndex());
        // The Player page left the pager and came back: it still gets each title once
        Host.frames(main);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("android:switcher:0").getView());
        // One listener after the Player page was dropped and rebuilt means its view re-registered
        // without doubling.
        assertEquals(1, ((List<?>) Host.getStatic(PlayerService.class, "mMetadataUpdateListeners")).size());

        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        ListView rows = (ListView) main.findViewById(R.id.left_drawer);
        // With one station the drawer's first row is Options alone.
        assertEquals("[Options, Options]", Host.texts(rows.getAdapter().getView(0, null, rows)).toString());
        // Home opens the drawer; back closes it; menu toggles it. Back with the drawer closed
        // finishes the screen.
        shadowOf(main).clickMenuItem(android.R.id.home);
        Host.frames(main);
        assertTrue(drawer.isDrawerOpen(rows));
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        Host.frames(main);
        assertFalse(drawer.isDrawerOpen(rows));
        main.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        Host.frames(main);
        assertTrue(drawer.isDrawerOpen(rows));
        main.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        Host.frames(main);
        assertFalse(drawer.isDrawerOpen(rows));
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void aDrawerStationRowSwitchesAndOptionsOpensItsScreen() throws Exception {
        Host.saveConfig(twoStations());
        start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // Built from an explicit intent, so this screen is not the one start() returned.
        MainActivity main = org.robolectric.Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ListView rows = (ListView) main.findViewById(R.id.left_drawer);
        // Three rows with two stations: the stations row with the current one, the other station,
        // and Options.
        assertEquals(3, rows.getAdapter().getCount());
        assertEquals("[Stations, KCEZ 102.1 FM, Your hometown hit music station]", Host.texts(rows.getAdapter().getView(0, null, rows)).toString());
        assertEquals("[Options, Options]", Host.texts(rows.getAdapter().getView(2, null, rows)).toString());

        // The tap changes the current station at once. The screen finishes once the services have
        // run.
        shadowOf(rows).performItemClick(1);
        assertEquals("KZZZ 99.9 FM", RadioLight.getInstance().getCurrentStation().getName());
        Host.runServices();
        assertTrue(main.isFinishing());
        // The relaunch is posted 1.5 s on.
        Host.advance(1500);
        // After the 1.5 s, the relaunched screen shows the new station.
        MainActivity next = (MainActivity) Host.openNext();
        assertEquals("KZZZ 99.9 FM", next.getSupportActionBar().getTitle());

        // Row 2 is Options on this screen too, and opens the preference screen.
        shadowOf((ListView) next.findViewById(R.id.left_drawer)).performItemClick(2);
        Activity options = Host.openNext();
        assertTrue(options instanceof PreferenceActivity);
        assertTrue(Host.texts(options.getWindow().getDecorView()).contains(Constants.POWERED_BY));
    }

    @Test
    public void aChangedRemoteConfigIsSavedAndUsedAtTheNextStart() throws Exception {
        final File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "config.xml");
        MainActivity main = (MainActivity) start();
        // Opening the main screen fetches the server's config.xml and saves it in the app's files.
        assertTrue(Host.waitFor(() -> saved.exists(), 5000));
        // With the statics cleared, the station is read again, now from the saved file.
        Host.reset();
        assertEquals("Updated by the station", RadioLight.getInstance().getCurrentStation().getDescription());

        // The file is deleted so that a new save would show. Asked for the same config again, the
        // app saves nothing.
        saved.delete();
        main.updateConfig("http://localhost:8737/config.xml");
        assertFalse(saved.exists());
    }
}
