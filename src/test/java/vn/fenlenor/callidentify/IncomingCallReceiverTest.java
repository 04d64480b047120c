/*
 * Drives the phone-state receiver with broadcasts and checks the title of the notification 1001 it
 * posts for a ringing call. One contact and a one-entry blocklist are set first, and each number
 * in the table is chosen to reach a different label.
 */
package vn.fenlenor.callidentify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallReceiverTest {

    @Test
    public void ringingCallGetsItsLabel() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        SpamUtils.prefs(app).edit().putString("blocklist", "[\"0912345678\"]").commit();
        FakeProvider.register(ContactsContract.AUTHORITY, Phone.DISPLAY_NAME, Phone.NUMBER).row("Me", "0909 000 111");

        // An idle state, even for a number labelled spam below, must post nothing.
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, "0596000111"));
        // Runs the queued broadcast on the main looper so the receiver has finished before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notifications.getNotification(1001));

        // The contact is stored as "0909 000 111" and matched through norm's 84-to-0 rewrite;
        // 0401234567 fits no mobile, landline or service pattern, so it gets the suspect label; a
        // plain mobile number gets the stranger label.
        String[][] labels = {{"+84909000111", "Me"}, {"0912345678", "Số đã chặn"}, {"0596000111", "Spam — cơ sở dữ liệu"},
            {"02873001234", "Quảng cáo"}, {"19001234", "Tổng đài dịch vụ"}, {"0401234567", "Nghi spam — số ảo"}, {"0987654321", "Số lạ"}};
        for (String[] label : labels) {
            app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, label[0]));
            shadowOf(Looper.getMainLooper()).idle();
            // Every ringing call reuses id 1001, so this reads the notification of the latest
            // call.
            Notification n = notifications.getNotification(1001);
            assertEquals("Cuộc gọi đến: " + label[1], n.extras.getString(Notification.EXTRA_TITLE));
        }
    }

    private static Intent phoneState(String state, String number) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    }
}
