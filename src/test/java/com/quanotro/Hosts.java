package com.quanotro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.quanotro.service.HttpConfig;
import com.quanotro.util.DaoUtils;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * What the host app does before it uses the library: its versionName, the global config and the
 * database; and a wait that runs the main looper, where the library delivers its callbacks, its
 * clock 100 ms a turn so that delayed retries come due.
 */
public final class Hosts {

    public static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.48";
        return app;
    }

    public static HttpConfig.Builder config() {
        return new HttpConfig.Builder().appContext(app());
    }

    /** Each test starts the app anew; the global config may be set once per start. */
    public static void clearConfig() throws Exception {
        Field global = HttpConfig.class.getDeclaredField("sConfig");
        global.setAccessible(true);
        global.set(null, null);
    }

    public static void init(HttpConfig.Builder builder) throws Exception {
        clearConfig();
        HttpConfig.initSConfig(builder.build());
        DaoUtils.getInstance().init(app());
    }

    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static String envelope(int code, String data) {
        return "{\"code\":" + code + ",\"msg\":\"ok\",\"data\":" + data + "}";
    }
}
