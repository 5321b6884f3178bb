package com.bit.mobilewaiter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.bit.mobilewaiter.common.Controller;
import com.bit.mobilewaiter.forms.Main;
import com.bit.mobilewaiter.mvc.Model;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import restaurant.RestaurantServer;

/**
 * Starts the restaurant server stand-in on a free loopback port for each test, points the app's
 * settings at it and drops the app's singletons, so each test starts the app afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected RestaurantServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        server = new RestaurantServer(new File("stubs/server/restaurant.xml"));
        server.start(0);
        context = RuntimeEnvironment.getApplication();
        settings().edit().putString("server_url", "127.0.0.1").putString("server_port", String.valueOf(server.getPort()))
                .putString("device_id", "1").putBoolean("demo", false).putLong("server_period", 0).commit();
        Controller controller = Controller.getInstance();
        if (controller != null) {
            controller.cancel();
        }
        setStatic(Model.class, "instance", null);
        setStatic(bit.lib.manager.BitResourcesManager.class, "instance", null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected SharedPreferences settings() {
        return context.getSharedPreferences("settings", 0);
    }

    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds; background tasks go on meanwhile. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Starts the launcher and waits for its first sync to end. */
    protected Main startMain() throws InterruptedException {
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        waitUntil(() -> Controller.getInstance() != null && !isLoading());
        return main.get();
    }

    protected static boolean isLoading() {
        try {
            Field field = bit.lib.common.BitController.class.getDeclaredField("isDataLoading");
            field.setAccessible(true);
            return (Boolean) field.get(Controller.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(intent != null && intent.getComponent().getClassName().equals(cls.getName()));
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
