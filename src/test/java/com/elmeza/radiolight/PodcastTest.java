/*
 * Podcast playback through PlayerService and PodcastActivity. Robolectric's ShadowMediaPlayer
 * serves the episodes registered with addMediaInfo, on the main looper's clock, so Host.advance
 * drives preparing, the position and the screen's updates. The first test reaches PodcastActivity
 * from the Podcast tab while the radio stream plays, and checks that opening it stops the stream.
 * It also covers buffering, seeking, stopping, and that nothing is written after the screen is
 * destroyed. The second test calls the service directly to replace one episode with another that
 * cannot be set.
 */
package com.elmeza.radiolight;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velmevio.kcezfm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import station.StationServer;

import java.io.IOException;

/** The Podcast tab and PodcastActivity. */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {

    @Before
    public void setUp() throws Exception {
        Host.begin();
    }

    private static String text(PodcastActivity podcast, int id) {
        return ((TextView) podcast.findViewById(id)).getText().toString();
    }

    @Test
    public void aTappedEpisodePlaysFollowsTheSeekBarAndStops() throws Exception {
        // The radio stream plays first, so that opening the episode can be shown to stop it.
        MainActivity main = Host.openActivity(MainActivity.class);
        Host.runServices();
        final PlayerService player = RadioLight.getInstance().getPlayerService();
        assertTrue(Host.waitFor(() -> player.isPlaying() && StationServer.openStreams() == 1, 5000));

        // Tab 4 is the Podcast page; selecting it starts the feed's download service, which runs
        // only when the services are run again.
        main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(4));
        Host.runServices();
        View page = main.getSupportFragmentManager().findFragmentByTag("android:switcher:4").getView();
        ListView list = (ListView) page.findViewById(R.id.scheduleList);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("[Fri, 10 Jan 2014 18:00:00 GMT, Studio Session 2]",
                Host.texts(list.getAdapter().getView(1, null, list)).toString());

        // The host's media player knows the episode: three minutes, half a second to prepare
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8737/episode2.mp3"),
                new ShadowMediaPlayer.MediaInfo(180000, 500));
        shadowOf(list).performItemClick(1);
        // The row tap only records the intent, so the activity is built from it.
        ActivityController<PodcastActivity> screen = Robolectric.buildActivity(PodcastActivity.class, Host.app().getNextStartedActivity()).setup();
        PodcastActivity podcast = screen.get();
        // No open streams on the server means the radio stream ended when the episode screen
        // opened.
        assertTrue(Host.waitFor(() -> StationServer.openStreams() == 0, 5000));
        assertFalse(player.isPlaying());
        View play = podcast.findViewById(R.id.play_pause_button);
        play.performClick();
        assertEquals("Now Buffering, Please Wait...", text(podcast, R.id.artist_and_album));
        // A tap while it buffers stops it, as one while it plays does
        play.performClick();
        assertEquals("Press Play to Listen", text(podcast, R.id.artist_and_album));
        // The third tap plays again, from the start.
        play.performClick();

        Host.advance(3000);
        assertEquals("Now Playing", text(podcast, R.id.artist_and_album));
        assertEquals("03:00", text(podcast, R.id.duration_text));
        assertEquals("00:01", text(podcast, R.id.position_text));
        Host.advance(1000);
        assertEquals("00:02", text(podcast, R.id.position_text));

        SeekBar bar = (SeekBar) podcast.findViewById(R.id.seek_bar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        // The bar counts seconds: progress 90 is 01:30 of the 180-s episode. The drag is applied
        // on stopTrackingTouch, so the position only follows after that.
        drag.onProgressChanged(bar, 90, true);
        drag.onStopTrackingTouch(bar);
        Host.advance(1000);
        assertEquals("01:30", text(podcast, R.id.position_text));
        assertEquals(90, bar.getProgress());

        play.performClick();
        assertFalse(player.isPlaying());
        assertEquals("Press Play to Listen", text(podcast, R.id.artist_and_album));
        // Two more seconds show that no update still pending rewrites the stopped title.
        Host.advance(2000);
        assertEquals("Press Play to Listen", text(podcast, R.id.artist_and_album));

        // Closed while it plays, the screen is no longer updated
        play.performClick();
        Host.advance(1000);
        screen.destroy();
        ((TextView) podcast.findViewById(R.id.artist_and_album)).setText("");
        Host.advance(2000);
        assertEquals("", text(podcast, R.id.artist_and_album));
    }

    @Test
    public void anEpisodeThatReplacesAnotherReleasesItAndOneThatCannotBeSetReportsNotPlaying() throws Exception {
        // No screen and no Host.runServices: the service is driven directly.
        PlayerService player = PlayerService.getInstance();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8737/episode1.mp3"),
                new ShadowMediaPlayer.MediaInfo(120000, 500));
        // Setting this source throws, as a missing file would.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8737/missing.mp3"), new IOException("Not found"));
        player.playPodcastAsync("http://localhost:8737/episode1.mp3");
        // The first episode's player is read by reflection before the second call replaces the
        // field.
        MediaPlayer first = (MediaPlayer) Host.getField(player, "mPodcastPlayer");
        player.playPodcastAsync("http://localhost:8737/missing.mp3");
        // Replacing the episode released the first player, which leaves it in END rather than
        // preparing.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // 1 s is more than the first episode's 500 ms preparation, so not playing here shows that
        // the released player never started.
        Host.advance(1000);
        assertFalse(player.isPlaying());
    }
}
