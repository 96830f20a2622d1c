/*
 * Opens MainActivity on the test host and checks the Info (tab 2), Schedule (tab 1) and Web (tab
 * 3) pages, then parses a small RSS string directly. Tabs are chosen through the action bar and
 * their fragments fetched by switcher tag after Host.idle. Started activities are taken with
 * Host.openNext or the application's started-activity queue. WebView output is read from
 * Robolectric's WebView shadow, which records the last URL or HTML it was given.
 */
package com.elmeza.radiolight;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;

import com.velmevio.kcezfm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The Info, Schedule and Web tabs, and the RSS rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {

    @Before
    public void setUp() throws Exception {
        Host.begin();
    }

    private static Fragment page(MainActivity main, int position) {
        // Idling after the tab is selected lets the pager create the page's fragment before the
        // lookup.
        main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(position));
        Host.idle();
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + position);
    }

    private static String rowTexts(ListView list, int position) {
        // Host.texts gathers a view's texts, so a row reads as a bracketed list such as "[date,
        // title]".
        return Host.texts(list.getAdapter().getView(position, null, list)).toString();
    }

    /** Taps a row and returns what the opened WebViewActivity loads: its URL, else its HTML. */
    private static String tapToWebView(ListView list, int position) {
        shadowOf(list).performItemClick(position);
        WebView web = (WebView) Host.openNext().findViewById(R.id.web_view);
        // WebViewActivity uses loadUrl for an http address and loadDataWithBaseURL for HTML, so a
        // null last URL means the page was HTML.
        String url = shadowOf(web).getLastLoadedUrl();
        return url != null ? url : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void theInfoTabShowsThePageAndDialsOrMailsTheContacts() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        android.view.View info = page(main, 2).getView();
        WebView page = (WebView) info.findViewById(R.id.about_webview);
        assertEquals("file:///android_asset/info.html", shadowOf(page).getLastLoadedUrl());

        // A mailto link in the page goes to the device's chooser, which a device always has
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "ChooserActivity";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
        // With activity checking on, startActivity fails unless something resolves the intent, so
        // the registered chooser is what lets the mailto through. Checking is switched off again
        // right after.
        Host.app().checkActivities(true);
        // true means the page's client handled the mailto link itself instead of loading it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:sales@acmeaudio.example"));
        Host.app().checkActivities(false);
        Intent pageMail = Host.app().getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"sales@acmeaudio.example"}, pageMail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        info.findViewById(R.id.buttonPhone).performClick();
        // The phone button fills the links row with one button per number label, in config order.
        // buttonLink2 is the second, the Office line.
        assertEquals("[Studio line, Office]", Host.texts(info.findViewById(R.id.linksLayout)).toString());
        info.findViewById(R.id.buttonLink2).performClick();
        Intent dial = Host.app().getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550199", dial.getDataString());

        info.findViewById(R.id.buttonEmail).performClick();
        assertEquals("[Studio]", Host.texts(info.findViewById(R.id.linksLayout)).toString());
        info.findViewById(R.id.buttonLink1).performClick();
        Intent mail = Host.app().getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"studio@kcez.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Turned, the screen is built again and its new page loads the info page again
        screen.recreate();
        main = screen.get();
        page = (WebView) page(main, 2).getView().findViewById(R.id.about_webview);
        assertEquals("file:///android_asset/info.html", shadowOf(page).getLastLoadedUrl());

        // A station with inline info text and no phone numbers, saved once the remote config is
        MainActivity shown = main;
        // Waits up to five seconds for the remote config fetch to record lastModified, so the
        // config saved next is written after that fetch.
        assertTrue(Host.waitFor(() -> shown.getPreferences(0).getLong("lastModified", 0) != 0, 5000));
        // Four addresses: the links show three, and the type row keeps its own buttons
        Host.saveConfig(Host.shippedConfig().replaceAll("<phone [^>]*>", "").replaceAll("(<email [^>]*>)", "$1$1$1$1")
                .replace("<infoText></infoText>", "<infoText>Hits all day.</infoText>"));
        // The edit drops every phone tag, repeats each email tag four times and fills the empty
        // infoText. Host.reset then lets a fresh MainActivity read this saved copy, which
        // StationXmlParser prefers to the asset.
        Host.reset();
        info = page(Host.openActivity(MainActivity.class), 2).getView();
        String html = shadowOf((WebView) info.findViewById(R.id.about_webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("KCEZ 102.1 FM") && html.contains("Hits all day."));
        // Without phone numbers the type row holds only the Email button, before and after the
        // links row fills.
        assertEquals("[Email]", Host.texts(info.findViewById(R.id.typeLayout)).toString());
        info.findViewById(R.id.buttonEmail).performClick();
        assertEquals("[Studio, Studio, Studio]", Host.texts(info.findViewById(R.id.linksLayout)).toString());
        assertEquals("[Email]", Host.texts(info.findViewById(R.id.typeLayout)).toString());
    }

    @Test
    public void theScheduleTabListsEntriesAndOpensLinksDetailsAndNestedFeeds() throws Exception {
        MainActivity main = Host.openActivity(MainActivity.class);
        Host.runServices();
        ListView list = (ListView) page(main, 1).getView().findViewById(R.id.scheduleList);
        // Four schedule entries. Rows 0 and 3 open their links, row 1 opens its HTML detail, and
        // row 2 links a nested feed.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("[Mon, 06 Jan 2014 06:00:00 GMT, Morning Drive]", rowTexts(list, 0));

        assertEquals("http://localhost:8737/show.html", tapToWebView(list, 0));
        assertTrue(tapToWebView(list, 1).contains("<h1>Midday Mix</h1>"));
        assertEquals("https://www.kcez.example/afternoon.html", tapToWebView(list, 3));

        // Row 2's link ends in .xml, so the tap opens ScheduleSubviewActivity. runServices lets
        // the nested feed download before its list is read.
        shadowOf(list).performItemClick(2);
        Host.runServices();
        ScheduleSubviewActivity nested = (ScheduleSubviewActivity) Host.openNext();
        ListView sub = (ListView) nested.findViewById(R.id.scheduleList);
        assertEquals(2, sub.getAdapter().getCount());
        // A nested row shows its title, then its description.
        assertEquals("[Sunday Gospel Hour, Gospel and soul.]", rowTexts(sub, 1));
        assertTrue(tapToWebView(sub, 1).contains("<h1>Sunday Gospel Hour</h1>"));

        // Back on the schedule, a tap opens the schedule's own entry
        assertTrue(tapToWebView(list, 1).contains("<h1>Midday Mix</h1>"));
    }

    @Test
    public void theWebTabLoadsItsPageAndBackWalksItsHistory() throws Exception {
        MainActivity main = Host.openActivity(MainActivity.class);
        WebView web = (WebView) page(main, 3).getView().findViewById(R.id.web_view);
        assertEquals("http://localhost:8737/web.html", shadowOf(web).getLastLoadedUrl());

        // The host's part of loading the page and following its link
        shadowOf(web).pushEntryToHistory("http://localhost:8737/web.html");
        shadowOf(web).pushEntryToHistory("http://localhost:8737/web2.html");
        // The first back goes to the previous page and MainActivity stays. The second finds no
        // history, WebFragment.onKeyDown returns false, and MainActivity finishes.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals("http://localhost:8737/web.html", web.getOriginalUrl());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void rssItemsKeepMissingFieldsEmptyTakeEnclosuresAndMarkFeedsNested() throws Exception {
        // The channel's own title and link lie outside any item and produce no entry. The three
        // items are a title-only item, one with both a page link and an audio enclosure, and one
        // linking an .xml feed.
        List<ScheduleEntryBean> entries = new RSSXmlParser().parse("<rss><channel><title>Feed</title><link>http://x/</link>"
                + "<item><title>Bare</title></item>"
                + "<item><title>Episode</title><link>http://x/page.html</link><enclosure url=\"http://x/e.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>More</title><link>http://x/more.xml</link></item>"
                + "</channel></rss>");
        assertEquals(3, entries.size());
        // The bare item gets "" as its link, keeps a null pubDate, and still has an HTML detail
        // carrying its title.
        assertEquals("", entries.get(0).getLink());
        assertNull(entries.get(0).getPubDate());
        assertTrue(entries.get(0).getRssHtmlDetail().contains("<h1>Bare</h1>"));
        assertFalse(entries.get(0).isNestedRss());
        // The enclosure URL replaces the page link, and since it ends in .mp3 the entry is not
        // nested.
        assertEquals("http://x/e.mp3", entries.get(1).getLink());
        assertFalse(entries.get(1).isNestedRss());
        assertTrue(entries.get(2).isNestedRss());
    }
}
