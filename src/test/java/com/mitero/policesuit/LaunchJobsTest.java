/*
 * Robolectric checks of what happens when the app launches. The splash() helper starts StartPage
 * and runs its timed work until it hands over to HomePage. One test checks that the bundled data
 * is unpacked into the app's files folder on the first launch only. The other reads the alarm that
 * the launch scheduled, fires it by hand, and checks that a notification is posted only while
 * ImageUtils reports the reminder as on. ImageUtils.dataDirectory and the reminder switch are
 * static state that both the app and these tests read.
 */
package com.mitero.policesuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.ProgressBar;

import com.mitero.policesuit.pack.ImageUtils;
import com.mitero.policesuit.page.HomePage;
import com.mitero.policesuit.page.StartPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class LaunchJobsTest {

    /** Launches the splash and runs its 3 s progress (the unzip runs in place). */
    private static StartPage splash() {
        // Running AsyncTask work in place on the calling thread makes the unzip finish during
        // setup(), before the looper is advanced.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        StartPage start = Robolectric.buildActivity(StartPage.class).setup().get();
        // The paused main looper only runs delayed posts when its clock moves, so five seconds
        // covers the whole progress run; with less time the bar would stop short of 100 and
        // HomePage would not be started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return start;
    }

    private static void assertOpensHome(StartPage start) {
        // getNextStartedActivity takes the first intent the shadow recorded.
        assertEquals(HomePage.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    // J1: the first launch unpacks data.zip into <files>/data and opens HomePage at 100;
    // the second launch does not unpack again.
    @Test
    public void launchUnpacksDataOnceThenOpensHome() {
        StartPage start = splash();
        assertEquals(100, ((ProgressBar) start.findViewById(R.id.progress)).getProgress());
        assertOpensHome(start);
        // the progress stops at 100 and leaves nothing queued behind it
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        // The launch sets this static field, and the test requires it to point at "data" under the
        // app's files folder.
        assertEquals(new File(RuntimeEnvironment.getApplication().getFilesDir(), "data"), ImageUtils.dataDirectory);
        // File.list() returns null for a missing folder, so a folder the unzip did not create
        // fails here as well as one with too few entries.
        for (String dir : new String[]{"suit", "bg", "stickers", "font"}) {
            assertTrue(dir, new File(ImageUtils.dataDirectory, dir).list().length >= 2);
        }

        // If the second launch unzipped again, it would recreate the deleted suit_1.png, so
        // finding the file still missing shows that unpacking was skipped.
        File suit = new File(ImageUtils.dataDirectory, "suit/suit_1.png");
        assertTrue(suit.delete());
        assertOpensHome(splash());
        assertFalse("unpacked again", suit.exists());
    }

    // J2: the launch sets the daily 09:00 alarm; its broadcast reaches Remainder through the
    // manifest, which posts a notification opening StartPage, and none once the reminder is off.
    @Test
    public void dailyReminderPostsNotificationWhileEnabled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        splash();
        // The splash scheduled this alarm; the shadow returns the earliest one pending.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        // Only the local hour and minute are compared, so the check passes whether the next 09:00
        // falls today or tomorrow.
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // operation is the alarm's PendingIntent; send() delivers the broadcast as the alarm
        // would, and idle() runs the receiver queued on the main looper.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(StartPage.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Clearing the notifications first means a count of 0 below can only come from the
        // disabled reminder posting nothing.
        manager.cancelAll();
        ImageUtils.setReminderEnabled(false);
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(manager).size());
    }
}
