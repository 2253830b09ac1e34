/*
 * The constructor sets things up in a fixed order. First the server starts on the feed's port,
 * then storage and media info are prepared. Next comes one ServiceController per manifest service,
 * whose instance is kept under its class name and whose binder is registered for each of its
 * action strings. Only after all of that does every service get onCreate. Tests then drive the app
 * with launch or startNextActivity, which build an activity and pump, and with pump or runUntil,
 * which keep delivering work until it settles. close stops the server so the port is free for the
 * next host.
 */
package org.ralvetra.podcast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.BindException;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.ralvetra.podcast.server.PodcastServer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the Android host's part for the app under Robolectric, and no more: starts the stand-in
 * podcast server at the feed URL the app names, mounts external storage, gives MediaPlayer its
 * media (every source decodes as ten minutes of audio), creates each service in the manifest
 * once (the same instance serves binds and starts), delivers started intents and idles the
 * loopers.
 */
public class AppHost {
    /**
     * Ten minutes in milliseconds, the duration every media source reports.
     */
    public static final int MEDIA_DURATION_MS = 600_000;

    public final Application app = RuntimeEnvironment.getApplication();
    public final PodcastServer server;
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Incremented before each delivery, so the first started intent gets id 1; ids keep growing
     * for as long as the host lives.
     */
    private int startId;

    public AppHost() throws Exception {
        // Only the port of the first feed URL is used, so the app's own feed address reaches the
        // local server.
        URI feed = URI.create(app.getResources().getStringArray(R.array.Podcast31495_track_files)[0]);
        server = startServer(feed.getPort());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));

        ServiceInfo[] declared = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        List<ServiceController<? extends Service>> controllers = new ArrayList<>();
        for (ServiceInfo info : declared) {
            // asSubclass throws if a declared name is not a Service.
            Class<? extends Service> type = Class.forName(info.name).asSubclass(Service.class);
            ServiceController<? extends Service> controller = Robolectric.buildService(type);
            controllers.add(controller);
            services.put(info.name, controller.get());
            // onBind is called before create; a null binder marks a service that is only ever
            // started.
            IBinder binder = controller.get().onBind(new Intent(app, type));
            if (binder != null) {
                // A bind is matched by its action and component, so each action the service
                // declares is announced.
                for (Field field : type.getFields()) {
                    // Only public static fields whose value text contains ".action." count;
                    // getFields also returns inherited public fields.
                    if (Modifier.isStatic(field.getModifiers()) && String.valueOf(field.get(null)).contains(".action.")) {
                        Intent intent = new Intent((String) field.get(null), null, app, type);
                        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), binder);
                    }
                }
            }
        }
        // Created once every binder is known, as services bind each other from onCreate.
        for (ServiceController<? extends Service> controller : controllers) {
            controller.create();
        }
    }

    /**
     * Waits while another run on this machine holds the port.
     */
    private static PodcastServer startServer(int port) throws Exception {
        // 601 attempts 100 ms apart wait about a minute before the last BindException is thrown.
        for (int attempt = 0; ; attempt++) {
            try {
                return new PodcastServer(port, new File("stubs/server/podcast"));
            } catch (BindException e) {
                if (attempt == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        // Returns null for a class the manifest does not declare.
        return (T) services.get(type.getName());
    }

    /**
     * Launches the manifest's launcher activity.
     */
    public <T extends Activity> ActivityController<T> launch() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(launcher);
    }

    /**
     * Creates the activity an app's startActivity asked for; null when there is none.
     */
    public <T extends Activity> ActivityController<T> startNextActivity() throws Exception {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> ActivityController<T> start(Intent intent) throws Exception {
        // The intent must name an explicit component class.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Lets the work the activity posted or started during setup finish before the controller
        // is returned.
        pump();
        return controller;
    }

    /**
     * Runs what is due on the main looper and hands each started intent to its service, until
     * nothing is left.
     */
    public void pump() {
        Intent started;
        do {
            // One started intent is delivered per pass, then the looper is idled again, because
            // onStartCommand may post tasks or start further services.
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedService();
            if (started != null) {
                services.get(started.getComponent().getClassName()).onStartCommand(started, 0, ++startId);
            }
        } while (started != null);
    }

    /**
     * Pumps, letting background work and a little main-looper time pass, until the condition
     * holds; false after ten seconds.
     */
    public boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The real sleep gives background threads time to run; idleFor then advances the main
            // looper's clock by 20 ms so delayed posts fall due.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return false;
    }

    public void close() {
        // Frees the port; otherwise a later host's startServer keeps waiting for it.
        server.stop();
    }
}
