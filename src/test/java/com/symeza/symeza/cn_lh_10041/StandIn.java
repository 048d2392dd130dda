/*
 * Test support shared by the Robolectric suites. serve starts the node server in stub.server.dir
 * once per JVM, reads its port from the first line of output, keeps later lines in log, and points
 * SymeZaUtil at it on every call; push and received talk to the server's HTTP routes, and logged
 * counts its log lines. launch acts out a login plus an app start: it sets userModel, registers
 * every raw sound with ShadowMediaPlayer, creates SymeZa and then creates and starts the
 * CoreService that SymeZa asked for. await polls while idling the main looper, and setStatic
 * writes private statics through reflection.
 */
package com.symeza.symeza.cn_lh_10041;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.symeza.symeza.cn_lh_10041.model.UserModel;
import com.symeza.symeza.cn_lh_10041.websocket.CoreService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

/**
 * Test helper: runs the stand-in server of stubs/server on a free port, and starts the app as
 * Android would (SymeZa, then the CoreService it asks for).
 */
public final class StandIn {
    public static final String DRIVER = "driverkey";
    /** What the stand-in printed, a line each. */
    static final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /**
     * Base URL of the running server; null until the first serve, and then the marker that it is
     * running.
     */
    private static String url;

    /** A device's NotificationManager keeps a copy of each notification; Robolectric's keeps the object. */
    @Implements(NotificationManager.class)
    public static class CopyingNotificationManager extends ShadowNotificationManager {
        @Implementation
        @Override
        protected void notify(final String tag, final int id, final Notification notification) {
            // Cloning before super.notify stores a snapshot, so changes made later to the same
            // Notification object cannot alter what a test inspects.
            super.notify(tag, id, notification.clone());
        }
    }

    /** Starts the stand-in once per JVM and points SymeZaUtil at it. */
    static synchronized String serve() throws Exception {
        // synchronized keeps two callers from starting two server processes.
        if (url == null) {
            final ProcessBuilder builder = new ProcessBuilder("node", "server.js")
                    .directory(new File(System.getProperty("stub.server.dir", "stubs/server"))).redirectErrorStream(true);
            // PORT 0 lets the OS choose a free port; the server is expected to print "listening
            // <port>" as its first line.
            builder.environment().put("PORT", "0");
            final Process process = builder.start();
            // The shutdown hook kills the node process when the JVM exits, since no test stops it.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            final String first = out.readLine();
            // If the server did not start, the failure message shows whatever it printed first.
            assertTrue("stand-in: " + first, first != null && first.startsWith("listening "));
            url = "http://127.0.0.1:" + first.substring("listening ".length());
            // Draining output keeps the child from blocking on a full pipe and records each line
            // for logged.
            final Thread reader = new Thread(() -> out.lines().forEach(log::add));
            reader.setDaemon(true);
            reader.start();
        }
        // Reset on every call because tests such as deadAddressFailsOverToNext change both the
        // list and the cursor.
        SymeZaUtil.socketUrls = new String[] { url };
        SymeZaUtil.socketUrl = url;
        return url;
    }

    /** POST /emit/event?key=: the number of the user's sockets that got it. */
    static int push(final String event, final String key, final String body) throws Exception {
        // event and key go into the URL unencoded, so they must be URL-safe; the tests use plain
        // words.
        final HttpURLConnection connection = (HttpURLConnection) new URL(url + "/emit/" + event + "?key=" + key).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream os = connection.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // The server answers with a bare count of the sockets reached; a non-numeric body throws
        // NumberFormatException.
        return Integer.parseInt(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** GET /received?key=: what the user's sockets sent. */
    static JSONArray received(final String key) throws Exception {
        // The array spans all tests for that key, each entry with event and data, so callers
        // compare lengths before and after.
        return new JSONArray(new String(new URL(url + "/received?key=" + key).openStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * Callers compare against an earlier count, because the log spans every test in the JVM.
     */
    static long logged(final String prefix) {
        // Streaming a synchronized list needs its lock, or the reader thread could add lines
        // mid-stream.
        synchronized (log) {
            return log.stream().filter(line -> line.startsWith(prefix)).count();
        }
    }

    /** Logs in as the app's login would, launches SymeZa and creates the service it started. */
    static ServiceController<CoreService> launch(final String key, final int userType) throws Exception {
        // Cleared first, so a null key leaves no user, as when nobody is logged in.
        SymeZaUtil.userModel = null;
        if (key != null) {
            SymeZaUtil.userModel = new UserModel();
            SymeZaUtil.userModel.setKey(key);
            SymeZaUtil.userModel.setUserType(userType);
        }
        // a device plays each raw sound; Robolectric's player needs to be told of them
        for (final Field raw : R.raw.class.getFields()) {
            // Each field of R.raw holds a resource id; a 300 ms duration with no preparation delay
            // lets players start at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName()
                    + "/" + raw.getInt(null)), new ShadowMediaPlayer.MediaInfo(300, 0));
        }
        // setup() runs onCreate, where SymeZa calls startService; Robolectric records the intent
        // rather than starting the service.
        Robolectric.buildActivity(SymeZa.class).setup();
        final Application app = RuntimeEnvironment.getApplication();
        final Intent started = shadowOf(app).getNextStartedService();
        assertTrue("SymeZa starts CoreService", started != null && CoreService.class.getName().equals(started.getComponent().getClassName()));
        // Built from the recorded intent, so the service sees exactly what SymeZa sent.
        final ServiceController<CoreService> service = Robolectric.buildService(CoreService.class, started).create();
        // Flags 0 and start id 1: the first start request, as Android sends after onCreate.
        service.startCommand(0, 1);
        return service;
    }

    /** Waits up to 15 s, running the main looper meanwhile. */
    static void await(final String what, final BooleanSupplier condition) throws InterruptedException {
        // The deadline is 15 s away; the condition is checked before any sleep, so an already true
        // condition returns at once.
        final long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            // Robolectric runs work queued on the main looper only when told to, so each turn
            // idles it before sleeping 50 ms.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    static void setStatic(final Class<?> owner, final String name, final Object value) throws Exception {
        final Field field = owner.getDeclaredField(name);
        // The value must match the field's type, for example 0L for a long field.
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * No instances; every member is static.
     */
    private StandIn() {
    }
}
