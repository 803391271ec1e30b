package simba.player;

import javafx.application.Platform;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.fail;

/** Starts the JavaFX toolkit once for the tests, and runs their steps on its thread. */
final class Fx {

    static {
        Platform.startup(() -> { });
        // Test windows come and go; the toolkit stays up for the next test.
        Platform.setImplicitExit(false);
    }

    private Fx() {
    }

    /** Runs {@code step} on the FX thread and returns its result. */
    static <T> T call(Callable<T> step) throws Exception {
        FutureTask<T> task = new FutureTask<>(step);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    /** Asks {@code condition} on the FX thread until it holds, for ten seconds at most. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!call(condition)) {
            if (System.nanoTime() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
