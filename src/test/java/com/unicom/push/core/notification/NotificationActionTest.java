/*
 * Robolectric tests of what follows a tap on a push notification: the click is reported online or
 * recorded offline, and the action chosen by the ext type runs. Each test starts with no record
 * files. A host launcher activity is registered with the shadow package manager so that launch
 * intents resolve. The tap helper shows a message through the real NotificationIntent path. It
 * then fires the posted notification's content intent and drains the main looper so that the click
 * receiver runs.
 */
package com.unicom.push.core.notification;

import static com.unicom.push.core.notification.PushMessages.EXT;
import static com.unicom.push.core.notification.PushMessages.message;
import static com.unicom.push.core.notification.PushMessages.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;

import com.unicom.android.msg.protocol.utils.MsgDeviceInfo;
import com.unicom.device.extinfo.report.ReportServer;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationActionTest {

    private Application app;
    private ComponentName launcher;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PushMessages.resetRecords();
        // the host app's launch activity
        launcher = new ComponentName(app, "com.unicom.push.HostActivity");
        // Registered as MAIN/LAUNCHER so that getLaunchIntentForPackage finds it in the open-app
        // and awake cases.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    /** Shows a message of the given type and clickUrl and taps its notification. */
    private void tap(String type, String clickUrl) throws Exception {
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing first makes get(0) below the notification of this tap, since one test may tap
        // several times.
        notificationManager.cancelAll();
        // Substitutes the type and clickUrl in the sample ext. For example, tap("18",
        // "com.unicom.push.NewsActivity") gives type 18 with that class name as clickUrl.
        NotificationIntent.showNotificaion(app, message(EXT.replace("\"19\"", "\"" + type + "\"")
                .replace("http://localhost/news", clickUrl)));
        shadowOf(notificationManager).getAllNotifications().get(0).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setProcess(String processName) {
        // Fakes a running-process list that holds one process with the given name, which
        // isAppAlive then checks.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = processName;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    @Test
    public void tappedUrlNotificationReportsClickAndOpensUrl() throws Exception {
        ReportServer server = new ReportServer(0);
        // Points reporting at the local server, which keeps one string per received event,
        // starting with the event type.
        System.setProperty(MsgDeviceInfo.REPORT_URL_PROPERTY, server.getUrl());
        try {
            tap("19", "http://localhost/news");
            // Reporting runs in the background, so the test polls until a click event arrives
            // instead of asserting at once.
            waitFor(() -> server.events.stream().anyMatch(event -> event.startsWith("PUSH_CLICK ")));
        } finally {
            server.stop();
        }
        // The URL action starts an ACTION_VIEW activity whose data is the clickUrl.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://localhost/news", started.getDataString());
    }

    @Test
    public void tappedNotificationRunsActionOfItsType() throws Exception {
        // While offline, each click goes into the click record file instead of being sent, which
        // the last assertion counts.
        PushMessages.goOffline();
        tap("18", "com.unicom.push.NewsActivity");
        // Type 18 opens the activity whose class name is the clickUrl.
        assertEquals("com.unicom.push.NewsActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Type 17 opens the app through its launcher activity and ignores the empty clickUrl.
        tap("17", "");
        assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());

        // Type 20 queues a download of the clickUrl with DownloadManager.
        tap("20", "http://localhost/app.apk");
        DownloadManager downloadManager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor download = downloadManager.query(new DownloadManager.Query());
        assertTrue(download.moveToFirst());
        assertEquals("http://localhost/app.apk", download.getString(download.getColumnIndex(DownloadManager.COLUMN_URI)));
        // Three taps on pushid p1 leave three entries, joined by commas.
        assertEquals("p1,p1,p1", NotificationHelper.readRecord(NotificationHelper.RecordType.NOTIFICATION_CLICK));
    }

    @Test
    public void emptyClickUrlOpensNothing() throws Exception {
        // Calls the URL action directly. An empty clickUrl starts no activity.
        NotificationIntent.openUrl(app, message(EXT.replace("http://localhost/news", "")));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void awakeProcessStartsAppOnlyWhenNotRunning() {
        // A process named after the package counts as alive, so awakeProcess launches nothing.
        setProcess(app.getPackageName());
        assertTrue(NotificationHelper.isAppAlive(app));
        NotificationIntent.awakeProcess(app);
        assertNull(shadowOf(app).getNextStartedActivity());

        // With only another process running, the app counts as dead and is started through its
        // launcher activity.
        setProcess("com.other");
        assertFalse(NotificationHelper.isAppAlive(app));
        NotificationIntent.awakeProcess(app);
        assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
    }
}
