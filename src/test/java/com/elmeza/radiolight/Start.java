/*
 * Runs the app's start by hand: main starts the station server if needed, runs the single test
 * through JUnitCore and prints each failure's trace. The test plays the host. It binds
 * PlayerService, opens ContainerActivity, runs the started services, waits out the 2-s splash and
 * opens the next activity. If that activity is the gateway ad, its video is ended by calling the
 * completion listener. On the main screen it waits for a title, then draws the screen to a PNG.
 * Native graphics mode makes drawing produce real pixels.
 */
package com.elmeza.radiolight;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.VideoView;

import com.velmevio.kcezfm.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import station.StationServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the station stand-in, then launches ContainerActivity in Robolectric, doing only
 * the host's part, and prints each screen it reaches. The main screen is saved as
 * target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        // Set before runClasses, since Robolectric reads its system properties when its runner
        // starts.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // The server is started here rather than through Host.begin, which the test does not call.
        StationServer.ensureRunning();
        org.junit.runner.Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // System.exit also ends the JVM while stream and server threads are still running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Only the bind is done: a fresh JVM has no statics from an earlier test to clear.
        Host.bindPlayerService();
        Activity screen = Host.openActivity(ContainerActivity.class);
        show(screen);
        Host.runServices();
        // The splash starts the next activity after 2 s of clock.
        Host.advance(2000);
        screen = Host.openNext();
        if (screen instanceof GatewayAd) {
            show(screen);
            // The host plays the video to its end.
            shadowOf((VideoView) screen.findViewById(R.id.gatewayVideo)).getOnCompletionListener().onCompletion(null);
            screen = Host.openNext();
        }
        if (screen instanceof MainActivity) {
            Host.runServices();
            final View title = screen.findViewById(R.id.artist_and_album);
            // Waits for the stream's first title.
            Host.waitFor(() -> !Host.texts(title).toString().contains("Contacting"), 10000);
            // Services started while the title was awaited are run too, so their results are
            // drawn.
            Host.runServices();
            saveScreen(screen, "target/main-screen.png");
        }
        show(screen);
    }

    static void show(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName() + " " + Host.texts(screen.getWindow().getDecorView()));
    }

    static void saveScreen(Activity screen, String path) throws Exception {
        View root = screen.getWindow().getDecorView();
        // The decor view was laid out by setup, so its size is the screen's.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(path);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("saved " + path);
    }
}
