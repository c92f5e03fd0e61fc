/*
 * Checks the two paths that end the process: the default uncaught-exception handler and the Exit
 * menu item. Before each test it installs a SecurityManager whose checkExit throws ExitRefused,
 * which turns System.exit into an exception the test can catch; the manager is removed after each
 * test. Each test then inspects the crash file and the cell log.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.security.Permission;

/** The crash handler and the Exit item: both end the process, which a test must survive. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {
    static final class ExitRefused extends SecurityException {
    }

    @Before
    @SuppressWarnings("removal")
    public void refuseExit() {
        // checkPermission allows every permission, so only exit is affected.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitRefused();
            }
        });
    }

    @After
    @SuppressWarnings("removal")
    public void allowExit() {
        // Clearing the manager restores normal exit for later tests in the same JVM.
        System.setSecurityManager(null);
    }

    @Test
    public void uncaughtExceptionWritesACrashFileThenExits() throws Exception {
        new Phone(Phone.ALL).start();
        try {
            // The handler is called directly on the test thread; reaching fail means it returned
            // without trying to exit.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                    new IllegalStateException("boom", new ArithmeticException("cause")));
            fail("the handler returned instead of exiting");
        } catch (ExitRefused expected) {
            // the process would have ended here
        }
        File crashDir = new File(CellTracker.fAppDir, "crash");
        String crash = Phone.read(crashDir);
        // The crash file name is crash_ followed by eight digits, an underscore and six digits.
        assertTrue(crashDir.list()[0], crashDir.list()[0].matches("crash_\\d{8}_\\d{6}\\.txt"));
        assertTrue(crash, crash.startsWith("CellTracker Version 2.3.491"));
        assertTrue(crash, crash.contains("Exception: java.lang.IllegalStateException: boom\n"));
        assertTrue(crash, crash.contains("Caused by: java.lang.ArithmeticException: cause\n"));
        String cells = Phone.read(CellTracker.fCellDir);
        assertTrue(cells, cells.contains("// Uncaught Exception java.lang.IllegalStateException: boom wrote to crash_"));
        assertTrue(cells, cells.contains(",Exit,"));
    }

    @Test
    public void exitItemWritesAnExitRowAndEndsTheApp() throws Exception {
        Phone phone = new Phone(Phone.ALL).start();
        try {
            phone.click("Exit");
            fail("Exit returned");
        } catch (RuntimeException expected) {
            Throwable cause = expected;
            while (cause != null && !(cause instanceof ExitRefused)) cause = cause.getCause();
            assertTrue(String.valueOf(expected), cause instanceof ExitRefused);
        }
        assertTrue(Phone.read(CellTracker.fCellDir).contains(",Exit,"));
        // both logs were closed and offered to the media scanner
        assertEquals(2, shadowOf(phone.app).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).count());
    }
}
