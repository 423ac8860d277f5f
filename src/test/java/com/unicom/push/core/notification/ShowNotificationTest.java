/*
 * Robolectric tests of how NotificationIntent.showNotificaion turns a push message into a
 * notification, a floating window or nothing. They also cover the feedback broadcast sent when a
 * notification is swiped away. Every test starts offline with no record files, so each display is
 * written to the display record instead of being reported. The sample ext sets type 19, showType 0
 * and showStyle 0, with lights and sound on and vibration off. Tests vary it by string
 * replacement.
 */
package com.unicom.push.core.notification;

import static com.unicom.push.core.notification.PushMessages.EXT;
import static com.unicom.push.core.notification.PushMessages.message;
import static com.unicom.push.core.notification.PushMessages.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ShowNotificationTest {

    private Application app;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        PushMessages.resetRecords();
        // While offline, a shown message leaves its pushid in the display record, which tests read
        // back.
        PushMessages.goOffline();
    }

    private List<Notification> shown() {
        return shadowOf(notificationManager).getAllNotifications();
    }

    @Test
    public void showsMessageAsNotificationAndRecordsDisplay() throws Exception {
        NotificationIntent.showNotificaion(app, message(EXT));

        // Title and desc fill both the collapsed text and the big-text style.
        Notification notification = shown().get(0);
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Desc", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Desc", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // Auto cancel removes the notification when it is tapped. The defaults follow the prompt
        // flags: lights and sound are checked, vibrate is not.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND, notification.defaults);
        // Both intents must be set: the content intent for taps and the delete intent for swipes.
        assertNotNull(notification.contentIntent);
        assertNotNull(notification.deleteIntent);
        assertEquals("p1", NotificationHelper.readRecord(NotificationHelper.RecordType.NOTIFICATION_DISPLAY));
    }

    @Test
    public void messageWithoutNoticeIconShowsWithDefaultIcons() throws Exception {
        // Removing the whole noticeIcon object must not stop the message from being shown.
        NotificationIntent.showNotificaion(app, message(EXT.replace(
                "\"noticeIcon\": {\"smallIcon\": \"\", \"largeIcon\": \"\"}, ", "")));

        assertEquals("Title", shown().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void downloadsIconAndShowsImageOnlyStyle() throws Exception {
        // A 7 by 5 PNG served from a local server, so a large icon 7 wide shows that the
        // downloaded bitmap was used.
        BufferedImage image = new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/icon.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            String iconUrl = "http://localhost:" + server.getAddress().getPort() + "/icon.png";
            // showStyle 1 selects the image-only style, whose content view uses the
            // wotui_custom_style layout.
            NotificationIntent.showNotificaion(app, message(EXT.replace("\"showStyle\": \"0\"",
                    "\"showStyle\": \"1\""), iconUrl));
            // The icon is fetched in the background and the notification is posted afterwards,
            // hence the polling.
            waitFor(() -> !shown().isEmpty());
        } finally {
            server.stop(0);
        }

        Notification notification = shown().get(0);
        assertEquals(7, notification.getLargeIcon().getBitmap().getWidth());
        assertEquals(NotificationUtils.getIdByName(app, "wotui_custom_style", "layout"),
                notification.contentView.getLayoutId());
    }

    @Test
    public void floatingWindowOnlyWithAlertWindowPermission() throws Exception {
        // showType 1 asks for a floating window.
        JSONObject message = message(EXT.replace("\"showType\": \"0\"", "\"showType\": \"1\""));
        NotificationIntent.showNotificaion(app, message);
        // Without SYSTEM_ALERT_WINDOW among the requested permissions, the message falls back to
        // an ordinary notification.
        assertEquals(1, shown().size());

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions =
                new String[] {"android.permission.SYSTEM_ALERT_WINDOW"};
        // With the permission, the message becomes a window instead, so the notification count
        // stays at one.
        NotificationIntent.showNotificaion(app, message);
        ShadowWindowManagerImpl windowManager = (ShadowWindowManagerImpl) shadowOf(
                (WindowManager) app.getSystemService(Context.WINDOW_SERVICE));
        // Child 1 of the banner is the text column built by FloatNotificationImpl, holding the
        // title and then the desc.
        ViewGroup texts = (ViewGroup) ((ViewGroup) windowManager.getViews().get(0)).getChildAt(1);
        assertEquals("Title", ((TextView) texts.getChildAt(0)).getText().toString());
        assertEquals("Desc", ((TextView) texts.getChildAt(1)).getText().toString());
        assertEquals(1, shown().size());

        // Tapping the banner removes it and broadcasts the click intent, which carries the whole
        // message text.
        windowManager.getViews().get(0).performClick();
        assertTrue(windowManager.getViews().isEmpty());
        Intent tap = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(NotificationConst.PUSH_NOTIFICATION_ACTION, tap.getAction());
        assertEquals(message.toString(), tap.getStringExtra(NotificationConst.PUSH_NOTIFICATION_ACTION_BODY));
    }

    @Test
    public void customMessageOrMessageWithoutExtShowsNothing() throws Exception {
        // Type 1 is a custom message, and a message without ext has no type, so neither is shown
        // or recorded.
        NotificationIntent.showNotificaion(app, message(EXT.replace("\"19\"", "\"1\"")));
        NotificationIntent.showNotificaion(app, message(null));

        assertTrue(shown().isEmpty());
        assertEquals(null, NotificationHelper.readRecord(NotificationHelper.RecordType.NOTIFICATION_DISPLAY));
    }

    @Test
    public void deletedNotificationSendsFeedback() throws Exception {
        JSONObject message = message(EXT);
        NotificationIntent.showNotificaion(app, message);

        // Swiping the notification away sends a feedback broadcast that carries the deleted type
        // and the original message text.
        shown().get(0).deleteIntent.send();
        Intent feedback = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.unicom.android.pushservice.action.FEEDBACK", feedback.getAction());
        assertEquals(NotificationConst.VALUE_DELETED, feedback.getIntExtra("extra_type", 0));
        assertEquals(message.toString(), feedback.getStringExtra("message_info"));
    }
}
