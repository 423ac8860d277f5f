/*
 * Robolectric tests of the display and click reporting in NotificationHelper. Each test fixes the
 * Android ID to device-1 and the manifest app key to key-1, clears the record files and points
 * reporting at a fresh local ReportServer. When online, events are sent in the background, so
 * tests poll with waitFor. When offline or when a send fails, pushids are appended to a record
 * file for each type. A record file is sent as one event and deleted only after that send
 * succeeds.
 */
package com.unicom.push.core.notification;

import static com.unicom.push.core.notification.PushMessages.EXT;
import static com.unicom.push.core.notification.PushMessages.message;
import static com.unicom.push.core.notification.PushMessages.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;
import com.unicom.android.msg.protocol.constant.Const;
import com.unicom.android.msg.protocol.utils.MsgDeviceInfo;
import com.unicom.device.extinfo.report.ReportServer;
import com.unicom.push.core.DataFactory;
import com.unicom.push.core.notification.NotificationHelper.RecordType;

import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReportEventTest {

    private Application app;
    private ReportServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PushMessages.resetRecords();
        // Sets the value that DataFactory.getUserId reads, so the uid in each report is known.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        Bundle metaData = new Bundle();
        metaData.putString(DataFactory.APP_KEY_META_DATA, "key-1");
        // Injects the manifest meta-data bundle that getCurrentAppKey reads.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData =
                metaData;
        // Port 0 lets the system pick a free port. getUrl gives the address that the system
        // property then carries.
        server = new ReportServer(0);
        System.setProperty(MsgDeviceInfo.REPORT_URL_PROPERTY, server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void reportsDisplayAndClickEncrypted() throws Exception {
        NotificationHelper.recordDisplayEvent(app, message(EXT));
        // Waiting for each event before sending the next fixes their order in the list as display,
        // then click.
        waitFor(() -> server.events.size() == 1);
        NotificationHelper.recordClickEnvent(app, message(EXT));
        waitFor(() -> server.events.size() == 2);

        assertEquals(Const.EventType.PUSH_DISPLAY.getValue(), server.events.get(0).split(" ", 2)[0]);
        assertEquals(Const.EventType.PUSH_CLICK.getValue(), server.events.get(1).split(" ", 2)[0]);
        // Each event string is the type, a space and then the JSON payload. A split limit of 2
        // keeps any spaces inside the JSON intact.
        JSONObject event = new JSONObject(server.events.get(1).split(" ", 2)[1]);
        assertEquals("p1", event.getString("pushId"));
        assertEquals("device-1", event.getString("uid"));
        assertEquals("key-1", event.getString("appKey"));
    }

    @Test
    public void offlineEventsAreKeptInRecordFiles() throws Exception {
        // With no active network nothing is sent, and each pushid is written to the record file of
        // its event type.
        PushMessages.goOffline();
        NotificationHelper.recordDisplayEvent(app, message(EXT));
        NotificationHelper.recordDisplayEvent(app, message(EXT).put("pushid", "p2"));
        NotificationHelper.recordClickEnvent(app, message(EXT));

        // Two display records, p1 then p2, read back joined by a comma.
        assertEquals("p1,p2", NotificationHelper.readRecord(RecordType.NOTIFICATION_DISPLAY));
        assertEquals("p1", NotificationHelper.readRecord(RecordType.NOTIFICATION_CLICK));
        NotificationHelper.removeRecordFile(RecordType.NOTIFICATION_DISPLAY);
        // Once the file is removed, reading it gives null rather than an empty string.
        assertNull(NotificationHelper.readRecord(RecordType.NOTIFICATION_DISPLAY));
    }

    @Test
    public void failedReportIsKeptInRecordFile() throws Exception {
        // A server that answers every request with 503 and no body, so the report send fails.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        refusing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        refusing.start();
        System.setProperty(MsgDeviceInfo.REPORT_URL_PROPERTY,
                "http://localhost:" + refusing.getAddress().getPort() + "/");
        NotificationHelper.recordDisplayEvent(app, message(EXT));
        // The failed send and the record write that follows happen in the background, so the test
        // polls for the record.
        waitFor(() -> "p1".equals(NotificationHelper.readRecord(RecordType.NOTIFICATION_DISPLAY)));

        // Once the server is stopped the connection is refused, and the click falls back to its
        // record file in the same way.
        refusing.stop(0);
        NotificationHelper.recordClickEnvent(app, message(EXT));
        waitFor(() -> "p1".equals(NotificationHelper.readRecord(RecordType.NOTIFICATION_CLICK)));
    }

    @Test
    public void sendsRecordFileAndRemovesItOnSuccessOnly() throws Exception {
        NotificationHelper.writeRecord("p1", RecordType.NOTIFICATION_DISPLAY);
        NotificationHelper.writeRecord("p2", RecordType.NOTIFICATION_DISPLAY);
        String displayType = Const.EventType.PUSH_DISPLAY.getValue();
        // Both stored pushids go out in a single event, as pushId "p1,p2", and the file is then
        // removed.
        NotificationHelper.SendRecordFile(app, RecordType.NOTIFICATION_DISPLAY, displayType);
        waitFor(() -> NotificationHelper.readRecord(RecordType.NOTIFICATION_DISPLAY) == null);
        assertEquals("p1,p2", new JSONObject(server.events.get(0).split(" ", 2)[1]).getString("pushId"));

        // With the server stopped this send fails, so after a fixed wait the record p3 must still
        // be there.
        server.stop();
        NotificationHelper.writeRecord("p3", RecordType.NOTIFICATION_DISPLAY);
        NotificationHelper.SendRecordFile(app, RecordType.NOTIFICATION_DISPLAY, displayType);
        Thread.sleep(500);
        assertEquals("p3", NotificationHelper.readRecord(RecordType.NOTIFICATION_DISPLAY));
    }

    @Test
    public void messageWithoutPushIdIsNotReported() throws Exception {
        PushMessages.goOffline();
        JSONObject message = message(EXT);
        // Without a pushid neither event is recorded, even while offline.
        message.remove("pushid");
        NotificationHelper.recordDisplayEvent(app, message);
        NotificationHelper.recordClickEnvent(app, message);

        assertNull(NotificationHelper.readRecord(RecordType.NOTIFICATION_DISPLAY));
        assertNull(NotificationHelper.readRecord(RecordType.NOTIFICATION_CLICK));
    }
}
