package com.elmeza.radiolight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import station.StationServer;

import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The host's part that Robolectric leaves to the caller: running the services the app starts,
 * handing out PlayerService's binder, opening the activities the app starts and moving the clock.
 */
class Host {

    /**
     * The app keeps its state in statics (station manager, player, listeners), which outlive one
     * Robolectric application: each run starts from none, as a new process would.
     */
    static void reset() throws Exception {
        // An earlier test's stream and tasks end, and their results reach the main looper, before
        // the statics are cleared: a title's task finishing later would rebuild the station
        // manager (MainActivity.displayNotification) from whatever config the next test has yet
        // to save. A result can be posted after the looper last ran, and a delivered result can
        // start a stream again, so this repeats until the looper holds nothing.
        do {
            if (RadioLight.getInstance().playerService != null) {
                RadioLight.getInstance().playerService.stop();
            }
            if (!waitFor(Host::tasksEnded, 20000)) {
                throw new IllegalStateException("An earlier test's background tasks did not end");
            }
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
        RadioLight.getInstance().currentStation = null;
        setStatic(RadioLight.class, "SM", null);
        setStatic(StationManager.class, "oneManager", null);
        setStatic(PlayerService.class, "instance", null);
        ((List<?>) getStatic(PlayerService.class, "mMetadataUpdateListeners")).clear();
        RadioLight.getInstance().playerService = PlayerService.getInstance();
    }

    /**
     * No AsyncTask runs or waits. A task handed to a pool thread counts as active only once that
     * thread takes it up, and the thread is RUNNABLE until then, so the count is read on both
     * sides of the look at the threads.
     */
    private static boolean tasksEnded() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        if (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) {
            return false;
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("AsyncTask #") && thread.getState() == Thread.State.RUNNABLE) {
                return false;
            }
        }
        return tasks.getActiveCount() == 0;
    }

    private static boolean serverStarted;

    /**
     * This run's own stand-in, whose counts the tests read: a build running beside this one holds
     * the port until its tests end, and is waited for.
     */
    private static void startServer() throws Exception {
        long end = System.currentTimeMillis() + 600000;
        while (!serverStarted) {
            try {
                StationServer.start(StationServer.PORT);
                serverStarted = true;
            } catch (UncheckedIOException e) {
                if (!(e.getCause() instanceof BindException) || System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    /** Each test: the stand-in running, the app's statics fresh, PlayerService bindable. */
    static void begin() throws Exception {
        startServer();
        reset();
        bindPlayerService();
    }

    /** Saves a config.xml in the app's files, as MainActivity.updateConfig does. */
    static void saveConfig(String xml) throws Exception {
        java.io.FileWriter out = new java.io.FileWriter(new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "config.xml"));
        out.write(xml);
        out.close();
    }

    /** The shipped config.xml. */
    static String shippedConfig() throws Exception {
        java.io.InputStream in = RuntimeEnvironment.getApplication().getAssets().open("config.xml");
        return Utils.cleanXml(in);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object getStatic(Class<?> type, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static Object getField(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** Binding PlayerService hands out the binder of a service Robolectric created. */
    static void bindPlayerService() {
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        app().setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PlayerService.class), service.onBind(null));
    }

    /** Runs the work of every download service started so far, in the order they were started. */
    static void runServices() throws Exception {
        Intent intent;
        while ((intent = app().getNextStartedService()) != null) {
            if (intent.getComponent() == null || intent.getComponent().getClassName().equals(PlayerService.class.getName())) {
                continue;
            }
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            IntentService service = (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
            Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            work.setAccessible(true);
            work.invoke(service, intent);
        }
        idle();
    }

    static <T extends Activity> T openActivity(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /** Opens the next activity the app started, or returns null when it started none. */
    static Activity openNext() {
        Intent intent = app().getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Draws frames for a second, as the host's display does, so animations such as the drawer's settle. */
    static void frames(Activity activity) {
        View root = activity.getWindow().getDecorView();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 4; i++) {
            advance(250);
            root.draw(new android.graphics.Canvas(bitmap));
        }
    }

    /** Runs the main looper until the condition holds, for work on other threads (streams, tasks). */
    static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** The texts a screen shows: every visible TextView (buttons included) under the root. */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<String>();
        if (root.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
            texts.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return texts;
    }
}
