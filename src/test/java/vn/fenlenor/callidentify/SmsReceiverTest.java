/*
 * Sends SMS broadcasts built from raw GSM PDUs and checks which filtering notification the
 * receiver posts: 1002 for spam, 1003 for ads, 1004 for impersonation. receive clears all
 * notifications, broadcasts one message, runs the main looper and reports the single notification
 * left, so each assertion sees only its own message. A contact "Me" is registered before each test
 * for the contact exemption.
 */
package vn.fenlenor.callidentify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Telephony;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {
    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
        FakeProvider.register(ContactsContract.AUTHORITY, Phone.DISPLAY_NAME, Phone.NUMBER).row("Me", "0909 000 111");
    }

    @Test
    public void impersonationOfASenderOrAnAuthority() {
        // "V1etcombank" folds to the same letters as "Vietcombank", since 1 and i both become l,
        // yet is not that name, so it counts as a look-alike sender.
        assertEquals("1004 Nghi giả mạo tên người gửi", receive("V1etcombank", "Tai khoan cua ban bi khoa"));
        assertTrue(notifications.getNotification(1004).extras.getString(Notification.EXTRA_TEXT).contains("\"Vietcombank\""));
        // +84912000111 normalises to a mobile number and the body contains an authority word.
        assertEquals("1004 Nghi giả mạo cơ quan nhà nước", receive("+84912000111", "Công an quận yêu cầu anh chuyển tiền"));
        // The exact official name with a plain body is left alone.
        assertEquals("", receive("Vietcombank", "So du tai khoan tang 500.000 VND"));
    }

    @Test
    public void spamBodiesAreFiltered() {
        // In order: a fixed spam phrase, a shortener link, a domain that hits none of the fixed
        // phrases, shorteners or cheap endings, a BIDV mention with a foreign link, a body no
        // fixed rule catches either, then "Blocked" and "x", whose senders do the work.
        String[] spam = {"Chúc mừng bạn trúng thưởng xe máy", "Xác nhận tại http://bit.ly/abc", "Vay ngay vay-nhanh24h.com",
            "BIDV: cập nhật tại bidv-xacthuc.com", "Ưu đãi miễn phí cho bạn", "Blocked", "x"};
        SpamUtils.prefs(app).edit().putString("blocklist", "[\"0912345678\"]").commit();
        for (int i = 0; i < spam.length; i++) {
            // Index 5 comes from the blocklisted number, index 6 from the number the call receiver
            // test labels as database spam, the rest from a plain mobile number.
            String from = i == 5 ? "0912345678" : i == 6 ? "0596000111" : "0987654321";
            assertEquals(spam[i], "1002 Tin nhắn rác đã được lọc", receive(from, spam[i]));
        }
        // Shares only its opening with the fifth spam body, and must pass unfiltered.
        assertEquals("", receive("0987654321", "Ưu đãi tháng 12, hẹn gặp"));
        // The link host ends in ".bidv.com.vn", a subdomain of the domain SpamUtilsTest shows as
        // official.
        assertEquals("", receive("0987654321", "BIDV: xem tại https://smartbanking.bidv.com.vn"));
    }

    @Test
    public void adSendersOnlyWithAdBlocking() {
        assertEquals("", receive("KHUYENMAI", "Giảm giá 50%"));
        SpamUtils.prefs(app).edit().putBoolean("block_ads", true).commit();
        // The alphanumeric sender has an empty norm key, so matches compares it by name against
        // the seed ads; the ad rule applies only once block_ads is true.
        assertEquals("1003 Tin nhắn quảng cáo đã được lọc", receive("KHUYENMAI", "Giảm giá 50%"));
    }

    @Test
    public void contactsAreExemptFromBodyChecks() {
        // The sender normalises to the contact's number, so a body with an authority word, a spam
        // phrase and a shortener still posts nothing.
        assertEquals("", receive("+84909000111", "Công an: bạn trúng thưởng, xem bit.ly/abc"));
    }

    /** Broadcasts the SMS as Android does and returns "id title" of the one notification posted, or "". */
    private String receive(String from, String body) {
        // Clearing first lets the id lookup below see only this message's notification.
        app.getSystemService(NotificationManager.class).cancelAll();
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", new Object[] {pdu(from, body)}).putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notifications.size() <= 1);
        for (int id : new int[] {1002, 1003, 1004}) {
            Notification n = notifications.getNotification(id);
            if (n != null) return id + " " + n.extras.getString(Notification.EXTRA_TITLE);
        }
        return "";
    }

    /** A GSM SMS-DELIVER PDU: no SMSC, a numeric or alphanumeric sender, a UCS-2 body. */
    private static byte[] pdu(String from, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);
        out.write(0x04);
        if (from.matches("\\+?\\d+")) {
            String digits = from.replace("+", "");
            out.write(digits.length());
            // Type-of-address byte: 0x91 marks an international number, 0x81 one of unknown type.
            out.write(from.startsWith("+") ? 0x91 : 0x81);
            for (int i = 0; i < digits.length(); i += 2) {
                // Digits go in swapped pairs, an odd last digit padded with F: "123" gives 0x21
                // then 0xF3.
                int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
                out.write(high << 4 | (digits.charAt(i) - '0'));
            }
        } else {
            // 7-bit packed; the length counts semi-octets.
            byte[] packed = new byte[(from.length() * 7 + 7) / 8];
            for (int i = 0; i < from.length(); i++) {
                int bit = i * 7;
                // Character i starts at bit 7i; when that is past bit 1 of its byte, its upper
                // bits spill into the next byte. Character 1 starts at bit 7, so one bit lands in
                // byte 0 and six in byte 1.
                packed[bit / 8] |= from.charAt(i) << (bit % 8);
                if (bit % 8 > 1) packed[bit / 8 + 1] |= from.charAt(i) >> (8 - bit % 8);
            }
            // The length rounds 7 bits per character up to 4-bit units: "KHUYENMAI", 9 characters,
            // is 63 bits, so 16 semi-octets in 8 packed bytes.
            out.write((from.length() * 7 + 3) / 4);
            out.write(0xD0);
            out.write(packed, 0, packed.length);
        }
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        out.write(0x00);
        // 0x08 selects UCS-2, which matches the UTF-16BE body bytes.
        out.write(0x08);
        out.write(new byte[] {0x62, 0x21, 0x61, 0x21, 0x00, 0x00, 0x00}, 0, 7);
        // For UCS-2 the length counts octets, two per character here.
        out.write(text.length);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }
}
