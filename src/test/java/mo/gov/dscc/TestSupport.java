package mo.gov.dscc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.BindException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;

/**
 * Starts the stand-in server and runs the main looper while background work finishes.
 */
public class TestSupport {

    public static void startServer() throws Exception {
        try {
            StandInServer.start(StandInServer.DEFAULT_PORT);
        } catch (BindException e) {
            // already started in this JVM by a test in another Robolectric sandbox
        }
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }
}
