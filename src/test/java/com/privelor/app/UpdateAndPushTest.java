/*
 * Checks two start-up and background paths of the app. ShelfActivity must show an update dialog
 * only when the server reports a version newer than the installed versionCode.
 * AuraMessagingService must post a single notification when the same push message arrives twice.
 * Both run under Robolectric after TestSupport.begin has started the stub server and session.
 */
package com.privelor.app;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateAndPushTest {
    @Before public void setUp() throws Exception { TestSupport.begin(); }

    @Test
    public void startTellsOfANewerVersionOnly() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The stand-in server reports version 1, the same as the manifest's: no dialog.
        Robolectric.buildActivity(ShelfActivity.class).setup();
        // The sleep gives the background version check time to finish, and waitFor with a
        // condition that is always true idles the main looper once so any dialog it posted is
        // created.
        Thread.sleep(1500);
        TestSupport.waitFor(() -> true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Lowering the installed versionCode to 0 makes the server's version newer, so the second
        // start must show the dialog.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        Robolectric.buildActivity(ShelfActivity.class).setup();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getTitle().toString().contains("新版本"));
    }

    @Test
    public void pushMessageShowsNotificationOnce() {
        AuraMessagingService s = Robolectric.setupService(AuraMessagingService.class);
        // Both deliveries carry the same id, 7, which the single-notification assertion depends
        // on.
        RemoteMessage m = new RemoteMessage.Builder("x@fcm").addData("id", "7").addData("title", "新章节").addData("body", "更新了").build();
        s.onMessageReceived(m);
        s.onMessageReceived(m);
        NotificationManager nm = (NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The notification's title is taken from the message's title data entry.
        assertEquals("新章节", n.extras.getString(Notification.EXTRA_TITLE));
    }
}
