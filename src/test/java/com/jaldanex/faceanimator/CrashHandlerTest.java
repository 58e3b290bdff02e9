/*
 * Installs CrashHandler, feeds its default handler an uncaught exception, and checks that the same
 * exception reaches the handler that was default before install and that a file in the app's log
 * folder records it.
 */
package com.jaldanex.faceanimator;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    @Test
    public void crashIsLoggedToTheLogFolderThenPassedOn() throws Exception {
        Throwable[] passedOn = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // A recording handler is made the default before install, so the pass-on can be observed;
        // finally restores the real previous one.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn[0] = ex);
        try {
            CrashHandler.getInstance().install();
            RuntimeException crash = new RuntimeException("boom");
            // Called directly on the current thread instead of letting a thread die; install is
            // expected to have made CrashHandler the default.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, passedOn[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // The file printer writes on its own thread.
        String log = "";
        // Polls up to 100 times at 50 ms, about five seconds, rereading the first file in the log
        // folder until it holds the message.
        for (int i = 0; i < 100 && !log.contains("boom"); i++, Thread.sleep(50)) {
            File[] logs = ConfigKeys.LogPaths.logDir(RuntimeEnvironment.getApplication()).listFiles();
            log = logs.length == 0 ? "" : new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        }
        assertTrue(log, log.contains("UnCaught exception") && log.contains("boom"));
    }
}
