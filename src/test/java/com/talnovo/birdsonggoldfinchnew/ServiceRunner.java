/*
 * Keeps one instance per non-intent service class, so a bind, later start commands and a test's
 * service() lookup all reach the same object. Tests create it before opening a screen and call
 * run() after each action that may have started a service.
 */
package com.talnovo.birdsonggoldfinchnew;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays Android's part for the app's services under Robolectric, which runs none by itself: a bind of the
 * player connects to one AudioService instance, and {@link #run()} creates and starts each service that the
 * app started (an IntentService's work runs at once, on the calling thread). AsyncTasks run inline.
 */
public final class ServiceRunner {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Holds the non-intent services, keyed by class; IntentServices never go in here because each
     * start gets a fresh one.
     */
    private final Map<Class<?>, Service> running = new HashMap<>();
    /**
     * Goes up by one before each onStartCommand, so every start a service receives has a distinct
     * id.
     */
    private int startId;

    /** Creates the player service and answers every bindService with its binder. */
    public ServiceRunner() {
        // AsyncTasks then run at once on the calling thread; a test may override the executor
        // again afterwards.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        Service audio = service(AudioService.class);
        // Registering the binder under AudioService's component makes every bindService to that
        // component receive this same instance's binder.
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent(app, AudioService.class)));
    }

    /** The running instance of a (non-intent) service class, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        // computeIfAbsent builds and creates a service only the first time its class is asked for,
        // so onCreate runs once per class.
        return (T) running.computeIfAbsent(cls, c -> Robolectric.buildService((Class<T>) c).create().get());
    }

    /** Idles the main looper and runs the started services until nothing new is started. */
    public void run() {
        // Each round idles the looper and starts at most one service. The 100-round cap turns a
        // chain of services that keep starting each other into an exception instead of a hang.
        for (int round = 0; round < 100; round++) {
            // Idling first runs main-looper work posted by the previous service, which may itself
            // start further services.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) {
                return;
            }
            start(intent);
        }
        throw new IllegalStateException("services keep starting each other");
    }

    private void start(Intent intent) {
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            // Each IntentService gets a new instance per intent. onHandleIntent is called through
            // reflection because it is protected, and the instance is destroyed afterwards.
            if (IntentService.class.isAssignableFrom(cls)) {
                IntentService service = (IntentService) Robolectric.buildService(cls.asSubclass(Service.class), intent)
                        .create().get();
                Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                work.invoke(service, intent);
                service.onDestroy();
            } else {
                // Other services reuse the shared instance from service(), so their state persists
                // across starts.
                service(cls.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot run " + intent, e);
        }
    }
}
