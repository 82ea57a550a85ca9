package com.cyrarex.Buildium.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import de.greenrobot.event.EventBus;

/** Starts the backend replacement and points the app at it through its own sign-in settings. */
public class BackendRule extends ExternalResource {
    public BackendServer server;

    @Override
    protected void before() throws Throwable {
        forgetEarlierScreens();
        server = new BackendServer("stubs/server/seed.json");
        server.start(0, "target/localhost.jks", "changeit");
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs.local_storage2", Context.MODE_PRIVATE).edit()
                .putBoolean("signin.environment", true)
                .putString("signin.dev.base", server.host())
                .commit();
    }

    /**
     * Each test is a fresh start of the app, but EventBus's default bus and FileProvider's roots outlive a test: it drops the
     * subscribers and sticky events of the earlier tests' screens, which would take this test's events.
     */
    private static void forgetEarlierScreens() throws ReflectiveOperationException {
        EventBus bus = EventBus.getDefault();
        bus.removeAllStickyEvents();
        // FileProvider keeps the roots it found first (an earlier test's temporary folders) in a static cache
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        for (String name : new String[] {"subscriptionsByEventType", "typesBySubscriber"}) {
            Field field = EventBus.class.getDeclaredField(name);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(bus)).clear();
        }
    }

    @Override
    protected void after() {
        // The app's loaders of this test wait in the background for responses that only the main looper
        // delivers; left waiting, they would hold the shared task executors into the next tests.
        try {
            Field executor = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
            executor.setAccessible(true);
            ThreadPoolExecutor loaders = (ThreadPoolExecutor) executor.get(null);
            ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            idleUntil(() -> loaders.getActiveCount() == 0 && loaders.getQueue().isEmpty()
                    && tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
        } catch (ReflectiveOperationException | AssertionError stillBusy) {
            // what is still running after that is left to finish on its own
        }
        server.stop();
    }

    /** Runs the main looper until the condition holds, or fails after thirty seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not reached");
    }

    /** Waits for the activity to start another one, and starts it as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        final Intent[] started = new Intent[1];
        idleUntil(() -> {
            Intent intent = shadowOf(from).getNextStartedActivity();
            while (intent != null && (intent.getComponent() == null
                    || !type.getName().equals(intent.getComponent().getClassName()))) {
                intent = shadowOf(from).getNextStartedActivity();
            }
            started[0] = intent;
            return intent != null;
        });
        ActivityController<T> controller = Robolectric.buildActivity(type, started[0]);
        return controller.setup().get();
    }
}
