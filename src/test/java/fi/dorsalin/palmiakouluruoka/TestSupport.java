package fi.dorsalin.palmiakouluruoka;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import mealservice.MealService;

/** Shared by the tests: the web service's stand-in, and waiting for HTTP callbacks. */
final class TestSupport {

    static MealService startService() throws Exception {
        return MealService.start("src/main/assets/production.json");
    }

    /** Runs the main looper, where AsyncHttpClient posts its callbacks, until done or 10 s pass. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
