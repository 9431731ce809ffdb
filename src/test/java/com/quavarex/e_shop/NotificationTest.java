/*
 * Checks every path that turns the shop's message text into a notification. These are the
 * AlarmNotification receiver called directly, ForegroundService, NotificationPullService under an
 * IntentService controller and on a hand-made worker looper, and JobServices scheduled by
 * LandingPage. Each path waits for a posted notification, compares its title, fires its content
 * PendingIntent and reads the activity that tap starts. The application's NotificationManager and
 * AlarmManager shadows keep their state within a test, so notifications are cancelled before a
 * second trigger. Every alarm left armed must point at AlarmNotification.
 */
package com.quavarex.e_shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The alarm, the foreground and pull services and the job notify on new shop text. */
public class NotificationTest extends ShopTest {
    /**
     * The services and receiver here run with no activity, so one application context supplies
     * every system service and records the started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private void alarm() {
        // onReceive is called directly on a new receiver instead of sending a broadcast, so the
        // test controls when each run begins.
        new AlarmNotification().onReceive(app, new Intent(app, AlarmNotification.class));
    }

    /** Waits for the one notification, checks its text and returns the activity its tap opens. */
    private Intent notified(String text) throws Exception {
        // Only the first notification is read, so callers cancel earlier ones before expecting a
        // new text.
        idleUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Sending the content PendingIntent records the start on the application's shadow, which
        // the next line takes.
        n.contentIntent.send();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Every armed alarm sends the AlarmNotification broadcast; none opens a screen by itself. */
    private void onlyAlarmNotificationArmed() {
        // Every scheduled alarm is checked, so one extra alarm aimed elsewhere fails the test.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            assertEquals(AlarmNotification.class.getName(), shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
        }
    }

    @Test
    public void alarmPostsChangedTextAndTapOpensSplashScreen() throws Exception {
        alarm();
        notified("Year end sale: up to 30% off");
        // Cleared so that the second notified call can only see a notification posted by the
        // second alarm.
        nm.cancelAll();
        // The message is changed between runs, so the second alarm finds different text and is
        // expected to post it.
        editShop("Year end sale: up to 30% off", "Flash sale today");
        alarm();
        assertEquals(SplashScreen.class.getName(), notified("Flash sale today").getComponent().getClassName());
    }

    @Test
    public void alarmWithUnchangedTextPostsNothing() throws Exception {
        alarm();
        notified("Year end sale: up to 30% off");
        nm.cancelAll();
        // The latch from the first run is kept so the wait below can tell when the second run has
        // replaced it with a new one and counted that down.
        CountDownLatch first = AlarmNotification.startGate;
        alarm();
        idleUntil(() -> AlarmNotification.startGate != first && AlarmNotification.startGate.getCount() == 0);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Threads whose class names start with AlarmNotification's are joined for up to 5 s
            // each, so a late notification would be posted before the empty check.
            if (t.getClass().getName().startsWith(AlarmNotification.class.getName())) t.join(5000);
        }
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void keywordNotificationOpensCatalogWithKeyword() throws Exception {
        // Switching the config's notification mode from LANDING to KEYWORD makes the tap open
        // Catalog with the configured keyword instead of the splash screen.
        editShop("\"notification\": \"LANDING\"", "\"notification\": \"KEYWORD\"");
        alarm();
        Intent tap = notified("Year end sale: up to 30% off");
        assertEquals(Catalog.class.getName(), tap.getComponent().getClassName());
        assertEquals("lipstick", tap.getStringExtra("keyword"));
    }

    @Test
    public void foregroundServiceArmsAlarmPollsAndRestartsWhenDestroyed() throws Exception {
        ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class,
                new Intent(app, ForegroundService.class)).create().startCommand(0, 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Peeked rather than taken, so the alarm stays in the list that onlyAlarmNotificationArmed
        // walks.
        assertEquals(AlarmNotification.class.getName(),
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        notified("Year end sale: up to 30% off");
        onlyAlarmNotificationArmed();

        service.destroy();
        Intent[] restarted = new Intent[1];
        // The lambda cannot assign a local, so a one-slot array holds the restart intent found
        // while polling.
        idleUntil(() -> (restarted[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(ForegroundService.class.getName(), restarted[0].getComponent().getClassName());
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Every ForegroundService.MyThread left must stop within 5 s of the destroy.
            if (t instanceof ForegroundService.MyThread) {
                t.join(5000);
                assertFalse(t.isAlive());
            }
        }
    }

    @Test
    public void pullServicePostsTheShopText() throws Exception {
        IntentServiceController<NotificationPullService> service = Robolectric.buildIntentService(
                NotificationPullService.class, new Intent(app, NotificationPullService.class)).create().startCommand(0, 1);
        notified("Year end sale: up to 30% off");
        onlyAlarmNotificationArmed();
        // Destroyed at the end so the service's lifecycle closes within this test.
        service.destroy();
    }

    @Test
    public void pullServiceNotifiesAfterItsWorkerLooperQuits() throws Exception {
        // As IntentService does: onHandleIntent runs on a worker looper that quits once it returns.
        NotificationPullService service = Robolectric.buildIntentService(NotificationPullService.class).create().get();
        HandlerThread worker = new HandlerThread("NotificationPullService");
        worker.start();
        new Handler(worker.getLooper()).post(() -> {
            service.onHandleIntent(new Intent(app, NotificationPullService.class));
            worker.quit();
        });
        // The notification is expected even though the worker looper quits as soon as
        // onHandleIntent returns.
        notified("Year end sale: up to 30% off");
    }

    @Test
    public void landingPageSchedulesJobThatStartsForegroundService() throws Exception {
        Robolectric.buildActivity(LandingPage.class).setup();
        List<JobInfo> jobs = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        // Exactly one pending job is expected, and it must target JobServices.
        assertEquals(1, jobs.size());
        assertEquals(JobServices.class.getName(), jobs.get(0).getService().getClassName());

        JobServices job = Robolectric.buildService(JobServices.class).create().get();
        // JobParameters is built by hand with only the scheduled job's id, so onStartJob sees the
        // same job LandingPage scheduled.
        job.onStartJob(new JobParameters(null, null, jobs.get(0).getId(), null, null, null, 0,
                false, false, false, null, null, null));
        assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        idleUntil(() -> shadowOf(job).getIsJobFinished());
        // The job is expected to report itself finished with no reschedule once it has started
        // ForegroundService.
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
    }
}
