/*
 * Checks behaviour around the main screen. It covers the crash handler and saved language set at
 * start, and the red status when the server is stopped. It also covers the dialog after a failed
 * load, the log screen showing saved lines, and the crash report with its mail. Last is the idle
 * timeout that closes screens.
 */
package com.bit.mobilewaiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import bit.lib.common.Log;
import bit.lib.crash_report.ExceptionHandler;

import com.bit.mobilewaiter.forms.CrashActivity;
import com.bit.mobilewaiter.forms.LogActivity;
import com.bit.mobilewaiter.forms.Main;
import com.bit.mobilewaiter.forms.lists.ListRooms;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ScreensTest extends AppTestBase {

    @Test
    public void startSetsTheCrashHandlerAndTheSavedLanguage() throws Exception {
        settings().edit().putString("language", "ru").commit();
        Main main = startMain();
        // Starting Main is enough to make the crash handler the thread default.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
        assertEquals("ru", main.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void offlineShowsTheStatusInRed() throws Exception {
        // Stopping the server before Main starts makes its requests fail.
        server.stop();
        Main main = startMain();
        assertEquals(main.getResources().getColor(R.color.red),
                ((ColorDrawable) main.findViewById(R.id.layStatus).getBackground()).getColor());
    }

    @Test
    public void aFailedLoadShowsItsMessage() throws Exception {
        settings().edit().putString("device_id", "9").commit();
        startMain();
        assertEquals("Unknown device 9", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void logScreenShowsTheKeptLinesNewestAtTheBottom() throws Exception {
        // A Main is built through setup, pause and stop to serve as the Context passed to saveLog.
        Main main = Robolectric.buildActivity(Main.class).setup().pause().stop().get();
        Log.e("Test", "first");
        Log.e("Test", "second");
        Log.saveLog(main);
        // The buffer is cleared after saveLog, so the assertions below only pass if the log screen
        // shows the saved lines.
        Log.logSB.clear();
        Main again = startMain();
        again.onOptionsItemSelected(item(again, menuOf(again), R.string.log));
        LogActivity log = next(again, LogActivity.class);
        String text = ((TextView) log.findViewById(R.id.tvLog)).getText().toString();
        assertTrue(text, text.indexOf("Test: first") < text.indexOf("Test: second"));
        assertTrue(text, text.endsWith("Test: second\n"));
    }

    @Test
    public void anUncaughtExceptionSavesAReportAndOpensTheCrashScreenThatMailsIt() throws Exception {
        Main main = startMain();
        // The crash handler ends the process through an exit, which would stop the test JVM. This
        // SecurityManager turns the exit into a SecurityException carrying the status and allows
        // every other permission, so the rest of the handler runs.
        SecurityManager noExit = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(noExit);
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } catch (SecurityException e) {
            assertEquals("exit 10", e.getMessage());
        } finally {
            // The manager is removed in every case so that later tests run without it.
            System.setSecurityManager(null);
        }
        // The report must sit at vm/.errorTrace.txt on external storage, the same file the mail is
        // expected to attach.
        File report = new File(Environment.getExternalStorageDirectory(), "vm/.errorTrace.txt");
        assertTrue(new String(Files.readAllBytes(report.toPath())).contains("java.lang.IllegalStateException: boom"));

        CrashActivity crash = next(main, CrashActivity.class);
        crash.findViewById(R.id.btnCrashSend).performClick();
        // The started intent wraps the mail intent under EXTRA_INTENT, and the attachment is read
        // from that inner intent.
        Intent mail = shadowOf(crash).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(report), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(crash.isFinishing());
    }

    @Test
    public void afterTheWaitPeriodTheScreensCloseBackToMain() throws Exception {
        // With a wait period of 2, the idles below close the screen after more than 119 and at
        // most 121 seconds in all, which fits two minutes.
        settings().edit().putLong("wait_period", 2).commit();
        ListRooms rooms = login("1234");
        // The activity manager is made to report one task of two activities before the clock is
        // advanced.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.numActivities = 2;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertFalse(rooms.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(rooms.isFinishing());
        assertEquals(2, shadowOf(rooms).getResultCode());
    }
}
