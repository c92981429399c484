/*
 * Runs PollWorker against ForumApiStub and reads the results back from Robolectric's
 * NotificationManager as sorted "title | text" strings. The first test drives MainActivity's real
 * schedule through WorkManager's TestDriver; the others call doWork directly. Between polls, state
 * lives in "last_poll_time" in the "poll_prefs" preferences, which tests seed and inspect.
 */
package com.jy69.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;

import androidx.work.Configuration;
import androidx.work.ListenableWorker.Result;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PollWorkerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private final SharedPreferences prefs = app.getSharedPreferences("poll_prefs", 0);
    private ForumApiStub forum;

    @After
    public void stopForum() {
        // ForumApiStub binds the fixed port 443, so a server left running would make the next
        // test's start fail.
        if (forum != null) forum.stop();
    }

    private List<String> notified() {
        List<String> shown = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            shown.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // Natural order makes the expected lists alphabetical, whatever the order of posting.
        shown.sort(null);
        return shown;
    }

    private Result poll() {
        // Calls doWork on this thread, skipping scheduling and the network constraint.
        return TestListenableWorkerBuilder.from(app, PollWorker.class).build().doWork();
    }

    /** The test scheduler forgets the met constraints once a period has run. */
    private static void pollAgain(TestDriver driver, UUID id) {
        driver.setAllConstraintsMet(id);
        // Lets the next period start now instead of after 15 minutes.
        driver.setPeriodDelayMet(id);
    }

    @Test
    public void scheduledPollNotifiesThreeNewestThenOnlyWhatIsNew() throws Exception {
        // SynchronousExecutor runs work inside the driver calls, so assertions can follow them
        // directly.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        forum = new ForumApiStub().start();
        long now = ForumApiStub.now();
        forum.addThread(1, "Oldest", "General", "ann", now - 2400);
        forum.addThread(2, "Second", "General", "bob", now - 1800);
        forum.addThread(3, "Third", "Events", "cai", now - 1200);
        forum.addThread(4, "Newest", "Events", "dan", now - 600);

        Robolectric.buildActivity(MainActivity.class).setup();
        UUID id = WorkManager.getInstance(app).getWorkInfosForUniqueWork(MainActivity.POLL_WORK).get().get(0).getId();
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        // All four threads are 40 to 10 minutes old, inside the first poll's look-back; the stub
        // answers newest first up to the requested limit, and only the three newest are expected,
        // so Oldest never arrives.
        driver.setAllConstraintsMet(id);

        assertEquals(List.of("Newest | Events · dan", "Second | General · bob", "Third | Events · cai"), notified());
        Notification first = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(R.drawable.ic_notification, first.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(first.contentIntent).getSavedIntent().getComponent().getClassName());

        // Clearing them means any notification seen next comes from the second poll.
        nm.cancelAll();
        pollAgain(driver, id);
        // Two "Polling" log lines prove the second period ran, so the empty list means nothing new
        // rather than no run.
        assertEquals(2, ShadowLog.getLogsForTag("PollWorker").stream()
                .filter(log -> log.msg.startsWith("Polling")).count());
        assertEquals(List.of(), notified());

        // Dated one second ahead so it counts as newer than the previous poll even if both fall in
        // the same second.
        forum.addThread(5, "Posted after the last poll", "General", "eve", ForumApiStub.now() + 1);
        pollAgain(driver, id);
        assertEquals(List.of("Posted after the last poll | General · eve"), notified());
    }

    @Test
    public void firstPollLooksBackOneHour() throws Exception {
        forum = new ForumApiStub().start();
        long now = ForumApiStub.now();
        forum.addThread(1, "Two hours ago", "General", "ann", now - 7200);
        forum.addThread(2, "Ten minutes ago", "General", "bob", now - 600);

        // With no saved time, the two-hour-old thread lies outside the one-hour look-back and the
        // ten-minute-old one inside.
        assertEquals(Result.success(), poll());
        assertEquals(List.of("Ten minutes ago | General · bob"), notified());
        assertTrue(prefs.getLong("last_poll_time", 0) >= now);
    }

    /** Serves one fixed answer, for what the forum stand-in never says. */
    private static class FixedAnswer extends ForumApiStub {
        int status;
        String body;

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            respond(exchange, status, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void failedAnswersKeepTheSavedTime() throws Exception {
        FixedAnswer answer = new FixedAnswer();
        forum = answer.start();
        // commit() writes synchronously, so the worker reads 1000.
        prefs.edit().putLong("last_poll_time", 1000).commit();
        String thread = "{\"tid\":7,\"subject\":\"s\",\"forum_name\":\"f\",\"username\":\"u\"}";

        answer.status = 500;
        answer.body = "{}";
        assertEquals(Result.retry(), poll());

        answer.status = 200;
        answer.body = "{\"code\":1,\"list\":[" + thread + "],\"server_time\":5000}";
        // A code other than 0 counts as success yet notifies nothing, even with a thread listed.
        assertEquals(Result.success(), poll());
        assertEquals(List.of(), notified());

        answer.body = "{\"code\":0,\"list\":[" + thread + "]}";
        // Code 0 without server_time means retry; none of the three answers moved the saved time
        // off 1000.
        assertEquals(Result.retry(), poll());
        assertEquals(1000, prefs.getLong("last_poll_time", 0));
    }
}
